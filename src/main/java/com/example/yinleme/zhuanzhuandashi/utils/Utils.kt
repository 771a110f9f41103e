/*
 * Small helpers shared by the screens. Toasts use the application context from App.getApp(), so
 * they work without an activity. MyUtils formats sizes, reads extensions, gives the picture
 * folder, sizes text drawables and asks the WeChat API set up in App about WeChat. ImageLoadUtils
 * loads any model through Glide with one placeholder; PayResult reads Alipay's answer map;
 * FitScaleImageView sizes its height from its width.
 */
package com.example.yinleme.zhuanzhuandashi.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Environment
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.example.yinleme.zhuanzhuandashi.App
import com.tencent.mm.opensdk.constants.Build
import java.io.File
import java.text.DecimalFormat

object MyToastUtils {
    fun showToast(msg: String?) = Toast.makeText(App.getApp(), msg, Toast.LENGTH_SHORT).show()

    fun showLongToast(msg: String?) = Toast.makeText(App.getApp(), msg, Toast.LENGTH_LONG).show()

    fun showToastCenter(msg: String?) {
        val toast = Toast.makeText(App.getApp(), msg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}

object MyLogUtils {
    fun testLog(msg: String) {
        Log.d("zhuanzhuandashi", msg)
    }
}

object MyUtils {
    fun getStatusBarHeight(context: Context): Int {
        // getIdentifier gives 0 when the resource is missing, which then reads as a height of 0.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** 512 -> "512B", 1536 -> "1.50KB", in steps of 1024 up to GB. */
    @JvmStatic
    fun FormetFileSize(size: Long): String {
        // Two decimals: 1048576 gives "1.00MB", while 1023 stays "1023B".
        val format = DecimalFormat("0.00")
        return when {
            size < 1024 -> "${size}B"
            size < 1024 * 1024 -> format.format(size / 1024.0) + "KB"
            size < 1024 * 1024 * 1024 -> format.format(size / 1048576.0) + "MB"
            else -> format.format(size / 1073741824.0) + "GB"
        }
    }

    /** The extension of a path, "" when it has none. */
    @JvmStatic
    fun getFileType(path: String?): String {
        // Only the last path part is used, so dots in folder names are ignored: "a.tar.gz" gives
        // "gz", "a." gives "", a null path gives "".
        val name = File(path ?: "").name
        return if (name.contains(".")) name.substringAfterLast(".") else ""
    }

    /** The folder that saved pictures go to, ending in "/". */
    fun getSaveImagePath(): String {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "zhuanzhuandashi")
        // mkdirs makes any missing parents; an existing folder is left as it is.
        folder.mkdirs()
        return folder.path + "/"
    }

    fun setTextDrawable(textView: TextView, left: Drawable?, right: Drawable?) {
        // setCompoundDrawables draws nothing for a drawable without bounds, so each is sized to
        // its own intrinsic size first.
        left?.setBounds(0, 0, left.intrinsicWidth, left.intrinsicHeight)
        right?.setBounds(0, 0, right.intrinsicWidth, right.intrinsicHeight)
        textView.setCompoundDrawables(left, null, right, null)
    }

    fun isWXAppInstalled() = App.getApp().msgApi.isWXAppInstalled

    /**
     * Supported when the installed WeChat's API level reaches PAY_SUPPORTED_SDK_INT.
     */
    fun isWXSupport() = App.getApp().msgApi.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT
}

object ImageLoadUtils {
    /** model: a URL or path, a Bitmap or a drawable id. */
    @JvmStatic
    fun loadImage(model: Any?, imageView: ImageView?, placeholder: Int) {
        // A null view does nothing; the same placeholder shows while loading and on failure.
        if (imageView != null) Glide.with(imageView).load(model).placeholder(placeholder).error(placeholder).into(imageView)
    }
}

/** Alipay's answer to a payment: resultStatus "9000" is paid. */
class PayResult(raw: Map<String, String>) {
    /**
     * A missing key gives null.
     */
    private val resultStatus = raw["resultStatus"]
    private val result = raw["result"]
    val memo = raw["memo"]

    fun getResultStatus() = resultStatus

    override fun toString() = "resultStatus={$resultStatus};memo={$memo};result={$result}"
}

/** An ImageView whose height follows its width in the picture's proportions. */
class FitScaleImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val picture = drawable
        if (picture != null && picture.intrinsicWidth > 0) {
            // The height follows the width: width 300 with a 400×200 picture gives 150, with
            // integer division dropping any fraction; without a sized drawable the super measure
            // stands.
            setMeasuredDimension(measuredWidth, measuredWidth * picture.intrinsicHeight / picture.intrinsicWidth)
        }
    }
}
