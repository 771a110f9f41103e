/*
 * Runs PhotoIDDetailActivity under Robolectric with native graphics, against StubServer and the
 * in-memory MobclickAgent event list. Each test writes a solid red PNG with photo, then launches
 * the activity through open with that path, a JSON bean and size, name and colour extras. Save
 * tests go through save, which first records member uses for a device on the server, then sets
 * token and imei on mApp and clicks save. Outcomes are awaited with waitUntil and read from views,
 * toasts, dialogs, broadcasts and logged events.
 */
package com.example.yinleme.zhuanzhuandashi.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.StubServer
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.PhotoIDDetailActivity
import com.example.yinleme.zhuanzhuandashi.bean.BitMapImageBean1
import com.example.yinleme.zhuanzhuandashi.dialogMessage
import com.example.yinleme.zhuanzhuandashi.lastToast
import com.example.yinleme.zhuanzhuandashi.noErrorEndsTheApp
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage
import com.example.yinleme.zhuanzhuandashi.waitUntil
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoIDDetailActivityTest {
    @Before
    fun server() {
        StubServer.start()
        // The event list is static, so it is emptied before each test; without this, single() in
        // the VIP test could see events left by earlier tests.
        MobclickAgent.events.clear()
    }

    private fun photo(width: Int, height: Int): String {
        // The name carries only the size, so two calls with the same size write the same file.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo${width}x$height.png")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    private fun open(px: String = "295x413px", name: String = "一寸", color: String = "#438EDB", photo: String = photo(642, 800)):
            PhotoIDDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PhotoIDDetailActivity::class.java)
            .putExtra("imageURL", photo).putExtra("bean", Gson().toJson(BitMapImageBean1(photo)))
            .putExtra("px", px).putExtra("mm", "25x35mm").putExtra("name", name).putExtra("color", color)
        // setup() runs the activity through create, start and resume before returning it, so the
        // extras are already applied to the views.
        return Robolectric.buildActivity(PhotoIDDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun opensFramedInItsColourWithEightCopies() {
        val activity = open()
        assertEquals("一寸", activity.findViewById<TextView>(R.id.activity_photo_id_detail_name).text.toString())
        assertEquals("295x413px", activity.findViewById<TextView>(R.id.activity_photo_id_detail_px).text.toString())
        assertEquals("25x35mm", activity.findViewById<TextView>(R.id.activity_photo_id_detail_mm).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.activity_photo_id_detail_chicun).visibility)
        val frame = activity.findViewById<View>(R.id.activity_photo_id_detail_image_layout1)
        // The frame's layout size comes straight from the px extra, 295 by 413.
        assertEquals(295, frame.layoutParams.width)
        assertEquals(413, frame.layoutParams.height)
        assertEquals(Color.parseColor("#438EDB"), (frame.background as ColorDrawable).color)
        // 642x800 scaled to width 321
        assertEquals(400, activity.findViewById<View>(R.id.activity_photo_id_detail_image).layoutParams.height)
        assertEquals(8, activity.findViewById<RecyclerView>(R.id.activity_photo_id_detail_image_rv).adapter!!.itemCount)
        val picture = ImageView(activity)
        picture.layoutParams = android.view.ViewGroup.LayoutParams(64, 80)
        // The test waits for a drawable because it need not be set yet when loadpic returns.
        activity.loadpic(picture)
        waitUntil { picture.drawable != null }
    }

    @Test
    fun customSquareInAColourInt() {
        // The colour extra "-1" is read as a colour int: -1 has all 32 bits set, 0xFFFFFFFF, which
        // is opaque white, as the next assertions expect.
        val activity = open("300x300px", "自定义尺寸", "-1", photo(300, 300))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.activity_photo_id_detail_chicun).visibility)
        assertEquals(Color.WHITE, (activity.findViewById<View>(R.id.activity_photo_id_detail_image_layout).background as ColorDrawable).color)
        val grid = activity.findViewById<RecyclerView>(R.id.activity_photo_id_detail_image_rv)
        // Measuring and laying out the grid makes the RecyclerView create and bind its rows;
        // without it findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0)
        grid.layout(0, 0, 1000, 1000)
        assertEquals(90, grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_photo_list_image).layoutParams.width)
    }

    /** Saves as the account of token on a device with today's member uses; the screen closes on a save. */
    private fun save(token: String, imei: String = UUID.randomUUID().toString(), memberUsesToday: Int = 0): PhotoIDDetailActivity {
        // Each getCount call registers one use for imei on the stub server before the activity
        // opens; the default random imei gives every save a device with no earlier uses.
        repeat(memberUsesToday) { ApiManage.getApi().getCount(imei, "1", "0", "1", "1").blockingFirst() }
        val activity = open()
        activity.mApp.token = token
        activity.mApp.imei = imei
        activity.findViewById<View>(R.id.activity_photo_id_detail_save).performClick()
        return activity
    }

    @Test
    fun savesAPngOfPxSizeForAGuestUnderTheFreeLimit() {
        val activity = save("")
        waitUntil { activity.isFinishing }
        // The toast text is "已保存至" followed by the saved file's path; the file has the px size,
        // not the 642x800 source size.
        val path = lastToast()!!.removePrefix("已保存至")
        val saved = BitmapFactory.decodeFile(path)
        assertEquals(295, saved.width)
        assertEquals(413, saved.height)
        assertTrue(shadowOf(activity.application).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
    }

    @Test
    fun guestPastTheFreeLimitGetsTheVipHint() {
        // An empty token is a guest, and the test expects the server to refuse this device, so the
        // screen stays open behind the VIP dialog.
        val activity = save("", "device-used-free")
        waitUntil { MobclickAgent.events.isNotEmpty() }
        assertEquals("该功能需要开通会员后使用", dialogMessage())
        assertEquals("vip_hint {type=photoid}", MobclickAgent.events.single())
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun membersSaveWithinTheirDailyLimit() {
        // Each save gets its own random imei, so use counts do not mix: quarter with 4 uses, year
        // with 9 and the free token all save and close.
        for (saving in listOf(save("token-quarter", memberUsesToday = 4), save("token-year", memberUsesToday = 9), save("token-free"))) {
            waitUntil { saving.isFinishing }
        }
        // With 5 prior uses the quarter member's save ends in the daily-limit dialog; the lambda
        // returns false until any alert dialog exists.
        save("token-quarter", memberUsesToday = 5)
        waitUntil { shadowOf(latestDialogOrNull() ?: return@waitUntil false).message == "您今日的转换次数已用完,请明日再来" }
    }

    /**
     * Null while no AlertDialog has been shown.
     */
    private fun latestDialogOrNull() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun serverErrorToastsAndAStoppedServerClosesTheDialog() {
        // An empty imei makes the save end in the "服务异常!" toast.
        save("", "")
        waitUntil { lastToast() == "服务异常!" }
        StubServer.stop()
        try {
            // With the server stopped the request cannot succeed; the test expects the latest
            // dialog to be dismissed while the activity stays open.
            noErrorEndsTheApp {
                val activity = save("")
                waitUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == false }
                assertTrue(!activity.isFinishing)
            }
        } finally {
            // Restarting in finally leaves the server up even when an assertion above fails.
            StubServer.start()
        }
    }
}
