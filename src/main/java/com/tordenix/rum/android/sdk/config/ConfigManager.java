/*
 * Loads, requests, stores and distributes the SDK's remote configuration as a process-wide
 * singleton. init must supply options and the OtelManager before any other method is used, and
 * requestConfig asks that manager for a config with this object as the response listener.
 * onHandleResponse checks the reply, saves the raw text to SharedPreferences, updates options and
 * status, and pushes the parsed config to registered listeners and to a plugin reached by
 * reflection. Failures go through scheduleRetry with a growing delay. loadSavedConfig reads the
 * stored copy, or falls back to the bundled config.json asset when there is none.
 */
package com.tordenix.rum.android.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.android.sdk.util.AssetReader;
import com.tordenix.rum.android.sdk.clock.ClockSync;
import com.tordenix.rum.android.sdk.config2.ConfigListener;
import com.tordenix.rum.android.sdk.config2.HeaderRule;
import com.tordenix.rum.android.sdk.config2.RemoteConfig;
import com.tordenix.rum.android.sdk.config2.RuleConfig;
import com.tordenix.rum.android.sdk.config2.RuleSet;
import com.tordenix.rum.android.sdk.network.IpConfigUpdater;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.trace.ConfigFetcher;
import com.tordenix.rum.android.sdk.status.ConfigStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ConfigManager 是一个单例类，负责管理应用的配置信息。
 * 它负责初始化配置、获取配置以及在配置更新时通知监听器。
 */
public class ConfigManager implements ConfigFetcher.ResponseListener {

  public static final String TAG = "ConfigManager";
  /**
   * Only these two response codes count as success; any other code, including 0, leads to a retry.
   */
  public static final int SUCCESS_CODE = 10000;
  public static final int SECONDARY_SUCCESS_CODE = 20110;
  /**
   * Cap on requests per cycle. retryCount counts the requests made, and refreshConfig resets it to
   * 0.
   */
  public static final int MAX_RETRIES = 3;
  public static final long RETRY_DELAY_MS = 2000;

  public SdkOptions options;
  public OtelManager otel;
  //配置监听器列表，用于在配置更新时通知外部代码
  public final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();
  //获取配置信息的重试次数
  public final AtomicInteger retryCount = new AtomicInteger(0);
  //主线程 Handler，用于在后续提交 Runnable
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  // 持有 ConfigManager 的单例
  public static class InstanceHolder {
    public static final ConfigManager INSTANCE = new ConfigManager();
  }

  /**
   * The holder class is loaded on first access, so the instance is created once, on the first
   * call.
   */
  public static synchronized ConfigManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public void init(SdkOptions options, OtelManager otel) {
    this.options = options;
    this.otel = otel;
  }

  /**
   * The returned value comes from preferences or assets, not from the response of this request;
   * null when neither holds a config.
   */
  public RemoteConfig fetchConfig() {
    this.requestConfig();

    RemoteConfig remoteConfig = loadSavedConfig();
    // Seeds ConfigStatus with the status of the loaded config. For a config read from preferences,
    // loadSavedConfig has already set that status to an empty string.
    ConfigStatus.init(remoteConfig != null ? remoteConfig.getStatus() : null);
    return remoteConfig;
  }

  public void refreshConfig(){
    if(!this.options.enabled){
      return;
    }
    loadSavedConfig();
    // Resetting the counter before the request gives each refresh the full budget of MAX_RETRIES
    // requests again.
    retryCount.set(0);
    this.requestConfig();
  }

  /**
   * 从缓存或资产中加载配置
   */
  public final RemoteConfig loadSavedConfig() {
    // The preferences file is named after the app id plus _rum, the same name saveLocalConfig
    // writes to.
    SharedPreferences preferences = this.options.getContext().getSharedPreferences(
        SdkOptions.getInstance().getAppId() + "_rum", Context.MODE_PRIVATE);
    if (preferences != null) {
      RemoteConfig remoteConfig = parseConfig(preferences.getString("localConfig", ""));
      if (remoteConfig == null) {
        return loadAssetConfig();
      }
      // Clears the status and writes the config back, so the saved copy no longer carries the
      // status of the response it came from.
      remoteConfig.setStatus("");
      saveLocalConfig(JSON.toJSONString(remoteConfig));
      return remoteConfig;
    } else {
      return loadAssetConfig();
    }
  }

  /**
   * 解析配置字符串并返回 RemoteConfig 对象
   */
  public final RemoteConfig parseConfig(String configStr) {
    RemoteConfig remoteConfig = null;
    try {
      // Any parse exception is logged and turned into a null result, which callers treat as no
      // config.
      remoteConfig = JSON.parseObject(configStr, RemoteConfig.class);
    } catch (Exception e) {
      Logger.warning(TAG, "Parse config failed: %s", e.getMessage());
    }
    return remoteConfig;
  }

  /**
   * 保存配置到 SharedPreferences
   */
  public final void saveLocalConfig(String config) {
    SharedPreferences preferences = options.getContext()
        .getSharedPreferences(options.getAppId() + "_rum", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("localConfig", config);
      editor.apply();
    } else {
      Logger.warning(TAG, "save local config failed");
    }
  }

  /**
   * 从 assets 目录加载配置文件
   */
  public final RemoteConfig loadAssetConfig() {
    return parseConfig(AssetReader.read(options.getContext(), "config.json"));
  }

  /**
   * 通知所有配置监听器
   */
  public void dispatchConfig(RemoteConfig config) {
    // CopyOnWriteArrayList lets listeners be added or removed while this loop runs, without a
    // ConcurrentModificationException. The loop sees the list as it was when iteration began.
    for (ConfigListener l : listeners) {
      l.onRemoteConfig(config);
    }
    notifyFlutter(config);
  }

  /**
   * 向服务器请求配置
   */
  public void requestConfig() {
    // Counts the request after making it; the counter drives both the retry cap and the retry
    // delay.
    otel.requestConfig(this);
    retryCount.getAndIncrement();
  }

  /**
   * 处理接收到的响应
   */
  @Override
  public void onHandleResponse(String config, String error) {
    Logger.debug(TAG, "onHandleResponse: config : %s", config);

    if (error != null) {
      scheduleRetry();
      return;
    }
    RemoteConfig remoteConfig = parseConfig(config);
    if (remoteConfig == null) {
      scheduleRetry();
      return;
    }
    Logger.debug(TAG, "onHandleResponse: config body %s; config ip: %s", config, remoteConfig.getDeviceId());

    // The clock base is set from startTime before the response code is checked, so any reply that
    // parses also moves the ClockSync base, even one that is rejected below.
    ClockSync.setBaseTime(remoteConfig.getStartTime());
    int code = remoteConfig.getResponseCode();
    if (code == 0) {
      scheduleRetry();
      return;
    }

    if (SUCCESS_CODE != code && SECONDARY_SUCCESS_CODE != code) {
      scheduleRetry();
      return;
    }

    // Stores the raw received text rather than a re-serialized object, so the next loadSavedConfig
    // parses exactly what arrived.
    saveLocalConfig(config);
    this.options.setRemoteConfig(remoteConfig);
    this.options.setConfigurationSuccess(remoteConfig.isSuccess());
    ConfigStatus.update(remoteConfig.getStatus());

    // A non-empty device id is passed on to IpConfigUpdater; an empty or null one leaves it as it
    // was.
    if (!TextUtils.isEmpty(remoteConfig.getDeviceId())) {
      IpConfigUpdater.update(remoteConfig.getDeviceId());
    }
    dispatchConfig(remoteConfig);
  }

  /**
   * 调度重试
   */
  public final void scheduleRetry() {
    // The status is cleared on every failure, even when no further retry will be scheduled.
    ConfigStatus.update("");
    if (retryCount.get() >= MAX_RETRIES) return;
    // The delay is retryCount × 2000 ms and the request runs on the main looper. After the first
    // request fails, the next one is posted 2000 ms later, and after the second fails, 4000 ms
    // later. After the third fails nothing is posted, because the count has reached 3.
    mainHandler.postDelayed(this::requestConfig, retryCount.get() * RETRY_DELAY_MS);
  }


  /**
   * 添加配置监听器
   */
  public void addListener(ConfigListener listener) {
    // Duplicate registrations are ignored, so each listener is notified once per dispatch.
    if (listeners.contains(listener)) return;
    listeners.add(listener);
  }

  /**
   * 移除配置监听器
   */
  public void removeListener(ConfigListener listener) {
    if (!listeners.contains(listener)) return;
    listeners.remove(listener);
  }

  public Map<String, Object> getNetworkTraceMap() {
    RemoteConfig remoteConfig = loadSavedConfig();
    return buildNetworkTraceMap(remoteConfig);
  }

  public final void notifyFlutter(RemoteConfig config) {
    Map<String, Object> map = buildNetworkTraceMap(config);
    // With no white rules there is nothing to send, and the reflective call is skipped.
    if (map == null) {
      // not need to notifyFlutter
      return;
    }

    try {
      // 准备方法名和参数类型
      final String methodName = "setNetworkTraceConfig";
      final Class<?> paramType = Map.class;
      // Any Throwable, including the plugin class not being found, is caught and logged, so
      // dispatchConfig finishes normally when the plugin is absent.
      Class<?> flutterPluginClass = Class.forName("com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin");
      // 获取目标方法，并设置为可访问
      Method method = flutterPluginClass.getDeclaredMethod(methodName, paramType);
      method.setAccessible(true);

      // 执行静态方法（第一个参数为 null 表示静态方法）
      method.invoke(null, map);

    } catch (Throwable e) {
      // 统一捕获所有异常（包括反射、SDK 逻辑错误等）
      Logger.error("AlibabaCloudRUM", "<notifyFlutterConfigChanged> error. error: %s", e.getMessage());
    }
  }

  /**
   * Returns null when there is no config or rules, or the white-rule list is empty or null.
   */
  public Map<String, Object> buildNetworkTraceMap(RemoteConfig config) {
    RuleConfig ruleConfig = config != null ? config.getRules() : null;
    if (ruleConfig == null) {
      return null;
    }

    List<RuleSet> networkTraceConfig = ruleConfig.getWhiteRules();

    if (networkTraceConfig != null && !networkTraceConfig.isEmpty()) {
      // Example: one white rule with route /api, an empty name and no header rules yields
      // {enableNetworkTrace: true, networkTraceConfig: {uwl: [{r: /api, t: its type}]}}.
      Map<String, Object> networkTraceMap = new HashMap<>();

      List<Map<String, Object>> uwlList = new ArrayList<>();
      for (RuleSet uwl : networkTraceConfig) {
        Map<String, Object> uwlMap = new HashMap<>();
        // An empty or null route or name is left out of the entry rather than sent empty; the type
        // is always written.
        if (!TextUtils.isEmpty(uwl.getRoute())) {
          uwlMap.put("r", uwl.getRoute());
        }

        if (!TextUtils.isEmpty(uwl.getName())) {
          uwlMap.put("n", uwl.getName());
        }

        uwlMap.put("t", uwl.getType());

        // Header rules become rhr entries only when the list is non-null; an empty list still
        // produces an empty rhr.
        if(uwl.getHeaderRules() != null) {
          List<Map<String, Object>> rhr = new ArrayList<>();
          for (HeaderRule headerRule: uwl.getHeaderRules()) {
            Map<String, Object> rhrMap = new HashMap<>();
            rhrMap.put("rht", headerRule.getType());
            rhrMap.put("rhsr", headerRule.getSampleRate());
            rhrMap.put("rhk", headerRule.getKey());
            rhrMap.put("rhv", headerRule.getValue());
            rhr.add(rhrMap);
          }

          uwlMap.put("rhr", rhr);
        }

        uwlList.add(uwlMap);
      }

      networkTraceMap.put("uwl", uwlList);

      Map<String, Object> enableNetworkTraceConfig = new HashMap<>();
      enableNetworkTraceConfig.put("enableNetworkTrace", true);
      enableNetworkTraceConfig.put("networkTraceConfig", networkTraceMap);

      return enableNetworkTraceConfig;
    }

    return null;
  }
}
