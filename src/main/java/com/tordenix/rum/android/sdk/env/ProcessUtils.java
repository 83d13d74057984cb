/*
 * Finds the name of the current process and caches it in a static field. resolveProcessName tries
 * three sources in order: Application.getProcessName on API 28 and above, then
 * /proc/<pid>/cmdline, then the ActivityManager list of running processes. It keeps the first
 * non-empty answer. isMainProcess compares that name with the package name, ignoring case.
 */
package com.tordenix.rum.android.sdk.env;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public final class ProcessUtils {

    public static String processName;

    public static boolean isMainProcess(Context context) {
        // context must not be null, because getPackageName is called on it directly.
        return isCurrentProcess(context, context.getPackageName());
    }

    public static boolean isCurrentProcess(Context context, String name) {
        String processName = resolveProcessName(context);
        // A null name gives false, and so does a null resolved name, since equalsIgnoreCase(null)
        // is false.
        return name != null && name.equalsIgnoreCase(processName);
    }

    public static String resolveProcessName(Context context) {
        // An empty cached string counts as unresolved, so the sources are queried again.
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        String processName = getProcessNameFromApplication();
        if (!TextUtils.isEmpty(processName)) {
            ProcessUtils.processName = processName;
            return processName;
        }

        processName = getProcessNameFromCmdline();
        if (!TextUtils.isEmpty(processName)) {
            ProcessUtils.processName = processName;
            return processName;
        }

        processName = getProcessNameFromActivityManager(context);
        if (!TextUtils.isEmpty(processName)) {
            ProcessUtils.processName = processName;
            return processName;
        }

        // All three sources came back empty, so this returns the static value, which was empty or
        // null when the method began.
        return ProcessUtils.processName;
    }

    public static String getProcessNameFromApplication() {
        String processName = null;

        // Application.getProcessName exists only from API 28, so older devices get null here and
        // fall through to the next source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }

        return processName;
    }

    public static String getProcessNameFromCmdline() {
        String processName = null;

        String processFile = "/proc/" + android.os.Process.myPid() + "/cmdline";

        // A single read of at most 1024 bytes is made, so a longer command line would be cut
        // short.
        int size = 1024;
        byte[] buffer = new byte[size];
        int bytesRead = 0;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(processFile);
            bytesRead = stream.read(buffer);
        } catch (Exception e) {
            // ignore
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // read returns -1 on an empty file, and a failed open leaves bytesRead at 0; in both cases
        // the result stays null.
        if (bytesRead > 0) {
            // cmdline pads the name with NUL characters, and trim removes trailing ones because it
            // strips every char up to U+0020. The bytes are decoded with the platform default
            // charset.
            processName = new String(buffer, 0, bytesRead).trim();
        }

        return processName;
    }

    public static String getProcessNameFromActivityManager(Context context) {
        String processName = null;

        if (context == null) {
            return processName;
        }

        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getSystemService can return null, and so can getRunningAppProcesses below; either case
        // yields null.
        if (activityManager == null) {
            return processName;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return processName;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
            if (appProcess == null) {
                continue;
            }

            // The first entry whose pid matches this process supplies the name.
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                break;
            }
        }
        return processName;
    }
}
