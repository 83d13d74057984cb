/*
 * Starts the monitoring SDK at process start with a fixed app ID and a config address from the
 * rum.config.address system property, else a default.
 */
package com.ch.bookboy.bookboy_flutter

import android.app.Application
import com.tordenix.rum.AlibabaCloudRum

class YSMApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // 基础配置
        AlibabaCloudRum.withAppID("YOUR_APP_ID")
            .withConfigAddress(System.getProperty("rum.config.address", "https://YOUR_APP_ID-default-cn.rum.aliyuncs.com"))
            .start(applicationContext)
    }
}
