package com.example.yinleme.zhuanzhuandashi.base

/** The screens' presenter; they keep their logic themselves. */
open class BasePresent
