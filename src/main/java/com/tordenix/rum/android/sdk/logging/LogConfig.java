package com.tordenix.rum.android.sdk.logging;

/**
 * 日志模块的常量
 */
public final class LogConfig {
    // 通道标识
    public static final String CHANNEL = "distribute";

    // 日志模块名称
    public static final String LOGGER_NAME = "com.tordenix.rum.logger";

    // 调试开关
    public static final boolean DEBUG = false;
}
