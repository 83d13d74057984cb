/*
 * Handles a detected ANR by logging it at debug level and then storing it as JSON in the SDK's
 * private shared preferences. report catches every Throwable from either step and logs it, so a
 * failure in logging, serialising or saving never reaches the caller.
 */
package com.tordenix.rum.android.sdk.anr;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.pipeline.CapturePipeline;

public class AnrPipeline extends CapturePipeline<AnrInfo> {
  public static final String TAG = "CaptureANRPipeline";

  public AnrPipeline(SdkOptions sdk, OtelManager otel) {
    super(sdk, otel);
  }

  public final void saveLocalAnr(AnrInfo anrInfo) {
    // The preferences file name is the configured prefix plus "_rum", so a prefix of "app" writes
    // to the file "app_rum".
    SharedPreferences sharedPreferences = sdk.getContext().getSharedPreferences(sdk.getPreferencesPrefix() + "_rum", Context.MODE_PRIVATE);
    if (null != sharedPreferences) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      String localAnr = JSON.toJSONString(anrInfo);
      // A single fixed key holds the record, so each save replaces the ANR stored before it.
      edit.putString("localAnr", localAnr);
      // commit writes synchronously and blocks until the value is stored; its boolean result is
      // ignored here.
      edit.commit();
    } else {
      Logger.error(TAG, "save local anr failed");
    }
  }

  public void report(AnrInfo anrInfo) {
    try {
      Logger.debug(TAG,"ANR detected: " + anrInfo.toString());
      saveLocalAnr(anrInfo);
    }catch (Throwable e){
      Logger.error(TAG,"ANR exception",e);
    }
  }
}
