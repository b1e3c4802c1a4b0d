/*
 * Probes the device for root and Xposed traces by testing fixed file paths, running `which`,
 * loading class names and reading properties, and turns what it finds into either booleans or
 * multi-section report strings. The static block fills the two shared, mutable public lists once
 * at class load, before any method can use them. isSuPath walks suPaths, while the report methods
 * walk the private arrays, so the boolean check and the reports use overlapping but different path
 * sets. readFile serves check, and readFileContent serves the two report builders.
 */
package com.galnolix.reportinfo.utils;

import android.util.Log;

import com.galnolix.reportinfo.collect.NewDeviceInfoHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Root和Xposed检测工具类
 * <p>
 * 用于检测设备是否被Root或Xposed框架植入
 * 提供文件检测、命令检测和系统属性检测等功能
 * </p>
 */
public class CheckFileUtils {
    /** Root检测日志标签 */
    public static final String TAG_ROOT = "Root检测";
    /** Xposed检测日志标签 */
    public static final String TAG_XPOSED = "Xposed检测";
    /** 日志标签 */
    private static final String TAG = "CheckFileUtils";
    
    /** 常规路径列表 */
    public static List<String> paths = new ArrayList<>(10);
    
    /** 可疑Root文件路径列表 */
    public static List<String> suPaths = new ArrayList<>(10);
    
    /** Root相关文件路径检查列表 */
    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk",
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/su",
            "/system/xbin/mu",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/system/sd/xbin/su",
            "/data/local/tmp/su",
            "/data/local/tmp/busybox",
            "/system/bin/busybox",
            "/system/xbin/busybox",
            "/data/local/tmp/supersu.apk",
            "/system/etc/init.d/99SuperSUDaemon",
            "/dev/com.koushikdutta.superuser.daemon",
            "/system/lib64/libzygisk.so"
    };
    
    /** Xposed框架相关路径 */
    private static final String[] XPOSED_PATHS = {
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so",
            "/system/lib64/libxposed_art.so",
            "/system/xposed.prop",
            "/data/data/de.robv.android.xposed.installer",
            "/data/data/org.lsposed.manager",
            "/data/misc/xposed",
            "/data/misc/edxposed",
            "/data/misc/lspatch"
    };
    
    /** Xposed框架相关类 */
    private static final String[] XPOSED_CLASSES = {
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XposedHelpers",
            "de.robv.android.xposed.callbacks.XC_LoadPackage",
            "org.lsposed.lspatch.LSPatch",
            "io.github.lsposed.manager.LSPatchManager"
    };
    
    /** Xposed框架相关系统属性 */
    private static final String[] XPOSED_PROPS = {
            "ro.xposed.version",
            "ro.xposed.minversion",
            "ro.xposed.api",
            "ro.xposed.arch",
            "ro.xposed.uuid"
    };

    static {

        // These entries are only used by check, which logs each file's text; they are read for
        // their content, not tested for existence.
        paths.add("/proc/self/cmdline");
        paths.add("/proc/sys/kernel/random/boot_id");
        paths.add("/sys/devices/soc0/serial_number");
        paths.add("/sys/bus/soc/devices/soc0/serial_number");


        // suPaths drives isSuPath, and its first existing entry ends that scan. Paths such as
        // /su/bin/su or /magisk/.core/bin/su appear only here and not in ROOT_PATHS, so
        // isDeviceRooted and getRootCheckResult can disagree.
        suPaths.add("/data/local/su");
        suPaths.add("/data/local/bin/su");
        suPaths.add("/data/local/xbin/su");
        suPaths.add("/sbin/su");
        suPaths.add("/system/bin/su");
        suPaths.add("/system/bin/.ext/su");
        suPaths.add("/system/bin/failsafe/su");
        suPaths.add("/system/sd/xbin/su");
        suPaths.add("/su/xbin/su");
        suPaths.add("/su/bin/su");
        suPaths.add("/magisk/.core/bin/su");
        suPaths.add("/system/usr/we-need-root/su");
        suPaths.add("/system/xbin/su");
        suPaths.add("/system/sbin/su");
        suPaths.add("/vendor/bin/su");
        suPaths.add("/su");
        suPaths.add("/system/lib64/libzygisk.so");

    }

    /**
     * 读取文件内容
     *
     * @param filePath 文件路径
     * @return 文件内容
     * @throws IOException 如果文件不存在或读取失败
     */
    public static String readFile(String filePath) throws IOException {

            // Existence is checked first so that a missing file becomes an IOException naming the
            // path. A file that exists but cannot be opened still fails, inside the try below.
            File file = new File(filePath);

            if (!file.exists()) {
                throw new IOException("文件不存在: " + filePath);
            }

            StringBuilder content = new StringBuilder();

            // try-with-resources closes the reader even when readLine throws; the IOException then
            // reaches the caller.
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so each line gets the platform separator
                    // back. A last line without a newline therefore gains one, and an empty file
                    // yields "".
                    content.append(line).append(System.lineSeparator());
                }
            }

            // The full content is logged at error level on every successful read. check discards
            // the return value, so this log line is the only output it produces.
            Log.e(TAG, "path::" + filePath+" ->"+content.toString());

            return content.toString();

    }

    /**
     * 检查所有预定义路径
     * 遍历paths列表中的所有路径并尝试读取文件内容
     */
    public static void check(){

        // Each path is read on its own. A failure is logged under tag "dao" and the loop
        // continues, so check never throws IOException.
        for (int i = 0; i < paths.size(); i++) {

            try {
                readFile(paths.get(i));
            } catch (IOException e) {
                Log.e("dao", e.toString());
            }

        }

    }

    /**
     * 检查设备是否已Root
     *
     * @return true表示设备已Root，false表示设备未Root
     * <p>
     * 通过两种方式检测：
     * 1. 检查可疑的su文件是否存在
     * 2. 执行which su命令检查是否有输出
     * </p>
     */

    public static boolean isDeviceRooted() {
        // The || short-circuits, so when any suPaths file exists no process is started.
        return isSuPath() || checkSuByExec();
    }

    /**
     * 检查su文件是否存在
     *
     * @return true表示su文件存在，false表示su文件不存在
     * <p>
     * 遍历可疑文件列表，检查是否存在su相关文件
     * </p>
     */
    public static boolean isSuPath(){

        // This is a linear scan that returns true on the first existing path. An empty list gives
        // false, and a path the app cannot see counts as absent.
        for (int i = 0; i < suPaths.size(); i++) {

            File file = new File(suPaths.get(i));

            if(file.exists()){
                return true;
            }

        }

        return false;
    }

    /**
     * 检查su命令是否可执行
     *
     * @return true表示su命令可执行，false表示su命令不可执行
     * <p>
     * 执行which su命令检查su是否存在于系统路径
     * </p>
     */
    private static boolean checkSuByExec() {
        Process process = null;
        try {
            // `which` is run by absolute path with su as a separate array element, so no shell
            // parsing takes place. Only the first stdout line is read, and any non-null line, even
            // a blank one, counts as found.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String result = in.readLine();
            if (result != null) {
                return true;
            }
        } catch (Throwable e) {
            // 执行失败视为未检测到su
        } finally {
            // The finally block runs on every exit, including the early return true, so the child
            // process is destroyed each time. Any Throwable, such as an IOException when the
            // binary is absent, falls through to false.
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

    /**
     * 获取Root检测的详细结果
     *
     * @return 包含检测结果详情的字符串
     * <p>
     * 检测内容包括：
     * 1. 所有可疑Root文件的存在性
     * 2. Root相关命令的可用性
     * 3. 完整的检测结果统计
     * </p>
     */
    public static String getRootCheckResult() {
        StringBuilder result = new StringBuilder();
        List<String> foundRootFiles = new ArrayList<>();
        List<String> suspiciousCommands = new ArrayList<>();
        // checkedPaths gets one entry per array element, so its size always equals
        // ROOT_PATHS.length; with the current array the report shows 20.
        List<String> checkedPaths = new ArrayList<>();
        
        // 1. 检查所有预定义的Root路径
        result.append("Root检测详情：\n\n");
        result.append("1. Root文件检测：\n");
        // Each path gets an exists/absent line. Existing ones are then passed to readFileContent,
        // and a content line is added only when the trimmed text is non-null and non-empty, so
        // unreadable or empty files add nothing.
        for (String path : ROOT_PATHS) {
            checkedPaths.add(path);
            File file = new File(path);
            boolean exists = file.exists();
            result.append("• ").append(path).append(" : ")
                  .append(exists ? "存在" : "不存在").append("\n");
            if (exists) {
                foundRootFiles.add(path);
                // 尝试读取文件内容
                String content = readFileContent(path);
                if (content != null && !content.isEmpty()) {
                    result.append("  内容：").append(content).append("\n");
                }
            }
        }

        // 2. 检查Root相关命令
        result.append("\n2. Root命令检测：\n");
        String[] commands = {"su", "busybox", "supersu"};
        for (String cmd : commands) {
            result.append("• 检查命令：").append(cmd).append("\n");
            try {
                // exec(String) splits the command on whitespace and finds `which` through PATH,
                // unlike the absolute path used in checkSuByExec. Every non-empty stdout line is
                // recorded, so one command can add several entries to suspiciousCommands.
                Process process = Runtime.getRuntime().exec("which " + cmd);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                boolean found = false;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        found = true;
                        suspiciousCommands.add(cmd + " -> " + line);
                        result.append("  发现路径：").append(line).append("\n");
                    }
                }
                reader.close();
                process.destroy();
                if (!found) {
                    result.append("  未发现该命令\n");
                }
            } catch (Exception e) {
                // A failed exec records only the exception message for that command and moves on;
                // it does not change the counts.
                result.append("  检查失败：").append(e.getMessage()).append("\n");
            }
        }

        // 3. 添加检测统计信息
        result.append("\n3. 检测结果统计：\n");
        // With no findings the report ends after this section, for example 20 / 0 / 0.
        result.append("• 检测文件总数：").append(checkedPaths.size()).append("\n");
        result.append("• 发现Root文件数：").append(foundRootFiles.size()).append("\n");
        result.append("• 发现可疑命令数：").append(suspiciousCommands.size()).append("\n");
        
        // 4. 添加发现的Root文件列表
        if (!foundRootFiles.isEmpty()) {
            result.append("\n4. 发现的Root文件：\n");
            for (String file : foundRootFiles) {
                result.append("• ").append(file).append("\n");
            }
        }
        
        // 5. 添加发现的Root命令列表
        if (!suspiciousCommands.isEmpty()) {
            result.append("\n5. 发现的Root命令：\n");
            for (String cmd : suspiciousCommands) {
                result.append("• ").append(cmd).append("\n");
            }
        }

        return result.toString();
    }

    /**
     * 读取文件内容
     *
     * @param path 文件路径
     * @return 文件内容，如果读取失败则返回null
     */
    private static String readFileContent(String path) {
        // Unlike readFile, this returns null instead of throwing when the file is missing,
        // unreadable or fails mid-read. Only IOException is caught and logged.
        try {
            File file = new File(path);
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with "\n" whatever the platform separator is. The final trim
                    // removes the trailing newline along with leading and trailing whitespace.
                    content.append(line).append("\n");
                }
            }
            
            return content.toString().trim();
        } catch (IOException e) {
            Log.e(TAG, "读取文件失败: " + path, e);
            return null;
        }
    }

    /**
     * 获取Xposed检测的详细结果
     *
     * @return 包含检测结果详情的字符串
     * <p>
     * 检测内容包括：
     * 1. Xposed相关文件的存在性
     * 2. Xposed相关类的可用性
     * 3. Xposed系统属性值
     * 4. 完整的检测结果统计
     * </p>
     */
    public static String getXposedCheckResult() {
        // This follows the same pattern as getRootCheckResult, with three kinds of probe: paths,
        // classes and properties, each with its own list of hits.
        StringBuilder result = new StringBuilder();
        List<String> foundFiles = new ArrayList<>();
        List<String> foundClasses = new ArrayList<>();
        List<String> foundProps = new ArrayList<>();
        
        // 1. 检查Xposed相关文件
        result.append("Xposed检测详情：\n\n");
        result.append("1. Xposed文件检测：\n");
        for (String path : XPOSED_PATHS) {
            File file = new File(path);
            boolean exists = file.exists();
            result.append("• ").append(path).append(" : ")
                  .append(exists ? "存在" : "不存在").append("\n");
            if (exists) {
                foundFiles.add(path);
                // 尝试读取文件内容
                String content = readFileContent(path);
                if (content != null && !content.isEmpty()) {
                    result.append("  内容：").append(content).append("\n");
                }
            }
        }

        // 2. 检查Xposed相关类
        result.append("\n2. Xposed类检测：\n");
        for (String className : XPOSED_CLASSES) {
            result.append("• ").append(className).append(" : ");
            try {
                // Class.forName(String) uses the caller's class loader and initializes the class
                // it finds. Only ClassNotFoundException is caught, so other linkage errors
                // propagate out of this method.
                Class.forName(className);
                result.append("存在\n");
                foundClasses.add(className);
            } catch (ClassNotFoundException e) {
                result.append("不存在\n");
            }
        }

        // 3. 检查系统属性
        result.append("\n3. Xposed系统属性检测：\n");
        for (String prop : XPOSED_PROPS) {
            // Reads Android's system properties. A missing key gives an empty value, and only
            // non-null, non-empty values count as found.
            String value = NewDeviceInfoHelper.getSystemProperties(prop);
            result.append("• ").append(prop).append(" = ")
                  .append(value).append("\n");
            if (value != null && !value.isEmpty()) {
                // Hits are stored as "name=value", which is the form section 7 prints.
                foundProps.add(prop + "=" + value);
            }
        }

        // 4. 添加检测统计信息
        result.append("\n4. 检测结果统计：\n");
        // The totals come from the array lengths: 9 paths, 5 classes and 5 properties.
        result.append("• 检测文件总数：").append(XPOSED_PATHS.length).append("\n");
        result.append("• 发现Xposed文件数：").append(foundFiles.size()).append("\n");
        result.append("• 检测类总数：").append(XPOSED_CLASSES.length).append("\n");
        result.append("• 发现Xposed类数：").append(foundClasses.size()).append("\n");
        result.append("• 检测系统属性总数：").append(XPOSED_PROPS.length).append("\n");
        result.append("• 发现Xposed属性数：").append(foundProps.size()).append("\n");
        
        // 5. 添加发现的Xposed文件列表
        if (!foundFiles.isEmpty()) {
            // Sections 5 to 7 appear only when they have entries, so a report with no findings
            // ends at section 4.
            result.append("\n5. 发现的Xposed文件：\n");
            for (String file : foundFiles) {
                result.append("• ").append(file).append("\n");
            }
        }
        
        // 6. 添加发现的Xposed类列表
        if (!foundClasses.isEmpty()) {
            result.append("\n6. 发现的Xposed类：\n");
            for (String className : foundClasses) {
                result.append("• ").append(className).append("\n");
            }
        }
        
        // 7. 添加发现的Xposed系统属性列表
        if (!foundProps.isEmpty()) {
            result.append("\n7. 发现的Xposed系统属性：\n");
            for (String prop : foundProps) {
                result.append("• ").append(prop).append("\n");
            }
        }

        return result.toString();
    }

}
