/*
 * Robolectric tests of FileListActivity run against the stub server. Each test writes a fixed set
 * of files into emulated external storage, opens the list with intent extras naming a tool, clicks
 * rows, and checks what the screen shows, toasts, opens in a dialog or starts. The helpers are
 * used in order: files() runs before each test, open() builds and sets up an activity, and row()
 * lays the list out and finds a bound row by file name. App's VIP fields are static state that
 * some tests change and files() resets.
 */
package com.example.yinleme.zhuanzhuandashi.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.StubServer
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.*
import com.example.yinleme.zhuanzhuandashi.dialogMessage
import com.example.yinleme.zhuanzhuandashi.lastToast
import com.example.yinleme.zhuanzhuandashi.latestDialog
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage
import com.example.yinleme.zhuanzhuandashi.waitUntil
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FileListActivityTest {
    /**
     * Robolectric's external storage; everything the tests write goes under it, where the activity
     * is expected to find it.
     */
    private val storage = Environment.getExternalStorageDirectory()

    /**
     * Writes pages blank PDFBox pages, so the page count the list reports equals pages; missing
     * parent folders are created first.
     */
    private fun pdf(path: String, pages: Int, password: String? = null) {
        val file = File(storage, path)
        file.parentFile!!.mkdirs()
        PDDocument().use { document ->
            repeat(pages) { document.addPage(PDPage()) }
            // The user password is password and the owner password is fixed, so a reader must
            // supply password to open the file, as passwordProtectedPdfAsksForItsPassword does
            // with 1234.
            if (password != null) document.protect(StandardProtectionPolicy("owner", password, AccessPermission()))
            document.save(file)
        }
    }

    /**
     * Runs before every test; the App fields are reset because batchSelectionKeepsToItsLimits
     * raises them and later tests expect a guest.
     */
    @Before
    fun files() {
        StubServer.start()
        App.isVip = "0"
        App.VipPiLiang = 0
        App.vipName = ""
        // The only file under this folder; listsTheToolsFiles expects its row to show the WeChat
        // source label.
        pdf("tencent/MicroMsg/Download/one.pdf", 1)
        pdf("Documents/three.pdf", 3)
        pdf("Documents/locked.pdf", 2, "1234")
        File(storage, "Documents/report.docx").writeText("docx")
        File(storage, "Documents/archive.zip").writeText("zip")
        File(storage, "Documents/plan.dwg").writeText("dwg")
        // Only the size matters: 11 × 1024 × 1024 = 11534336 bytes, shown as 11.00MB, which is
        // above both the guest's 10M limit and the member's 5M limit used below.
        RandomAccessFile(File(storage, "Documents/big.pdf"), "rw").use { it.setLength(11L * 1024 * 1024) }
    }

    /**
     * Boolean and Int extras keep their types, and every other value is sent as its string;
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun open(vararg extras: Pair<String, Any>): FileListActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FileListActivity::class.java)
        for ((key, value) in extras) {
            when (value) {
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        return Robolectric.buildActivity(FileListActivity::class.java, intent).setup().get()
    }

    /**
     * Measuring unspecified and laying out 320 × 5000 binds every row, so a view holder exists for
     * each file; the !! fails when no row holds the name.
     */
    private fun FileListActivity.row(name: String): View {
        val rows = findViewById<RecyclerView>(R.id.activity_file_list_rv)
        rows.measure(0, 0)
        rows.layout(0, 0, 320, 5000)
        return rows.findViewHolderForAdapterPosition(list.indexOfFirst { it.name == name })!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun FileListActivity.count() = findViewById<TextView>(R.id.activity_file_list_number).text.toString()

    /**
     * With no extras the list is in reading mode and shows all seven files; in merge mode it shows
     * four, as many as the .pdf files written, and the check box becomes visible.
     */
    @Test
    fun listsTheToolsFiles() {
        val reading = open()
        assertEquals("文档阅读", reading.findViewById<TextView>(R.id.activity_file_list_title).text.toString())
        assertEquals(setOf("one.pdf", "three.pdf", "locked.pdf", "report.docx", "archive.zip", "plan.dwg", "big.pdf"), reading.list.map { it.name }.toSet())
        assertTrue(reading.list.single { it.name == "locked.pdf" }.isIspwd)
        assertEquals(3, reading.list.single { it.name == "three.pdf" }.number)
        val row = reading.row("one.pdf")
        assertEquals("来自：微信", row.text(R.id.item_files_list3_laizi))
        val time = File(storage, "tencent/MicroMsg/Download/one.pdf").lastModified()
        // The expected time uses the default locale and time zone, as the row is expected to.
        assertEquals(SimpleDateFormat("yyyy/MM/dd HH:mm").format(Date(time)), row.text(R.id.item_files_list3_time))
        assertEquals("11.00MB", reading.row("big.pdf").text(R.id.item_files_list3_size))
        assertEquals(View.GONE, row.findViewById<View>(R.id.item_files_list3_check).visibility)
        val merging = open("type" to "pdfmerge", "isFileMerge" to true)
        assertEquals(4, merging.list.size)
        assertEquals(View.VISIBLE, merging.row("one.pdf").findViewById<View>(R.id.item_files_list3_check).visibility)
    }

    @Test
    fun batchSelectionKeepsToItsLimits() {
        // A guest with a cap of two files chosen through fileNumber.
        val guest = open("type" to "pdftoword", "title" to "PDF转Word", "isPiLiang" to true, "fileNumber" to 2)
        guest.row("one.pdf").performClick()
        guest.row("three.pdf").performClick()
        assertEquals("已选择2/2份文件", guest.count())
        // A third pick exceeds 2/2, so the test expects the limit toast and the count stays
        // unchanged.
        guest.row("locked.pdf").performClick()
        assertEquals("最多可以选择2份文件!", lastToast())
        guest.row("big.pdf").performClick()
        assertTrue(dialogMessage().startsWith("非会员仅支持10M以内的文件"))
        // Clicking a selected row deselects it, which takes the count from 2/2 to 1/2.
        guest.row("one.pdf").performClick()
        assertEquals("已选择1/2份文件", guest.count())

        // A member whose size limit is Viplimit 5 and whose plan has VipPiLiang 0, meaning no
        // batch.
        App.isVip = "1"
        App.Viplimit = 5
        val member = open("type" to "pdftoword", "title" to "PDF转Word", "isPiLiang" to true)
        val box = member.row("big.pdf").findViewById<CheckBox>(R.id.item_files_list3_check)
        // The box is marked pressed, as a touch would leave it, before the click; the 11 MB file
        // must stay unchecked and the dialog must name the 5M limit.
        box.isPressed = true
        box.performClick()
        assertFalse(box.isChecked)
        assertTrue(dialogMessage().startsWith("您的会员仅支持5M以内的文件"))
        // The second pick is refused with the no-batch toast, so dataNumber stays at 1.
        member.row("one.pdf").performClick()
        member.row("three.pdf").performClick()
        assertEquals("您好，您开通的会员暂不支持批量转换功能。", lastToast())
        assertEquals(1, member.dataNumber)

        App.VipPiLiang = 1
        App.vipName = "季度会员"
        App.VipDayCiShu = 5
        val quarter = open("type" to "pdftoword", "title" to "PDF转Word", "isPiLiang" to true)
        // Four uses of the day counted on the server for this device; with VipDayCiShu 5 they
        // leave the 1 that jiduTodayCishu is awaited to reach.
        repeat(4) { ApiManage.getApi().getCount(quarter.mApp.imei, "1", "0", "1", "1").blockingFirst() }
        // This click comes before the day's count has loaded, so the test expects the retry toast;
        // waitUntil then runs the main looper until the count arrives.
        quarter.row("one.pdf").performClick()
        assertEquals("获取会员信息失败,请重试!", lastToast())
        waitUntil { quarter.jiduTodayCishu == 1 }
        quarter.row("one.pdf").performClick()
        // A second file exceeds the one use left, so a dialog shows it; the dialog's line breaks
        // are removed before comparing, and only one file stays selected.
        quarter.row("three.pdf").performClick()
        assertEquals("您的会员今日还可转换1份文件,请减少选择的文件。", dialogMessage().replace("\n", ""))
        assertEquals(1, quarter.getDataNumber())
    }

    /**
     * Takes the next started intent off the shadow, so each call consumes it; it is null when
     * nothing was started.
     */
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun opensEachTypesScreen() {
        val screens = listOf(
            Triple("fileread", "report.docx", TbsWebviewActivity::class.java),
            Triple("fileread", "three.pdf", TbsWebviewActivity::class.java),
            Triple("pdftoimage", "three.pdf", PdfToImageActivity::class.java),
            Triple("wordtoimage", "report.docx", PdfToImageActivity::class.java),
            Triple("pdfsign", "three.pdf", PdfSignActivity::class.java),
            Triple("pdfcompress", "three.pdf", PdfCompressActivity::class.java),
            Triple("wordcompress", "report.docx", PdfCompressActivity::class.java),
            Triple("pdfsplit", "three.pdf", PdfSplitActivity::class.java),
            Triple("cadtoimage", "plan.dwg", CadToImageActivity::class.java),
            Triple("pdftoword", "three.pdf", PdfToWordActivity::class.java),
            Triple("wordtopdf", "report.docx", PdfToWordActivity::class.java))
        // A fresh activity for each type keeps the started intents apart; the type is the
        // assertion message, so a failure names the tool.
        for ((type, name, screen) in screens) {
            val activity = open("type" to type, "title" to "工具")
            activity.row(name).performClick()
            val intent = opened(activity)
            assertEquals(type, screen.name, intent.component!!.className)
            // An unlocked file passes an empty password, and the title extra is passed through
            // unchanged.
            assertEquals("", intent.getStringExtra("password"))
            assertEquals("工具", intent.getStringExtra("title"))
            assertTrue(activity.isFinishing)
        }
        // one.pdf has 1 page, fewer than the 2 a split needs, so only a toast appears and nothing
        // starts.
        val split = open("type" to "pdfsplit")
        split.row("one.pdf").performClick()
        assertEquals("文档页数少于2页,不能进行拆分！", lastToast())
        assertNull(opened(split))
        open("type" to "pdfdecode").row("three.pdf").performClick()
        assertTrue(dialogMessage().startsWith("该文档没有设置密码"))
        // With isFrish the pick starts PdfMergeActivity; without it the list returns RESULT_OK
        // with the picked path to its caller.
        val merge = open("type" to "pdfmerge", "isMerge" to true, "isFrish" to true)
        merge.row("three.pdf").performClick()
        assertEquals(PdfMergeActivity::class.java.name, opened(merge).component!!.className)
        val handBack = open("type" to "pdfmerge", "isMerge" to true)
        handBack.row("three.pdf").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(handBack).resultCode)
        assertTrue(shadowOf(handBack).resultIntent.getStringExtra("path")!!.endsWith("three.pdf"))
        // Only an archive is accepted for unzip; unlike the other tools, the list stays open after
        // starting the next screen.
        val unzip = open("type" to "unzip", "title" to "解压文件")
        unzip.row("report.docx").performClick()
        assertEquals("该文件不支持解压!", lastToast())
        unzip.row("archive.zip").performClick()
        assertEquals(PdfToWordActivity::class.java.name, opened(unzip).component!!.className)
        assertFalse(unzip.isFinishing)
    }

    @Test
    fun passwordProtectedPdfAsksForItsPassword() {
        val activity = open("type" to "pdftoimage")
        activity.row("locked.pdf").performClick()
        // The wrong password is tried first; latestDialog is read on every round because a wrong
        // entry is expected to ask again, and idling the looper runs the work each button posts.
        for (password in listOf("0000", "1234")) {
            val dialog = latestDialog()
            (shadowOf(dialog).view as EditText).setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The toast left over from the wrong attempt is still the latest one, so the right
        // password raised none.
        assertEquals("密码错误,请重新输入!", lastToast())
        val intent = opened(activity)
        assertEquals(PdfToImageActivity::class.java.name, intent.component!!.className)
        assertEquals("1234", intent.getStringExtra("password"))
        // The data extra is expected to carry the page count of the two-page locked.pdf.
        assertTrue(intent.getStringExtra("data")!!.contains("\"number\":2"))
    }
}
