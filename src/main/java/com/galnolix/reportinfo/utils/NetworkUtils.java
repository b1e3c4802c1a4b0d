/*
 * Builds a sectioned, human-readable network report from Android system services, java.net
 * interfaces and shell commands, and separately logs interface addresses, MAC addresses and mobile
 * traffic counters. getNetworkInfo writes six sections in a fixed order. Each section has its own
 * try, so a failure adds an error line and the later sections still run. Private helpers turn
 * numeric codes and raw bytes into text. printNetworkStatsAndIps fills the shared static
 * mobileInterfaces set and then calls printMobileNetworkStats, which reads that set, so names must
 * be collected before stats for them can be logged.
 */
package com.galnolix.reportinfo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils"; // 用于日志输出的标签
    /**
     * Shared across all calls. Only printNetworkStatsAndIps adds to it and only
     * printMobileNetworkStats reads it. Nothing shown removes entries, so names persist for the
     * life of the class, and repeated scans add no duplicates because it is a set.
     */
    private static Set<String> mobileInterfaces = new HashSet<>();

    /**
     * 获取所有的网络信息，并将结果返回为字符串。
     *
     * @param context Android 上下文，用于访问系统服务。
     * @return 包含设备网络信息的字符串，包括 WiFi、连接管理器、移动网络、网络接口、DNS 和路由等信息。
     */
    public static String getNetworkInfo(Context context) {
        // All sections append here, and the method always returns this builder's text, even when
        // it is only partly filled, instead of throwing.
        StringBuilder info = new StringBuilder();
        info.append("=== 网络信息详情 ===\n\n");

        try {
            // 1. WiFi信息
            info.append("1. WiFi信息：\n");
            try {
                // WifiManager is taken from the application context, while the other services
                // below use the given context directly.
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        info.append("• SSID: ").append(wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "未知").append("\n");
                        info.append("• BSSID: ").append(wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "未知").append("\n");
                        info.append("• 信号强度: ").append(wifiInfo.getRssi()).append(" dBm\n");
                        info.append("• 链接速度: ").append(wifiInfo.getLinkSpeed()).append(" Mbps\n");
                        info.append("• 频率: ").append(wifiInfo.getFrequency()).append(" MHz\n");
                        info.append("• 网络ID: ").append(wifiInfo.getNetworkId()).append("\n");
                        // getIpAddress() returns the IPv4 address packed into an int with the
                        // first octet in the lowest byte, and intToIp unpacks it in that order.
                        info.append("• IP地址: ").append(intToIp(wifiInfo.getIpAddress())).append("\n");
                        // getWifiStandard exists only from API 30, so older versions get a fixed
                        // note instead. The inner try gives a failure its own labelled line rather
                        // than falling to the section-wide catch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try {
                                info.append("• WiFi标准: ").append(getWifiStandardName(wifiInfo.getWifiStandard())).append("\n");
                            } catch (Exception e) {
                                info.append("• WiFi标准: 获取失败 - ").append(e.getMessage()).append("\n");
                            }
                        } else {
                            info.append("• WiFi标准: 需要Android 11+\n");
                        }
                    } else {
                        info.append("• WiFi信息: 无法获取\n");
                    }
                } else {
                    info.append("• WiFi服务: 不可用\n");
                }
            } catch (Exception e) {
                info.append("• WiFi信息获取失败: ").append(e.getMessage()).append("\n");
            }
            // 2. 连接管理器信息
            info.append("\n2. 连接管理器信息：\n");
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // Null when there is no active default network, which yields the single "none"
                    // line instead of the six detail lines.
                    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                    if (activeNetworkInfo != null) {
                        info.append("• 活动网络类型: ").append(activeNetworkInfo.getTypeName() != null ? activeNetworkInfo.getTypeName() : "未知").append("\n");
                        info.append("• 子类型: ").append(activeNetworkInfo.getSubtypeName() != null ? activeNetworkInfo.getSubtypeName() : "未知").append("\n");
                        info.append("• 连接状态: ").append(activeNetworkInfo.getState()).append("\n");
                        info.append("• 详细状态: ").append(activeNetworkInfo.getDetailedState()).append("\n");
                        info.append("• 是否连接: ").append(activeNetworkInfo.isConnected() ? "是" : "否").append("\n");
                        info.append("• 是否可用: ").append(activeNetworkInfo.isAvailable() ? "是" : "否").append("\n");
                    } else {
                        info.append("• 活动网络: 无\n");
                    }
                } else {
                    info.append("• 连接管理器: 不可用\n");
                }
            } catch (Exception e) {
                info.append("• 连接管理器信息获取失败: ").append(e.getMessage()).append("\n");
            }
            // 3. 移动网络信息
            info.append("\n3. 移动网络信息：\n");
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Any failure here other than the two SecurityException cases below ends the
                    // rest of the mobile section with one error line. The operator fields already
                    // appended stay in the report.
                    try {
                        info.append("• 网络类型: ").append(getNetworkTypeName(telephonyManager.getNetworkType())).append("\n");
                        info.append("• 运营商名称: ").append(telephonyManager.getNetworkOperatorName() != null ? telephonyManager.getNetworkOperatorName() : "未知").append("\n");
                        info.append("• 运营商代码: ").append(telephonyManager.getNetworkOperator() != null ? telephonyManager.getNetworkOperator() : "未知").append("\n");
                        info.append("• 国家代码: ").append(telephonyManager.getNetworkCountryIso() != null ? telephonyManager.getNetworkCountryIso() : "未知").append("\n");

                        // 权限检查
                        try {
                            // From API 29 the identifiers are never requested, only placeholders
                            // are written. Below API 26 only the device ID line appears and no
                            // IMEI line is written at all.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                info.append("• 设备ID: [需要特殊权限，已跳过]\n");
                                info.append("• IMEI: [需要特殊权限，已跳过]\n");
                            } else {
                                String deviceId = telephonyManager.getDeviceId();
                                info.append("• 设备ID: ").append(deviceId != null ? deviceId : "未知").append("\n");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    String imei = telephonyManager.getImei();
                                    info.append("• IMEI: ").append(imei != null ? imei : "未知").append("\n");
                                }
                            }
                        } catch (SecurityException e) {
                            // Both placeholder lines are written even if the device ID line was
                            // already appended before the IMEI call threw.
                            info.append("• 设备ID: [权限不足]\n");
                            info.append("• IMEI: [权限不足]\n");
                        }
                        // Read in its own try so that a missing permission here does not cost the
                        // operator and identifier lines. An empty number is shown the same as
                        // null.
                        try {
                            String phoneNumber = telephonyManager.getLine1Number();
                            info.append("• 手机号: ").append(phoneNumber != null && !phoneNumber.isEmpty() ? phoneNumber : "未知").append("\n");
                        } catch (SecurityException se) {
                            info.append("• 手机号: [权限不足]\n");
                        }
                    } catch (Exception e) {
                        info.append("• 获取移动网络信息失败: ").append(e.getMessage()).append("\n");
                    }
                } else {
                    info.append("• 电话服务: 不可用\n");
                }
            } catch (Exception e) {
                info.append("• 移动网络信息获取失败: ").append(e.getMessage()).append("\n");
            }
            // 4. 网络接口信息
            info.append("\n4. 网络接口信息：\n");
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                if (interfaces != null) {
                    int count = 0;
                    // Reports at most 10 interfaces. count rises only after an up, non-loopback
                    // interface has been fully written, so skipped interfaces and interfaces whose
                    // details threw do not use up the limit.
                    while (interfaces.hasMoreElements() && count < 10) {
                        NetworkInterface networkInterface = interfaces.nextElement();
                        if (networkInterface != null && networkInterface.isUp() && !networkInterface.isLoopback()) {
                            try {
                                info.append("• 接口名称: ").append(networkInterface.getDisplayName() != null ? networkInterface.getDisplayName() : "未知").append("\n");
                                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                                // Only the first address of each interface is shown. Depending on
                                // enumeration order this may be IPv6 or IPv4.
                                if (addresses != null && addresses.hasMoreElements()) {
                                    InetAddress address = addresses.nextElement();
                                    if (address != null) {
                                        info.append("• 接口地址: ").append(address.getHostAddress()).append("\n");
                                    } else {
                                        info.append("• 接口地址: 未知\n");
                                    }
                                } else {
                                    info.append("• 接口地址: 未知\n");
                                }

                                try {
                                    // May be null when the interface has no hardware address or it
                                    // cannot be read. getMacFromBytes turns null into the unknown
                                    // label.
                                    byte[] macAddressBytes = networkInterface.getHardwareAddress();
                                    String macAddress = getMacFromBytes(macAddressBytes);
                                    info.append("• MAC地址: ").append(macAddress).append("\n");
                                } catch (Exception e) {
                                    info.append("• MAC地址: 获取失败\n");
                                }
                                info.append("• MTU: ").append(networkInterface.getMTU()).append("\n");
                                // The filter above already excludes loopback and down interfaces,
                                // so this line and the enabled line always print the same values
                                // here.
                                info.append("• 是否回环: ").append(networkInterface.isLoopback() ? "是" : "否").append("\n");
                                info.append("• 是否点对点: ").append(networkInterface.isPointToPoint() ? "是" : "否").append("\n");
                                info.append("• 是否虚拟: ").append(networkInterface.isVirtual() ? "是" : "否").append("\n");
                                info.append("• 是否启用: ").append(networkInterface.isUp() ? "是" : "否").append("\n");
                                info.append("\n");
                                count++;
                            } catch (Exception e) {
                                info.append("• 接口信息获取失败: ").append(e.getMessage()).append("\n");
                            }
                        }
                    }
                    // Also reached when every matching interface threw while being written, since
                    // failed interfaces are not counted.
                    if (count == 0) {
                        info.append("• 未找到活动的网络接口\n");
                    }
                } else {
                    info.append("• 无法获取网络接口列表\n");
                }
            } catch (SocketException e) {
                info.append("• 获取网络接口信息失败: ").append(e.getMessage()).append("\n");
            } catch (Exception e) {
                info.append("• 网络接口信息获取失败: ").append(e.getMessage()).append("\n");
            }
            // 5. DNS信息
            info.append("\n5. DNS信息：\n");
            try {
                // The pipe needs a shell. Only standard output is read, until end of stream. Any line
                // at all counts as DNS data and suppresses the two-property fallback below.
                Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "getprop | grep dns"});
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                boolean hasDns = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    hasDns = true;
                    info.append("• ").append(line.trim()).append("\n");
                }
                reader.close();
                process.destroy();
                // The fallback reads net.dns1 and net.dns2 separately, taking only the first
                // output line of each and ignoring blank output. Its failures are swallowed, so
                // they surface only as the "cannot get" line below.
                if (!hasDns) {
                    // 尝试其他方法获取DNS
                    try {
                        Process dnsProcess = Runtime.getRuntime().exec("getprop net.dns1");
                        BufferedReader dnsReader = new BufferedReader(new InputStreamReader(dnsProcess.getInputStream()));
                        line = dnsReader.readLine();
                        if (line != null && !line.trim().isEmpty()) {
                            info.append("• DNS1: ").append(line.trim()).append("\n");
                            hasDns = true;
                        }
                        dnsReader.close();
                        dnsProcess.destroy();

                        dnsProcess = Runtime.getRuntime().exec("getprop net.dns2");
                        dnsReader = new BufferedReader(new InputStreamReader(dnsProcess.getInputStream()));
                        line = dnsReader.readLine();
                        if (line != null && !line.trim().isEmpty()) {
                            info.append("• DNS2: ").append(line.trim()).append("\n");
                            hasDns = true;
                        }
                        dnsReader.close();
                        dnsProcess.destroy();
                    } catch (Exception e) {
                        // 忽略
                    }
                }
                // Reached with hasDns still false only when neither the first command nor either
                // fallback property produced a non-blank line.
                if (!hasDns) {
                    info.append("• DNS配置: 无法获取\n");
                }
            } catch (IOException e) {
                info.append("• 获取DNS信息失败: ").append(e.getMessage()).append("\n");
            } catch (Exception e) {
                info.append("• DNS信息获取失败: ").append(e.getMessage()).append("\n");
            }
            // 6. 路由信息
            info.append("\n6. 路由信息：\n");
            try {
                Process process = Runtime.getRuntime().exec("ip route");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                int count = 0;
                // readLine is evaluated before the count test, so once five routes are written one
                // more line is read and dropped. Blank lines are skipped without counting toward
                // the five.
                while ((line = reader.readLine()) != null && count < 5) {
                    if (line.trim().length() > 0) {
                        info.append("• ").append(line.trim()).append("\n");
                        count++;
                    }
                }
                reader.close();
                process.destroy();
                if (count == 0) {
                    info.append("• 路由表: 无数据\n");
                }
            } catch (IOException e) {
                info.append("• 获取路由信息失败: ").append(e.getMessage()).append("\n");
            } catch (Exception e) {
                info.append("• 路由信息获取失败: ").append(e.getMessage()).append("\n");
            }

        } catch (Exception e) {
            // Reached only if something outside the per-section tries throws, such as a header
            // append. The exception is also logged with its stack trace.
            info.append("\n错误: 网络信息获取过程中发生异常: ").append(e.getMessage()).append("\n");
            Log.e(TAG, "网络信息获取失败", e);
        }
        return info.toString();
    }

    // ================= 辅助方法 =================

    /**
     * WiFi标准代码转可读名称
     */
    private static String getWifiStandardName(int standard) {
        // Any code not listed falls to the default, which keeps the raw number in the text. For
        // example, 7 becomes "未知 (标准代码: 7)".
        switch (standard) {
            case ScanResult.WIFI_STANDARD_LEGACY: return "Legacy (802.11a/b/g)";
            case ScanResult.WIFI_STANDARD_11N: return "802.11n";
            case ScanResult.WIFI_STANDARD_11AC: return "802.11ac";
            case ScanResult.WIFI_STANDARD_11AX: return "802.11ax (WiFi 6)";
            default: return "未知 (标准代码: " + standard + ")";
        }
    }

    /**
     * 网络类型代码转可读名称
     */
    private static String getNetworkTypeName(int networkType) {
        // Cases compare against TelephonyManager constants. Every type not listed, including the
        // unknown type, maps to "未知".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO rev. A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "iDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO rev. B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD-SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR: return "5G";
            default: return "未知";
        }
    }

    /**
     * IP地址整数转字符串
     */
    private static String intToIp(int ip) {
        return String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
    }

    /**
     * 从MAC地址字节数组获取MAC地址字符串
     */
    private static String getMacFromBytes(byte[] bytes) {
        // Null yields the unknown label, while an empty array yields an empty string.
        if (bytes == null) return "未知";

        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Formatting a Byte with %X prints it unsigned, so -1 becomes "FF". A colon follows
            // every byte but the last, so {0x02, 0xAB} gives "02:AB".
            mac.append(String.format("%02X%s", bytes[i], (i < bytes.length - 1) ? ":" : ""));
        }
        return mac.toString();
    }

    /**
     * 打印所有网络接口对应的 IP 地址，并在遇到移动数据接口时打印移动网络流量统计
     */
    public static void printNetworkStatsAndIps() {
        try {
            // Only IOException is caught here. SocketException, which getNetworkInterfaces
            // declares, is a subclass, so enumeration failures are logged rather than thrown.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {

                String interfaceName = intf.getName();

                // Each call enumerates every interface again, so one pass here re-scans the full
                // interface list once per interface. The result is null when the interface has no
                // non-loopback address.
                String ipAddress = getIpAddress(interfaceName);
                // 筛选出移动数据接口
                if (intf.getName().startsWith("rmnet") || intf.getName().startsWith("pdp") || intf.getName().startsWith("ppp")) {
                    // The prefixes rmnet, pdp and ppp are treated as mobile data interfaces. Each
                    // match stays in the shared set across later calls.
                    mobileInterfaces.add(intf.getName());
                    Log.i(TAG, "Added mobile interface: " + intf.getName());
                }

                if (ipAddress != null) {
                    Log.i(TAG, "Interface: " + interfaceName + " | IP Address: " + ipAddress);
                }

                // This test is narrower than the one above: it matches rmnet0 exactly (ignoring
                // case) or a pdp prefix. Each match logs stats for every name collected so far, so
                // mobile interfaces that appear later in the enumeration are not yet in the set.
                if (interfaceName.equalsIgnoreCase("rmnet0") || interfaceName.startsWith("pdp")) {
                    printMobileNetworkStats();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error retrieving network interfaces: " + e.getMessage());
        }
    }


    /**
     * 获取所有 MAC 地址
     */
    public static void getMacAddresses() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                // Null for interfaces without a readable hardware address, which are logged with
                // "is null" instead of skipped.
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null) {
                    StringBuilder macAddress = new StringBuilder();
                    for (byte b : mac) {
                        macAddress.append(String.format("%02X:", b));
                    }
                    // An empty array appends no colon, so the check keeps deleteCharAt from
                    // failing at index -1.
                    if (macAddress.length() > 0) {
                        macAddress.deleteCharAt(macAddress.length() - 1); // 删除最后的冒号
                    }
                    Log.i(TAG, "Interface: " + networkInterface.getName() + " | MAC Address: " + macAddress.toString());
                } else {
                    Log.i(TAG, "Interface: " + networkInterface.getName() + " | MAC Address: is null");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error retrieving MAC address: " + e.getMessage());
        }
    }

    /**
     * 获取给定接口的 IP 地址
     *
     * @param interfaceName 网络接口名称
     * @return IP 地址，如果没有找到则返回 null
     */
    public static String getIpAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Names match case-insensitively. The method returns the first non-loopback
                // address of the first matching interface, either IPv4 or IPv6, and logs it at
                // error level.
                if (intf.getName().equalsIgnoreCase(interfaceName)) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            Log.e(TAG, "InetAddress::" + addr.getHostAddress());
                            return addr.getHostAddress(); // 返回 IP 地址
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error getting IP address: " + e.getMessage());
        }
        // Also returned when the interface exists but has only loopback addresses, and after an
        // enumeration IOException.
        return null; // 未找到 IP 地址
    }

    /**
     * 打印移动数据接口流量统计信息
     */
    public static void printMobileNetworkStats() {
        // Does nothing until printNetworkStatsAndIps has added at least one name.
        for (String dev : mobileInterfaces) {
            // TrafficStats gives totals across all mobile interfaces, not per dev, so every logged
            // line shows the same counters. The value is re-read each pass and is
            // TrafficStats.UNSUPPORTED (-1) on devices without support.
            long rxBytes = TrafficStats.getMobileRxBytes(); // 获取接收字节数
            long txBytes = TrafficStats.getMobileTxBytes(); // 获取发送字节数

            Log.i(TAG, "Interface: " + dev + " | RX Bytes: " + rxBytes + " | TX Bytes: " + txBytes);
        }
    }
}
