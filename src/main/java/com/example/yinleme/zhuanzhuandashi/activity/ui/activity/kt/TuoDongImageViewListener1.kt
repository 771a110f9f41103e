/*
 * Content-click listener for a SubtitlesImageView whose onClick ignores both the container and the
 * ImageView it is handed, so registering it adds no behavior.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.widget.ImageView

import com.example.yinleme.zhuanzhuandashi.manager.SubtitlesImageView

class TuoDongImageViewListener1 internal constructor() : SubtitlesImageView.OnContentClickListener {
    override fun onClick(container: SubtitlesImageView, textView: ImageView) {
        // clicking the image content does nothing
    }
}
