/*
 * Runs the membership purchase screen, with two modes: a package list and a per-use single
 * package. It loads the chosen mode's data from ApiManage and stores the selected package in
 * packId and in the App goods fields. The confirm button, or an OpenVipEvent "login", calls
 * getBuyInFor to fetch payment data. That data either sends a WeChat PayReq through mApp.msgApi or
 * starts an Alipay PayTask on a worker thread, whose result returns through mHandler; on success
 * mHandler posts MainEvent, OrderRecordEvent and MyEvent and finishes. Each caller shows the
 * dialog before a request, because every response path dismisses it.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.base.BasePresent
import com.example.yinleme.zhuanzhuandashi.bean.PackageListBean
import com.example.yinleme.zhuanzhuandashi.bean.PingJiaBean
import com.example.yinleme.zhuanzhuandashi.bean.WechatBackInForBean
import com.example.yinleme.zhuanzhuandashi.event.MainEvent
import com.example.yinleme.zhuanzhuandashi.event.MyEvent
import com.example.yinleme.zhuanzhuandashi.event.OpenVipEvent
import com.example.yinleme.zhuanzhuandashi.event.OrderRecordEvent
import com.example.yinleme.zhuanzhuandashi.manager.AdUtils
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage
import com.example.yinleme.zhuanzhuandashi.utils.ImageLoadUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.example.yinleme.zhuanzhuandashi.utils.PayResult
import com.example.yinleme.zhuanzhuandashi.widget.MyRecyclerViewDivider
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelpay.PayReq
import com.umeng.analytics.MobclickAgent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import kotlinx.android.synthetic.main.activity_open_vip.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OpenVipActivity : BaseActivity<BasePresent>() {

    var vipTime = ""
    var name = ""
    var isVip = "0"
    var vipTimeText = "您尚不是会员"
    var head = ""
    override fun createPresenter(): BasePresent {
        return BasePresent()
    }

    /**
     * Built in onCreate as a PackListAdapter over packList, so it is null before then; every
     * refresh calls notifyDataSetChanged through ?. for that reason.
     */
    var mAdapter: BaseQuickAdapter<PackageListBean.Data, BaseViewHolder>? = null
    var drawableRightSelect :Drawable? = null //右边按钮选中状态
    var drawableRightNoSelect:Drawable? = null //右边按钮未选中状态
    /**
     * Left-side icons. When the payment type changes, they are passed to MyUtils.setTextDrawable
     * along with the select or no-select right drawable.
     */
    var wechatDrawable:Drawable? = null
    var aliDrawable:Drawable? = null

    /**
     * Unit price of the per-use package, as a decimal string. It is empty outside per-use mode and
     * is cleared when package mode is picked. The quantity watcher recomputes the total only while
     * it is non-empty.
     */
    var singlePrice = ""
    /**
     * Fetches packages for the current token, channel and app package name. On success it refills
     * packList and selects each entry whose recommend is "1". Selecting copies that entry's id,
     * price, name and expiry into packId, the labels and the App goods fields. The loop does not
     * stop at the first match, so if several entries are recommended, the last one decides the
     * selection.
     */
    fun getPackageList(){
        val pageName = AppUtils.getAppPackageName()
        val api = ApiManage.getApi()
        api.getPackageList(mApp.token,mApp.appChannel,pageName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { null }
                .doOnNext {
                    listBean ->
                    dismissDialog()
                    // A null response, a code other than 1, or null data each ends in a toast and
                    // leaves the previous selection untouched.
                    if (listBean != null){
                        if (listBean.code == 1){
                            if (listBean.data != null){
                                // The adapter was built over this same list, so it is cleared and
                                // refilled in place. Assigning a new list would leave the adapter
                                // showing the old one.
                                packList.clear()
                                packList.addAll(listBean.data)
                                for (data in packList) {
                                    if (data.recommend == "1") {
                                        data.ischeck = true
                                        packId = data.id
                                        activity_open_vip_buy_allmoney.text = data.money
                                        // BigDecimal throws NumberFormatException if money is not
                                        // a plain decimal string.
                                        App.payMoney = BigDecimal(data.money)
                                        // Only id "13" sets App.isSuperPack to true. This code
                                        // never clears it; onCreate and both mode radio branches
                                        // reset it to false.
                                        if (data.id == "13") {
                                            App.isSuperPack = true
                                        }
                                        App.goodsId = data.id
                                        App.goodsName = data.name
                                        App.goodsNumber = 1
                                        // The expiry date is shown in orange through an HTML font
                                        // tag.
                                        activity_open_vip_buy_alltime.text = Html.fromHtml("购买至<font color=\"#FA991B\">${data.expdate}</font>")
                                        // Highlights the comparison-table column whose keyword
                                        // appears in the package name.
                                        modifiy(data.name)
                                    }
                                }
                                mAdapter?.notifyDataSetChanged()
                            }else{
                                MyToastUtils.showToast("没有获取到套餐信息!")
                            }
                        }else{
                            MyToastUtils.showToast(listBean.msg)
                        }
                    }else{
                        MyToastUtils.showToast("服务异常!")
                    }
                }
                .doOnError { dismissDialog()
                    MyToastUtils.showToast("服务异常!")}
                .subscribe({}, {})
    }
    /**
     * Loads the per-use package for the token. Its price becomes singlePrice and the initial total
     * for one copy, and its id becomes packId, so the quantity watcher and getBuyInFor work from
     * these values.
     */
    fun getSinglePack(){
        val api = ApiManage.getApi()
        api.getSinglePackage(mApp.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { null }
                .doOnNext {
                    listBean ->
                    dismissDialog()
                    if (listBean != null){
                        if (listBean.code == 1){
                            if (listBean.data != null){
                                singlePrice = listBean.data.price
                                // The total is set to the plain unit price here. The setText("1")
                                // in the mode switch already triggered the watcher while
                                // singlePrice was still empty, so no total was computed at that
                                // point.
                                activity_open_vip_buy_allmoney.setText(singlePrice)
                                App.payMoney = BigDecimal(singlePrice)
                                App.goodsId = listBean.data.id
                                App.goodsName = listBean.data.name
                                App.goodsNumber = 1
                                packId = listBean.data.id
                            }else{
                                MyToastUtils.showToast("没有获取到套餐信息!")
                            }
                        }else{

                            MyToastUtils.showToast(listBean.msg)
                        }
                    }else{
                        MyToastUtils.showToast("服务异常!")

                    }
                }
                .doOnError {
                    dismissDialog()
                    MyToastUtils.showToast("服务异常!")}
                .subscribe({}, {})
    }
    /**
     * Id sent to buyPack. Every purchase path stops with a toast while it is empty. Both mode
     * switches clear it until a new load or choice fills it.
     */
    var packId = ""
    /**
     * Set by the payment radio group to "wechat" or "alipay". In getBuyInFor, any value other than
     * "wechat" goes down the Alipay branch.
     */
    var paytype = "wechat"
    /**
     * Asks the server for an order for packId, num copies and paytype. num is the quantity text as
     * typed, or "1" in package mode. On success, data is turned into a string: WeChat parses it
     * into WechatBackInForBean for a PayReq, and Alipay uses it as the order string.
     */
    fun getBuyInFor(num:String){
        val pageName = AppUtils.getAppPackageName()
        val api = ApiManage.getApi()
        api.buyPack(packId,num,paytype,mApp.appChannel,pageName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { null }
                .doOnNext {
                    listBean ->
                    dismissDialog()
                    if (listBean != null){
                        if (listBean.code == 1){
                            if (listBean.data != null){
                                if (paytype == "wechat"){
                                    // WeChat payment needs the app installed and a version that
                                    // supports pay. If either check fails, a toast is shown and no
                                    // PayReq is sent.
                                    if (MyUtils.isWXAppInstalled()){
                                        if (MyUtils.isWXSupport()){
                                            val backInfor = Gson().fromJson(listBean.data.toString(),WechatBackInForBean::class.java)
                                            //用返回的信息本地直接进行拉起客户端支付
                                            var msgApi = mApp.msgApi
                                            var request = PayReq()
                                            request.appId = backInfor.appid
                                            request.partnerId = backInfor.partnerid
                                            request.prepayId = backInfor.prepayid
                                            request.packageValue = backInfor.mPackage
                                            request.nonceStr = backInfor.noncestr
                                            request.timeStamp = backInfor.timestamp
                                            request.sign = backInfor.sign
                                            // This class does not observe the WeChat outcome. Only
                                            // the Alipay path reports back, through mHandler.
                                            msgApi.sendReq(request)
                                        }else{
                                            MyToastUtils.showToast("当前微信版本不支持支付功能,请升级!")
                                        }
                                    }else{
                                        MyToastUtils.showToast("该设备没有安装微信!")
                                    }
                                }else{
                                    // The whole data string is passed unchanged as the Alipay
                                    // order info.
                                    zhifubaoPay(listBean.data.toString())
                                }
                            }else{
                                MyToastUtils.showToast("获取支付信息失败!")
                            }
                        }else{
                            MyToastUtils.showToast(listBean.msg)
                        }
                    }else{
                        MyToastUtils.showToast("服务异常!")
                    }
                }
                .doOnError {
                    dismissDialog()
                    MyToastUtils.showToast("服务异常!")}
                .subscribe({}, {})
    }

    /**
     * 支付宝支付业务
     * @param orderInfo
     */
    fun zhifubaoPay(orderInfo:String) {
        // payV2 blocks until the user leaves the payment flow, so it runs on a new thread. Passing
        // true asks the SDK to show its own loading indicator.
        var runnable = Runnable {
            val alipay = PayTask(this)
            val result = alipay.payV2(orderInfo,true)
            val msg = Message()
            msg.what = 1
            msg.obj = result
            // The result map travels as msg.obj to mHandler, which runs on the main thread and can
            // touch views.
            mHandler.sendMessage(msg)
        }
        // 必须异步调用
        val payThread = Thread(runnable)
        payThread.start()
    }

    /**
     * Created during activity construction on the main thread, so it is bound to the main looper.
     * It ignores msg.what and treats obj as the payV2 result map.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val payresult = PayResult(msg.obj as Map<String, String>)

            val resultStatus = payresult.getResultStatus()
            // 判断resultStatus 为“9000”则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                MyToastUtils.showToast("支付成功")
                // Marks the user as a member in the App-wide state before the events go out, so
                // listeners read the new status.
                App.isVip = "1"
                // The events carry the paid amount, the tag "alibaba" and the App goods fields.
                // They are built before finish(), because onDestroy later resets App.payMoney to
                // zero.
                EventBus.getDefault().post(MainEvent("updata",App.payMoney.toString(),"alibaba",App.goodsId,App.goodsName,App.goodsNumber))
                EventBus.getDefault().post(OrderRecordEvent("pay"))
                EventBus.getDefault().post(MyEvent("pay",App.goodsName))

                finish()
            } else {

                // The toast shows the raw status and memo; the full result is also written to the
                // log.
                MyToastUtils.showToast("支付失败" + resultStatus+"/"+payresult.memo)
                MyLogUtils.testLog("支付失败"+payresult.toString())
            }
        }
    }

    /**
     * "exit" closes the screen. "login" runs the same purchase checks as the confirm button, so a
     * purchase can continue after the user logs in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mainEvent(mainEvent: OpenVipEvent){
        if (mainEvent.type == "exit"){
            finish()
        }else if (mainEvent.type == "login"){
            if (AdUtils.isPDFMaJia(this)){
                // When AdUtils.isPDFMaJia is true and App.buySingPack is not "0", one extra rule
                // applies: a purchase whose App.goodsName contains 天会员 is refused.
                if (App.buySingPack != "0"){
                    if (packId.isEmpty()){
                        MyToastUtils.showToast("请先选择购买的套餐!")
                        return
                    }
                    if (paytype.isEmpty()){
                        MyToastUtils.showToast("请选择支付方式!")
                        return
                    }

                    // The purchase is not made. All 天会员 entries are removed, the recommended
                    // entries are selected again, and the method returns, so the user has to
                    // confirm once more.
                    if (App.goodsName.contains("天会员")){
                        MyToastUtils.showToast("你已购买过天会员请选择其它套餐!")
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that removing from the list inside a for loop would throw.
                        val iterator = packList.iterator()
                        while (iterator.hasNext()) {
                            val pack = iterator.next()
                            if (pack.name.contains("天会员")) {
                                iterator.remove()
                            }
                        }
                        // Selects recommended entries again the same way getPackageList does,
                        // including App.isSuperPack for id "13".
                        for (data in packList) {
                            if (data.recommend == "1") {
                                data.ischeck = true
                                packId = data.id
                                activity_open_vip_buy_allmoney.text = data.money
                                App.payMoney = BigDecimal(data.money)
                                if (data.id == "13") {
                                    App.isSuperPack = true
                                }
                                App.goodsId = data.id
                                App.goodsName = data.name
                                App.goodsNumber = 1
                                activity_open_vip_buy_alltime.text = Html.fromHtml("购买至<font color=\"#FA991B\">${data.expdate}</font>")
                                modifiy(data.name)
                            }
                        }
                        mAdapter?.notifyDataSetChanged()
                        return
                    }

                    // A hidden quantity row means package mode, where the quantity is always "1".
                    if (activity_open_vip_cishu_layout.visibility == View.GONE){
                        showDialog()
                        getBuyInFor("1")
                    }else{
                        // In per-use mode an empty quantity blocks the order; otherwise the typed
                        // text is sent as num.
                        if (activity_open_vip_cishu_number.text.toString().isEmpty()){
                            MyToastUtils.showToast("请填写购买份数!")
                            return
                        }
                        showDialog()
                        getBuyInFor(activity_open_vip_cishu_number.text.toString())
                    }


                }else{
                    // Apart from the 天会员 rule, this branch repeats the confirm button's checks.
                    if (packId.isEmpty()){
                        MyToastUtils.showToast("请先选择购买的套餐!")
                        return
                    }
                    if (paytype.isEmpty()){
                        MyToastUtils.showToast("请选择支付方式!")
                        return
                    }

                    if (activity_open_vip_cishu_layout.visibility == View.GONE){
                        showDialog()
                        getBuyInFor("1")
                    }else{
                        if (activity_open_vip_cishu_number.text.toString().isEmpty()){
                            MyToastUtils.showToast("请填写购买份数!")
                            return
                        }
                        showDialog()
                        getBuyInFor(activity_open_vip_cishu_number.text.toString())
                    }

                }
            }else{
                // When isPDFMaJia is false, the checks are the same as the confirm button's.
                if (packId.isEmpty()){
                    MyToastUtils.showToast("请先选择购买的套餐!")
                    return
                }
                if (paytype.isEmpty()){
                    MyToastUtils.showToast("请选择支付方式!")
                    return
                }

                if (activity_open_vip_cishu_layout.visibility == View.GONE){
                    showDialog()
                    getBuyInFor("1")
                }else{
                    if (activity_open_vip_cishu_number.text.toString().isEmpty()){
                        MyToastUtils.showToast("请填写购买份数!")
                        return
                    }
                    showDialog()
                    getBuyInFor(activity_open_vip_cishu_number.text.toString())
                }

            }

        }
    }

    /**
     * Resets isSuperPack, sizes the status-bar spacer, loads icons, fills the comparison table and
     * wires the listeners. It ends by loading the package list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_vip)
        App.isSuperPack = false
        // Sets the spacer to the status bar height so the header starts below it.
        layout_status_height.layoutParams.height = MyUtils.getStatusBarHeight(this)
        drawableRightSelect = ContextCompat.getDrawable(this, R.drawable.yuan_select_12) //右边按钮选中状态
        drawableRightNoSelect = ContextCompat.getDrawable(this, R.drawable.yuan_noselect_12) //右边按钮未选中状态
        wechatDrawable = ContextCompat.getDrawable(this, R.drawable.wechat2)
        aliDrawable = ContextCompat.getDrawable(this, R.drawable.alipay2)

        // For this variant, the alternate top layout is shown and the price label is made bold.
        if (AdUtils.isPhoneImageGeShiMaJia(this)){
            vip_layout_vip_top1.visibility = View.GONE
            vip_layout_vip_top.visibility = View.VISIBLE
            activity_open_vip_buy_allmoney.typeface = Typeface.DEFAULT_BOLD
        }

        // The comparison table has two copies of its views, those ending in 1 and those without.
        // Both are filled from the same App values, and column() lists both so highlighting covers
        // each copy.
        activity_open_vip_year_number.text = App.YearNumber
        activity_open_vip_year_size.text = "≤" + App.YearSize + "M"
        activity_open_vip_niandu.text = App.YearTime
        activity_open_vip_cj_number.text = App.CJNumber
        activity_open_vip_cj_year.text = App.CJTime
        activity_open_vip_sup_size.text = "≤" + App.CJSize + "M"
        activity_open_vip_week_size.text = "≤" + App.WeekSize + "M"
        activity_open_vip_cj_week.text = App.WeekDay
        activity_open_vip_week_number.text = App.WeekNumber
        activity_open_vip_weektitle.text = App.WeekName

        activity_open_vip_week_size1.text = "≤" + App.WeekSize + "M"
        activity_open_vip_week_number1.text = App.WeekNumber
        activity_open_vip_weektitle1.text = App.WeekName
        activity_open_vip_weekDay1.text = App.WeekDay

        activity_open_vip_sup_size1.text = "≤" + App.CJSize + "M"
        activity_open_vip_cj_number1.text = App.CJNumber
        activity_open_vip_sup_time1.text = App.CJTime
        activity_open_vip_year_number1.text = App.YearNumber
        activity_open_vip_year_size1.text = "≤" + App.YearSize + "M"
        activity_open_vip_year_time1.text = App.YearTime


        activity_open_vip_back.setOnClickListener {
            finish()
        }
        // Vertical scrolling is turned off, so the review list does not scroll on its own.
        var linearLayoutManager = object : LinearLayoutManager(this){
            override fun canScrollVertically(): Boolean {
                return false
            }
        }


        activity_open_vip_pingjia_rv.layoutManager = linearLayoutManager
        activity_open_vip_pingjia_rv.addItemDecoration(MyRecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL, ConvertUtils.dp2px(1.0f), ContextCompat.getColor(this, R.color.theme_bg)))
        val linearLayoutManager2 = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        activity_open_vip_rv.layoutManager = linearLayoutManager2
        activity_open_vip_rv.addItemDecoration(MyRecyclerViewDivider(this, LinearLayoutManager.VERTICAL, ConvertUtils.dp2px(8.0f), ContextCompat.getColor(this, R.color.white)))
        mAdapter = PackListAdapter(this, R.layout.item_buy_pack_list, packList)
        activity_open_vip_rv.adapter = mAdapter
        // The four lists are parallel. The loop is bounded only by nameList, so a shorter tag,
        // content or head list throws IndexOutOfBoundsException.
        for (index in 0 until nameList.size){
            var bean = PingJiaBean()
            bean.name = nameList[index]
            bean.tag = tagList[index]
            bean.content = contentList[index]
            bean.url = headList[index]
            pingjiaList.add(bean)
        }
        activity_open_vip_pingjia_rv.adapter = object : BaseQuickAdapter<PingJiaBean, BaseViewHolder>(R.layout.item_open_vip_pingjia,pingjiaList){
            override fun convert(helper: BaseViewHolder?, item: PingJiaBean?) {
                helper?.setText(R.id.item_open_vip_pingjia_name,item?.name)
                helper?.setText(R.id.item_open_vip_pingjia_tag,item?.tag)
                helper?.setText(R.id.item_open_vip_pingjia_content,item?.content)
                val imageView = helper?.getView<ImageView>(R.id.item_open_vip_pingjia_image)
                // head_icon is the placeholder passed to the image loader with each review's
                // drawable id.
                ImageLoadUtils.loadImage(item?.url,imageView,R.drawable.head_icon)
            }
        }



        // Quantity cannot drop below 1. An empty field is reset to "1", and the cursor is moved to
        // the end after each change.
        activity_open_vip_cishu_minus.setOnClickListener {
            if (activity_open_vip_cishu_number.text.toString().isNotEmpty()){
                if (activity_open_vip_cishu_number.text.toString().toInt()>1){
                    val number = activity_open_vip_cishu_number.text.toString().toInt() - 1
                    activity_open_vip_cishu_number.setText(number.toString())
                    activity_open_vip_cishu_number.setSelection(activity_open_vip_cishu_number.text.toString().length)
                }else{
                    MyToastUtils.showLongToast("最少购买一次!")
                }
            }else{
                activity_open_vip_cishu_number.setText("1")
                activity_open_vip_cishu_number.setSelection(activity_open_vip_cishu_number.text.toString().length)
            }
        }

        // Quantity is capped at 999: 998 becomes 999, and at 999 a toast is shown instead. An
        // empty field is set to "1".
        activity_open_vip_cishu_add.setOnClickListener {
            if (activity_open_vip_cishu_number.text.toString().isNotEmpty()){
                val number = activity_open_vip_cishu_number.text.toString().toInt()
                if (number < 999) {
                    activity_open_vip_cishu_number.setText((number + 1).toString())
                    activity_open_vip_cishu_number.setSelection(activity_open_vip_cishu_number.text.toString().length)
                }else{
                    MyToastUtils.showLongToast("一次最多购买999份!")
                }
            }else{
                activity_open_vip_cishu_number.setText("1")
                activity_open_vip_cishu_number.setSelection(activity_open_vip_cishu_number.text.toString().length)
            }
        }
        // Runs on every change, including setText from the plus and minus buttons and the mode
        // switch, and keeps the count label and total in step.
        activity_open_vip_cishu_number.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val number = s?.toString()
                if (number?.isNotEmpty()!!){
                    activity_open_vip_buy_alltime.text = Html.fromHtml("可使用共<font color=\"#FA991B\">${number}份</font>")
                    if (singlePrice.isNotEmpty()){
                        // Total = quantity × unit price, rounded half-up to one decimal. For
                        // example, "0.35" × "3" = 1.05, shown as 1.1, and "2.5" × "4" = 10.0.
                        val one = BigDecimal(singlePrice)
                        val cishu = BigDecimal(number)
                        // App.goodsNumber follows the typed quantity here; package mode always
                        // sets it to 1.
                        App.goodsNumber = Integer.parseInt(number)
                        App.payMoney = cishu.multiply(one).setScale(1, BigDecimal.ROUND_HALF_UP)
                        activity_open_vip_buy_allmoney.text = App.payMoney.toString()
                    }

                }else{
                    // Clearing the field empties both labels but leaves App.payMoney and
                    // App.goodsNumber at their last values.
                    activity_open_vip_buy_alltime.text = ""
                    activity_open_vip_buy_allmoney.text = ""
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        activity_open_vip_radiogroup.setOnCheckedChangeListener(
                { group, checkedId ->
                    when(checkedId){
                        // Per-use mode: packId stays empty until getSinglePack returns. Setting
                        // "1" fires the watcher before singlePrice is known, so only the count
                        // label updates at first.
                        R.id.activity_open_vip_radiocishu ->{
                            packId = ""
                            App.isSuperPack = false
                            activity_open_vip_buy_allmoney.text = ""
                            activity_open_vip_buy_alltime.text = ""
                            activity_open_vip_cishu_number.setText("1")
                            activity_open_vip_rv_layout.visibility = View.GONE
                            activity_open_vip_cishu_layout.visibility = View.VISIBLE
                            showDialog()
                            getSinglePack()
                            var map = hashMapOf("page" to "按次数购买")
                            // Records an analytics event each time per-use mode is chosen.
                            MobclickAgent.onEvent(this, "page_vip_number",map)
                        }

                        // Package mode: clearing singlePrice stops the watcher from pricing, and
                        // hidden() clears the column highlight until the reloaded list selects a
                        // package.
                        R.id.activity_open_vip_radiotc ->{
                            App.isSuperPack = false
                            activity_open_vip_rv_layout.visibility = View.VISIBLE
                            activity_open_vip_cishu_layout.visibility = View.GONE
                            activity_open_vip_buy_allmoney.text = ""
                            activity_open_vip_buy_alltime.text = ""
                            singlePrice = ""
                            packId = ""
                            hidden()
                            showDialog()
                            getPackageList()
                        }
                    }
                }
        )
        activity_open_vip_typegroup.setOnCheckedChangeListener(
                { group, checkedId ->
                    when(checkedId){
                        com.example.yinleme.imgzh.R.id.activity_open_vip_alipay ->{
                            // Stores the payment type and moves the selected marker to the Alipay
                            // row.
                            paytype = "alipay"
                            MyUtils.setTextDrawable(activity_open_vip_weixin, wechatDrawable, drawableRightNoSelect)
                            MyUtils.setTextDrawable(activity_open_vip_alipay, aliDrawable, drawableRightSelect)
                        }

                        com.example.yinleme.imgzh.R.id.activity_open_vip_weixin ->{
                            // Stores the payment type and moves the selected marker to the WeChat
                            // row.
                            paytype = "wechat"
                            MyUtils.setTextDrawable(activity_open_vip_weixin, wechatDrawable, drawableRightSelect)
                            MyUtils.setTextDrawable(activity_open_vip_alipay, aliDrawable, drawableRightNoSelect)
                        }
                    }
                }
        )

        // Without a token the login dialog is shown. With one, the order is requested after the
        // same package, payment-type and quantity checks that mainEvent applies.
        activity_open_vip_ok.setOnClickListener {
            val token = mApp.token
            if (token.isNotEmpty()){
                if (packId.isEmpty()){
                    MyToastUtils.showToast("请先选择购买的套餐!")
                    return@setOnClickListener
                }
                if (paytype.isEmpty()){
                    MyToastUtils.showToast("请选择支付方式!")
                    return@setOnClickListener
                }

                if (activity_open_vip_cishu_layout.visibility == View.GONE){
                    showDialog()
                    getBuyInFor("1")
                }else{
                    if (activity_open_vip_cishu_number.text.toString().isEmpty()){
                        MyToastUtils.showToast("请填写购买份数!")
                        return@setOnClickListener
                    }
                    showDialog()
                    getBuyInFor(activity_open_vip_cishu_number.text.toString())
                }

            }else{
                showloginDialog()
            }
        }
        activity_open_vip_tiaokuan.setOnClickListener {
            // Opens LookTextActivity with "用户协议" as its title extra.
            val intent = Intent(this, LookTextActivity::class.java)
            intent.putExtra("title", "用户协议")
            startActivity(intent)
        }

        // The first request at startup loads the package list, with the loading dialog shown while
        // it runs.
        showDialog()
        getPackageList()
    }



    override fun onDestroy() {
        super.onDestroy()
        // Resets the shared amount so it does not carry over after this screen; the other App
        // goods fields are left as they are.
        App.payMoney = BigDecimal(0)
    }

    /**
     * Review data used only by the loop in onCreate. Its entries pair up by index with tagList,
     * contentList and headList.
     */
    var nameList = mutableListOf("楠楠","樱花草","15*******66","Reset","CJ-","暮光城")
    var tagList = mutableListOf("在校学生","白领","设计工程师","程序员","大学老师","房产中介")
    var contentList = mutableListOf("APP支持的功能都是办公常见的功能，几乎所有格式都能转！建议后面可以加入PS等功能，让这款APP更加完美！",
            "之前一直都是在电脑上进行文件格式转换，现在一想到文件格式转换就拿起手机用这款APP，推荐推荐~",
            "不仅功能齐全操作还简单，外出也能转换文件格式，帮我节约了不少工作时间。",
            "这款APP既能实现文件格式之间的转换，还能将多个文件合并成1份，真是太赞了！",
            "非常给力的一款文档格式转换APP，转换迅速，大大的提升了我的办公效率。",
            "文件格式互转可以在手机在实现了！终于不用局限在电脑上转换文件，手机转换更方便。")

    var headList = mutableListOf(R.drawable.head6,R.drawable.head1,R.drawable.head2,R.drawable.head3,R.drawable.head4,R.drawable.head5)
    var pingjiaList = mutableListOf<PingJiaBean>()



    var packList = mutableListOf<PackageListBean.Data>()
    var packList2 = mutableListOf<PackageListBean.Data>()


    /** The comparison views of a package's kind: 周/月/季 the week column, 年度 the year one, 超级 the super one. */
    private fun column(name: String): List<TextView> = when {
        // The keywords are tested in order, so a name containing both 超级 and 年度, such as "超级年度会员",
        // maps to the super column. A name with none of the keywords gets an empty list.
        name.contains("超级") -> listOf(activity_open_vip_cj_number, activity_open_vip_sup_size, activity_open_vip_cj_year,
                activity_open_vip_cj_number1, activity_open_vip_sup_size1, activity_open_vip_sup_time1)
        name.contains("年度") -> listOf(activity_open_vip_year_number, activity_open_vip_year_size, activity_open_vip_niandu,
                activity_open_vip_year_number1, activity_open_vip_year_size1, activity_open_vip_year_time1)
        name.contains("周") || name.contains("月") || name.contains("季") -> listOf(activity_open_vip_weektitle,
                activity_open_vip_week_number, activity_open_vip_week_size, activity_open_vip_cj_week, activity_open_vip_weektitle1,
                activity_open_vip_week_number1, activity_open_vip_week_size1, activity_open_vip_weekDay1)
        else -> listOf()
    }

    /** Clears the mark of the chosen package's column. */
    fun hidden() {
        // One keyword per kind ("周" reaches the week branch) resets every column, in both copies,
        // to the normal text colour.
        for (kind in listOf("周", "年度", "超级")) column(kind).forEach { it.setTextColor(ContextCompat.getColor(this, R.color.text)) }
    }

    /** Marks the comparison column of the chosen package's kind. */
    fun modifiy(name: String) {
        // hidden() runs first, so only the chosen package's column stays orange; a name with no
        // keyword leaves all columns plain.
        hidden()
        column(name).forEach { it.setTextColor(ContextCompat.getColor(this, R.color.orange)) }
    }


}
