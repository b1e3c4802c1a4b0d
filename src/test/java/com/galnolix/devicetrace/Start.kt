/*
 * The app's start on this machine (README.md), not a test: Robolectric, as the Android host,
 * creates MyApp from the manifest and launches MainActivity, then this taps the buttons named in
 * -Dbuttons (ids, comma separated) in that order. After each tap it lets the job run on the real
 * engine until the loading dialog closes, and prints what the screen showed: the loading
 * dialog's text, then the newest toast and each new dialog's title and message.
 */
package com.galnolix.devicetrace

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("主界面: " + listOf(R.id.btn_collect_and_extra, R.id.btn_collect, R.id.btn_extra)
            .joinToString(" | ") { activity.findViewById<TextView>(it).text })
        val buttons = System.getProperty("buttons", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (name in buttons) {
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            val button = activity.findViewById<View?>(id) ?: error("没有这个按钮: $name")
            val dialogsBefore = ShadowDialog.getShownDialogs().toSet()
            val toastsBefore = ShadowToast.shownToastCount()
            println("== 点击 $name (${(button as TextView).text})")
            button.performClick()
            val loading = ShadowDialog.getShownDialogs().firstOrNull { it !in dialogsBefore }
            println("加载框: " + dialogText(loading))
            val deadline = System.currentTimeMillis() + 10 * 60 * 1000
            while (activity.loadingDialog.isShowing() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.shownToastCount() > toastsBefore) println("Toast: " + ShadowToast.getTextOfLatestToast())
            ShadowDialog.getShownDialogs().filter { it !in dialogsBefore && it !== loading }
                .forEach { println("对话框: " + dialogText(it)) }
        }
    }

    /** The dialog's title (if any) and every text view's text, in layout order. */
    private fun dialogText(dialog: Dialog?): String {
        val root = dialog?.window?.decorView ?: return "(无)"
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view is TextView && view.visibility == View.VISIBLE && view.text.isNotEmpty()) texts += view.text.toString()
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
        return texts.joinToString(" / ")
    }
}
