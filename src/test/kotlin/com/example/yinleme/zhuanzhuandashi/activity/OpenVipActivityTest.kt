package com.example.yinleme.zhuanzhuandashi.activity

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.StubServer
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivity
import com.example.yinleme.zhuanzhuandashi.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenVipActivityTest {
    @Before
    fun server() = StubServer.start()

    @Test
    fun opensWithThePackages() {
        val activity = Robolectric.buildActivity(OpenVipActivity::class.java).setup().get()
        waitUntil { activity.packList.isNotEmpty() }
        val list = activity.findViewById<RecyclerView>(R.id.activity_open_vip_rv)
        list.measure(0, 0); list.layout(0, 0, 2000, 400)
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals("15", activity.packId)
        assertEquals("68", activity.findViewById<TextView>(R.id.activity_open_vip_buy_allmoney).text.toString())
        assertEquals("100", App.YearSize)
    }
}
