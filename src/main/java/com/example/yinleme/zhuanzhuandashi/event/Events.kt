package com.example.yinleme.zhuanzhuandashi.event

/** Posted on EventBus when a purchase is paid, to the screens that show the account and the orders. */
class MainEvent(val type: String, val money: String, val payType: String, val goodsId: String?, val goodsName: String, val goodsNumber: Int)

class MyEvent(val type: String, val name: String)

/** "exit" closes the purchase screen, "login" goes on with the purchase after signing in. */
class OpenVipEvent(val type: String)

class OrderRecordEvent(val type: String)
