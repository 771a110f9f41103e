package com.example.yinleme.zhuanzhuandashi.manager

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import com.example.yinleme.zhuanzhuandashi.R
import com.umeng.analytics.MobclickAgent

/** Which variant of the app this build is: the PDF one, or the image-format one (package com.example.yinleme.imgzh). */
object AdUtils {
    /** This build is not the PDF variant. */
    var pdfVariant = false

    fun isPDFMaJia(context: Context) = pdfVariant

    fun isPhoneImageGeShiMaJia(context: Context) = context.packageName == "com.example.yinleme.imgzh"
}

class YouMengManager private constructor() {
    /** The analytics event that a screen of kind type showed the VIP hint. */
    fun sendVipHint(context: Context, type: String) {
        MobclickAgent.onEvent(context, "vip_hint", hashMapOf("type" to type))
    }

    companion object {
        private val instance = YouMengManager()
        fun getInstance() = instance
    }
}

class FilesImageManager private constructor() {
    /** The icon of a file type (its extension); style is the icon set, this app has one. */
    fun getFileImage(context: Context, fileType: String, style: Int): Int = when (fileType.lowercase()) {
        "pdf" -> R.drawable.file_pdf
        "doc", "docx" -> R.drawable.file_word
        "xls", "xlsx" -> R.drawable.file_excel
        "ppt", "pptx" -> R.drawable.file_ppt
        "zip", "rar", "7z" -> R.drawable.file_zip
        "jpg", "jpeg", "png", "bmp", "gif" -> R.drawable.file_image
        "txt" -> R.drawable.file_txt
        "dwg", "dxf" -> R.drawable.file_cad
        "mp4", "avi", "mov" -> R.drawable.file_video
        else -> R.drawable.weizhi
    }

    fun isNoUnZip(fileType: String) = fileType.lowercase() !in listOf("zip", "rar", "7z")

    companion object {
        private val instance = FilesImageManager()
        fun getInstance() = instance
    }
}

/** The draggable picture view that takes the content-click listeners. */
class SubtitlesImageView(context: Context) : FrameLayout(context) {
    interface OnContentClickListener {
        fun onClick(container: SubtitlesImageView, textView: ImageView)
    }
}
