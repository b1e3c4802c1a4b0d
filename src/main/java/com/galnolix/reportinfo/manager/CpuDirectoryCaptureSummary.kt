/*
 * Counts of CPU directory entries copied versus skipped in one capture.
 */
package com.galnolix.reportinfo.manager

data class CpuDirectoryCaptureSummary(val copied: Int, val skipped: Int)
