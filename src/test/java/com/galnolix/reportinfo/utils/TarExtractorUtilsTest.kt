/*
 * TarExtractorUtils on entries of each kind: files, directories, nested files without a directory
 * entry, other types and entries that point outside the output, which are read past.
 */
package com.galnolix.reportinfo.utils

import com.galnolix.reportinfo.tarOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TarExtractorUtilsTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun extract_writesFilesAndDirectoriesAndReadsPastTheRest() {
        // 1000 bytes fill one 512-byte tar block and part of a second, so the padding after them
        // has to be skipped to find the next header.
        val big = ByteArray(1000) { (it % 251).toByte() }
        val tar = temp.newFile("a.tar").apply {
            // Tar type flags: '5' a directory, '0' a regular file, '2' a symbolic link; the '../'
            // name resolves to temp.root, beside out.
            writeBytes(tarOf(
                Triple("dir/", '5', ByteArray(0)),
                Triple("../evil.txt", '0', "outside".toByteArray()),
                Triple("link", '2', "dir/target".toByteArray()),
                Triple("big.bin", '0', big),
                Triple("deep/er/a?b.txt", '0', "nested".toByteArray()),
            ))
        }
        val out = File(temp.root, "out")
        assertTrue(TarExtractorUtils().extract(tar, out))
        assertTrue(File(out, "dir").isDirectory)
        assertFalse(File(temp.root, "evil.txt").exists())
        assertFalse(File(out, "link").exists())
        assertTrue(big.contentEquals(File(out, "big.bin").readBytes()))
        // No entry names deep/er, so the directories are made; '?' becomes '_'.
        assertEquals("nested", File(out, "deep/er/a_b.txt").readText())
    }

    @Test
    fun extract_keepsWhatCameBeforeATruncationOrFailsOnAMissingFile() {
        val whole = tarOf(Triple("one.txt", '0', "1".toByteArray()), Triple("two.txt", '0', ByteArray(600)))
        // 1536 bytes are one.txt's header, its one byte padded to a block, and two.txt's header;
        // the 100 after are the start of two.txt's 600.
        val tar = temp.newFile("cut.tar").apply { writeBytes(whole.copyOf(1536 + 100)) }
        val out = File(temp.root, "out")
        assertTrue(TarExtractorUtils().extract(tar, out))
        assertEquals("1", File(out, "one.txt").readText())
        // Only the 100 bytes present are written, and the call still returns true.
        assertEquals(100L, File(out, "two.txt").length())
        assertFalse(TarExtractorUtils().extract(File(temp.root, "missing.tar"), out))
    }

    @Test
    fun extract_failsWhenAFileCannotBeWritten() {
        val tar = temp.newFile("a.tar").apply { writeBytes(tarOf(Triple("one.txt", '0', ByteArray(600)), Triple("two.txt", '0', "2".toByteArray()))) }
        // A directory already sits at one.txt's path, so that file cannot be written and the whole
        // call returns false.
        val out = File(temp.root, "out").apply { File(this, "one.txt").mkdirs() }
        assertFalse(TarExtractorUtils().extract(tar, out))
    }
}
