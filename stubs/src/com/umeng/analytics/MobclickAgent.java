/*
 * Analytics stand-in for Umeng's MobclickAgent (not served by the registry): events are logged and kept in
 * memory, nothing is sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    /** The events so far, as "eventId map". */
    public static final List<String> events = new ArrayList<>();

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        events.add(eventId + " " + map);
        Log.i("MobclickAgent", eventId + " " + map);
    }
}
