/*
 * Gives every screen the application, the preference store, a presenter, one loading dialog and
 * the shared dialogs. onCreate fills mApp and spUtils before calling createPresenter, and
 * registers the screen with EventBus only when it has a @Subscribe method; onDestroy closes the
 * loading dialog and unregisters. showloginDialog signs in by mobile number, stores the token
 * through App's setter, which persists it, and posts OpenVipEvent("login") to the subscribed
 * screens.
 */
package com.example.yinleme.zhuanzhuandashi.base

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.View
import android.widget.EditText
import com.blankj.utilcode.util.SPUtils
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivity
import com.example.yinleme.zhuanzhuandashi.event.OpenVipEvent
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class BaseActivity<P> : Activity() {
    lateinit var mApp: App
    lateinit var spUtils: SPUtils
    var mPresenter: P? = null
    /**
     * The one loading dialog, null whenever none is showing.
     */
    private var loading: Dialog? = null

    abstract fun createPresenter(): P?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mApp = application as App
        spUtils = SPUtils.getInstance()
        mPresenter = createPresenter()
        // EventBus throws when a registered object has no @Subscribe method, so screens without
        // one are not registered.
        if (hasSubscriber()) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        dismissDialog()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * javaClass.methods lists only public methods, inherited ones included, so a non-public
     * subscriber method is not found.
     */
    private fun hasSubscriber() = javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) }

    fun showDialog() {
        // While a dialog is showing this does nothing, so nested calls such as MattingActivity's
        // save steps never stack two dialogs.
        if (loading?.isShowing != true) loading = ProgressDialog.show(this, null, "加载中...")
    }

    fun dismissDialog() {
        loading?.dismiss()
        // Clearing the reference lets the next showDialog create a fresh dialog.
        loading = null
    }

    fun showVipHintDialog(type: String) {
        AlertDialog.Builder(this).setMessage("该功能需要开通会员后使用")
            .setNegativeButton("取消", null)
            .setPositiveButton("开通会员") { _, _ -> startActivity(Intent(this, OpenVipActivity::class.java)) }
            .show()
    }

    fun showNumberHintDialog() {
        AlertDialog.Builder(this).setMessage("您今日的转换次数已用完,请明日再来").setPositiveButton("知道了", null).show()
    }

    /** The text as HTML; the left button only with its listener, and a null listener only closes. */
    fun showDecodeHintDialog(text: String, left: View.OnClickListener?, right: View.OnClickListener?) {
        val builder = AlertDialog.Builder(this).setMessage(Html.fromHtml(text))
        // The clicked button is passed as the View, so listeners written for View.OnClickListener
        // work unchanged.
        if (left != null) builder.setNegativeButton("开通会员") { d, which -> left.onClick((d as AlertDialog).getButton(which)) }
        // The confirm button is always added; with a null listener it only closes the dialog.
        builder.setPositiveButton("确定") { d, which -> right?.onClick((d as AlertDialog).getButton(which)) }.show()
    }

    /** Sign-in through the stub server's stand-in (stubs/server): the account of the mobile number gives the token. */
    fun showloginDialog() {
        val mobile = EditText(this)
        mobile.inputType = InputType.TYPE_CLASS_PHONE
        mobile.hint = "手机号"
        AlertDialog.Builder(this).setTitle("请先登录").setView(mobile).setNegativeButton("取消", null)
            .setPositiveButton("登录") { _, _ ->
                showDialog()
                ApiManage.getApi().login(mobile.text.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        dismissDialog()
                        if (it.code == 1) {
                            // Setting token also writes it to the preferences, so the sign-in
                            // survives a restart.
                            mApp.token = it.data!!.token
                            EventBus.getDefault().post(OpenVipEvent("login"))
                        } else {
                            MyToastUtils.showToast(it.msg)
                        }
                    }, {
                        dismissDialog()
                        MyToastUtils.showToast("服务异常!")
                    })
            }.show()
    }
}
