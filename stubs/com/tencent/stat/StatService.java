// Stand-in for Tencent analytics (MTA) com.tencent.stat.StatService (not served by any
// registry). It keeps and uploads nothing; the events are only logged.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService {

    private static final String TAG = "StatService";

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
        Log.d(TAG, "event " + eventId + " " + properties);
    }

    public static void trackBeginPage(Context context, String page) {
        Log.d(TAG, "begin page " + page);
    }

    public static void trackEndPage(Context context, String page) {
        Log.d(TAG, "end page " + page);
    }
}
