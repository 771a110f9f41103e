/*
 * Robolectric tests of OpenVipActivity, the membership purchase screen, against the stub server.
 * One controller per test builds the screen in open() after the billing result is reset to unpaid
 * and stored preferences are cleared; open() then waits until the package list has loaded, and
 * close() destroys the screen. Tests pick package rows, switch to buying by count, change the
 * payment method, and pay through Alipay or WeChat. They check the screen's fields, the static App
 * fields set from the server's answers, the toasts, dialogs, events and logs, and that a stopped
 * server only toasts.
 */
package com.example.yinleme.zhuanzhuandashi.activity

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.support.v4.content.ContextCompat
import com.tencent.mm.opensdk.constants.Build
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.SPUtils
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.StubServer
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.LookTextActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivity
import com.example.yinleme.zhuanzhuandashi.event.MainEvent
import com.example.yinleme.zhuanzhuandashi.event.OpenVipEvent
import com.example.yinleme.zhuanzhuandashi.dialogMessage
import com.example.yinleme.zhuanzhuandashi.lastToast
import com.example.yinleme.zhuanzhuandashi.latestDialog
import com.example.yinleme.zhuanzhuandashi.noErrorEndsTheApp
import com.example.yinleme.zhuanzhuandashi.waitUntil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class OpenVipActivityTest {
    /**
     * Kept as a field so close() destroys the same activity that open() set up.
     */
    private val controller = Robolectric.buildActivity(OpenVipActivity::class.java)
    private lateinit var activity: OpenVipActivity

    @Before
    fun open() {
        StubServer.start()
        // PayTask's result is static, so each test starts from unpaid 6001 whatever a previous
        // test left.
        payAnswers("6001")
        App.YearNumber = "无限制"
        SPUtils.getInstance().clear()
        activity = controller.setup().get()
        // The package list arrives from the server on another thread; waitUntil runs the looper
        // until it is in.
        waitUntil { activity.packList.isNotEmpty() }
    }

    @After
    fun close() {
        // payingWithAlipayUnpaidAndPaid switches the static result to 9000, which must not reach
        // the next test.
        payAnswers("6001")
        controller.destroy()
    }

    /** The billing stand-in answers unpaid; only this test sets its private status, by reflection. */
    private fun payAnswers(status: String) =
        PayTask::class.java.getDeclaredField("resultStatus").apply { isAccessible = true }.set(null, status)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun color(id: Int) = activity.findViewById<TextView>(id).currentTextColor

    /**
     * Lays the list out 2000 × 300 so its rows are bound and can be clicked by adapter position.
     */
    private fun rows(): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.activity_open_vip_rv)
        list.measure(0, 0)
        list.layout(0, 0, 2000, 300)
        return list
    }

    /**
     * Opening selects the recommended package 15 at 68 for a year from today, fills App's size and
     * price fields from the server's answer, and highlights the year column orange while the week
     * column stays another colour.
     */
    @Test
    fun opensWithComparisonReviewsAndTheRecommendedPackage() {
        assertEquals("无限制", text(R.id.activity_open_vip_year_number))
        assertEquals(6, activity.findViewById<RecyclerView>(R.id.activity_open_vip_pingjia_rv).adapter!!.itemCount)
        assertEquals(5, rows().adapter!!.itemCount)
        assertEquals("15", activity.packId)
        assertEquals("68", text(R.id.activity_open_vip_buy_allmoney))
        // LocalDate prints as yyyy-MM-dd, so the screen must show the end date in that form.
        assertEquals("购买至${LocalDate.now().plusDays(365)}", text(R.id.activity_open_vip_buy_alltime))
        assertEquals(BigDecimal("68"), App.payMoney)
        assertEquals("100", App.YearSize)
        assertEquals("200", App.CJSize)
        assertEquals(100, App.HintViplimit)
        assertEquals("购买后，会员在小程序、电脑网页端、电脑客户端同时生效~", text(R.id.activity_open_vip_rv_zengsong))
        assertEquals("≤200M", text(R.id.activity_open_vip_sup_size1))
        val orange = ContextCompat.getColor(activity, R.color.orange)
        assertEquals(orange, color(R.id.activity_open_vip_year_time1))
        assertFalse(orange == color(R.id.activity_open_vip_weektitle1))
    }

    @Test
    fun pickingARowChecksOnlyItAndMarksItsKind() {
        val list = rows()
        // Row 0 is the week package: id 11, 9.9, seven days, not a super pack, with no gift text.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("11", activity.packId)
        assertEquals(BigDecimal("9.9"), App.payMoney)
        assertEquals("周会员", App.goodsName)
        assertFalse(App.isSuperPack)
        assertEquals("购买至${LocalDate.now().plusDays(7)}", text(R.id.activity_open_vip_buy_alltime))
        assertEquals(listOf(true, false, false, false, false), activity.packList.map { it.isIscheck })
        // Laying out again rebinds the rows, so the clicked row's frame shows its new background.
        rows()
        val frame = list.findViewHolderForAdapterPosition(0)!!.itemView.background
        assertEquals(R.drawable.btn_fa991b_bk_5, shadowOf(frame).createdFromResId)
        assertEquals("无", text(R.id.activity_open_vip_rv_zengsong))
        val orange = ContextCompat.getColor(activity, R.color.orange)
        assertEquals(orange, color(R.id.activity_open_vip_weektitle1))
        assertFalse(orange == color(R.id.activity_open_vip_year_time1))
        // Row 4 is expected to be a super pack.
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        assertTrue(App.isSuperPack)
    }

    @Test
    fun buyingByCountKeepsTheCountInBoundsAndRoundsTheTotal() {
        activity.findViewById<RadioButton>(R.id.activity_open_vip_radiocishu).isChecked = true
        // Buying by count switches to single pack 20 once its unit price has loaded from the
        // server.
        waitUntil { activity.singlePrice.isNotEmpty() }
        assertEquals("20", activity.packId)
        val count = activity.findViewById<EditText>(R.id.activity_open_vip_cishu_number)
        // The count cannot go below one, and adding at 999 is refused; both cases raise toasts.
        activity.findViewById<TextView>(R.id.activity_open_vip_cishu_minus).performClick()
        assertEquals("最少购买一次!", lastToast())
        count.setText("999")
        activity.findViewById<TextView>(R.id.activity_open_vip_cishu_add).performClick()
        assertEquals("一次最多购买999份!", lastToast())
        // Typing alone updates the total and App.goodsNumber, with no click needed.
        count.setText("3")
        assertEquals("7.1", text(R.id.activity_open_vip_buy_allmoney))
        assertEquals(3, App.goodsNumber)
        count.setText("")
        // This first click has no token and its outcome is not checked; only the signed-in click
        // must ask for a count.
        activity.findViewById<TextView>(R.id.activity_open_vip_ok).performClick()
        activity.mApp.token = "token-free"
        activity.findViewById<TextView>(R.id.activity_open_vip_ok).performClick()
        assertEquals("请填写购买份数!", lastToast())
        activity.findViewById<RadioButton>(R.id.activity_open_vip_radiotc).isChecked = true
        // Switching back to packages clears packId at once, and the recommended 15 returns after
        // the reload.
        assertEquals("", activity.packId)
        waitUntil { activity.packId == "15" }
    }

    @Test
    fun choosingAPaymentMovesTheTick() {
        activity.findViewById<RadioButton>(R.id.activity_open_vip_alipay).isChecked = true
        assertEquals("alipay", activity.paytype)
        // compoundDrawables is ordered left, top, right, bottom, so index 2 is the tick at the
        // right.
        val tick = activity.findViewById<TextView>(R.id.activity_open_vip_alipay).compoundDrawables[2]
        assertEquals(R.drawable.yuan_select_12, shadowOf(tick).createdFromResId)
        activity.findViewById<RadioButton>(R.id.activity_open_vip_weixin).isChecked = true
        assertEquals("wechat", activity.paytype)
        val untick = activity.findViewById<TextView>(R.id.activity_open_vip_alipay).compoundDrawables[2]
        assertEquals(R.drawable.yuan_noselect_12, shadowOf(untick).createdFromResId)
    }

    /**
     * Paying with no token opens the sign-in dialog; entering a phone number and confirming signs
     * in, and the pay flow goes on from there.
     */
    private fun signInAndPay() {
        activity.findViewById<TextView>(R.id.activity_open_vip_ok).performClick()
        assertEquals("请先登录", shadowOf(latestDialog()).title)
        val dialog = latestDialog()
        (shadowOf(dialog).view as EditText).setText("13800000003")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun payingWithAlipayUnpaidAndPaid() {
        activity.findViewById<RadioButton>(R.id.activity_open_vip_alipay).isChecked = true
        signInAndPay()
        waitUntil { lastToast()?.startsWith("支付失败") == true }
        assertEquals("支付失败6001/用户取消", lastToast())
        // Signing in through the dialog is expected to leave the server's free-account token.
        assertEquals("token-free", activity.mApp.token)
        payAnswers("9000")
        val events = mutableListOf<MainEvent>()
        // The listener is registered only while the paid purchase runs, and a single MainEvent
        // carrying the price is expected.
        val listener = object {
            @Subscribe
            fun paid(event: MainEvent) {
                events.add(event)
            }
        }
        EventBus.getDefault().register(listener)
        activity.findViewById<TextView>(R.id.activity_open_vip_ok).performClick()
        waitUntil { activity.isFinishing }
        EventBus.getDefault().unregister(listener)
        assertEquals("1", App.isVip)
        assertEquals("68", events.single().money)
    }

    @Test
    fun payingWithWechatSendsTheOrdersPayRequest() {
        // Without WeChat installed, the pay request is expected to stop at a toast.
        signInAndPay()
        waitUntil { lastToast() == "该设备没有安装微信!" }
        val wechat = PackageInfo()
        wechat.packageName = "com.tencent.mm"
        wechat.applicationInfo = ApplicationInfo()
        wechat.applicationInfo.packageName = "com.tencent.mm"
        wechat.applicationInfo.metaData = Bundle()
        // The metadata tells the WeChat SDK that the installed app supports pay.
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.PAY_SUPPORTED_SDK_INT)
        shadowOf(activity.packageManager).installPackage(wechat)
        activity.findViewById<TextView>(R.id.activity_open_vip_ok).performClick()
        // the SDK takes the PayReq (its checkArgs passed: every field came from the order) on to WeChat
        waitUntil { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("pay, set") } }
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg == "sendReq, req type = 5" })
    }

    @Test
    fun payingWithoutAPackageAsks() {
        // With no package chosen, a login event is expected to ask for a package instead of
        // paying.
        activity.packId = ""
        EventBus.getDefault().post(OpenVipEvent("login"))
        assertEquals("请先选择购买的套餐!", lastToast())
    }

    @Test
    fun exitEventCloses() {
        EventBus.getDefault().post(OpenVipEvent("exit"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun termsOpenTheAgreement() {
        activity.findViewById<TextView>(R.id.activity_open_vip_tiaokuan).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LookTextActivity::class.java.name, intent.component!!.className)
        val terms = Robolectric.buildActivity(LookTextActivity::class.java, intent).setup().get()
        // dumpText gathers every text on the agreement screen so the test can look for the
        // agreement title anywhere in it.
        assertTrue((terms.window.decorView.rootView as android.view.ViewGroup).let { dumpText(it) }.contains("用户协议"))
        terms.onBackPressed()
        assertTrue(terms.isFinishing)
    }

    /**
     * Texts are joined depth-first with joinToString's default ", " separator; views that are
     * neither text nor groups add nothing.
     */
    private fun dumpText(view: android.view.View): String = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).joinToString { dumpText(view.getChildAt(it)) }
        else -> ""
    }

    @Test
    fun stoppedServerToastsWithoutEndingTheApp() {
        // StubServer.stop ends the server by its stored pid and waits until the port is closed.
        StubServer.stop()
        activity.mApp.token = "token-free"
        try {
            // Each request must fail with a server-error toast, and no error may reach RxJava's
            // global handler.
            noErrorEndsTheApp {
                // the buy, single-pack and package-list requests in turn
                for (step in listOf(R.id.activity_open_vip_ok, R.id.activity_open_vip_radiocishu, R.id.activity_open_vip_radiotc)) {
                    // Counting toasts before the click keeps an earlier step's toast from
                    // satisfying the wait.
                    val shown = ShadowToast.shownToastCount()
                    activity.findViewById<TextView>(step).performClick()
                    waitUntil { ShadowToast.shownToastCount() > shown }
                    assertEquals("服务异常!", lastToast())
                }
            }
        } finally {
            // Restarted in finally so later tests in the same JVM find the server up even if this
            // one fails.
            StubServer.start()
        }
    }
}
