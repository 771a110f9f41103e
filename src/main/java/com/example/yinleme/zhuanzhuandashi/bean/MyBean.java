/*
 * Gson maps the user/my answer onto these public fields, each kept as a string; MattingActivity
 * reads isvip and the package's file_limit_num from it.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

/** The account (getMy); code 401 is a guest. */
public class MyBean {
    public int code;
    public String msg;
    public Data data;

    /**
     * Lets Kotlin code call it.getCode() as well as reading code.
     */
    public int getCode() {
        return code;
    }

    public static class Data {
        public String isvip, vip_type, user_id, vip_times, free_times, nickname, avatar, mobile, have_singleday_package;
        public Vip vip;
    }

    public static class Vip {
        /** exptime in seconds */
        public String name, exptime;
        public PackageAuth package_auth;
    }

    public static class PackageAuth {
        public String file_maxsize, file_limit_num, have_watermark, table_merge, batch_process;
    }
}
