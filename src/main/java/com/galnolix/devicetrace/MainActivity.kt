/*
 * Screen with three buttons, each of which shows the shared loading dialog and starts a
 * DeviceInfoEngine job: collect then extract, collect only, or extract only. Results come back
 * through CollectListener and ExtraListener callbacks. These close the loading dialog, then report
 * a toast, a success dialog with the file path and password, or an error dialog with the code and
 * message. The single LoadingDialog is created in onCreate and reused by every button.
 */
package com.galnolix.devicetrace

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.galnolix.devicetrace.databinding.ActivityMainBinding
import com.galnolix.reportinfo.DeviceInfoEngine
import java.io.File

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    lateinit var loadingDialog: LoadingDialog
    val TAG = "MainActivity"
    /** The tar of the latest collection on this screen, which the extract-only button extracts. */
    private var lastTarFile = File("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityMainBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)
        
        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars; the insets are returned so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Created before initView so the click handlers never read the lateinit field before it is
        // set.
        loadingDialog = LoadingDialog.create(this)
        initView()
    }
    
    private fun initView() {
        binding.btnCollectAndExtra.setOnClickListener{
            // Not cancelable, so back or an outside tap cannot close it; only the listener
            // callbacks below dismiss it.
            loadingDialog.show(
                message = "正在收集设备信息...",
                detail = "请稍候，这可能需要几秒钟",
                cancelable = false
            )
            DeviceInfoEngine.get().collectAndExtra(
                collectListener = object : DeviceInfoEngine.CollectListener {
                    // In the combined flow a collect success only logs and toasts. The loading
                    // dialog stays open and is closed only by a collect error or by one of the
                    // extract listener callbacks.
                    override fun onSuccess(tarFile: File) {
                        lastTarFile = tarFile
                        Log.d(TAG, "文件收集成功:${tarFile.absolutePath}")
                        Toast.makeText(this@MainActivity, "文件收集成功:${tarFile.absolutePath}", Toast.LENGTH_SHORT).show()
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        loadingDialog.dismiss()
                        showErrorDialog("收集失败", errorCode, errorMessage)
                    }
                },
                extraListener = object : DeviceInfoEngine.ExtraListener {
                    override fun onSuccess(extraFile: File, password: String) {
                        loadingDialog.dismiss()
                        showSuccessDialog(extraFile.absolutePath, password)
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        loadingDialog.dismiss()
                        showErrorDialog("提取失败", errorCode, errorMessage)
                    }

                }
            )
        }
        binding.btnCollect.setOnClickListener{
            loadingDialog.show(
                message = "正在收集设备信息...",
                detail = "请稍候，这可能需要几秒钟",
                cancelable = false
            )
            // Collect-only flow: either callback closes the loading dialog first, then reports the
            // tar path by toast or shows the error dialog.
            DeviceInfoEngine.get().collectDeviceInfo(object : DeviceInfoEngine.CollectListener {
                override fun onSuccess(tarFile: File) {
                    lastTarFile = tarFile
                    loadingDialog.dismiss()
                    Log.d(TAG, "文件收集成功:${tarFile.absolutePath}")
                    Toast.makeText(this@MainActivity, "文件收集成功:${tarFile.absolutePath}", Toast.LENGTH_SHORT).show()
                }
                override fun onError(errorCode: Int, errorMessage: String) {
                    loadingDialog.dismiss()
                    showErrorDialog("收集失败", errorCode, errorMessage)
                }
            })
        }
        binding.btnExtra.setOnClickListener {
            loadingDialog.show(
                message = "正在收集设备信息...",
                detail = "请稍候，这可能需要几秒钟",
                cancelable = false
            )
            DeviceInfoEngine.get().extraTarFile(
                tarFile =  lastTarFile,
                listener =  object : DeviceInfoEngine.ExtraListener {
                    override fun onSuccess(extraFile: File, password: String) {
                        loadingDialog.dismiss()
                        showSuccessDialog(extraFile.absolutePath, password)
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        loadingDialog.dismiss()
                        showErrorDialog("提取失败", errorCode, errorMessage)
                    }

                }
            )
        }
    }

    /**
     * Builds the message from the path and, only when the password is non-null and non-empty, a
     * password section; otherwise the dialog shows just the path.
     */
    fun showSuccessDialog(filePath: String, passwd: String?) {
        val message = buildString {
            append("设备信息收集成功！\n\n")
            append("文件路径：\n${filePath}\n\n")
            if (!passwd.isNullOrEmpty()) {
                append("文件密码：\n${passwd}")
            }
        }

        AlertDialog.Builder(this)
            .setTitle("收集成功")
            .setMessage(message)
            .setPositiveButton("确定") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * A null msg is printed as the text null by the string template; both buttons only dismiss,
     * and the dialog cannot be cancelled by back or an outside tap.
     */
    fun showErrorDialog(title: String, code: Int, msg: String?) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage("错误代码：$code\n错误信息：$msg")
            .setPositiveButton("确定") { dialog, _ -> dialog.dismiss() }
            .setNeutralButton("关闭") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
    }
}
