/*
 * Binds each purchasable membership package to a list row and, as a side effect, pushes plan
 * details into the host OpenVipActivity and static App fields. During binding, rows named as week,
 * month or quarter plans fill the shared App.Week* fields, the year plan fills App.Year* and the
 * super plan fills App.CJ*, and each writes those values into two sets of the activity's
 * comparison views. Tapping a row stores its id, price and name in the activity and in App payment
 * fields. It then flags only that position as checked in activity.packList and refreshes, so the
 * next bind redraws the highlight.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.bean.PackageListBean

import java.math.BigDecimal

class PackListAdapter(private val activity: OpenVipActivity, layoutResId: Int, list: MutableList<PackageListBean.Data>) : BaseQuickAdapter<PackageListBean.Data, BaseViewHolder>(layoutResId, list) {
    override fun convert(helper: BaseViewHolder?, item: PackageListBean.Data?) {
        helper?.setText(R.id.item_buy_pack_list_title,item?.name)
        // Week, month and quarter plans all write the same App.Week* fields and views, so
        // whichever of them is bound last is what shows.
        if("周会员"==item?.name||"月度会员"==item?.name||"季度会员"==item?.name){
            //周月季赠送文件数量还有大小
            App.WeekPrice=item.money//周会员的价格
            // A limit of "0" becomes the unlimited text, while e.g. "5" becomes "5份/日".
            App.WeekNumber=if("0"==item.file_limit_num) "无限制" else item.file_limit_num+"份/日"//周会员的文件数量
            App.WeekSize=item.file_maxsize//周会员的文件大小
            App.WeekName=item.name//周会员的名称
            App.WeekDay=item.exptime_text//周会员的时长
//            文件大小
            activity.findViewById<TextView>(R.id.activity_open_vip_week_size1).setText("≤"+App.WeekSize+"M")
//     文件数量
            activity.findViewById<TextView>(R.id.activity_open_vip_week_number1).setText(App.WeekNumber)
            activity.findViewById<TextView>(R.id.activity_open_vip_weektitle1).setText(App.WeekName)
            activity.findViewById<TextView>(R.id.activity_open_vip_weekDay1).setText(App.WeekDay)


            activity.findViewById<TextView>(R.id.activity_open_vip_week_size).setText("≤"+App.WeekSize+"M")
            activity.findViewById<TextView>(R.id.activity_open_vip_cj_week).setText(App.WeekDay)
            activity.findViewById<TextView>(R.id.activity_open_vip_week_number).setText(App.WeekNumber)
            activity.findViewById<TextView>(R.id.activity_open_vip_weektitle).setText(App.WeekName)

            // Only an explicit "0" shows the cross icon; null or any other value shows the tick.
            if(item.batch_process!=null&&"0"==item.batch_process){
                //不可以批量转换
                activity.findViewById<ImageView>(R.id.week_vip_piliang_icon1).setImageDrawable(ActivityCompat.getDrawable(activity,R.drawable.week_vip_new_x))

            }else {
                //可以批量转换
                activity.findViewById<ImageView>(R.id.week_vip_piliang_icon1).setImageDrawable(ActivityCompat.getDrawable(activity,R.drawable.year_vip_new_gou))

            }

        }else if("年度会员"==item?.name){
            App.YearNumber=if("0"==item.file_limit_num) "无限制" else item.file_limit_num+"份/日"//年度会员的文件数量
            App.YearTime=item.exptime_text
            App.YearSize=item?.file_maxsize
            activity.findViewById<TextView>(R.id.activity_open_vip_year_number1).setText(App.YearNumber)
            activity.findViewById<TextView>(R.id.activity_open_vip_year_size1).setText("≤"+App.YearSize+"M")
            activity.findViewById<TextView>(R.id.activity_open_vip_year_time1).setText(App.YearTime)


            activity.findViewById<TextView>(R.id.activity_open_vip_year_number).setText(App.YearNumber)
            activity.findViewById<TextView>(R.id.activity_open_vip_year_size).setText("≤"+App.YearSize+"M")
            activity.findViewById<TextView>(R.id.activity_open_vip_niandu).setText(App.YearTime)
            // Integer.valueOf requires file_maxsize to be an integer string and throws
            // NumberFormatException otherwise, null included.
            App.HintViplimit=  Integer.valueOf(item?.file_maxsize)
        }else if("超级会员"==item?.name){
            App.CJNumber=if("0"==item.file_limit_num) "无限制" else item.file_limit_num+"份/日"//超级会员的文件数量
            App.CJTime=item.exptime_text
            App.CJSize=item?.file_maxsize
            activity.findViewById<TextView>(R.id.activity_open_vip_sup_size1).setText("≤"+App.CJSize+"M")
            activity.findViewById<TextView>(R.id.activity_open_vip_cj_number1).setText(App.CJNumber)
            activity.findViewById<TextView>(R.id.activity_open_vip_sup_time1).setText(App.CJTime)

            activity.findViewById<TextView>(R.id.activity_open_vip_cj_number).setText(App.CJNumber)
            activity.findViewById<TextView>(R.id.activity_open_vip_cj_year).setText(App.CJTime)
            activity.findViewById<TextView>(R.id.activity_open_vip_sup_size).setText("≤"+App.CJSize+"M")


        }
        // Price and duration are written for every row, whatever its name.
        helper?.setText(R.id.item_buy_pack_list_youhui,item?.money)
        helper?.setText(R.id.item_buy_pack_list_time,"元/"+item?.exptime_text)


        var item_buy_pack_list_jiaobiao = helper?.getView<ImageView>(R.id.item_buy_pack_list_jiaobiao)
        var item_buy_pack_list_layout = helper?.getView<RelativeLayout>(R.id.item_buy_pack_list_layout)

        // Set in both branches because recycled row views would otherwise keep the previous item's
        // badge visibility.
        if("1"==item?.recommend){
            item_buy_pack_list_jiaobiao?.visibility = View.VISIBLE
        }else{
            item_buy_pack_list_jiaobiao?.visibility = View.GONE
        }
        // Both !! throw if the item or its isIscheck flag is null. Only the checked row touches
        // the activity's gift text, so that text follows the current selection.
        when(item!!.isIscheck!!){
            true->{
                item_buy_pack_list_layout?.background = ContextCompat.getDrawable(activity,R.drawable.btn_fa991b_bk_5)

                // The multi-platform text needs a non-empty include list and an app channel not
                // containing "other"; any other case falls to the else branch.
                if (null != item?.include && item?.include!!.size > 0 && !activity.mApp.appChannel.contains("other")) {
                    activity.findViewById<TextView>(R.id.activity_open_vip_rv_zengsong).setText("购买后，会员在小程序、电脑网页端、电脑客户端同时生效~")
                }else{
                    // zengsong2 is only hidden here and never made visible again by this adapter.
                    activity.findViewById<TextView>(R.id.activity_open_vip_rv_zengsong2).setVisibility(View.GONE);
                    // Plans whose name contains "天会员" get the fixed daily-limit text; all others
                    // get "无".
                    if(item.name!!.contains("天会员")){
                        activity.findViewById<TextView>(R.id.activity_open_vip_rv_zengsong).setText("每日仅可转换5份文件，文件大小≤15M。")
                    }else{
                        activity.findViewById<TextView>(R.id.activity_open_vip_rv_zengsong).setText("无")
                    }
                }
            }
            else->item_buy_pack_list_layout?.background = ContextCompat.getDrawable(activity,R.drawable.btn_eee_bk_5)

        }

        // The listener captures this bind's item, so a click always acts on the data the row last
        // showed.
        helper?.itemView?.setOnClickListener {
            // item.id!! throws if the package has no id.
            activity.packId = item.id!!
            activity.findViewById<TextView>(R.id.activity_open_vip_buy_allmoney).setText(item.money)
            activity.modifiy(item.name!!)
            // BigDecimal(String) throws NumberFormatException unless money is a plain numeric
            // string such as "19.9".
            App.payMoney = BigDecimal(item.money)
            App.isSuperPack=("13"==item.id)//超级会员
            App.goodsId=item?.id
            App.goodsName=item.name
            App.goodsNumber=1
           // The expiry date is wrapped in a font tag so only the date renders in orange.
           activity.findViewById<TextView>(R.id.activity_open_vip_buy_alltime).setText(Html.fromHtml("购买至<font color=\"#FA991B\">${item.expdate}</font>" ))
            // layoutPosition is read at click time, so exactly one entry ends up checked. With
            // three packages and the second tapped, the flags become false, true, false.
            for ((index, value) in activity.packList.withIndex()){
                value.isIscheck = index == helper?.layoutPosition
            }

            // notifyDataSetChanged must not run while the RecyclerView is computing its layout
            if (activity.findViewById<RecyclerView>(R.id.activity_open_vip_rv)!!.isComputingLayout) {
                // Posting defers the refresh until after the current layout pass.
                activity.findViewById<RecyclerView>(R.id.activity_open_vip_rv)?.post { notifyDataSetChanged() }
            }else{
                notifyDataSetChanged()
            }
        }
    }
}
