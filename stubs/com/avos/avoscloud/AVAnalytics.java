/*
 * Stand-in for LeanCloud's AVAnalytics (usage statistics and crash reports): nothing is collected.
 */
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

public class AVAnalytics {
    public static void trackAppOpened(Intent intent) {
    }

    public static void enableCrashReport(Context context, boolean enable) {
    }
}
