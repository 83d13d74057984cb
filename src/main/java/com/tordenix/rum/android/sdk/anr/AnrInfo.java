/*
 * Holds the details of one ANR event in public mutable fields, with getters for most of them and
 * setters for two. toString prints only the timestamp, process name, pid, thread dump, CPU info
 * and memory info, one field per line, so the remaining fields never appear in its output.
 */
package com.tordenix.rum.android.sdk.anr;

import com.tordenix.rum.android.sdk.text.StringBuilderUtil;

public class AnrInfo {
    public long timestamp;          // 发生时间戳
    public String processName;      // 进程名
    public int pid;                // 进程ID
    public String threadDump;       // 完整堆栈信息
    public String cpuInfo;          // CPU信息
    public String memoryInfo;       // 内存信息
    /**
     * Starts as an empty string rather than null, unlike the other String fields, which stay null
     * until assigned.
     */
    public String summary = "";
    /**
     * Default type that every new record carries unless the field is reassigned.
     */
    public String anrType = "ApplicationNotResponding";        // ANR类型
    public String stackTrace;
    public String appVersion;
    public String buildNumber;
    public String deviceModel;
    public String osVersion;
    public String deviceInfo;
    public String networkType;
    public String appState;
    public String extra;
    public String userId;
    public String sessionId;

    public int getPid() {
        return pid;
    }

    public String getCpuInfo() {
        return cpuInfo;
    }

    public String getMemoryInfo() {

        return memoryInfo;
    }

    public String getProcessName() {
        return processName;
    }

    public String getSummary() {
        return summary;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getAnrType() {
        return anrType;
    }

    public String getThreadDump() {
        return threadDump;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public long getTimestamp() {
        return timestamp;
    }
    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String toString() {
        // Each string field is wrapped in single quotes and followed by a comma and newline,
        // except the last one, memoryInfo, which is followed directly by the closing brace; pid
        // 1234 renders as the line pid=1234, for example.
        return StringBuilderUtil.createBuilder("ANRInfo{\n")
                .append("timestamp=")
                .append(timestamp)
                .append(",\n")
                .append("processName='")
                .append(processName)
                .append('\'')
                .append(",\n")
                .append("pid=")
                .append(pid)
                .append(",\n")
                .append("threadDump='")
                .append(threadDump)
                .append('\'')
                .append(",\n")
                .append("cpuInfo='")
                .append(cpuInfo)
                .append('\'')
                .append(",\n")
                .append("memoryInfo='")
                .append(memoryInfo)
                .append('\'')
                .append('\n')
                .append('}')
                .toString();
    }

}
