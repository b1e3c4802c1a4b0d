/*
 * Copies a minimal set of ROM font files and font config files into a fonts folder under the given
 * directory, and writes a fonts_manifest.json that records the outcome for every file. collect
 * finds the first readable fonts.xml that holds a sans-serif family and picks font file names from
 * that family and from families tagged with certain lang values. It finds each name in a fixed
 * list of font directories and copies it under the output root, keeping its absolute path as the
 * folder layout. It then copies the fonts that other named families use, skipping names already
 * copied, and marks references under /data or outside the font directories as unsafe. Last, it
 * copies the raw config XMLs. The XML is read with regular expressions, not a parser, and the
 * savedFonts list carries the names copied in the first step into the second.
 */
package com.galnolix.reportinfo.collect

import android.system.Os
import android.util.Log
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 采集 ROM 字体模板：fonts.xml 中 sans-serif 段与指定 lang 的 fallback family 选出的字体、
 * 命名 family 引用的字体文件以及各字体配置文件，并写出 fonts_manifest.json。
 */
class FontTemplateCollector {

    companion object {
        private const val TAG = "FontTemplateCollector"
    }

    /**
     * 收集字体模板。
     * @param debugPath 输出父目录，模板写入其下的 fonts 子目录
     */
    fun collect(debugPath: String) {
        // Order matters: resolveFontSource returns the first directory that holds a readable file
        // of that name, so /system/fonts wins over /product/fonts, and so on down the list.
        val fontDirs = listOf(
            "/system/fonts",
            "/product/fonts",
            "/vendor/fonts",
            "/system_ext/fonts",
            "/odm/fonts"
        )
        val outRoot = File(debugPath, "fonts")
        val manifest = JSONObject()
        val files = JSONArray()
        val savedFonts = mutableListOf<SavedFont>()
        try {
            // Removes any earlier template, so the output reflects only this run; everything
            // already under debugPath/fonts is lost.
            if (outRoot.exists()) {
                outRoot.deleteRecursively()
            }
            outRoot.mkdirs()
            // Pair of (path, xml text) or null. When it is null, no fonts are selected and
            // named_font_families is empty, but the config files are still copied.
            val selEntry = resolveFontSelectionEntryXml()
            // The linked set keeps the sans-serif picks first, then the lang fallback picks, with
            // duplicates removed. The CJK filter compares only the last path segment, so
            // NotoSansCJK-Regular.ttc is dropped even when it is written with a directory prefix.
            val selectedNames = linkedSetOf<String>().apply {
                if (selEntry != null) {
                    addAll(selectCanvasMinimalFontNames(selEntry.second))
                    addAll(selectFallbackFamilyFontNames(selEntry.second))
                }
            }.toList().filterNot { it.isRomProvidedCjkFallback() }

            for (name in selectedNames) {
                val entry = JSONObject()
                entry.put("name", name)
                val src = resolveFontSource(name, fontDirs)
                // A name that no font directory holds still gets a manifest entry, marked as an
                // error, so every selected name appears under files.
                if (src == null) {
                    entry.put("saved_as", "error")
                    entry.put("copy_error", "source font not found in font dirs")
                    files.put(entry)
                    continue
                }
                // copyFontToTemplate fills entry with saved_relative_path and saved_as whatever
                // the result, so the entry is added to files in both cases.
                val copied = copyFontToTemplate(src, outRoot, entry)
                if (copied) {
                    // For example, /system/fonts/Roboto-Regular.ttf becomes
                    // system/fonts/Roboto-Regular.ttf, the same layout copyFontToTemplate uses
                    // under outRoot.
                    val sourceRelativePath = src.absolutePath.removePrefix("/")
                    // Only name is read later: it lets the named-family step skip references to
                    // files already copied here.
                    savedFonts += SavedFont(name = name, relativePath = sourceRelativePath, sourcePath = src.absolutePath)
                }
                files.put(entry)
            }
            manifest.put("files", files)
            // 命名 family 引用的字体文件一并纳入产物
            if (selEntry != null) {
                // Must run after the loop above, because it reads savedFonts to avoid copying the
                // same file twice.
                collectNamedFamilyFontsForRomTemplate(selEntry.second, outRoot, manifest, savedFonts)
            } else {
                manifest.put("named_font_families", JSONArray())
            }
            // 拷贝各字体配置文件原件
            collectFontConfigFilesForRomTemplate(outRoot, manifest, savedFonts)
            val manifestPath = File(outRoot, "fonts_manifest.json")
            FileUtils.createOrExistsFile(manifestPath.absolutePath)
            // Indent of 2 keeps the manifest readable. It is written only if every step before
            // this line finished without throwing.
            FileIOUtils.writeFileFromString(manifestPath.absolutePath, manifest.toString(2))
            Log.d(TAG, "保存字体 ROM 模板文件(canvas_minimal)到: ${outRoot.absolutePath}, manifest=${manifestPath.absolutePath}")
        } catch (e: Exception) {
            // Any exception stops the remaining steps and skips the manifest, but files already
            // copied stay on disk.
            Log.e(TAG, "收集字体 ROM 模板文件失败", e)
        }
    }

    /**
     * 从 fonts.xml sans-serif family 段提取最小字体集合。
     * 入选条件：
     * - 可变字体：段内含 `<axis`，或文件名含 `vf`、`variable`、`flex`
     * - 或 style=italic
     * - 或常规字体（style 为空或 normal，且 weight 为空或 400）
     * 其余一律排除。
     */
    private fun selectCanvasMinimalFontNames(xml: String): List<String> {
        // Only the first family named exactly sans-serif is used; with no such family nothing is
        // selected.
        val block = extractSansSerifFamilyBlock(xml) ?: return emptyList()
        val names = linkedSetOf<String>()
        // Non-greedy matching with DOT_MATCHES_ALL makes each font element a separate match, even
        // across lines. Each match ends at the first closing font tag.
        val fontRegex = Regex(
            "<font\\b([^>]*)>(.*?)</font>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        for (m in fontRegex.findAll(block)) {
            val attrs = m.groupValues[1]
            val inner = m.groupValues[2]
            // Strips nested tags such as axis, then keeps the first line. For example
            // "Roboto.ttf\n  <axis tag=\"wdth\"/>\n" becomes "Roboto.ttf".
            val fileName = inner.replace(Regex("<[^>]*>"), "").trim().substringBefore('\n').trim()
            if (fileName.isEmpty()) continue
            // Style is lowercased, but weight is compared as raw text, so a weight written as
            // "400.0" does not count as regular.
            val style = Regex("style\\s*=\\s*\"([^\"]*)\"").find(attrs)?.groupValues?.get(1)?.lowercase().orEmpty()
            val weight = Regex("weight\\s*=\\s*\"([^\"]*)\"").find(attrs)?.groupValues?.get(1).orEmpty()
            val isVariable = inner.contains("<axis", ignoreCase = true) ||
                looksLikeVariableFontName(fileName)
            val isItalic = style == "italic"
            // For example, weight="700" style="normal" with no axis and a plain name is left out,
            // while weight="700" style="italic" is kept.
            val isRegular = (style.isEmpty() || style == "normal") &&
                (weight.isEmpty() || weight == "400")
            if (isVariable || isItalic || isRegular) {
                names.add(fileName)
            }
        }
        return names.toList()
    }

    /**
     * 依次尝试候选 fonts.xml，返回第一个可读且含 sans-serif family 的文件路径与原文。
     */
    private fun resolveFontSelectionEntryXml(): Pair<String, String>? {
        // /system/etc/fonts.xml is tried first. The filter adds it again, but the set drops the
        // duplicate, so the other fonts.xml paths follow in the order fontConfigPaths lists them.
        val candidates = linkedSetOf<String>().apply {
            add("/system/etc/fonts.xml")
            addAll(fontConfigPaths().filter { it.endsWith("/fonts.xml") })
        }
        for (path in candidates) {
            val src = File(path)
            if (!src.exists() || !src.canRead()) continue
            // A file that cannot be read is skipped, and the next candidate is tried.
            val xml = try { src.readText() } catch (e: Exception) { continue }
            if (extractSansSerifFamilyBlock(xml) != null) {
                return path to xml
            }
        }
        return null
    }

    /**
     * Returns the inner text of the first family whose name attribute is exactly sans-serif
     * (case-sensitive). The match stops at the first closing family tag.
     */
    private fun extractSansSerifFamilyBlock(xml: String): String? {
        val familyRegex = Regex(
            "<family\\b([^>]*)>(.*?)</family>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        for (m in familyRegex.findAll(xml)) {
            val attrs = m.groupValues[1]
            val name = Regex("\\bname\\s*=\\s*\"([^\"]*)\"").find(attrs)?.groupValues?.get(1)
            if (name == "sans-serif") {
                return m.groupValues[2]
            }
        }
        return null
    }

    /**
     * 从 fonts.xml 所有无 ignore=true 且含指定 lang 标签的 family 段，各挑第一个常规
     * （style 为空或 normal，weight 为空或 400）字体入选。
     *
     * 白名单 lang = { und-zsye, zh-hans, zh-hant, ja, ko }。lang 属性按空白或逗号拆分后，
     * 逐 token 与白名单精确匹配。
     */
    private fun selectFallbackFamilyFontNames(xml: String): List<String> {
        // Tokens are lowercased before comparison. For example, lang="zh-Hant,zh-Bopo" gives
        // zh-hant and zh-bopo and matches, but "zh-Hans-CN" does not.
        val wantLangs = setOf("und-zsye", "zh-hans", "zh-hant", "ja", "ko")
        val names = linkedSetOf<String>()
        for ((attrs, block) in extractAllFamilies(xml)) {
            // 跳过 ignore="true" 的 family
            if (Regex("ignore\\s*=\\s*\"true\"", RegexOption.IGNORE_CASE).containsMatchIn(attrs)) continue
            // Families with no lang attribute are skipped, which leaves out the named sans-serif
            // family.
            val langAttr = Regex("\\blang\\s*=\\s*\"([^\"]*)\"").find(attrs)?.groupValues?.get(1)?.lowercase() ?: continue
            // 单 token 精确匹配，不做子串匹配
            val tokens = langAttr.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
            if (tokens.none { it in wantLangs }) continue
            // Only the first regular font of each matching family is taken. A family with no
            // regular font adds nothing.
            firstRegularFontName(block)?.let { names.add(it) }
        }
        return names.toList()
    }

    /**
     * Returns (attribute text, inner text) pairs in document order. Callers filter them by name or
     * lang.
     */
    private fun extractAllFamilies(xml: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val familyRegex = Regex(
            "<family\\b([^>]*)>(.*?)</family>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        for (m in familyRegex.findAll(xml)) {
            out.add(m.groupValues[1] to m.groupValues[2])
        }
        return out
    }

    /**
     * Uses the same file-name and attribute rules as selectCanvasMinimalFontNames, but only the
     * regular test applies.
     */
    private fun firstRegularFontName(block: String): String? {
        val fontRegex = Regex(
            "<font\\b([^>]*)>(.*?)</font>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        for (m in fontRegex.findAll(block)) {
            val attrs = m.groupValues[1]
            val inner = m.groupValues[2]
            val fileName = inner.replace(Regex("<[^>]*>"), "").trim().substringBefore('\n').trim()
            if (fileName.isEmpty()) continue
            val style = Regex("style\\s*=\\s*\"([^\"]*)\"").find(attrs)?.groupValues?.get(1)?.lowercase().orEmpty()
            val weight = Regex("weight\\s*=\\s*\"([^\"]*)\"").find(attrs)?.groupValues?.get(1).orEmpty()
            // 仅取常规字体：style 为空或 normal，weight 为空或 400
            if ((style.isEmpty() || style == "normal") && (weight.isEmpty() || weight == "400")) {
                return fileName
            }
        }
        return null
    }

    /**
     * 通用 family 别名，收集命名 family 字体时跳过。
     */
    private fun genericFamilyAliasNames(): Set<String> = setOf(
        "sans-serif", "sans-serif-condensed", "sans-serif-condensed-light",
        "sans-serif-condensed-medium", "sans-serif-thin", "sans-serif-light",
        "sans-serif-medium", "sans-serif-black", "sans-serif-smallcaps",
        "sans-serif-monospace", "serif", "serif-monospace", "monospace",
        "casual", "cursive", "arabic-ui"
    )

    /**
     * 收集 fonts.xml 中非通用别名的命名 family 所引用的字体文件，
     * 结果写入 manifest 的 named_font_families。
     *
     * 跳过 NotoSansCJK-Regular.ttc、sans-serif 段已拷贝的字体以及已由之前 family 拷贝的字体；
     * 位于 /data 或允许目录之外的路径标记为 unsafe。
     */
    private fun collectNamedFamilyFontsForRomTemplate(
        xml: String,
        outRoot: File,
        manifest: JSONObject,
        savedFonts: MutableList<SavedFont>
    ) {
        // The same directories, in the same order, as fontRuntimeDirs and collect, so a relative
        // name resolves to the same file in every step.
        val fontDirs = listOf(
            "/system/fonts", "/product/fonts", "/vendor/fonts",
            "/system_ext/fonts", "/odm/fonts"
        )
        val genericNames = genericFamilyAliasNames()
        val families = JSONArray()
        // sans-serif 段已拷贝的字体名
        val canvasSavedNames = savedFonts.mapTo(hashSetOf()) { it.name }
        // 命名 family 中已拷贝的字体名，跨 family 去重
        val namedCopiedNames = hashSetOf<String>()

        for ((attrs, block) in extractAllFamilies(xml)) {
            val name = Regex("\\bname\\s*=\\s*\"([^\"]*)\"").find(attrs)?.groupValues?.get(1)
            // Families with no name, such as pure lang fallbacks, are left out of
            // named_font_families.
            if (name.isNullOrEmpty()) continue
            // 跳过通用 family 别名
            if (name.lowercase() in genericNames) continue
            val famObj = JSONObject()
            famObj.put("name", name)
            // 记录 family 的 lang 属性
            val lang = Regex("\\blang\\s*=\\s*\"([^\"]*)\"").find(attrs)?.groupValues?.get(1)
            if (lang != null) famObj.put("lang", lang)
            val famFiles = JSONArray()
            // 同一 family 段内重复引用的文件名只处理一次
            val refNames = linkedSetOf<String>()
            val fontRegex = Regex(
                "<font\\b([^>]*)>(.*?)</font>",
                setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
            )
            for (m in fontRegex.findAll(block)) {
                val inner = m.groupValues[2]
                val fileName = inner.replace(Regex("<[^>]*>"), "").trim().substringBefore('\n').trim()
                if (fileName.isNotEmpty()) refNames.add(fileName)
            }
            for (refName in refNames) {
                // The entry is built before the skip checks, but skipped references are never put
                // into famFiles, so the CJK file and names already copied leave no trace here.
                val entry = JSONObject()
                entry.put("family", name)
                entry.put("name", refName)
                if (refName.isRomProvidedCjkFallback()) {
                    continue
                }
                // 绝对路径引用必须位于允许的字体目录内，且不在 /data 下
                if (refName.startsWith("/")) {
                    // The /data check comes first, so a /data path is reported as
                    // absolute_data_path even though it also lies outside the allowed directories.
                    val reason = if (refName.isDataPath()) {
                        "absolute_data_path"
                    } else if (!refName.isAllowedFontRuntimePath()) {
                        "absolute_path_outside_allowed_font_dirs"
                    } else {
                        null
                    }
                    if (reason != null) {
                        entry.put("saved_as", "unsafe")
                        entry.put("unsafe_reason", reason)
                        famFiles.put(entry)
                        continue
                    }
                }
                // sans-serif 段已拷贝
                if (refName in canvasSavedNames) {
                    continue
                }
                // 已由之前的 family 拷贝
                if (refName in namedCopiedNames) {
                    continue
                }
                // Absolute references are opened as given. Relative ones are looked up in
                // fontDirs.
                val src = if (refName.startsWith("/")) {
                    val f = File(refName)
                    if (!f.exists() || !f.isFile || !f.canRead()) null else f
                } else {
                    resolveFontSource(refName, fontDirs)
                }
                if (src == null) {
                    entry.put("saved_as", "error")
                    entry.put("copy_error", "source font not found in font dirs")
                    famFiles.put(entry)
                    continue
                }
                // A file found in an allowed directory can still be a symlink into /data or
                // elsewhere, so its resolved path is checked before copying.
                val symUnsafe = fontRefDataSymlinkReason(src)
                if (symUnsafe != null) {
                    entry.put("saved_as", "unsafe")
                    entry.put("unsafe_reason", symUnsafe)
                    famFiles.put(entry)
                    continue
                }
                // Only successful copies are recorded, so a file that failed to copy is tried
                // again when a later family names it.
                if (copyFontToTemplate(src, outRoot, entry)) {
                    namedCopiedNames.add(refName)
                }
                famFiles.put(entry)
            }
            famObj.put("files", famFiles)
            // A family whose references were all skipped still appears, with an empty files array.
            families.put(famObj)
        }
        manifest.put("named_font_families", families)
    }

    private fun copyFontToTemplate(src: File, outRoot: File, entry: JSONObject): Boolean {
        // Mirrors the source path under outRoot: /system/fonts/A.ttf goes to
        // outRoot/system/fonts/A.ttf, with saved_relative_path system/fonts/A.ttf.
        val relativePath = src.absolutePath.removePrefix("/")
        val dest = File(outRoot, relativePath)
        // Written before the copy, so an error entry still shows the intended target.
        entry.put("saved_relative_path", dest.absolutePath.removePrefix(outRoot.absolutePath).removePrefix("/"))
        return try {
            dest.parentFile?.mkdirs()
            if (dest.exists()) dest.delete()
            src.copyTo(dest, overwrite = true)
            entry.put("saved_as", "file")
            true
        } catch (e: Exception) {
            entry.put("saved_as", "error")
            entry.put("copy_error", e.message ?: e.javaClass.simpleName)
            false
        }
    }

    private fun looksLikeVariableFontName(fileName: String): Boolean {
        val base = fileName.substringBeforeLast('.').lowercase()
        return base.contains("vf") || base.contains("variable") || base.contains("flex")
    }

    /**
     * Returns the first directory that holds a readable regular file. Null means no directory has
     * it.
     */
    private fun resolveFontSource(name: String, fontDirs: List<String>): File? {
        for (dir in fontDirs) {
            val f = File(dir, name)
            if (f.exists() && f.isFile && f.canRead()) return f
        }
        return null
    }

    /**
     * Read by isAllowedFontRuntimePath, which adds a trailing slash, so only paths inside these
     * folders match, not the folders themselves.
     */
    private fun fontRuntimeDirs(): List<String> = listOf(
        "/system/fonts", "/product/fonts", "/vendor/fonts",
        "/system_ext/fonts", "/odm/fonts"
    )

    /**
     * Exact, case-sensitive match on the last path segment only.
     */
    private fun String.isRomProvidedCjkFallback(): Boolean =
        substringAfterLast('/').trim() == "NotoSansCJK-Regular.ttc"

    private data class SavedFont(
        val name: String,
        val relativePath: String,
        val sourcePath: String
    )

    /**
     * List order sets the fonts.xml search order in resolveFontSelectionEntryXml. Config copying
     * sorts the list instead.
     */
    private fun fontConfigPaths(): List<String> = listOf(
        "/system/etc/fonts.xml",
        "/system/etc/font_fallback.xml",
        "/system/etc/fallback_fonts.xml",
        "/product/etc/fonts.xml",
        "/product/etc/font_fallback.xml",
        "/product/etc/fonts_customization.xml",
        "/vendor/etc/fonts.xml",
        "/vendor/etc/font_fallback.xml",
        "/vendor/etc/fonts_customization.xml",
        "/odm/etc/fonts.xml",
        "/odm/etc/font_fallback.xml",
        "/odm/etc/fonts_customization.xml",
        "/system_ext/etc/fonts.xml",
        "/system_ext/etc/font_fallback.xml",
        "/system_ext/etc/fonts_customization.xml"
    )

    private fun collectFontConfigFilesForRomTemplate(outRoot: File, manifest: JSONObject, savedFonts: MutableList<SavedFont>) {
        val configs = JSONArray()
        /**
         * Sorting makes the manifest order alphabetical: /odm paths come before /product, and
         * /system before /system_ext.
         */
        for (path in fontConfigPaths().sorted()) {
            val src = File(path)
            val entry = JSONObject()
            entry.put("relative_path", path.removePrefix("/"))
            entry.put("name", src.name)
            val dest = File(outRoot, path.removePrefix("/"))
            var xml: String? = null
            try {
                // A missing or unreadable file still gets an error entry, so every listed path
                // appears in font_configs.
                if (!src.exists()) throw IOException("source missing")
                if (!src.canRead()) throw IOException("source not readable")
                // Reading the whole text serves as the readability check. The copy itself uses
                // copyTo.
                xml = src.readText()
            } catch (e: Exception) {
                entry.put("saved_as", "error")
                entry.put("copy_error", e.message ?: e.javaClass.simpleName)
                configs.put(entry)
                continue
            }
            if (xml == null) {
                continue
            }
            try {
                dest.parentFile?.mkdirs()
                if (dest.exists()) dest.delete()
                src.copyTo(dest, overwrite = true)
                // Unlike font entries, saved_relative_path is set only after a successful copy.
                entry.put("saved_relative_path", dest.absolutePath.removePrefix(outRoot.absolutePath).removePrefix("/"))
                entry.put("saved_as", "file")
            } catch (e: Exception) {
                entry.put("saved_as", "error")
                entry.put("copy_error", e.message ?: e.javaClass.simpleName)
            }
            configs.put(entry)
        }
        manifest.put("font_configs", configs)
    }

    /**
     * 检查字体文件的真实路径或符号链接目标是否位于 /data 下或允许的字体目录之外。
     * @param f 字体 file
     * @return 不安全时返回原因，否则返回 null
     */
    private fun fontRefDataSymlinkReason(f: File): String? {
        // An empty result means the canonical path could not be resolved. The check then falls
        // back to the first symlink hop alone.
        val canonical = safeCanonicalPath(f)
        if (canonical.isNotEmpty()) {
            if (canonical.isDataPath()) return "canonical_path_in_data"
            val finalReadable = try {
                File(canonical).let { it.exists() && it.isFile && it.canRead() }
            } catch (e: Exception) {
                false
            }
            // For example, /system/fonts/X.ttf that resolves to a readable /product/fonts/X.ttf
            // passes.
            if (canonical.isAllowedFontRuntimePath() && finalReadable) {
                // 真实路径在允许的字体目录内且可读
                return null
            }
            if (!canonical.isAllowedFontRuntimePath()) return "canonical_path_outside_allowed_font_dirs"
            if (!finalReadable) return "canonical_path_not_readable"
        }
        // Only the first link target is checked. Os.readlink throws for a non-link, which gives
        // null, and the file passes.
        val firstHop = readSymlinkTarget(f)
        if (firstHop != null && firstHop.isDataPath()) return "symlink_target_in_data"
        return null
    }

    /**
     * Matches /data itself and paths below it, but not names such as /database.
     */
    private fun String.isDataPath(): Boolean =
        isNotEmpty() && (this == "/data" || startsWith("/data/"))

    private fun String.isAllowedFontRuntimePath(): Boolean =
        fontRuntimeDirs().any { startsWith("$it/") }

    private fun readSymlinkTarget(file: File): String? {
        return try {
            // Os.readlink returns the link text as stored, which can be a relative path. Any
            // ErrnoException becomes null.
            Os.readlink(file.absolutePath)
        } catch (e: Exception) {
            null
        }
    }

    private fun safeCanonicalPath(file: File): String {
        // canonicalPath resolves symlinks and dot segments. Any failure becomes an empty string,
        // which callers test for.
        return try { file.canonicalPath } catch (e: Exception) { "" }
    }

}
