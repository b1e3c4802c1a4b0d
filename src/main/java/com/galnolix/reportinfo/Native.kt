/*
 * Declares four native calls backed by the infoct library, which the companion loads when any of
 * them is first used.
 */
package com.galnolix.reportinfo

class Native {
    companion object {
        init {
            System.loadLibrary("infoct")
        }

        @JvmStatic
        external fun uname(): Array<String>?

        @JvmStatic
        external fun getMemTotalSize(): Long

        @JvmStatic
        external fun getMemFreeSize(): Long

        @JvmStatic
        external fun getFsType(path: String): Long
    }

}
