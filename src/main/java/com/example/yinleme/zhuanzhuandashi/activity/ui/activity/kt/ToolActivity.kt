package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/**
 * The tools' screens that the file list opens. The tools themselves (merging, reading, converting, signing,
 * compressing, splitting, CAD) are outside this code: each screen opens and shows its title and the file it was given.
 */
open class ToolActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.text = "${intent.getStringExtra("title") ?: ""}\n${intent.getStringExtra("path") ?: intent.getStringExtra("data") ?: ""}"
        setContentView(text)
    }
}

class PdfMergeActivity : ToolActivity()
class TbsWebviewActivity : ToolActivity()
class PdfToImageActivity : ToolActivity()
class PdfSignActivity : ToolActivity()
class PdfCompressActivity : ToolActivity()
class PdfSplitActivity : ToolActivity()
class CadToImageActivity : ToolActivity()
class PdfToWordActivity : ToolActivity()
