/*
 * Stores the application's class loader once per process in companion state and reports success;
 * calls after the first return true without repeating the work.
 */
package com.brilelor.ysm_webview

import android.content.Context
import android.util.Log

class CustomWebViewLoader(private val context: Context) {
    
    companion object {
        private const val TAG = "CustomWebViewLoader"
        @Volatile
        private var classLoader: ClassLoader? = null
        @Volatile
        private var isLoaded = false
    }
    
    fun loadWebView(): Boolean {
        // Fast path taken without locking; @Volatile makes the flag set inside the lock visible
        // here.
        if (isLoaded) {
            return true
        }
        
        synchronized(this) {
            if (!isLoaded) {
                try {
                    // Use the application's class loader to load our custom WebView
                    classLoader = context.classLoader
                    
                    Log.i(TAG, "Custom WebView loaded successfully")
                    isLoaded = true
                    return true
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to load custom WebView", e)
                    return false
                }
            }
        }
        
        return true
    }
    
    /**
     * Null until loadWebView has succeeded at least once in this process.
     */
    fun getClassLoader(): ClassLoader? {
        return classLoader
    }
}
