/*
 * Second listener given to the consumer's hint dialog: it shows the progress dialog and runs the
 * same tag-based save as the consumer's direct path.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.view.View

class GetFileCountListener2 internal constructor(private val consumer: GetFileCountConsumer) : View.OnClickListener {
    override fun onClick(v: View) {
        consumer.activity.showDialog()
        if (consumer.activity.tag == 1) {
            consumer.activity.save2()
        } else {
            consumer.activity.save1()
        }
    }
}
