/*
 * The app's three buttons as a user taps them, from the launcher activity through the engine to
 * what the screen shows.
 */
package com.galnolix.devicetrace

import android.widget.TextView
import com.galnolix.reportinfo.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Taps the button, waits for the loading dialog to close and gives the last dialog's texts. */
    private fun tap(id: Int): List<String> {
        activity.findViewById<TextView>(id).performClick()
        awaitMain { !activity.loadingDialog.isShowing() }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        return listOf(androidx.appcompat.R.id.alertTitle, android.R.id.message).map { dialog.findViewById<TextView>(it)!!.text.toString() }
    }

    @Test
    fun collectAndExtra_showsTheAdiPathAndPassword() {
        val (title, message) = tap(R.id.btn_collect_and_extra)
        assertEquals("收集成功", title)
        val lines = message.lines()
        assertTrue(File(lines[lines.indexOf("文件路径：") + 1]).isFile)
        assertTrue(lines[lines.indexOf("文件密码：") + 1].matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun collect_toastsTheTarPath() {
        val loading = activity.findViewById<TextView>(R.id.btn_collect).run { performClick(); ShadowDialog.getLatestDialog() }
        assertEquals("正在收集设备信息...", loading.findViewById<TextView>(R.id.tv_loading_message).text)
        assertEquals("请稍候，这可能需要几秒钟", loading.findViewById<TextView>(R.id.tv_loading_detail).text)
        awaitMain { !activity.loadingDialog.isShowing() }
        val path = ShadowToast.getTextOfLatestToast().removePrefix("文件收集成功:")
        assertTrue(path.endsWith(".tar") && File(path).isFile)
    }

    @Test
    fun extra_afterCollect_extractsTheCollectedTar() {
        activity.findViewById<TextView>(R.id.btn_collect).performClick()
        awaitMain { !activity.loadingDialog.isShowing() }
        val tar = ShadowToast.getTextOfLatestToast().removePrefix("文件收集成功:")
        val (title, message) = tap(R.id.btn_extra)
        assertEquals("收集成功", title)
        assertEquals(tar.removeSuffix(".tar") + ".adi", message.lines()[message.lines().indexOf("文件路径：") + 1])
    }

    @Test
    fun extra_beforeAnyCollection_showsError401() {
        assertEquals(listOf("提取失败", "错误代码：401\n错误信息：文件不存在: ${File("").absolutePath}"), tap(R.id.btn_extra))
    }
}
