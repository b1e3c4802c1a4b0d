/*
 * Probes the running device for traces of the Xposed hooking framework and related tools in four
 * ways: fixed filesystem paths, classes loadable from this app, named properties, and installed
 * package names. The Context overload runs every probe to completion, records each hit in its own
 * list, and returns a multi-section Chinese text report with totals and hits. The no-argument
 * overload uses only the first three probes and returns true at the first hit. Both overloads
 * share the three constant arrays, so editing one array changes both checks.
 */
package com.galnolix.reportinfo.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galnolix.reportinfo.collect.NewDeviceInfoHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XposedDetector {
    private static final String TAG = "XposedDetector";
    
    // Xposed相关文件路径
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
     * 检查设备是否安装了Xposed框架
     * @param context 应用上下文
     * @return 检测结果
     */
    public static String getXposedCheckResult(Context context) {
        StringBuilder result = new StringBuilder();
        List<String> foundFiles = new ArrayList<>();
        List<String> foundClasses = new ArrayList<>();
        List<String> foundProps = new ArrayList<>();
        List<String> foundPackages = new ArrayList<>();
        
        result.append("Xposed检测详情：\n\n");
        
        // 检查Xposed文件
        result.append("1. Xposed文件检测：\n");
        for (String path : XPOSED_PATHS) {
            File file = new File(path);
            // The existence result is printed for every path, hit or not, so the first section
            // always has one line per entry of XPOSED_PATHS.
            boolean exists = file.exists();
            result.append("• ").append(path)
                 .append(" : ")
                 .append(exists ? "存在" : "不存在")
                 .append("\n");
            if (exists) {
                foundFiles.add(path);
                // 尝试读取文件内容
                String content = readFileContent(path);
                // A content line appears only for a readable, non-empty file. Directory paths make
                // FileReader throw, readFileContent turns that into null, and so they show no
                // content line.
                if (content != null && !content.isEmpty()) {
                    result.append("  内容：").append(content).append("\n");
                }
            }
        }
        
        // 检查Xposed类
        result.append("\n2. Xposed类检测：\n");
        for (String className : XPOSED_CLASSES) {
            result.append("• ").append(className).append(" : ");
            try {
                // Resolves through this class's own loader, so a hit means the class is visible
                // inside this app's process. Only ClassNotFoundException is caught here; other
                // Errors raised while loading propagate to the caller.
                Class.forName(className);
                result.append("存在\n");
                foundClasses.add(className);
            } catch (ClassNotFoundException e) {
                result.append("不存在\n");
            }
        }
        
        // 检查系统属性
        result.append("\n3. Xposed系统属性检测：\n");
        for (String prop : XPOSED_PROPS) {
            // Reads Android's system properties; a missing property yields an empty value. Only
            // non-null, non-empty values count as hits, and they are kept as name=value pairs.
            String value = NewDeviceInfoHelper.getSystemProperties(prop);
            result.append("• ").append(prop).append(" = ").append(value).append("\n");
            if (value != null && !value.isEmpty()) {
                foundProps.add(prop + "=" + value);
            }
        }
        
        // 检查Xposed及相关工具应用
        result.append("\n4. Xposed应用检测：\n");
        PackageManager pm = context.getPackageManager();
        // This list is local to this method, so the boolean isXposedInstalled never checks
        // packages.
        String[] xposedPackages = {
            "de.robv.android.xposed.installer",
            "org.lsposed.manager",
            "io.github.lsposed.manager",
            "com.android.vending.billing.InAppBillingService.COIN",
            "com.chelpus.lackypatch", // Lucky Patcher
            "com.ramdroid.appquarantine", // App Quarantine
            "com.topjohnwu.magisk" // Magisk
        };
        
        for (String packageName : xposedPackages) {
            try {
                // Flags of 0 request no extra data. Only whether the lookup throws
                // NameNotFoundException matters; the returned info is discarded.
                pm.getApplicationInfo(packageName, 0);
                result.append("• ").append(packageName).append(" : 已安装\n");
                foundPackages.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                result.append("• ").append(packageName).append(" : 未安装\n");
            }
        }
        
        // 添加统计信息
        result.append("\n5. 检测结果统计：\n");
        // Totals come from the probe arrays and hit counts from the lists. For example, one
        // existing path prints 9 checked and 1 found.
        result.append("• 检测文件总数：").append(XPOSED_PATHS.length).append("\n");
        result.append("• 发现Xposed文件数：").append(foundFiles.size()).append("\n");
        result.append("• 检测类总数：").append(XPOSED_CLASSES.length).append("\n");
        result.append("• 发现Xposed类数：").append(foundClasses.size()).append("\n");
        result.append("• 检测系统属性总数：").append(XPOSED_PROPS.length).append("\n");
        result.append("• 发现Xposed属性数：").append(foundProps.size()).append("\n");
        result.append("• 检测应用总数：").append(xposedPackages.length).append("\n");
        result.append("• 发现Xposed应用数：").append(foundPackages.size()).append("\n");
        
        // 添加详细的发现结果
        if (!foundFiles.isEmpty()) {
            result.append("\n6. 发现的Xposed文件：\n");
            for (String file : foundFiles) {
                result.append("• ").append(file).append("\n");
            }
        }
        
        if (!foundClasses.isEmpty()) {
            result.append("\n7. 发现的Xposed类：\n");
            for (String className : foundClasses) {
                result.append("• ").append(className).append("\n");
            }
        }
        
        if (!foundProps.isEmpty()) {
            result.append("\n8. 发现的Xposed系统属性：\n");
            for (String prop : foundProps) {
                result.append("• ").append(prop).append("\n");
            }
        }
        
        if (!foundPackages.isEmpty()) {
            result.append("\n9. 发现的Xposed应用：\n");
            for (String packageName : foundPackages) {
                result.append("• ").append(packageName).append("\n");
            }
        }
        
        return result.toString();
    }
    
    /**
     * 尝试读取文件内容
     * @param path 文件路径
     * @return 文件内容，如果读取失败则返回null
     */
    private static String readFileContent(String path) {
        try {
            File file = new File(path);
            // Returns null early for absent or unreadable files, so the caller prints no content
            // line. The canRead test handles plain permission denials without going through the
            // exception path.
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            
            StringBuilder content = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            // Lines are rejoined with a newline and the final trim drops the trailing one. A
            // one-line file returns just that line; an all-blank file returns an empty string,
            // which the caller also treats as no content.
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();
            
            return content.toString().trim();
        } catch (IOException e) {
            // Read failures are logged and reduced to null, so one unreadable path never aborts
            // the report.
            Log.e(TAG, "读取文件失败: " + path, e);
            return null;
        }
    }
    
    /**
     * 快速检测Xposed是否存在
     * @return 是否存在Xposed
     */
    public static boolean isXposedInstalled() {
        // 检查文件
        for (String path : XPOSED_PATHS) {
            // Probes run in the order files, classes, properties, and the first hit returns true
            // without checking the rest. Unlike the Context overload, this produces no file
            // content, package lookup or report.
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        
        // 检查类
        for (String className : XPOSED_CLASSES) {
            try {
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException ignored) {
                // 继续检查下一个
            }
        }
        
        // 检查系统属性
        for (String prop : XPOSED_PROPS) {
            // Uses the same null-or-empty test as the report, so both overloads agree on what
            // counts as a property hit.
            String value = NewDeviceInfoHelper.getSystemProperties(prop);
            if (value != null && !value.isEmpty()) {
                return true;
            }
        }
        
        // Reached only after every path, class and property probe has missed.
        return false;
    }
}
