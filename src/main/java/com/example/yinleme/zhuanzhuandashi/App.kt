package com.example.yinleme.zhuanzhuandashi

import android.app.Application
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.math.BigDecimal
import java.util.UUID

class App : Application() {
    /** The signed-in user's token, empty for a guest; kept across starts. */
    var token = ""
        set(value) {
            field = value
            SPUtils.getInstance().put("token", value)
        }
    var appChannel = ""
    var imei = ""
    var userId = ""
    lateinit var msgApi: IWXAPI

    override fun onCreate() {
        super.onCreate()
        app = this
        Utils.init(this)
        val sp = SPUtils.getInstance()
        token = sp.getString("token", "")
        appChannel = getString(R.string.app_channel)
        // the device id that the server counts files by, made once per install
        imei = sp.getString("imei", UUID.randomUUID().toString())
        sp.put("imei", imei)
        msgApi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id), false)
        msgApi.registerApp(getString(R.string.wechat_app_id))
    }

    companion object {
        private lateinit var app: App
        fun getApp() = app

        var isVip = "0"
        var vip_type = ""
        var vipName = ""
        var vipTime = ""
        var vipTimeText = ""
        var vip_times = ""
        var free_times = ""
        var name = ""
        var head = ""
        var mobile = ""
        var buySingPack = "0"
        var Viplimit = 0
        var VipDayCiShu = 0
        var VipShuiYin = 0
        var VipHeBing = 0
        var VipPiLiang = 0
        var HintViplimit = 0
        /** The free files this device has used, as the server counts them. */
        var mianfeiwenjian = 0
        var payMoney = BigDecimal(0)
        var isSuperPack = false
        var goodsId: String? = ""
        var goodsName = ""
        var goodsNumber = 1
        var WeekPrice = ""
        var WeekNumber = ""
        var WeekSize = ""
        var WeekName = ""
        var WeekDay = ""
        var YearNumber = ""
        var YearTime = ""
        var YearSize: String? = ""
        var CJNumber = ""
        var CJTime = ""
        var CJSize: String? = ""

        // settings: the free saves of a guest and of a signed-in user, a guest's file size (MB), the free pages
        var youkecishu = 3
        var usercishu = 3
        var youkelimit = 10
        var OtherFreePage = 3
    }
}
