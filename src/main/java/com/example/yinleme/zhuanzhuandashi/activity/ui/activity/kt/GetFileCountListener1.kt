package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.view.View

/** The hint dialog's first button: open a membership. */
class GetFileCountListener1 internal constructor(private val consumer: GetFileCountConsumer) : View.OnClickListener {
    override fun onClick(v: View) {
        consumer.activity.startActivity(Intent(consumer.activity, OpenVipActivity::class.java))
    }
}
