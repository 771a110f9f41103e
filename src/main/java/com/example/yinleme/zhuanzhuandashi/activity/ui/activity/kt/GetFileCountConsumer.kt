/*
 * Handles the file-count response for the matting screen by closing the progress dialog and
 * stopping on null or any code other than 1. Otherwise it stores the returned count in App and
 * sends signed-in users to load account info. Guests under both limits get a save, sometimes after
 * a hint dialog, and other guests get the VIP prompt.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.bean.FileCountBean
import com.example.yinleme.zhuanzhuandashi.manager.AdUtils
import com.example.yinleme.zhuanzhuandashi.manager.YouMengManager

import io.reactivex.functions.Consumer

/**
 * activity is internal so GetFileCountListener2 can reach showDialog and the save methods through
 * this consumer.
 */
class GetFileCountConsumer internal constructor(internal val activity: MattingActivity) : Consumer<FileCountBean> {

    override fun accept(mFileCount: FileCountBean?) {
        activity.dismissDialog()
        if (mFileCount == null) {
            return
        }
        if (mFileCount.code == 1) {
            App.mianfeiwenjian = mFileCount.data
            // logged-in users load their account info; guests get a limited number of free saves
            if (activity.mApp.token.length > 0) {
                activity.showDialog()
                activity.getInfor()
            } else {
                // Both the stored guest counter and the returned count must stay below
                // App.youkecishu; with a limit of 3, a count of 2 passes and 3 leads to the VIP
                // prompt.
                if (activity.spUtils
                        .getInt("youkecishu", 0) < App.youkecishu && App.mianfeiwenjian <= App
                        .youkecishu - 1) {
                    if (AdUtils.isPDFMaJia(activity)) {
                        val listener1 = GetFileCountListener1(this)
                        val listener2 = GetFileCountListener2(this)
                        activity.showDecodeHintDialog("非会员用户仅支持转换文档前" + App.OtherFreePage + "页,<br />如需转换全部内容请开通会员。", listener1, listener2)
                    } else {
                        activity.showDialog()
                        // A tag of 1 picks save2 and any other tag picks save1, the same choice
                        // GetFileCountListener2 makes.
                        if (activity.tag == 1) {
                            activity.save2()
                        } else {
                            activity.save1()
                        }
                    }
                } else {
                    YouMengManager.getInstance().sendVipHint(activity, activity.type)
                    activity.showVipHintDialog(activity.type)
                }
            }
        }
    }
}
