/*
 * Lists the device's files that fit the tool chosen by the intent's type, and sends the one picked
 * onward. onCreate walks external storage recursively through findFiles, which keeps a file when
 * ofKind accepts its extension, tags where it came from by its path, and opens each PDF to read
 * its page count or to flag it as locked. The list is sorted newest first and shared with
 * FileListAdapter through FileListHandler. A locked PDF goes through showPwdDialog, which asks
 * again until the document opens, then openTool picks the screen with toolScreen and either
 * returns the file to the calling screen or starts that screen. getFileCount1 and the hint dialogs
 * serve the per-member and size limits.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.R;
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity;
import com.example.yinleme.zhuanzhuandashi.base.BasePresent;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage;
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils;
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils;
import com.google.gson.Gson;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The files of a tool's kind on the device's storage (intent: type, title, isFileMerge, isPiLiang, isMerge, isFrish,
 * fileNumber). With no extras it is the 文档阅读 list, the app's launcher.
 */
public class FileListActivity extends BaseActivity<BasePresent> {
    /**
     * Read once from the intent in onCreate; isMerge with isFrish decides in openTool whether the
     * pick is returned as a result or opens a new screen.
     */
    public boolean isFileMerge, isPiLiang, isMerge, isFrish;
    public String type, title_2;
    /**
     * The most files the counter shows as selectable, 9 when the intent gives none.
     */
    public int fileNumber;
    /** A 季 member's files left for today, -1 until loaded. */
    public int jiduTodayCishu = -1;
    /**
     * Filled by findFiles during onCreate, before the adapter is made, and handed to the adapter
     * as this same instance, so it never has to be replaced.
     */
    public final List<FileInForBean> list = new ArrayList<>();
    private TextView numberText;

    @Override
    public BasePresent createPresenter() {
        return new BasePresent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        Intent intent = getIntent();
        // Without a type the screen is the reader: ofKind then takes any file with an extension,
        // and toolScreen opens TbsWebviewActivity.
        type = intent.getStringExtra("type") == null ? "fileread" : intent.getStringExtra("type");
        title_2 = intent.getStringExtra("title") == null ? "文档阅读" : intent.getStringExtra("title");
        isFileMerge = intent.getBooleanExtra("isFileMerge", false);
        isPiLiang = intent.getBooleanExtra("isPiLiang", false);
        isMerge = intent.getBooleanExtra("isMerge", false);
        isFrish = intent.getBooleanExtra("isFrish", false);
        fileNumber = intent.getIntExtra("fileNumber", 9);
        ((TextView) findViewById(R.id.activity_file_list_title)).setText(title_2);
        numberText = findViewById(R.id.activity_file_list_number);
        // The counter is shown only in the multi-select modes, starting at 0 of fileNumber.
        if (isFileMerge || isPiLiang) {
            numberText.setVisibility(View.VISIBLE);
            modifyNumberText(0);
        }
        // The whole scan, including opening every PDF, finishes before the list is sorted and
        // shown.
        findFiles(Environment.getExternalStorageDirectory());
        // Compares b to a, so later times come first: files changed at 200 and 100 show as 200,
        // then 100.
        list.sort((a, b) -> Long.compare(b.getTime(), a.getTime()));
        RecyclerView recyclerView = findViewById(R.id.activity_file_list_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FileListAdapter(new FileListHandler(this), R.layout.item_files_list3, list));
    }

    private void findFiles(File folder) {
        // listFiles gives null for an unreadable folder; returning skips that branch only, and the
        // rest of the scan goes on.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Lowercased so "Report.PDF" matches the "pdf" kind; a folder's name is run through
            // too but only its isDirectory test counts.
            String fileType = MyUtils.getFileType(file.getPath()).toLowerCase();
            if (file.isDirectory()) {
                findFiles(file);
            } else if (ofKind(fileType)) {
                FileInForBean bean = new FileInForBean();
                bean.setName(file.getName());
                bean.setPath(file.getPath());
                bean.setTime(file.lastModified());
                bean.setSize(file.length());
                String path = file.getPath();
                // MicroMsg is tested first, so a path containing both MicroMsg and QQ is tagged
                // 微信.
                bean.setOrigin(path.contains("MicroMsg") ? "微信" : path.contains("QQ") ? "QQ" : "手机存储");
                // Only PDFs are opened, with an empty password; on success number holds the page
                // count, otherwise it stays -1.
                if (fileType.equals("pdf")) {
                    try {
                        InsertImageDOM(path, "", bean);
                    } catch (IOException e) {
                        // String.valueOf turns a null message into "null", so the contains test
                        // cannot throw; any other read failure leaves ispwd false, and the file is
                        // still listed.
                        bean.setIspwd(String.valueOf(e.getMessage()).contains("password"));
                    }
                }
                list.add(bean);
            }
        }
    }

    /** The extensions that the tool of this type takes; reading and the other tools take every file with one. */
    private boolean ofKind(String fileType) {
        // Prefixes are tried in order: "pdfsplit" gives "pdf", "excel…" gives "xls xlsx", and an
        // unmatched type such as "fileread" gives null.
        String kinds = type.startsWith("pdf") ? "pdf" : type.startsWith("word") ? "doc docx" : type.startsWith("excel") ? "xls xlsx"
                : type.startsWith("ppt") ? "ppt pptx" : type.startsWith("cad") ? "dwg dxf" : type.startsWith("video") ? "mp4 avi mov" : null;
        // With a kind list the extension must equal one entry exactly: for "pdfsplit", "pdf"
        // passes and "docx" fails; with null any non-empty extension passes.
        return kinds == null ? !fileType.isEmpty() : Arrays.asList(kinds.split(" ")).contains(fileType);
    }

    /** The checked files. */
    public int getDataNumber() {
        // Walks the whole list on each call, so the count is always current with the beans'
        // isCheck flags.
        int number = 0;
        for (FileInForBean bean : list) {
            if (bean.isCheck()) {
                number++;
            }
        }
        return number;
    }

    public void modifyNumberText(int number) {
        // For example 2 checked with the default cap reads 已选择2/9份文件.
        numberText.setText("已选择" + number + "/" + fileNumber + "份文件");
    }

    /** Loads today's files left for a 季 member into jiduTodayCishu. */
    public void getFileCount1() {
        // add "0", total "0", today "1", vip "1": reads today's member files without recording a
        // use. With a limit of 20 and 5 used it stores 15; with 23 used it stores 0; on failure
        // the value stays as it was.
        ApiManage.getApi().getCount(mApp.getImei(), "0", "0", "1", "1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    if (count.getCode() == 1) {
                        jiduTodayCishu = Math.max(0, App.Companion.getVipDayCiShu() - count.getData());
                    } else {
                        MyToastUtils.INSTANCE.showToast(count.getMsg());
                    }
                }, error -> MyToastUtils.INSTANCE.showToast("服务异常!"));
    }

    public void showNumberHintDialog1(int number) {
        // The <br /> works because showDecodeHintDialog parses the text as HTML.
        showDecodeHintDialog("您的会员今日还可转换" + number + "份文件,<br />请减少选择的文件。", null, null);
    }

    /** A guest's file over App.youkelimit MB. */
    public void showSizeHintDialog() {
        // Passing a left listener adds the open-membership button, which starts OpenVipActivity.
        showDecodeHintDialog("非会员仅支持" + App.Companion.getYoukelimit() + "M以内的文件,<br />开通会员可转换更大的文件。",
                v -> startActivity(new Intent(this, OpenVipActivity.class)), null);
    }

    /** A member's file over App.Viplimit MB. */
    public void showSizeHintDialog2(long size) {
        // The size is formatted by FormetFileSize, so 1536 bytes reads 1.50KB.
        showDecodeHintDialog("您的会员仅支持" + App.Companion.getViplimit() + "M以内的文件,<br />该文件大小为"
                + MyUtils.FormetFileSize(size) + "。", null, null);
    }

    /** Opens the PDF: its page count goes to item.number; a missing or wrong password throws, its message names "password". */
    public void InsertImageDOM(String path, String password, FileInForBean item) throws IOException {
        // try-with-resources closes the document as soon as the count is read; the count is set
        // only when loading succeeds.
        try (PDDocument document = PDDocument.load(new File(path), password)) {
            item.setNumber(document.getNumberOfPages());
        }
    }

    public void showPwdDialog(FileInForBean item) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle("该文档已加密,请输入密码").setView(input).setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    String password = input.getText().toString();
                    try {
                        // On a wrong password the dialog is shown again and return skips openTool,
                        // so this repeats until the document opens or the user cancels.
                        InsertImageDOM(item.getPath(), password, item);
                    } catch (IOException e) {
                        MyToastUtils.INSTANCE.showToast("密码错误,请重新输入!");
                        showPwdDialog(item);
                        return;
                    }
                    // Reached only after a successful load, so item.number now holds the real page
                    // count.
                    openTool(item, password);
                }).show();
    }

    /** The tool's screen for a PDF opened with its password, with the extras that FileListAdapter gives. */
    private void openTool(FileInForBean item, String password) {
        // A PDF of 1 page cannot be split; an unknown count of -1 is blocked as well.
        if (type.equals("pdfsplit") && item.getNumber() < 2) {
            MyToastUtils.INSTANCE.showToast("文档页数少于2页,不能进行拆分！");
            return;
        }
        Intent intent = new Intent(this, toolScreen());
        intent.putExtra("type", type);
        intent.putExtra("title", title_2);
        intent.putExtra("path", item.getPath());
        // The merge screen reads the password as "pwd", every other screen as "password".
        intent.putExtra(isMerge ? "pwd" : "password", password);
        // The whole bean travels as JSON under "data", including number and ispwd.
        intent.putExtra("data", new Gson().toJson(item));
        // A merge that is not the first pick hands the file back to the screen that asked for it;
        // otherwise a new screen opens, and this list closes in both cases.
        if (isMerge && !isFrish) {
            setResult(RESULT_OK, intent);
        } else {
            startActivity(intent);
        }
        finish();
    }

    private Class<?> toolScreen() {
        // Merging wins over type, so any type opens PdfMergeActivity when isMerge is set.
        if (isMerge) {
            return PdfMergeActivity.class;
        }
        switch (type) {
            case "fileread":
                return TbsWebviewActivity.class;
            case "pdftoimage":
            case "pdfgetimage":
            case "pdfrotate":
                return PdfToImageActivity.class;
            case "pdfsign":
                return PdfSignActivity.class;
            case "pdfcompress":
                return PdfCompressActivity.class;
            case "pdfsplit":
                return PdfSplitActivity.class;
            // Every type not listed above, such as pdfdecode or the word and excel tools, falls
            // through to PdfToWordActivity.
            default:
                return PdfToWordActivity.class;
        }
    }

    /** A PDF chosen for pdfdecode that has no password. */
    public void showHintDialog() {
        // Only a close button, since neither listener is given.
        showDecodeHintDialog("该文档没有设置密码,<br />无需解密。", null, null);
    }
}
