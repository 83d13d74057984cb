/*
 * Obtains the process's Application object without a Context by reflecting on the hidden
 * android.app.ActivityThread class. The class is loaded once in a static initializer.
 * getApplication asks currentActivityThread for the live ActivityThread, calls its getApplication
 * method, and caches the result in a static field. Both lookups return null on any failure instead
 * of throwing.
 */
package com.tordenix.rum.android.sdk.env;

import android.app.Application;

import java.lang.reflect.Method;

public final class ActivityThreadHelper {

    public static Class<?> activityThreadClass;
    public static Application application;

    static {
        try {
            // If the class cannot be loaded, this field stays null and both lookups return null.
            activityThreadClass = Class.forName("android.app.ActivityThread");
        } catch (Throwable e) {
            // nothing
        }
    }

    public static synchronized Application getApplication() {
        // Only a non-null result is cached, so a lookup that failed is tried again on the next
        // call.
        if (application != null) {
            return application;
        }

        if (activityThreadClass == null) {
            return null;
        }

        Object activityThread = currentActivityThread();
        if (activityThread == null) {
            return null;
        }

        try {
            Method method = activityThread.getClass().getMethod("getApplication");
            method.setAccessible(true);
            application = (Application) method.invoke(activityThread);
            return application;
        } catch (Throwable t) {
            return null;
        }
    }

    public static synchronized Object currentActivityThread() {
        try {
            if (activityThreadClass == null) {
                return null;
            }
            final Method method = activityThreadClass.getMethod("currentActivityThread");
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the result in slot 0 of the array and then wakes one thread waiting on lock.
     * Object.notify throws IllegalMonitorStateException unless the caller holds lock's monitor,
     * and that exception is swallowed, like a failed invoke.
     */
    public static void invokeAndNotify(Object[] activityThread, Method currentActivityThread, Object lock) {
        try {
            activityThread[0] = currentActivityThread.invoke(null);
        } catch (Throwable e) {
            // ignore
        }
        try {
            lock.notify();
        } catch (Throwable e) {
            // ignore
        }
    }
}
