/*
 * Robolectric tests of MattingActivity's save button against the stub server, using native
 * graphics so the saved PNG can be read back. save() writes a small cut-out picture, opens the
 * screen with a background tag and colour, sets the account token and device imei, and clicks
 * save. What follows depends on the server's answer for that token and imei: a saved file reported
 * in a toast and checked by savedCorner(), a dialog, or an analytics event. A few tests also cover
 * the pdfVariant prompt, a failed count and the drag image listeners.
 */
package com.example.yinleme.zhuanzhuandashi.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.StubServer
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.MattingActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.TuoDongImageView1Listener2
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.TuoDongImageViewListener1
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.TuoDongImageViewListener2
import com.example.yinleme.zhuanzhuandashi.dialogMessage
import com.example.yinleme.zhuanzhuandashi.lastToast
import com.example.yinleme.zhuanzhuandashi.latestDialog
import com.example.yinleme.zhuanzhuandashi.manager.AdUtils
import com.example.yinleme.zhuanzhuandashi.manager.SubtitlesImageView
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage
import com.example.yinleme.zhuanzhuandashi.waitUntil
import com.umeng.analytics.MobclickAgent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MattingActivityTest {
    @Before
    fun server() {
        StubServer.start()
        // MobclickAgent keeps the events it records between tests, so they are cleared to leave
        // each test only its own.
        MobclickAgent.events.clear()
    }

    @After
    fun thisBuild() {
        // pdfVariantAsksFirst turns this static on, and it must not reach the next test.
        AdUtils.pdfVariant = false
    }

    /** A cut-out, a red square on transparency, saved by the account of token on device imei. */
    private fun save(tag: Int, token: String = "", imei: String = UUID.randomUUID().toString(), memberUsesToday: Int = 0): MattingActivity {
        // Spends memberUsesToday of the day's uses on the server for this imei before the screen
        // opens.
        repeat(memberUsesToday) { ApiManage.getApi().getCount(imei, "1", "0", "1", "1").blockingFirst() }
        val cutOut = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // The red block covers x 10–29 and y 10–19 of a 40 × 30 picture, so pixel (0, 0) stays
        // transparent until a background is added.
        for (x in 10 until 30) for (y in 10 until 20) cutOut.setPixel(x, y, Color.RED)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "cutout.png")
        file.outputStream().use { cutOut.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), MattingActivity::class.java)
            .putExtra("path", file.path).putExtra("tag", tag).putExtra("color", "#00FF00")
        val activity = Robolectric.buildActivity(MattingActivity::class.java, intent).setup().get()
        // Token and imei are set after setup but before the click, so the save's request carries
        // them.
        activity.mApp.token = token
        activity.mApp.imei = imei
        // Clearing earlier toasts makes savedCorner wait for this save's toast rather than a
        // previous one.
        ShadowToast.reset()
        activity.findViewById<View>(R.id.activity_matting_save).performClick()
        return activity
    }

    /** The corner of the saved picture: transparent as cut out, or the background colour. */
    private fun savedCorner(): Int {
        waitUntil { lastToast()?.startsWith("已保存至") == true }
        // The toast text is the prefix followed by the saved file's path, which is decoded here.
        return BitmapFactory.decodeFile(lastToast()!!.removePrefix("已保存至")).getPixel(0, 0)
    }

    @Test
    fun guestUnderTheFreeLimitSavesWhatTheTagPicks() {
        // Tag 0 is expected to keep the transparent corner, and tag 1 to fill it with the
        // background colour.
        save(0)
        assertEquals(0, Color.alpha(savedCorner()))
        save(1)
        assertEquals(Color.GREEN, savedCorner())
    }

    @Test
    fun signedInUsersGoThroughTheirAccount() {
        // The token names select account cases on the server: a year account saves, a quarter
        // account that has used 5 today gets the used-up dialog, and a free account on a device
        // whose free use is spent gets the members-only dialog; none of these records an event.
        save(1, "token-year")
        assertEquals(Color.GREEN, savedCorner())
        save(0, "token-quarter", memberUsesToday = 5)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && dialogMessage() == "您今日的转换次数已用完,请明日再来" }
        save(0, "token-free", "device-used-free")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && dialogMessage() == "该功能需要开通会员后使用" }
        assertTrue(MobclickAgent.events.isEmpty())
    }

    @Test
    fun guestPastTheFreeLimitGetsTheEventAndTheVipDialog() {
        // A guest on a device whose free use is spent gets both the vip_hint event and the
        // members-only dialog.
        save(0, imei = "device-used-free")
        waitUntil { MobclickAgent.events.isNotEmpty() }
        assertEquals("vip_hint {type=matting}", MobclickAgent.events.single())
        assertEquals("该功能需要开通会员后使用", dialogMessage())
    }

    @Test
    fun pdfVariantAsksFirst() {
        AdUtils.pdfVariant = true
        val activity = save(1)
        // With pdfVariant on, a non-member prompt comes first; its negative button is expected to
        // start OpenVipActivity.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && dialogMessage().startsWith("非会员用户仅支持转换文档前3页") }
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(OpenVipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A second save on a new activity accepts the prompt, and the save goes through with the
        // green background.
        save(1)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && dialogMessage().startsWith("非会员用户") }
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(Color.GREEN, savedCorner())
    }

    @Test
    fun aFailedCountEndsQuietly() {
        // An empty imei makes the count fail; the test expects any dialog to end up closed, with
        // no toast and no screen started.
        val activity = save(0, imei = "")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertNull(lastToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun contentClicksDoNothing() {
        val context = RuntimeEnvironment.getApplication()
        val container = SubtitlesImageView(context)
        val image = ImageView(context)
        // Each of the three listeners gets a click with a container and an image, and none may add
        // a child, set a drawable or start a screen.
        for (listener in listOf(TuoDongImageViewListener1(), TuoDongImageViewListener2(), TuoDongImageView1Listener2())) {
            listener.onClick(container, image)
        }
        assertEquals(0, container.childCount)
        assertNull(image.drawable)
        assertNull(shadowOf(context).nextStartedActivity)
    }
}
