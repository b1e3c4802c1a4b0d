/*
 * Exposes native probes from the infoct library as static JVM methods. These cover memory sizes,
 * filesystem type, uname fields, environment variables, VPN checks, and checks named for
 * injection, Frida and Magisk. The companion's init loads the library on the companion's first
 * use, so every external call resolves against it. Results come back as strings, ints, longs or
 * string arrays.
 */
package com.galnolix.reportinfo.jni

class Native {
    companion object {

        init {
            // Throws UnsatisfiedLinkError here if the library is absent, before any binding can
            // run.
            System.loadLibrary("infoct")
        }
        @JvmStatic
        external fun getVvar(size: Int, path: String): Int

        @JvmStatic
        external fun getSystemLibInodes(count: Int, path: String): Int

        @JvmStatic
        external fun getVpnInfo(): String

        @JvmStatic
        external fun checkVpnUsage(): Int

        @JvmStatic
        external fun getDlStartAddress(): String

        @JvmStatic
        external fun getRtldDbDlactivityAddress(): String

        @JvmStatic
        external fun getRtldDbDlactivityValue(): Long

        @JvmStatic
        external fun getDumpableStatus(): Int

        @JvmStatic
        external fun getDumpableDebugStatus(): Int

        @JvmStatic
        external fun getMemTotalSize(): Long

        @JvmStatic
        external fun getMemFreeSize(): Long

        @JvmStatic
        external fun getEnvironmentVariables(): Array<String>

        @JvmStatic
        external fun getFsType(path: String): Long

        /**
         * Elements are nullable, so callers must handle a missing field.
         */
        @JvmStatic
        external fun uname(): Array<String?>

        @JvmStatic
        external fun checkVpnByIpRoute(): String

        @JvmStatic
        external fun checkVpnByIoctl(): String

        @JvmStatic
        external fun detectInjection(): String;

        @JvmStatic
        external fun detectFrida(): String;

        @JvmStatic
        external fun detectMagisk(): String;

        @JvmStatic
        external fun getDataUserAccessTime(): Long;

        @JvmStatic
        external fun getDataDataModifyTime(): String;

        @JvmStatic
        external fun getDataDataAccessTime(): String;

        @JvmStatic
        external fun getSbinAccessStatus(): String;

        @JvmStatic
        external fun getMagiskAccessDeniedCount(): Int
    }

}
