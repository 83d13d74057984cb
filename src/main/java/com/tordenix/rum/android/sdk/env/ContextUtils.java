/*
 * Holds one process-wide Context, which falls back lazily to the Application found through
 * ActivityThreadHelper, and checks whether the app holds the INTERNET permission.
 */
package com.tordenix.rum.android.sdk.env;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ContextUtils {

    public static Context appContext;

    public static Context getContext() {
        // Only a null field triggers the reflective lookup; if that lookup also yields null, the
        // next call tries again.
        if (appContext == null) {
            appContext = ActivityThreadHelper.getApplication();
        }
        return appContext;
    }

    /**
     * 设置 android 的上下文
     *
     * @param context context 对象，可以为 application/service/activity/dialog/contentProvider 等
     */
    public static void setContext(Context context) {
        // Keeping the application context rather than the given object stops this static field
        // from holding an activity or dialog.
        appContext = context != null ? context.getApplicationContext() : null;
    }

    public static boolean hasInternetPermission(Context context) {
        if (context == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        int checkResult = packageManager.checkPermission(Manifest.permission.INTERNET, context.getPackageName());
        return checkResult == PackageManager.PERMISSION_GRANTED;
    }
}
