package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

/** Hands the file list screen to FileListAdapter. */
class FileListHandler(val activity: FileListActivity)
