/*
 * Unpacks a tar archive into a directory, writing regular files, creating directories and skipping
 * every other entry type. extract opens the archive and passes one buffered stream to
 * extractTarStream, which reads 512-byte headers and parses each with parseTarHeader. It then
 * consumes exactly that entry's data, through extractFile or skipBytes, plus its padding. The next
 * header lines up only if every branch advances the stream by the entry's size.
 */
package com.galnolix.reportinfo.utils

import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class TarExtractorUtils {
    
    companion object {
        private const val TAG = "TarExtractor"
        private const val HEADER_SIZE = 512
        private const val BUFFER_SIZE = 8192
        
        // 文件类型
        private const val TYPE_NORMAL_FILE = '0'
        private const val TYPE_OLD_NORMAL_FILE = '\u0000'
        private const val TYPE_DIRECTORY = '5'
    }

    /**
     * Returns false if the stream loop throws, including a file that cannot be opened or written,
     * which extractFile logs and passes on.
     */
    fun extract(tarFile: File, outputDir: File): Boolean {
        return try {
            FileUtils.createOrExistsDir(outputDir)
            
            BufferedInputStream(FileInputStream(tarFile)).use { bis ->
                extractTarStream(bis, outputDir)
            }
            
            LogcatUtils.d(TAG, "TAR文件解压成功: ${outputDir.absolutePath}")
            true
        } catch (e: Exception) {
            LogcatUtils.d(TAG, "TAR文件解压失败", e)
            false
        }
    }

    @Throws(IOException::class)
    private fun extractTarStream(inputStream: BufferedInputStream, outputDir: File) {
        val header = ByteArray(HEADER_SIZE)
        
        while (true) {
            // 读取TAR头部
            val bytesRead = inputStream.read(header)
            // A short read or end of stream ends extraction quietly, so a truncated archive keeps
            // the entries already written.
            if (bytesRead != HEADER_SIZE) {
                break // 文件结束
            }
            
            // 检查是否是空块（TAR文件结束标记）
            if (isEmptyHeader(header)) {
                // An all-zero block marks the end of the archive, so nothing after it is read.
                break
            }
            
            // 解析TAR头部
            val tarHeader = parseTarHeader(header)
            // No size is known here, so no data is skipped and the next 512 bytes are read as a
            // header.
            if (tarHeader == null) {
                LogcatUtils.d(TAG, "无法解析TAR头，跳过")
                continue
            }
            
            // 创建输出文件
            val outputFile = File(outputDir, sanitizeFileName(tarHeader.name))
            
            // 跳过指向输出目录之外的条目
            if (!outputFile.canonicalPath.startsWith(outputDir.canonicalPath + File.separator)) {
                // Entries whose canonical path is not strictly under the output directory, such as
                // "../x" or one resolving to the directory itself, are read past but never
                // written.
                skipBytes(inputStream, tarHeader.size)
            } else {
                // Other type flags have their data read and discarded so the stream stays aligned.
                when (tarHeader.type) {
                    TYPE_NORMAL_FILE, TYPE_OLD_NORMAL_FILE -> extractFile(inputStream, outputFile, tarHeader.size)
                    TYPE_DIRECTORY -> FileUtils.createOrExistsDir(outputFile)
                    else -> skipBytes(inputStream, tarHeader.size) // 跳过不支持的类型
                }
            }
            
            // 跳过填充字节
            val padding = (HEADER_SIZE - (tarHeader.size % HEADER_SIZE)) % HEADER_SIZE
            // Data fills whole 512-byte blocks: size 1000 leaves 488 bytes in its last block, so
            // 24 padding bytes follow; sizes 0 and 1024 need none.
            if (padding > 0) {
                skipBytes(inputStream, padding)
            }
        }
    }

    private fun isEmptyHeader(header: ByteArray): Boolean {
        return header.all { it == 0.toByte() }
    }

    private fun parseTarHeader(header: ByteArray): TarHeader? {
        return try {
            // Name is bytes 0–99, size is octal text in bytes 124–135 and the type flag is byte
            // 156; each text field ends at its first zero byte. A ustar archive keeps the start of
            // a long path in the prefix field, bytes 345–499.
            val prefix = if (String(header, 257, 6) == "ustar\u0000") extractString(header, 345, 155).trim() else ""
            val name = extractString(header, 0, 100).trim().let { if (prefix.isEmpty()) it else "$prefix/$it" }
            val sizeStr = extractString(header, 124, 12).trim()
            val type = header[156].toInt().toChar()
            
            if (name.isEmpty()) return null
            
            // For example "00000001750" parses to 1000; a first byte with the high bit set marks a
            // big-endian binary size, and other text that is not octal throws, and the header
            // counts as unparsable.
            val size = if (header[124].toInt() and 0x80 != 0) (125 until 136).fold(header[124].toLong() and 0x7f) { acc, i -> (acc shl 8) or (header[i].toLong() and 0xff) }
                else if (sizeStr.isEmpty()) 0L else sizeStr.toLong(8) // TAR使用八进制
            
            TarHeader(name, size, type)
        } catch (e: Exception) {
            Log.e(TAG, "解析TAR头失败", e)
            null
        }
    }

    private fun extractString(bytes: ByteArray, offset: Int, length: Int): String {
        val end = findNullTerminator(bytes, offset, length)
        return String(bytes, offset, end - offset)
    }

    /**
     * Returns the index of the first zero byte in the field, or the field end if there is none,
     * capped at the array size.
     */
    private fun findNullTerminator(bytes: ByteArray, offset: Int, maxLength: Int): Int {
        for (i in offset until offset + maxLength) {
            if (i >= bytes.size || bytes[i] == 0.toByte()) {
                return i
            }
        }
        return offset + maxLength
    }

    private fun sanitizeFileName(name: String): String {
        // Slashes are kept, so nested entry paths still map to subdirectories.
        return name.replace(Regex("[:\\*\\?\"<>\\|]"), "_")
    }

    private fun extractFile(inputStream: BufferedInputStream, outputFile: File, size: Long) {
        try {
            // Parents are created here because an archive may list a file without a directory
            // entry before it.
            outputFile.parentFile?.let { FileUtils.createOrExistsDir(it) }
            
            FileOutputStream(outputFile).use { fos ->
                copyBytes(inputStream, fos, size)
            }
            
            LogcatUtils.d(TAG, "解压文件: ${outputFile.name} ($size 字节)")
        } catch (e: Exception) {
            LogcatUtils.e(TAG, "解压文件失败: ${outputFile.name}", e)
            throw e
        }
    }

    @Throws(IOException::class)
    private fun copyBytes(inputStream: BufferedInputStream, output: FileOutputStream, totalBytes: Long) {
        val buffer = ByteArray(BUFFER_SIZE)
        var remaining = totalBytes
        
        // At end of stream the loop stops early and leaves a shorter file.
        while (remaining > 0) {
            val toRead = minOf(buffer.size.toLong(), remaining).toInt()
            val bytesRead = inputStream.read(buffer, 0, toRead)
            if (bytesRead <= 0) break
            
            output.write(buffer, 0, bytesRead)
            remaining -= bytesRead
        }
    }

    @Throws(IOException::class)
    private fun skipBytes(inputStream: BufferedInputStream, bytesToSkip: Long) {
        var remaining = bytesToSkip
        val buffer = ByteArray(BUFFER_SIZE)
        
        while (remaining > 0) {
            val toSkip = minOf(buffer.size.toLong(), remaining).toInt()
            val bytesRead = inputStream.read(buffer, 0, toSkip)
            if (bytesRead <= 0) break
            remaining -= bytesRead
        }
    }

    private data class TarHeader(val name: String, val size: Long, val type: Char)
}
