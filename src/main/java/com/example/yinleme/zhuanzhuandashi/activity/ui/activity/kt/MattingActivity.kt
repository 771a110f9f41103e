/*
 * Shows a cut-out picture from the intent's path and saves it as a PNG once the account's limits
 * allow. The save button shows the loading dialog and asks the server for this device's total free
 * file count, handing the answer to GetFileCountConsumer. getInfor reads the account: a member is
 * checked against today's member count, a signed-in user or a guest against the free saves kept
 * locally and counted by the server. saveForTag then picks save2, which lays the picture on the
 * chosen colour, for tag 1 and save1 otherwise; both end in write.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.ImageUtils
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.base.BasePresent
import com.example.yinleme.zhuanzhuandashi.manager.YouMengManager
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage
import com.example.yinleme.zhuanzhuandashi.utils.ImageLoadUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/** The cut-out picture (intent: path, tag, type, color) and its save, gated by the server's file count. */
class MattingActivity : BaseActivity<BasePresent>() {
    /**
     * 1 saves with the background colour, any other value saves the picture as it is.
     */
    var tag = 0
    var type = "matting"
    var path = ""
    /**
     * Either "#RRGGBB" or a colour int written in decimal; save2 tells them apart by the "#".
     */
    var color = "#FFFFFF"

    override fun createPresenter() = BasePresent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_matting)
        tag = intent.getIntExtra("tag", 0)
        // The elvis keeps each default when the extra is missing.
        type = intent.getStringExtra("type") ?: type
        path = intent.getStringExtra("path") ?: path
        color = intent.getStringExtra("color") ?: color
        ImageLoadUtils.loadImage(path, findViewById(R.id.activity_matting_image), R.drawable.image_default)
        findViewById<View>(R.id.activity_matting_save).setOnClickListener {
            showDialog()
            // add "0", total "1", today "", vip "0": the device's free files over all time, with
            // no use recorded.
            ApiManage.getApi().getCount(mApp.imei, "0", "1", "", "0")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(GetFileCountConsumer(this), failed("服务异常!"))
        }
    }

    /**
     * Builds an error handler that closes the loading dialog before showing the text.
     */
    private fun failed(text: String) = Consumer<Throwable> {
        dismissDialog()
        MyToastUtils.showToast(text)
    }

    /** The account: a member saves within today's limit, a user or a guest within the free saves; else the hint. */
    fun getInfor() {
        val api = ApiManage.getApi()
        api.getMy(mApp.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissDialog()
                if (it.code == 1 && it.data.isvip == "1") {
                    App.isVip = "1"
                    // A missing vip, package_auth or limit keeps the earlier value of VipDayCiShu.
                    App.VipDayCiShu = it.data.vip?.package_auth?.file_limit_num?.toInt() ?: App.VipDayCiShu
                    // A daily limit of 0 skips the count and saves at once.
                    if (App.VipDayCiShu == 0) return@subscribe saveForTag()
                    showDialog()
                    api.getCount(mApp.imei, "0", "0", "1", "1")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ count ->
                            dismissDialog()
                            // Saves while today's count is below the limit: with 10 allowed, 9
                            // used saves and 10 shows the hint.
                            if (count.data < App.VipDayCiShu) saveForTag() else showNumberHintDialog()
                        }, failed("服务异常!"))
                } else if (it.code == 1 || it.getCode() == 401) {
                    val key = if (it.code == 1) "usercishu" else "youkecishu"
                    val limit = if (it.code == 1) App.usercishu else App.youkecishu
                    // Both counts must be under the limit: with 3 allowed, a local 2 and a server
                    // 2 save, while either reaching 3 shows the hint.
                    if (spUtils.getInt(key, 0) < limit && App.mianfeiwenjian <= limit - 1) {
                        saveForTag()
                    } else {
                        // The analytics event is sent for guests only.
                        if (it.code == 401) YouMengManager.getInstance().sendVipHint(this, type)
                        showVipHintDialog(type)
                    }
                } else {
                    MyToastUtils.showToast(it.msg)
                }
            }, failed("获取我的信息失败!"))
    }

    private fun saveForTag() {
        showDialog()
        // saveForTag shows the loading dialog; write closes it.
        if (tag == 1) save2() else save1()
    }

    /** The picture as it is: a PNG keeps the cut-out's transparency. */
    fun save1() = write(BitmapFactory.decodeFile(path))

    /** The picture on the background colour ("#RRGGBB" or a colour int). */
    fun save2() {
        val picture = BitmapFactory.decodeFile(path)
        // A new ARGB picture of the same size is filled with the colour first, so the cut-out's
        // transparent parts show it once the picture is drawn on top.
        val result = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // A value without "#" is parsed as a decimal int, so "-1" fills white.
        canvas.drawColor(if (color.contains("#")) Color.parseColor(color) else color.toInt())
        canvas.drawBitmap(picture, 0f, 0f, null)
        write(result)
    }

    private fun write(bitmap: Bitmap) {
        dismissDialog()
        // Named by the current milliseconds, so saves in different milliseconds never share a
        // name.
        val savePath = MyUtils.getSaveImagePath() + System.currentTimeMillis() + ".png"
        ImageUtils.save(bitmap, savePath, Bitmap.CompressFormat.PNG)
        MyToastUtils.showToast("已保存至$savePath")
    }
}
