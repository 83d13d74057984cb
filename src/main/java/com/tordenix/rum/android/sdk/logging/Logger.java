/*
 * Writes Android logcat lines through the shared static level threshold. Each public method
 * (error, warning, info, debug, verbose, in a plain or a formatted overload) computes whether its
 * own level passes the threshold and hands that decision to print. print only maps the level to an
 * android.util.Log priority. The threshold is a single mutable static, so a setLevel call from any
 * thread changes filtering for all later calls in the process.
 */
package com.tordenix.rum.android.sdk.logging;

import android.util.Log;

import com.tordenix.rum.logger.LoggerLevelEnum;

/**
 * Logger类提供多种日志级别的输出功能
 */
public class Logger {
    // 当前日志级别，低于此级别的日志不会被输出
    public static LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;
    
    // 默认日志标识前缀
    public static final String TAG = "AlibabaCloudRUM";

    // 日志级别设置方法
    public static void setLevel(LoggerLevelEnum level) {
        // Replaces the threshold that every public log method reads on its next call. A null value
        // makes later calls throw NullPointerException at level.ordinal().
        Logger.level = level;
    }

    // 错误级别日志输出
    public static void error(String tag, String message) {
        // A message prints only when the threshold's ordinal is at or below this level's ordinal,
        // so the declaration order of LoggerLevelEnum defines severity. For example, with the
        // threshold at ordinal 2, a message at ordinal 1 is dropped and one at ordinal 3 prints.
        // The other plain methods apply the same test with their own level.
        print(tag, message, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR.ordinal());
    }

    // 信息级别日志输出
    public static void info(String tag, String message) {
        print(tag, message, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO.ordinal());
    }

    // 详细级别日志输出
    public static void verbose(String tag, String message) {
        print(tag, message, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE.ordinal());
    }

    // 警告级别日志输出
    public static void warning(String tag, String message) {
        print(tag, message, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING.ordinal());
    }

    // 调试级别日志输出
    public static void debug(String tag, String message) {
        print(tag, message, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG.ordinal());
    }

    // 错误级别格式化日志输出
    public static void error(String tag, String formatted, Object... args) {
        // With null or zero arguments, the text goes to the plain overload without formatting, so
        // a '%' in it prints literally. With arguments, String.format runs before the level test,
        // so its cost and any IllegalFormatException occur even when the message is then
        // suppressed. The other formatted overloads follow the same pattern.
        if (args != null && args.length != 0) {
            formatted = String.format(formatted, args);
        } else {
            error(tag, formatted);
            return;
        }
        print(tag, formatted, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR.ordinal());
    }

    // 信息级别格式化日志输出
    public static void info(String tag, String formatted, Object... args) {
        if (args != null && args.length != 0) {
            formatted = String.format(formatted, args);
        } else {
            info(tag, formatted);
            return;
        }
        print(tag, formatted, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO.ordinal());
    }

    // 详细级别格式化日志输出
    public static void verbose(String tag, String formatted, Object... args) {
        if (args != null && args.length != 0) {
            formatted = String.format(formatted, args);
        } else {
            verbose(tag, formatted);
            return;
        }
        print(tag, formatted, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE.ordinal());
    }

    // 警告级别格式化日志输出
    public static void warning(String tag, String formatted, Object... args) {
        if (args != null && args.length != 0) {
            formatted = String.format(formatted, args);
        } else {
            warning(tag, formatted);
            return;
        }
        print(tag, formatted, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING.ordinal());
    }

    // 调试级别格式化日志输出
    public static void debug(String tag, String formatted, Object... args) {
        if (args != null && args.length != 0) {
            formatted = String.format(formatted, args);
        } else {
            debug(tag, formatted);
            return;
        }
        print(tag, formatted, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG, level.ordinal() <=
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG.ordinal());
    }

    // 日志输出核心方法
    public static void print(String tag, String message, LoggerLevelEnum messageLevel,
                             boolean toPrint) {
        // No threshold check happens here; the caller decides, so calling print directly with true
        // bypasses the level filter.
        if (!toPrint) {
            return;
        }
        // Every line goes out under the fixed TAG as "[tag] message"; for example, tag "Net" and
        // message "ok" become "[Net] ok". A null messageLevel throws NullPointerException at this
        // switch.
        switch (messageLevel) {
            case ALIBABACLOUD_RUM_LEVEL_VERBOSE:
                Log.println(Log.VERBOSE, TAG, String.format("[%s] %s", tag, message));
                break;
            case ALIBABACLOUD_RUM_LEVEL_DEBUG:
                Log.println(Log.DEBUG, TAG, String.format("[%s] %s", tag, message));
                break;
            case ALIBABACLOUD_RUM_LEVEL_INFO:
                Log.println(Log.INFO, TAG, String.format("[%s] %s", tag, message));
                break;
            case ALIBABACLOUD_RUM_LEVEL_WARNING:
                Log.println(Log.WARN, TAG, String.format("[%s] %s", tag, message));
                break;
            case ALIBABACLOUD_RUM_LEVEL_ERROR:
                Log.println(Log.ERROR, TAG, String.format("[%s] %s", tag, message));
                break;
            case ALIBABACLOUD_RUM_LEVEL_ASSERT:
                Log.println(Log.ASSERT, TAG, String.format("[%s] %s", tag, message));
                break;
            // Reached only for an enum constant with no case above; the caller's message is
            // dropped and this fixed error line is logged instead.
            default:
                Log.println(Log.ERROR, TAG, "Log level not support!");
                break;
        }
    }
}
