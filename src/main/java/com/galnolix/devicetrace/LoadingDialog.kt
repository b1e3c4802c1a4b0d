/*
 * Wraps one AlertDialog that shows a loading layout with a main message and an optional detail
 * line. show inflates the layout, keeps its two text views, then builds and shows the dialog.
 * updateMessage rewrites those views in place while the dialog is up. dismiss closes the dialog
 * and drops it, so the next show builds a fresh one. The listener setters attach only to a dialog
 * that already exists, so they must be called after show.
 */
package com.galnolix.devicetrace

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * The constructor is private, so create is the only way to get an instance.
 */
class LoadingDialog private constructor(private val context: Context) {
    private var dialog: Dialog? = null
    private var messageTextView: TextView? = null
    private var detailTextView: TextView? = null
    
    companion object {
        fun create(context: Context): LoadingDialog {
            return LoadingDialog(context)
        }
    }
    
    /**
     * 显示加载对话框
     */
    fun show(
        message: String = "正在收集设备信息...",
        detail: String? = null,
        cancelable: Boolean = false
    ) {
        // A second show while the dialog is visible is ignored, so its message and detail are not
        // applied; use updateMessage to change the text instead.
        if (dialog?.isShowing == true) {
            return
        }
        
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        messageTextView = view.findViewById(R.id.tv_loading_message)
        detailTextView = view.findViewById(R.id.tv_loading_detail)
        
        // 设置消息
        messageTextView?.text = message
        
        // 设置详细信息
        if (detail != null) {
            detailTextView?.text = detail
            detailTextView?.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so a missing detail leaves no empty gap in the layout.
            detailTextView?.visibility = View.GONE
        }
        
        dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(cancelable)
            .create()
        
        dialog?.window?.apply {
            // A transparent window background lets the inflated layout draw its own background
            // instead of the default dialog frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        
        dialog?.show()
    }
    
    /**
     * 更新消息文本
     */
    fun updateMessage(message: String, detail: String? = null) {
        // Writes to the views kept by the last show; before any show they are null and nothing
        // happens.
        messageTextView?.text = message
        if (detail != null) {
            detailTextView?.text = detail
            detailTextView?.visibility = View.VISIBLE
        } else {
            detailTextView?.visibility = View.GONE
        }
    }
    
    /**
     * 关闭对话框
     */
    fun dismiss() {
        dialog?.dismiss()
        // Clearing the reference makes isShowing return false and lets the next show build a new
        // dialog.
        dialog = null
    }
    
    /**
     * 对话框是否正在显示
     */
    fun isShowing(): Boolean {
        return dialog?.isShowing == true
    }
    
    /**
     * 设置取消监听
     */
    fun setOnCancelListener(listener: () -> Unit) {
        dialog?.setOnCancelListener { listener() }
    }
    
    /**
     * 设置关闭监听
     */
    fun setOnDismissListener(listener: () -> Unit) {
        dialog?.setOnDismissListener { listener() }
    }
}
