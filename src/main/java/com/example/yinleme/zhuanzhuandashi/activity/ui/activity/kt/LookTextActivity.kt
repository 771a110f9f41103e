package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

/** The terms page, titled by the "title" extra. The terms text itself is outside this code. */
class LookTextActivity : ToolActivity()
