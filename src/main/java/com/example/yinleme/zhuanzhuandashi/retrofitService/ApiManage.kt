/*
 * Declares the server's endpoints for Retrofit, each returning an RxJava2 Observable parsed by
 * Gson into a bean. ApiManage builds the service on the first getApi call from the server_url
 * string and keeps it, so every later call shares one instance and one base URL.
 */
package com.example.yinleme.zhuanzhuandashi.retrofitService

import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.bean.BuyBean
import com.example.yinleme.zhuanzhuandashi.bean.FileCountBean
import com.example.yinleme.zhuanzhuandashi.bean.LoginBean
import com.example.yinleme.zhuanzhuandashi.bean.MyBean
import com.example.yinleme.zhuanzhuandashi.bean.PackageListBean
import com.example.yinleme.zhuanzhuandashi.bean.SinglePackageBean
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @GET("package/list")
    fun getPackageList(@Query("token") token: String, @Query("channel") channel: String,
                       @Query("package") packageName: String): Observable<PackageListBean>

    /**
     * Answers the single-day package the buy flow offers.
     */
    @GET("package/single")
    fun getSinglePackage(@Query("token") token: String): Observable<SinglePackageBean>

    @FormUrlEncoded
    @POST("order/buy")
    fun buyPack(@Field("pack_id") packId: String, @Field("num") num: String, @Field("paytype") paytype: String,
                @Field("channel") channel: String, @Field("package") packageName: String): Observable<BuyBean>

    /** add "1" records one use; total "1" counts all of the device's files, today "1" only today's; vip "1" a member's files, else free ones. */
    @GET("file/count")
    fun getCount(@Query("imei") imei: String, @Query("add") add: String, @Query("total") total: String,
                 @Query("today") today: String, @Query("vip") vip: String): Observable<FileCountBean>

    /**
     * Answers the account; MyBean's code 401 marks a guest.
     */
    @GET("user/my")
    fun getMy(@Query("token") token: String): Observable<MyBean>

    /** the sign-in stand-in: the stub server answers the token of the account with this mobile number */
    @GET("user/login")
    fun login(@Query("mobile") mobile: String): Observable<LoginBean>
}

object ApiManage {
    /**
     * Null until the first getApi call, then reused.
     */
    private var api: ApiService? = null

    @JvmStatic
    fun getApi(): ApiService = api ?: Retrofit.Builder()
        .baseUrl(App.getApp().getString(R.string.server_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build().create(ApiService::class.java).also { api = it }
}
