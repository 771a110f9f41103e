/*
 * Gson maps the package/list answer onto these public string fields; ischeck is only set by the
 * app and starts false.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

import java.util.List;

public class PackageListBean {
    public int code;
    public String msg;
    public List<Data> data;

    public static class Data {
        public String id, name, money, file_limit_num, file_maxsize, exptime_text, expdate, batch_process, recommend;
        public List<String> include;
        public Boolean ischeck = false;

        public Boolean isIscheck() {
            return ischeck;
        }

        public void setIscheck(Boolean ischeck) {
            this.ischeck = ischeck;
        }
    }
}
