/*
 * Binds each file entry to a list row, and turns taps into either selection toggles or navigation
 * to a processing screen. All decisions read state from handler.activity: its mode flags
 * (isFileMerge, isPiLiang, isMerge), its type and title_2 strings, and counters such as
 * dataNumber, fileNumber and jiduTodayCishu, along with membership fields on App. A row tap first
 * checks the file's size against limits. In multi-select modes it then enforces selection quotas
 * before flipping item.isCheck; otherwise it dispatches on type and starts another activity with
 * the item serialized as JSON. Most PDF routes call InsertImageDOM first and send an exception
 * whose message contains "password" to showPwdDialog.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean
import com.example.yinleme.zhuanzhuandashi.manager.FilesImageManager
import com.example.yinleme.zhuanzhuandashi.utils.ImageLoadUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.google.gson.Gson

import java.text.SimpleDateFormat

/**
 * Adapter whose rows come from resId and whose data is list, both handed to BaseQuickAdapter.
 * Every behaviour beyond display is driven by handler.activity, so the adapter keeps no selection
 * state of its own besides the flags it writes on each FileInForBean.
 */
class FileListAdapter(private val handler: FileListHandler, resId: Int, list: List<FileInForBean>) : BaseQuickAdapter<FileInForBean, BaseViewHolder>(resId, list) {
    /**
     * Called for every row the list binds, including recycled rows. The check box listener and the
     * row click listener are replaced on every bind, so each closure captures the item currently
     * shown rather than one bound earlier.
     */
    override fun convert(holder: BaseViewHolder?, item: FileInForBean?) {
        var tv_name: TextView? = null
        if (holder != null) {
            tv_name = holder.getView(R.id.item_files_list3_name)
        }
        tv_name!!.text = item?.name
        if (holder != null) {
            // The origin text is prefixed with a fixed label, so a null origin still shows the
            // label followed by "null".
            holder.setText(R.id.item_files_list3_laizi, "来自：" + item?.origin)
        }
        var checkBox: CheckBox? = null
        if(holder!=null){
            checkBox = holder.getView<CheckBox>(R.id.item_files_list3_check)
        }

        // The check box is shown only in the two multi-select modes. Its state is copied from
        // item.isCheck so a recycled row never keeps the previous item's tick. This assignment can
        // fire the old listener, but that listener ignores changes that are not pressed.
        if (handler.activity.isFileMerge || handler.activity.isPiLiang) {
            checkBox!!.visibility = View.VISIBLE
            checkBox.isChecked = item?.isCheck!!
        }
        // In single-pick modes the name is always selected. In multi-select modes it starts
        // unselected and is set selected only when the item becomes checked, at the check box path
        // or the row click path below.
        if (handler.activity.isFileMerge || handler.activity.isPiLiang)
            tv_name.isSelected = false
        else
            tv_name.isSelected = true
        // Pattern gives year/month/day followed by a 24-hour hour and minute, which TimeUtils
        // applies to item.time as epoch milliseconds.
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
        if(holder!=null){
            holder.setText(R.id.item_files_list3_time, TimeUtils.millis2String(item!!.time, format))
        }

        // The byte count in item.size is turned into display text by MyUtils before it is set on
        // the size view.
        val longSize = MyUtils.FormetFileSize(item!!.size)
        if (holder != null) {
            holder.setText(R.id.item_files_list3_size, longSize)
        }

        var img: ImageView? = null
        if(holder!=null){
            img = holder.getView<ImageView>(R.id.item_files_list3_image)
        }

        // Password-protected items get one fixed icon; every other item gets an icon chosen by
        // FilesImageManager from the file type of its path. Both calls pass R.drawable.weizhi as
        // the same third argument.
        if (item?.isIspwd == true) {
            ImageLoadUtils.loadImage(R.drawable.pwdpdf, img, R.drawable.weizhi)
        } else {
            ImageLoadUtils.loadImage(FilesImageManager.getInstance().getFileImage(handler.activity, MyUtils.getFileType(item?.path), 1), img, R.drawable.weizhi)
        }
        // The body runs only when the box is pressed, so programmatic changes such as the
        // bind-time copy above or the row click's sync never repeat the quota checks or count a
        // selection twice.
        checkBox?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                if (isChecked) {
                    // Size limits do not apply when the list is opened for document reading
                    if (FileUtils.getFileLength(item?.path) > 100 * 1024 * 1024 && handler.activity.title_2 != "文档阅读") {
                        checkBox.isChecked = false
                        handler.activity.showDecodeHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                        return@OnCheckedChangeListener
                    } else if (App.isVip != "1" && FileUtils.getFileLength(item?.path) > App.youkelimit * 1024 * 1024 && handler.activity.title_2 != "文档阅读") {
                        checkBox.isChecked = false
                        handler.activity.showSizeHintDialog()
                        return@OnCheckedChangeListener
                    } else if (App.isVip == "1" && FileUtils.getFileLength(item?.path) > App.Viplimit * 1024 * 1024 && handler.activity.title_2 != "文档阅读") {
                        checkBox.isChecked = false
                        handler.activity.showSizeHintDialog2(FileUtils.getFileLength(item?.path))
                        return@OnCheckedChangeListener
                    }

                    // The count is read before item.isCheck is updated below, so each comparison
                    // uses the number selected before this file. For example, with fileNumber 3, a
                    // third file is accepted at dataNumber 2 and a fourth is refused at dataNumber
                    // 3.
                    val dataNumber = handler.activity.dataNumber
                    if (handler.activity.isPiLiang) {
                        // When VipPiLiang is 0, a member is refused as soon as one file is already
                        // selected, which leaves members a single file here. Non-members fall
                        // through to the fileNumber cap.
                        if (App.VipPiLiang == 0) {
                            if (dataNumber > 0 && App.isVip == "1") {
                                checkBox.isChecked = false
                                MyToastUtils.showToastCenter("您好，您开通的会员暂不支持批量转换功能。")
                                return@OnCheckedChangeListener
                            }
                            if (dataNumber >= handler.activity.fileNumber) {
                                checkBox.isChecked = false
                                MyToastUtils.showToast("最多可以选择" + handler.activity.fileNumber + "份文件!")
                                return@OnCheckedChangeListener
                            }
                        } else if (handler.activity.isPiLiang) {
                            if (App.vipName.contains("季")) {
                                if (handler.activity.jiduTodayCishu == -1) {
                                    handler.activity.getFileCount1()
                                    MyToastUtils.showToast("获取会员信息失败,请重试!")
                                    return@OnCheckedChangeListener
                                }
                                // For example, with jiduTodayCishu 5, the sixth selection meets
                                // dataNumber 5 and is refused with a dialog showing the count of
                                // 5.
                                if (dataNumber >= handler.activity.jiduTodayCishu) {
                                    checkBox.isChecked = false
                                    handler.activity.showNumberHintDialog1(handler.activity.jiduTodayCishu)
                                    return@OnCheckedChangeListener
                                }
                            }
                            // The fileNumber cap still applies after the per-day cap, so whichever
                            // of the two is lower is the one that stops selection.
                            if (dataNumber >= handler.activity.fileNumber) {
                                checkBox.isChecked = false
                                MyToastUtils.showToast("最多可以选择" + handler.activity.fileNumber + "份文件!")
                                return@OnCheckedChangeListener
                            }
                        }
                    }
                    // Reached only for a newly checked item that passed every check. Unchecking
                    // never reaches this point and skips all limits.
                    tv_name.isSelected = true
                    item?.isgundong=true
                }
                // Runs for both checking and unchecking. The activity's counter label is then
                // refreshed from its own dataNumber.
                item?.isCheck=isChecked
                handler.activity.modifyNumberText(handler.activity.dataNumber)
            }
        })
        // The size limits are checked first and in every mode, so even unchecking an oversized
        // file is refused in multi-select modes. Each refusal dismisses any open dialog before
        // showing its hint.
        holder?.itemView?.setOnClickListener { v ->
            if (FileUtils.getFileLength(item?.path) > 100*1024*1024&&handler.activity.title_2 != "文档阅读"){
                handler.activity.dismissDialog()
                handler.activity.showDecodeHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                return@setOnClickListener
            }
            else if (App.isVip!="1" && FileUtils.getFileLength(item?.path) > App.youkelimit*1024*1024&&handler.activity.title_2 != "文档阅读"){
                handler.activity.dismissDialog()
                handler.activity.showSizeHintDialog()
                return@setOnClickListener
            }
            else if (App.isVip=="1" &&FileUtils. getFileLength(item?.path) > App.Viplimit*1024*1024&&handler.activity.title_2 != "文档阅读"){
                handler.activity.dismissDialog()
                handler.activity.showSizeHintDialog2(FileUtils.getFileLength(item?.path))
                return@setOnClickListener
            }

            // Quotas apply only when going from unchecked to checked, mirroring the check box
            // path. Here nothing needs resetting on refusal because the box has not changed yet.
            if (handler.activity.isFileMerge||handler.activity.isPiLiang) {
                if (!item?.isCheck!!) {
                    val dataNumber = handler.activity.dataNumber
                    if (handler.activity.isPiLiang) {
                        if (App.VipPiLiang == 0) {
                            if (dataNumber > 0 && App.isVip == "1") {
                                MyToastUtils.showToastCenter("您好，您开通的会员暂不支持批量转换功能。")
                                return@setOnClickListener
                            }
                            if (dataNumber >= handler.activity.fileNumber) {
                                MyToastUtils.showToast("最多可以选择" + handler.activity.fileNumber + "份文件!")
                                return@setOnClickListener
                            }
                        } else if (handler.activity.isPiLiang) {
                            if (App.vipName.contains("季")) {
                                if (handler.activity.jiduTodayCishu == -1) {
                                    handler.activity.getFileCount1()
                                    MyToastUtils.showToast("获取会员信息失败,请重试!")
                                    return@setOnClickListener
                                }
                                if (dataNumber >= handler.activity.jiduTodayCishu) {
                                    handler.activity.showNumberHintDialog1(handler.activity.jiduTodayCishu)
                                    return@setOnClickListener
                                }
                            }
                            if (dataNumber >= handler.activity.fileNumber) {
                                MyToastUtils.showToast("最多可以选择" + handler.activity.fileNumber + "份文件!")
                                return@setOnClickListener
                            }
                        }
                    }
                    tv_name.isSelected = true
                    item?.isgundong=true
                }
                // The item is toggled first and the box is then set from it. That assignment is
                // not a press, so the check box listener leaves item.isCheck and the count alone.
                item?.isCheck=!item?.isCheck!!
                checkBox!!.isChecked=item?.isCheck!!
                handler.activity.modifyNumberText(handler.activity.dataNumber)
            } else if (handler.activity.isMerge) {
                try {
                    handler.activity.InsertImageDOM(item?.path, "", item)
                    if (handler.activity.isFrish) {
                        val intent = Intent(handler.activity, PdfMergeActivity::class.java)
                        intent.putExtra("type", handler.activity.type)
                        intent.putExtra("title", handler.activity.title_2)//标题
                        intent.putExtra("path", item?.path)
                        intent.putExtra("pwd", "")
                        handler.activity.startActivity(intent)
                    } else {
                        val intent = Intent()
                        intent.putExtra("path", item?.path)
                        intent.putExtra("pwd", "")
                        handler.activity.setResult(Activity.RESULT_OK, intent)
                    }
                    handler.activity.dismissDialog()
                    handler.activity.finish()
                } catch (e: Exception) {
                    handler.activity.dismissDialog()
                    // The message is passed through toString, so a null message becomes "null" and
                    // no password dialog opens. Any other failure only dismisses the dialog.
                    if (e.message.toString().contains("password")) {
                        handler.activity.showPwdDialog(item)
                    }
                }

            } else {
                // The remaining branches dispatch on the activity's type string, each passing
                // title_2 and an empty password on to the next screen.
                if (handler.activity.type == "fileread")//打开文件
                {
                    // Only PDFs go through InsertImageDOM before opening the viewer. Other file
                    // types open directly, with no exception handling.
                    if (MyUtils.getFileType(item?.path).toUpperCase().contains("PDF")) {
                        try {
                            handler.activity.InsertImageDOM(item?.path, "", item)
                            val intent = Intent(handler.activity, TbsWebviewActivity::class.java)
                            intent.putExtra("path", item?.path)
                            intent.putExtra("password", "")
                            intent.putExtra("title", handler.activity.title_2)
                            handler.activity.startActivity(intent)
                            handler.activity.dismissDialog()
                            handler.activity.finish()
                        } catch (e: Exception) {
                            handler.activity.dismissDialog()
                            if (e.message.toString().contains("password")) {
                                handler.activity.showPwdDialog(item)
                            }
                        }
                    } else {
                        val intent = Intent(handler.activity, TbsWebviewActivity::class.java)
                        intent.putExtra("path", item?.path)
                        intent.putExtra("password", "")
                        intent.putExtra("title", handler.activity.title_2)
                        handler.activity.startActivity(intent)
                        handler.activity.dismissDialog()
                        handler.activity.finish()
                    }
                } else if (handler.activity.type == "pdftoimage" || handler.activity.type == "pdfgetimage" || handler.activity.type == "pdfrotate")//pdftoimg
                {
                    try {
                        handler.activity.InsertImageDOM(item?.path, "", item)
                        val intent = Intent(handler.activity, PdfToImageActivity::class.java)
                        intent.putExtra("data", Gson().toJson(item))
                        intent.putExtra("password", "")
                        intent.putExtra("title", handler.activity.title_2)
                        intent.putExtra("type", handler.activity.type)
                        handler.activity.startActivity(intent)
                        handler.activity.dismissDialog()
                        handler.activity.finish()
                    } catch (e: Exception) {
                        handler.activity.dismissDialog()
                        if (e.message.toString().contains("password")) {
                            handler.activity.showPwdDialog(item)
                        }
                    }
                } else if (handler.activity.type == "wordtoimage" || handler.activity.type == "ppttoimage" || handler.activity.type == "exceltoimage") {
                    val intent = Intent(handler.activity, PdfToImageActivity::class.java)
                    intent.putExtra("data", Gson().toJson(item))
                    intent.putExtra("password", "")
                    intent.putExtra("type", handler.activity.type)
                    intent.putExtra("title", handler.activity.title_2)
                    handler.activity.startActivity(intent)
                    handler.activity.dismissDialog()
                    handler.activity.finish()
                } else if (handler.activity.type == "pdfsign") {
                    try {
                        handler.activity.InsertImageDOM(item?.path, "", item)
                        val intent = Intent(handler.activity, PdfSignActivity::class.java)
                        intent.putExtra("data", Gson().toJson(item))
                        intent.putExtra("password", "")
                        intent.putExtra("title", handler.activity.title_2)
                        intent.putExtra("type", handler.activity.type)
                        handler.activity.startActivity(intent)
                        handler.activity.dismissDialog()
                        handler.activity.finish()
                    } catch (e: Exception) {
                        handler.activity.dismissDialog()
                        if (e.message.toString().contains("password")) {
                            handler.activity.showPwdDialog(item)
                        }
                    }

                } else if (handler.activity.type == "pdfcompress") {
                    try {
                        handler.activity.InsertImageDOM(item?.path, "", item)
                        val intent = Intent(handler.activity, PdfCompressActivity::class.java)
                        intent.putExtra("data", Gson().toJson(item))
                        intent.putExtra("password", "")
                        intent.putExtra("title", handler.activity.title_2)
                        intent.putExtra("type", handler.activity.type)
                        handler.activity.startActivity(intent)
                        handler.activity.dismissDialog()
                        handler.activity.finish()
                    } catch (e: Exception) {
                        handler.activity.dismissDialog()

                        if (e.message.toString().contains("password")) {
                            handler.activity.showPwdDialog(item)
                        }
                    }

                } else if (handler.activity.type == "videocompress" || handler.activity.type == "wordcompress" || handler.activity.type == "pptcompress") {
                    val intent = Intent(handler.activity, PdfCompressActivity::class.java)
                    intent.putExtra("data", Gson().toJson(item))
                    intent.putExtra("password", "")
                    intent.putExtra("type", handler.activity.type)
                    intent.putExtra("title", handler.activity.title_2)
                    handler.activity.startActivity(intent)
                    handler.activity.dismissDialog()
                    handler.activity.finish()
                } else if (handler.activity.type == "pdfsplit") {
                    try {
                        // Page counts of 0 or 1 are refused; -1 and anything of 2 or more pass.
                        // The test is repeated after InsertImageDOM, so it also sees item.number
                        // as it stands after that call.
                        if (item.number < 2 && item.number > -1) {
                            MyToastUtils.showToast("文档页数少于2页,不能进行拆分！")
                            return@setOnClickListener
                        }
                        handler.activity.InsertImageDOM(item?.path, "", item)
                        if (item.number < 2 && item.number > -1) {
                            MyToastUtils.showToast("文档页数少于2页,不能进行拆分！")
                            return@setOnClickListener
                        }
                        val intent = Intent(handler.activity, PdfSplitActivity::class.java)
                        intent.putExtra("data", Gson().toJson(item))
                        intent.putExtra("password", "")
                        intent.putExtra("title", handler.activity.title_2)
                        intent.putExtra("type", handler.activity.type)
                        handler.activity.startActivity(intent)
                        handler.activity.dismissDialog()
                        handler.activity.finish()
                    } catch (e: Exception) {
                        handler.activity.dismissDialog()
                        if (e.message.toString().contains("password")) {
                            handler.activity.showPwdDialog(item)
                        }
                    }

                } else if (handler.activity.type == "pdfdecode") {
                    try {
                        handler.activity.InsertImageDOM(item?.path, "", item)
                        handler.activity.dismissDialog()
                        handler.activity.showHintDialog()
                    } catch (e: Exception) {
                        handler.activity.dismissDialog()
                        if (e.message.toString().contains("password")) {
                            handler.activity.showPwdDialog(item)
                        }
                    }

                } else if (handler.activity.type == "cadtoimage" || handler.activity.type == "cadversion") {
                    val intent = Intent(handler.activity, CadToImageActivity::class.java)
                    intent.putExtra("data", Gson().toJson(item))
                    intent.putExtra("password", "")
                    intent.putExtra("title", handler.activity.title_2)
                    intent.putExtra("type", handler.activity.type)
                    handler.activity.startActivity(intent)
                    handler.activity.dismissDialog()
                    handler.activity.finish()
                } else {
                    if (MyUtils.getFileType(item?.path).toUpperCase().contains("PDF")) {
                        try {
                            handler.activity.InsertImageDOM(item?.path, "", item)
                            val intent = Intent(handler.activity, PdfToWordActivity::class.java)
                            intent.putExtra("data", Gson().toJson(item))
                            intent.putExtra("password", "")
                            intent.putExtra("title", handler.activity.title_2)
                            intent.putExtra("type", handler.activity.type)
                            handler.activity.startActivity(intent)
                            handler.activity.dismissDialog()
                            handler.activity.finish()
                        } catch (e: Exception) {
                            handler.activity.dismissDialog()
                            if (e.message.toString().contains("password")) {
                                handler.activity.showPwdDialog(item)
                            }
                        }

                    } else {
                        // On the unzip screen, file types that FilesImageManager marks with
                        // isNoUnZip are refused before any navigation happens.
                        if (handler.activity.title_2 == "解压文件") {
                            if (FilesImageManager.getInstance().isNoUnZip(MyUtils.getFileType(item?.path))) {
                                MyToastUtils.showToast("该文件不支持解压!")
                                return@setOnClickListener
                            }
                        }
                        val intent = Intent(handler.activity, PdfToWordActivity::class.java)
                        intent.putExtra("data", Gson().toJson(item))
                        intent.putExtra("password", "")
                        intent.putExtra("title", handler.activity.title_2)
                        intent.putExtra("type", handler.activity.type)
                        handler.activity.startActivity(intent)
                        handler.activity.dismissDialog()
                        // The unzip screen stays open so more archives can be picked
                        if(handler.activity.title_2 != "解压文件") {
                            handler.activity.finish()
                        }
                    }
                }
            }
        }
    }

}
