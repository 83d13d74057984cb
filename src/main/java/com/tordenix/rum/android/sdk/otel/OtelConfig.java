package com.tordenix.rum.android.sdk.otel;

/**
 * OTel 模块的常量
 */
public final class OtelConfig {
    // 通道标识
    public static final String CHANNEL = "distribute";

    // OTel 模块名称
    public static final String LOGGER_NAME = "com.tordenix.rum.otel";

    // 调试开关
    public static final boolean DEBUG = false;
}
