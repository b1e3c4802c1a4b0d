/*
 * Gathers evidence about the device environment and reports it either to logcat or as formatted
 * multi-line text. It does this by probing fixed filesystem paths, running which for a few command
 * names, trying to load named classes and reading system properties. The log path runs getAll or
 * main into checkAttrPrevDirectory, which fans out to printStatfsInfo and printFileContent. The
 * report path runs getAllFiles, which prepends getSystemInfoCheckResult and getRootCheckResult
 * before classifying DIRECTORY_PATHS. Every read of file text for the reports goes through
 * readFileContent, and the class holds only constant static tables, so calls share no mutable
 * state and need no order.
 */
package com.galnolix.reportinfo.utils;

import android.os.StatFs;
import android.util.Log;

import com.galnolix.reportinfo.collect.NewDeviceInfoHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileUtils {
    private static final String TAG = "FileUtils";
    private final static String DIRECTORY_PATH = "/proc/self/attr/prev";

    // Root相关路径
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
            "/dev/com.koushikdutta.superuser.daemon"
    };

    // 系统信息路径
    private static final String[] SYSTEM_INFO_PATHS = {
            "/proc/self/cmdline",
            "/proc/sys/kernel/random/boot_id",
            "/sys/devices/soc0/serial_number",
            "/sys/bus/soc/devices/soc0/serial_number"
    };

    // Xposed相关路径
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

    // Xposed相关类名
    private static final String[] XPOSED_CLASSES = {
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XposedHelpers",
            "de.robv.android.xposed.callbacks.XC_LoadPackage",
            "org.lsposed.lspatch.LSPatch",
            "io.github.lsposed.manager.LSPatchManager"
    };

    // Xposed相关系统属性
    private static final String[] XPOSED_PROPS = {
            "ro.xposed.version",
            "ro.xposed.minversion",
            "ro.xposed.api",
            "ro.xposed.arch",
            "ro.xposed.uuid"
    };

    /**
     * Logs the block counts that StatFs reports for the filesystem holding the path, not the size
     * of the file itself. Multiply a count by the block size for bytes: 1000 available blocks of
     * 4096 bytes is 4096000 bytes. A path that does not exist is logged as an error, and StatFs is
     * never built for it.
     */
    public static void printStatfsInfo(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                // StatFs throws when the filesystem query fails; the broad catch keeps that from
                // escaping, so callers looping over many paths carry on to the next one.
                StatFs statFs = new StatFs(file.getAbsolutePath());
                long blockSize = statFs.getBlockSize();
                long availableBlocks = statFs.getAvailableBlocks();
                long totalBlocks = statFs.getBlockCount();
                long freeBlocks = statFs.getFreeBlocks();

                Log.i(TAG, "StatFs Info for: " + filePath);
                Log.i(TAG, "Block size: " + blockSize);
                Log.i(TAG, "Available blocks: " + availableBlocks);
                Log.i(TAG, "Total blocks: " + totalBlocks);
                Log.i(TAG, "Free blocks: " + freeBlocks);
            } catch (Exception e) {
                Log.e(TAG, "Error reading statfs for " + filePath + ": " + e.getMessage());
            }
        } else {
            Log.e(TAG, "File not found: " + filePath);
        }
    }

    /**
     * Logs a header naming the path, then each line of the file as its own log entry.
     * Try-with-resources closes the reader even when readLine throws. Passing a directory makes
     * FileReader throw, and that is logged as a read error.
     */
    public static void printFileContent(String filePath) {
        File file = new File(filePath);

        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                Log.i(TAG, "Reading file: " + filePath);
                while ((line = br.readLine()) != null) {
                    Log.i(TAG, line);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error reading file content: " + e.getMessage());
            }
        } else {
            Log.e(TAG, "File does not exist: " + filePath);
        }
    }

    /**
     * For a directory, each direct child gets StatFs and content logging whatever isopen says. For
     * a single existing file, StatFs is always logged but the content only when isopen is true.
     * Children are not descended into, so a child that is itself a directory fails inside
     * printFileContent and is logged as an error. All output goes to the log and nothing is
     * returned.
     */
    public static void checkAttrPrevDirectory(String name, boolean isopen) {
        File directory = new File(name);

        if (directory.exists() && directory.isDirectory()) {
            Log.i(TAG, name + " is a directory. Listing files:");
            // list() returns null when the directory cannot be read, and that is handled the same
            // as an empty directory.
            String[] files = directory.list();
            if (files != null && files.length > 0) {
                for (String file : files) {
                    // Child paths are built by joining strings, so a name that ends in a slash
                    // gives a double slash, which the filesystem accepts.
                    String filePath = name + "/" + file;
                    printStatfsInfo(filePath);
                    printFileContent(filePath); // 输出文件内容
                }
            } else {
                Log.i(TAG, "No files found in " + name);
            }
        } else {
            Log.e(TAG, name + " is not a directory");

            if (directory.exists()) {
                printStatfsInfo(name);
                if (isopen) {
                    printFileContent(name);
                }
            } else {
                Log.e(TAG, name + " is not a exit");
            }
        }
    }

    /**
     * Walks every DIRECTORY_PATHS entry and passes its flag as isopen. Because the map is a
     * HashMap, the log order is not the order in which entries were put. Every flag is non-null,
     * so unboxing it to the boolean parameter cannot throw.
     */
    public static void getAll() {
        Map<String, Boolean> maps = DIRECTORY_PATHS;
        Set<String> keys = maps.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            Boolean open = maps.get(next);
            Log.e(TAG, "getAll->" + next);
            FileUtils.checkAttrPrevDirectory(next, open);
        }
    }

    /**
     * With isopen false, a regular file at this path gets only its StatFs lines; if the path is a
     * directory, all its children are still read.
     */
    public static void main(String[] args) {
        checkAttrPrevDirectory( DIRECTORY_PATH,false);
    }

    /**
     * Each flag has two roles. getAll passes it as isopen, deciding whether a non-directory file's
     * text is logged. getAllFiles reads it as shouldExist, so only entries flagged true are
     * reported missing when absent. Keys are unique, so putting the same path twice would keep
     * only the last flag.
     */
    private static final Map<String, Boolean> DIRECTORY_PATHS = new HashMap<String, Boolean>() {{
        // QEMU Emulator
        put("/system/lib/libc_malloc_debug_qemu.so", true);
        put("/sys/qemu_trace", true);
        put("/system/bin/qemu-props", true);
        put("/dev/socket/qemud", true);
        put("/dev/qemu_pipe", true);

        put("/proc/self/attr/prev", true);
        put("/sys/fs/selinux/load", false);

        put("/sys/block/mmcblk0/device/cid", true);
        put("/sys/block/mmcblk0/device/type", true);
        put("/sys/bus/platform/drivers/dwmmc-rockchip", true);
        put("/sys/bus/platform/drivers/dwhdmi-rockchip", true);
        put("/sys/module/rknpu", true);
        put("/sys/module/rk_vcodec", true);

        // Docker
        put("/dev/memcg/system.slice/docker.service", true);

        put("/sys/bus/platform/drivers/restart-gpio", true);
        put("/sys/bus/platform/drivers/basic-mmio-gpio", true);
        put("/sys/module/efi_pstore", true);
        // Flagged false, so this path is never listed as missing when absent, and getAll does not
        // log its text. If it is present, isSuspiciousFile puts it on the suspicious list because
        // the path contains adb.
        put("/data/adb/modules", false);
    }};

    // 格式化Root检测完整结果
    public static String getRootCheckResult() {
        // Builds the report in a fixed order: an existence line per path with any readable text, a
        // which lookup per command, then counts. The found-file and found-command lists come last
        // and are appended only when non-empty, so section 4 or 5 can be missing from the output.
        StringBuilder result = new StringBuilder();
        List<String> foundRootFiles = new ArrayList<>();
        List<String> suspiciousCommands = new ArrayList<>();
        List<String> checkedPaths = new ArrayList<>();

        // 检查结果头部
        result.append("Root检测详情：\n\n");

        // 检测root文件
        result.append("1. Root文件检测：\n");
        for (String path : ROOT_PATHS) {
            // checkedPaths grows once per array entry, so the printed total counts a repeated
            // entry every time it appears.
            checkedPaths.add(path);
            File file = new File(path);
            boolean exists = file.exists();
            result.append("• ").append(path)
                    .append(" : ").append(exists ? "存在" : "不存在")
                    .append("\n");

            if (exists) {
                foundRootFiles.add(path);
                // 添加文件内容（如果可读）
                String content = readFileContent(path);
                if (content != null && !content.isEmpty()) {
                    result.append("  内容：").append(content).append("\n");
                }
            }
        }

        // 检测root命令
        result.append("\n2. Root命令检测：\n");
        String[] commands = {"su", "busybox", "supersu"};
        for (String cmd : commands) {
            result.append("• 检查命令：").append(cmd).append("\n");
            try {
                // Only standard output is read, and each non-empty line counts as one hit, so a
                // which that prints two paths adds two entries. If the process cannot start, the
                // exception text goes into the report and the loop moves on to the next command.
                Process process = Runtime.getRuntime().exec("which " + cmd);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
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
                result.append("  检查失败：").append(e.getMessage()).append("\n");
            }
        }

        // 添加统计信息
        result.append("\n3. 检测结果统计：\n");
        result.append("• 检测文件总数：").append(checkedPaths.size()).append("\n");
        result.append("• 发现Root文件数：").append(foundRootFiles.size()).append("\n");
        result.append("• 发现可疑命令数：").append(suspiciousCommands.size()).append("\n");

        // 如果发现了Root相关内容，添加详细列表
        if (!foundRootFiles.isEmpty()) {
            result.append("\n4. 发现的Root文件：\n");
            for (String file : foundRootFiles) {
                result.append("• ").append(file).append("\n");
            }
        }

        if (!suspiciousCommands.isEmpty()) {
            result.append("\n5. 发现的Root命令：\n");
            for (String cmd : suspiciousCommands) {
                result.append("• ").append(cmd).append("\n");
            }
        }

        return result.toString();
    }

    // 格式化系统信息检测结果
    public static String getSystemInfoCheckResult() {
        // Unlike the root report, an existing path with no readable text gets an explicit
        // unreadable-or-empty line. Each listed path therefore always yields a status line, plus a
        // content line when it exists.
        StringBuilder result = new StringBuilder();
        result.append("系统信息检测：\n");

        for (String path : SYSTEM_INFO_PATHS) {
            File file = new File(path);
            result.append("\n检查路径：").append(path).append("\n");

            if (file.exists()) {
                result.append("状态：存在\n");

                // 读取文件内容并格式化输出
                String content = readFileContent(path);
                if (content != null && !content.isEmpty()) {
                    result.append("内容：").append(content).append("\n");
                } else {
                    result.append("内容：无法读取或为空\n");
                }
            } else {
                result.append("状态：不存在\n");
            }
        }
        return result.toString();
    }


    // 格式化文件检测结果
    public static String getAllFiles() {
        // Concatenates the system info report and the root report, then classifies each
        // DIRECTORY_PATHS entry. Present paths are sorted by name through isSuspiciousFile; absent
        // paths count as missing only when their flag is true. An absent entry flagged false lands
        // in no list, so the three counts can add up to less than the total.
        StringBuilder result = new StringBuilder();
        List<String> suspiciousFiles = new ArrayList<>();
        List<String> missingFiles = new ArrayList<>();
        List<String> normalFiles = new ArrayList<>();

        // 添加系统信息检测结果
        result.append(getSystemInfoCheckResult()).append("\n\n");

        // 添加Root检测结果
        result.append(getRootCheckResult()).append("\n\n");

        for (Map.Entry<String, Boolean> entry : DIRECTORY_PATHS.entrySet()) {
            String path = entry.getKey();
            boolean shouldExist = entry.getValue();

            File file = new File(path);
            boolean exists = file.exists();

            // Presence alone picks the list here; the flag is ignored for files that exist.
            if (exists) {
                if (isSuspiciousFile(path)) {
                    suspiciousFiles.add(path);
                } else {
                    normalFiles.add(path);
                }
            } else {
                // 应该存在但不存在的文件
                if (shouldExist) {
                    missingFiles.add(path);
                }
            }
        }

        // 添加文件检测统计
        result.append("文件检测统计：\n");
        // The total is the map size. For example, 18 entries with 2 suspicious, 4 missing and 11
        // normal leaves 1 absent entry flagged false that appears in no list.
        result.append("总检测文件数：").append(DIRECTORY_PATHS.size()).append("\n");
        result.append("可疑文件数：").append(suspiciousFiles.size()).append("\n");
        result.append("缺失文件数：").append(missingFiles.size()).append("\n");
        result.append("正常文件数：").append(normalFiles.size()).append("\n\n");

        // 添加可疑文件列表
        if (!suspiciousFiles.isEmpty()) {
            result.append("可疑文件列表：\n");
            for (String file : suspiciousFiles) {
                result.append("• ").append(file).append("\n");
                // Only suspicious files get their text read back, while normal files are listed by
                // path alone. A directory path yields null from readFileContent and so gets no
                // content line.
                String content = readFileContent(file);
                if (content != null && !content.isEmpty()) {
                    result.append("  内容：").append(content).append("\n");
                }
            }
            result.append("\n");
        }

        // 添加缺失文件列表
        if (!missingFiles.isEmpty()) {
            result.append("缺失文件列表：\n");
            for (String file : missingFiles) {
                result.append("• ").append(file).append("\n");
            }
            result.append("\n");
        }

        // 添加正常文件列表
        if (!normalFiles.isEmpty()) {
            result.append("正常文件列表：\n");
            for (String file : normalFiles) {
                result.append("• ").append(file).append("\n");
            }
        }

        return result.toString();
    }

    // 判断文件是否可疑（路径含模拟器/容器特征）
    private static boolean isSuspiciousFile(String path) {
        // Does a case-insensitive substring match on the whole path, not just the file name.
        // /data/adb/modules matches through adb in its parent directory, while /sys/module/rknpu
        // matches none of the markers and counts as normal.
        return path.toLowerCase().contains("qemu") ||
                path.toLowerCase().contains("goldfish") ||
                path.toLowerCase().contains("vbox") ||
                path.toLowerCase().contains("emulator") ||
                path.toLowerCase().contains("virtual") ||
                path.toLowerCase().contains("docker") ||
                path.toLowerCase().contains("adb");
    }

    /**
     * Returns null for a missing or unreadable path, and for any IOException, which is also
     * logged. Otherwise lines are joined with newline characters and the result trimmed, so lines
     * a and b give a, newline, b, and an empty file gives an empty string. Callers treat null and
     * empty alike.
     */
    private static String readFileContent(String path) {
        try {
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                StringBuilder content = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append("\n");
                    }
                }
                // trim strips leading and trailing whitespace from the whole text, not only the
                // final newline.
                return content.toString().trim();
            }
            return null;
        } catch (IOException e) {
            Log.e(TAG, "读取文件失败: " + path, e);
            return null;
        }
    }

    // 检查文件是否存在
    public static boolean checkFileExists(String path) {
        return new File(path).exists();
    }

    // 获取文件内容
    public static String getFileContent(String path) {
        // Passes readFileContent's result through unchanged, including null for missing,
        // unreadable or failed reads.
        return readFileContent(path);
    }

    // 格式化Xposed检测结果
    public static String getXposedCheckResult() {
        // Runs three independent probes over the XPOSED_PATHS, XPOSED_CLASSES and XPOSED_PROPS
        // tables. It then prints counts against each table's length and lists hits only for
        // categories that found something, so sections 5 to 7 appear only as needed.
        StringBuilder result = new StringBuilder();
        List<String> foundFiles = new ArrayList<>();
        List<String> foundClasses = new ArrayList<>();
        List<String> foundProps = new ArrayList<>();

        result.append("Xposed检测详情：\n\n");

        // 检测Xposed文件
        result.append("1. Xposed文件检测：\n");
        for (String path : XPOSED_PATHS) {
            File file = new File(path);
            boolean exists = file.exists();
            result.append("• ").append(path)
                    .append(" : ").append(exists ? "存在" : "不存在")
                    .append("\n");

            if (exists) {
                foundFiles.add(path);
                String content = readFileContent(path);
                if (content != null && !content.isEmpty()) {
                    result.append("  内容：").append(content).append("\n");
                }
            }
        }

        // 检测Xposed类
        result.append("\n2. Xposed类检测：\n");
        for (String className : XPOSED_CLASSES) {
            result.append("• ").append(className).append(" : ");
            try {
                // forName resolves through this class's loader and initializes the class if it is
                // found. Only ClassNotFoundException is caught, so any other loading error reaches
                // the caller.
                Class.forName(className);
                result.append("存在\n");
                foundClasses.add(className);
            } catch (ClassNotFoundException e) {
                result.append("不存在\n");
            }
        }

        // 检测Xposed系统属性
        result.append("\n3. Xposed系统属性检测：\n");
        for (String prop : XPOSED_PROPS) {
            // Reads Android's system properties. An unset property gives an empty value; only
            // non-empty values count as found.
            String value = NewDeviceInfoHelper.getSystemProperties(prop);
            result.append("• ").append(prop).append(" = ").append(value).append("\n");
            if (value != null && !value.isEmpty()) {
                foundProps.add(prop + "=" + value);
            }
        }

        // 添加检测统计
        result.append("\n4. 检测结果统计：\n");
        result.append("• 检测文件总数：").append(XPOSED_PATHS.length).append("\n");
        result.append("• 发现Xposed文件数：").append(foundFiles.size()).append("\n");
        result.append("• 检测类总数：").append(XPOSED_CLASSES.length).append("\n");
        result.append("• 发现Xposed类数：").append(foundClasses.size()).append("\n");
        result.append("• 检测系统属性总数：").append(XPOSED_PROPS.length).append("\n");
        result.append("• 发现Xposed属性数：").append(foundProps.size()).append("\n");

        // 添加发现的详细信息
        if (!foundFiles.isEmpty()) {
            result.append("\n5. 发现的Xposed文件：\n");
            for (String file : foundFiles) {
                result.append("• ").append(file).append("\n");
            }
        }

        if (!foundClasses.isEmpty()) {
            result.append("\n6. 发现的Xposed类：\n");
            for (String className : foundClasses) {
                result.append("• ").append(className).append("\n");
            }
        }

        if (!foundProps.isEmpty()) {
            result.append("\n7. 发现的Xposed系统属性：\n");
            for (String prop : foundProps) {
                result.append("• ").append(prop).append("\n");
            }
        }

        return result.toString();
    }

    // 删除目录
    public static boolean deleteDir(final File dir) {
        // Deletes depth first: files are removed, subdirectories are handled by recursion, then
        // the now-empty dir itself goes. The first failing delete returns false at once, so
        // entries already removed stay gone and the rest remain. A missing dir counts as success
        // and a plain file as failure.
        if (dir == null)
            return false;
        // 目录不存在返回true
        if (!dir.exists())
            return true;
        // 不是目录返回false
        if (!dir.isDirectory())
            return false;
        // 现在文件存在且是文件夹
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dir.listFiles();
        // listFiles gives null when the directory cannot be read; the loop is then skipped and the
        // final delete decides the result.
        if (files != null && files.length > 0) {
            for (File file : files) {
                // An entry that is neither a file nor a directory is passed over, so the final
                // delete of the still non-empty dir returns false.
                if (file.isFile()) {
                    // 删除子文件
                    if (!file.delete())
                        return false;
                } else if (file.isDirectory()) {
                    // 删除子目录
                    if (!deleteDir(file))
                        return false;
                }
            }
        }
        // 删除当前空目录
        return dir.delete();
    }

    // 判断是否是目录，目录不存在则判断是否创建成功
    public static boolean createOrExistsDir(final File file) {
        // 如果存在，是目录则返回true，是文件则返回false，不存在则返回是否创建成功
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }
}
