/*
 * Shows an ID-photo preview built from intent extras (a size string, a background colour, a name
 * and a Gson-encoded bitmap bean), then saves it as a PNG once the server allows it. onCreate
 * sizes and paints two preview layouts and fills a non-scrolling 4-column grid with eight copies
 * of the same bitmap. Tapping save starts a chain: getFileCount stores a count in App, then
 * getInfor refreshes the user profile and either saves directly, checks the daily VIP count
 * through getFileCount2, or shows a VIP hint. Each network step dismisses the loading dialog when
 * its result arrives and shows it again before the next step, and save dismisses it at its start.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.base.BasePresent
import com.example.yinleme.zhuanzhuandashi.bean.BitMapImageBean1
import com.example.yinleme.zhuanzhuandashi.manager.YouMengManager
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage
import com.example.yinleme.zhuanzhuandashi.utils.FitScaleImageView
import com.example.yinleme.zhuanzhuandashi.utils.ImageLoadUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.example.yinleme.zhuanzhuandashi.widget.RecycleGridDivider
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat

class PhotoIDDetailActivity : BaseActivity<BasePresent>() {
    override fun createPresenter(): BasePresent? = BasePresent()

    /**
     * Parsed from the "bean" extra; its bitmap feeds the scaled preview, the full-size layout and
     * every grid cell.
     */
    var bitmapBean: BitMapImageBean1? = null
    /**
     * Expected as "<width>x<height>px", for example "295x413px". onCreate, the grid adapter and
     * save all cut it at "x" and "px", so a value missing either marker makes substring throw.
     */
    var px = ""
    var mm = ""
    var name = ""
    val bitmap = ""
    /**
     * Either a "#RRGGBB" string, which goes to Color.parseColor, or a decimal integer string,
     * which is used directly as a colour int.
     */
    var color = ""
    /**
     * Backing list of the grid adapter. It holds eight references to one bitmap rather than eight
     * copies.
     */
    var list: MutableList<Bitmap> = mutableListOf()
    /**
     * Tag passed to showVipHintDialog and to the YouMengManager hint call.
     */
    var type = "photoid"
    var imageURL = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_id_detail)
        findViewById<View>(R.id.layout_status_height1).layoutParams.height =
            MyUtils.getStatusBarHeight(this)
        // The extras read here are assigned to non-null String properties, so the caller must
        // supply every one of them.
        imageURL = intent.getStringExtra("imageURL")
        bitmapBean = Gson().fromJson<BitMapImageBean1>(
            intent.getStringExtra("bean"),
            BitMapImageBean1::class.java
        );
        px = intent.getStringExtra("px")
        mm = intent.getStringExtra("mm")
        name = intent.getStringExtra("name")
        color = intent.getStringExtra("color")
        findViewById<TextView>(R.id.activity_photo_id_detail_name).setText(name)
        findViewById<TextView>(R.id.activity_photo_id_detail_px).setText(px)
        findViewById<TextView>(R.id.activity_photo_id_detail_mm).setText(mm)

        // A name containing this marker hides the size row.
        if (name.contains("自定义")) {
            findViewById<RelativeLayout>(R.id.activity_photo_id_detail_chicun).visibility =
                View.GONE
        }
        val layoutParams =
            findViewById<RelativeLayout>(R.id.activity_photo_id_detail_image_layout1).layoutParams;
        // For "295x413px", width is "295" (everything before "x") and height is "413" (between "x"
        // and "px"). The layout is then set to 295 by 413 raw pixels, which save later renders at
        // that size.
        val width = px.substring(0, px.indexOf("x"));
        val height = px.substring(px.indexOf("x") + 1, px.indexOf("px"));
        layoutParams.width = Integer.valueOf(width)
        layoutParams.height = Integer.valueOf(height);
        findViewById<RelativeLayout>(R.id.activity_photo_id_detail_image_layout1).layoutParams =
            layoutParams;

        // Both layouts get the same background, so the saved image and the on-screen preview share
        // one colour.
        if (color.contains("#")) {
            findViewById<RelativeLayout>(R.id.activity_photo_id_detail_image_layout).setBackgroundColor(
                Color.parseColor(color)
            );
            findViewById<RelativeLayout>(R.id.activity_photo_id_detail_image_layout1).setBackgroundColor(
                Color.parseColor(color)
            );
        } else {
            findViewById<RelativeLayout>(R.id.activity_photo_id_detail_image_layout).setBackgroundColor(
                color.toInt()
            );
            findViewById<RelativeLayout>(R.id.activity_photo_id_detail_image_layout1).setBackgroundColor(
                color.toInt()
            );
        }
        val bitmapWidth = bitmapBean?.bitmap?.width
        val bitmapHeight = bitmapBean?.bitmap?.height
        // Preview is scaled to a fixed width of 321
        val baseWidth = (321 * 0.1)
        // The 0.1 factors cancel, so scale is 321 divided by the bitmap width. A 642x900 bitmap
        // gives scale 0.5 and an image height of 450. A null bean or a null bitmap makes the !!
        // throw here.
        val scale = baseWidth / (bitmapWidth!! * 0.1)
        val imageHeight = bitmapHeight?.times(scale)?.toInt()
        val imageLayoutParams =
            findViewById<ImageView>(R.id.activity_photo_id_detail_image).getLayoutParams()
        // Only the height is set; the width keeps whatever the layout file gives it.
        if (imageHeight != null) {
            imageLayoutParams.height = imageHeight
        }
        findViewById<ImageView>(R.id.activity_photo_id_detail_image).layoutParams =
            imageLayoutParams
        ImageLoadUtils.loadImage(
            bitmapBean?.bitmap,
            findViewById<ImageView>(R.id.activity_photo_id_detail_image),
            R.drawable.image_default
        )
        // This copy, inside layout1, is the one that save draws into the output file.
        ImageLoadUtils.loadImage(
            bitmapBean?.bitmap,
            findViewById<FitScaleImageView>(R.id.activity_photo_id_detail_image1),
            R.drawable.image_default
        )
        // Clearing first keeps the list at exactly eight entries. If the bean has no bitmap, the
        // list stays empty and the grid shows nothing.
        list.clear()
        for (i in 0..7) {
            bitmapBean?.bitmap?.let { list.add(it) }
        }
        findViewById<ImageView>(R.id.activity_photo_id_detail_back).setOnClickListener {
            finish()
        }
        // Shows the loading dialog, then starts the permission chain. save runs only if the server
        // checks pass.
        findViewById<TextView>(R.id.activity_photo_id_detail_save).setOnClickListener {
            showDialog()
            getFileCount()
        }

        // Four columns with vertical scrolling turned off, so the eight items lay out as two fixed
        // rows inside the page.
        val gridLayoutManager =
            object : GridLayoutManager(this@PhotoIDDetailActivity, 4) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        findViewById<RecyclerView>(R.id.activity_photo_id_detail_image_rv).layoutManager =
            gridLayoutManager
        findViewById<RecyclerView>(R.id.activity_photo_id_detail_image_rv).addItemDecoration(
            RecycleGridDivider(
                ConvertUtils.dp2px(10f)
            )
        )
        findViewById<RecyclerView>(R.id.activity_photo_id_detail_image_rv).adapter =
            object : BaseQuickAdapter<Bitmap, BaseViewHolder>(R.layout.item_photo_list, list) {
                override fun convert(helper: BaseViewHolder?, item: Bitmap?) {
                    val imageView =
                        helper?.getView<ImageView>(com.example.yinleme.imgzh.R.id.item_photo_list_image)
                    val view = helper?.getView<RelativeLayout>(R.id.item_photo_list_image_layout)
                    // Applies the same colour rule as onCreate to each cell's background.
                    if (color.contains("#")) view?.setBackgroundColor(Color.parseColor(color));
                    else view?.setBackgroundColor(color.toInt());
                    val width = px.substring(0, px.indexOf("x"));
                    val height = px.substring(px.indexOf("x") + 1, px.indexOf("px"));
                    // Square sizes, for example "300x300px", get fixed 90x90 thumbnails. Other
                    // sizes keep the item layout's own dimensions.
                    if (width == height) {
                        val layoutParams = imageView?.layoutParams
                        layoutParams?.height = 90;
                        layoutParams?.width = 90;
                        findViewById<ImageView>(R.id.item_photo_list_image)?.layoutParams =
                            layoutParams;
                    }
                    // Each cell loads from bitmapBean directly, not from item; since every list
                    // entry is the same bitmap, the result is identical.
                    ImageLoadUtils.loadImage(
                        bitmapBean?.bitmap,
                        imageView,
                        R.drawable.image_default
                    )
                }
            }
    }

    /**
     * Loads imageURL with Glide. onResourceReady sets the drawable itself and returns true, so
     * Glide does not set it a second time. onLoadFailed returns false, so Glide's own failure
     * handling still runs.
     */
    fun loadpic(imageView: ImageView) {
        Glide.with(this)
            .load(imageURL)
            .listener(object : RequestListener<Drawable> { //添加RequestListener监听图片加载的状态
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    imageView.setImageDrawable(resource)
                    return true
                }
            })
            .into(imageView)

    }

    /**
     * Draws layout1 into an ARGB_8888 bitmap of the size parsed from px, then scales it to
     * layout1's current on-screen width and height. After onCreate has applied its layout params,
     * these normally match the px size.
     */
    fun save() {
        // Every caller shows the dialog just before calling save; it is closed here before the
        // synchronous work begins.
        dismissDialog()
        val width = px.substring(0, px.indexOf("x"));
        val height = px.substring(px.indexOf("x") + 1, px.indexOf("px"));
        val createBitmap = Bitmap.createBitmap(
            Integer.valueOf(
                width
            ), Integer.valueOf(height), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(createBitmap)
        findViewById<RelativeLayout>(R.id.activity_photo_id_detail_image_layout1).draw(
            canvas
        )
        val bitmap = Bitmap.createScaledBitmap(
            createBitmap,
            findViewById<RelativeLayout>(R.id.activity_photo_id_detail_image_layout1).getWidth(),
            findViewById<RelativeLayout>(R.id.activity_photo_id_detail_image_layout1).getHeight(),
            false
        )

        // The name comes from the current time in milliseconds, so two saves in the same
        // millisecond would use the same path.
        val fileName = System.currentTimeMillis().toString() + ".png";
        val savePath = MyUtils.getSaveImagePath() + fileName;

        // The final true tells ImageUtils to recycle the scaled bitmap after writing it.
        ImageUtils.save(bitmap, savePath, Bitmap.CompressFormat.PNG, true);
        val file = File(savePath);
        // Asks the media scanner to index the new file so that galleries can list it.
        sendBroadcast(
            Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)
            )
        );
        MyToastUtils.showToast(
            "已保存至" + MyUtils.getSaveImagePath() + fileName
        );
        finish()
    }

    @SuppressLint("CheckResult")
    fun getFileCount() {
        val api = ApiManage.getApi();
        api.getCount(mApp.imei, "0", "1", "", "0")//
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { null }
            .doOnNext {
                dismissDialog()
                if (it != null && it.code == 1) {
                    App.mianfeiwenjian = it.data
                    // The dialog is shown again because getInfor dismisses it when its own
                    // response arrives.
                    showDialog()
                    getInfor()
                } else {
                    MyToastUtils.showToast("服务异常!")
                }
            }
            .doOnError { dismissDialog() }
            .subscribe({}, {});
    }

    @SuppressLint("CheckResult")
    fun getInfor() {
        val api = ApiManage.getApi();
        api.getMy(mApp.token)//
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { null }
            .doOnNext {
                dismissDialog()
                if (it != null) {
                    if (it.code == 1) {
                        if (null !== it.data) {
                            App.isVip = it.data.isvip
                            App.vip_type = it.data.vip_type
                            App.getApp().userId = it.data.user_id;
                            App.vip_times = it.data.vip_times
                            App.free_times = it.data.free_times
                            App.name = it.data.nickname
                            App.head = it.data.avatar
                            App.mobile = it.data.mobile
                            App.buySingPack = it.data.have_singleday_package
                            spUtils.put("isVip", App.isVip)
                            if (it.data.isvip == "1") {
                                App.vipName = it.data.vip?.name ?: ""
                                // Package limits are stored only when both vip and package_auth
                                // are present. Otherwise the App fields keep their earlier values,
                                // and the VipDayCiShu check below uses them.
                                if (null != it.data.vip && null != it.data.vip.package_auth) {
                                    App.Viplimit =
                                        it.data.vip.package_auth.file_maxsize.toInt()
                                    App.VipDayCiShu =
                                        it.data.vip.package_auth.file_limit_num.toInt()
                                    App.VipShuiYin =
                                        it.data.vip.package_auth.have_watermark.toInt()
                                    App.VipHeBing =
                                        it.data.vip.package_auth.table_merge.toInt()
                                    App.VipPiLiang =
                                        it.data.vip.package_auth.batch_process.toInt()
                                }
                                if (null != it.data.vip && App.vip_type == "1") {
                                    val formatter =
                                        SimpleDateFormat("yyyy-MM-dd")
                                    // exptime is in seconds, so it is multiplied by 1000 to get
                                    // milliseconds before being formatted as yyyy-MM-dd.
                                    val timestampString =
                                        TimeUtils.millis2String(it.data.vip.exptime.toLong() * 1000, formatter)
                                    App.vipTime = it.data.vip.exptime
                                    App.vipTimeText = "$timestampString" + "到期"
                                } else {
                                    // Non-dated VIP types show their remaining use count instead,
                                    // written as HTML with a coloured font tag.
                                    App.vipTimeText = "会员：" + "<font color=\"#FB4F4B\">剩余" + App.vip_times + "次</font>"
                                }
                                // A daily limit of 0 is treated as unlimited and goes straight to
                                // save. Any other value needs today's count from getFileCount2
                                // first.
                                if (App.VipDayCiShu == 0) {
                                    showDialog()
                                    save()
                                } else {
                                    showDialog()
                                    getFileCount2()
                                }
                            } else {
                                // Both counts must be below App.usercishu. With usercishu 3,
                                // saving is allowed while the stored "usercishu" counter is 0 to 2
                                // and mianfeiwenjian is 0 to 2.
                                if (spUtils
                                        .getInt("usercishu", 0) < App.usercishu && App.mianfeiwenjian <= App.usercishu - 1
                                ) {
                                    showDialog()
                                    save()
                                } else {
                                    showVipHintDialog(type)
                                }
                            }
                        } else {
                            MyToastUtils.showToast("获取我的信息失败!")
                        }
                    } else {
                        // Code 401 uses the same two-sided check, with the "youkecishu" counter
                        // and App.youkecishu in place of the user values.
                        if (it.code == 401) {
                            if (spUtils.getInt(
                                    "youkecishu",
                                    0
                                ) < App.youkecishu && App.mianfeiwenjian <= App.youkecishu - 1
                            ) {
                                showDialog()
                                save()
                            } else {
                                // The hint is reported through YouMengManager before the dialog is
                                // shown.
                                YouMengManager.getInstance().sendVipHint(this, type)
                                showVipHintDialog(type)
                            }
                        } else {
                            MyToastUtils.showToast(it.msg)
                        }
                    }
                } else {
                    MyToastUtils.showToast("获取我的信息失败!")
                }
            }
            .doOnError {
                dismissDialog()
                MyToastUtils.showToast("获取我的信息失败!")
            }
            .subscribe({}, {});

    }

    @SuppressLint("CheckResult")
    fun getFileCount2() {
        val api = ApiManage.getApi();
        api.getCount(mApp.imei, "0", "0", "1", "1")//
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { null }
            .doOnNext {
                dismissDialog()
                if (it != null) {
                    if (it.code == 1) {
                        if (it.data < App.VipDayCiShu) {//没有超出会员当日限制
                            showDialog()
                            save()
                        } else {//超过会员当日限制
                            showNumberHintDialog()
                        }
                    } else {
                        // Any non-1 code shows the server's message, and nothing is saved.
                        MyToastUtils.showToast(it.msg)
                    }
                } else {
                    MyToastUtils.showToast("服务异常!")
                }
            }
            .doOnError {
                dismissDialog()
                MyToastUtils.showToast("服务异常!")
            }
            .subscribe({}, {});

    }

    /**
     * Clears the list the grid adapter still references, which drops its eight bitmap references.
     */
    override fun onDestroy() {
        super.onDestroy()
        list.clear()
    }
}
