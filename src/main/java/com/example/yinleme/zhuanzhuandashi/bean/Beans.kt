package com.example.yinleme.zhuanzhuandashi.bean

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.annotations.SerializedName

class PingJiaBean {
    var name = ""
    var tag = ""
    var content = ""
    /** The head picture, a drawable id. */
    var url = 0
}

class SinglePackageBean(val code: Int = 0, val msg: String? = null, val data: Data? = null) {
    class Data(val id: String = "", val name: String = "", val price: String = "")
}

/** data is the order's pay parameters: WeChat's as JSON text, Alipay's order string. */
class BuyBean(val code: Int = 0, val msg: String? = null, val data: String? = null)

class FileCountBean(val code: Int = 0, val data: Int = 0, val msg: String? = null)

class LoginBean(val code: Int = 0, val msg: String? = null, val data: Data? = null) {
    class Data(val token: String = "")
}

class WechatBackInForBean(val appid: String = "", val partnerid: String = "", val prepayid: String = "",
                          @SerializedName("package") val mPackage: String = "", val noncestr: String = "",
                          val timestamp: String = "", val sign: String = "")

/** An ID photo as the maker hands it on: the picture's file, as JSON carries it, read back as a Bitmap. */
class BitMapImageBean1(val path: String = "") {
    @delegate:Transient
    val bitmap: Bitmap? by lazy { BitmapFactory.decodeFile(path) }
}

class FileInForBean {
    var name = ""
    /** Where the file came from, such as 微信 or 手机存储. */
    var origin = ""
    var time = 0L
    var size = 0L
    var path = ""
    /** The page count of a PDF, -1 while unknown. */
    var number = -1
    var isCheck = false
    var isIspwd = false
    var isgundong = false
}
