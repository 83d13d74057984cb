/*
 * Connects OkHttp 2 network capture to request creation. onInstall publishes this service in a
 * static field, onUninstall clears it, and callIfCapturing routes call creation through whichever
 * instance is published. newCallWithInterceptor puts one OkHttp2ResourceInterceptor at the head of
 * a client's application interceptors and then creates the call. When no service is installed,
 * callIfCapturing returns null and leaves call creation to the caller.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import com.tordenix.rum.android.sdk.config2.CaptureConfig;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.pipeline.BaseCaptureService;
import com.tordenix.rum.android.sdk.resource.DefaultResourceUrlHandler;
import com.tordenix.rum.android.sdk.resource.ResourceUrlHandler;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.List;

public class OkHttp2CaptureService extends BaseCaptureService {

    public final static String TAG = "CaptureOkHttp2Service";

    public final OkHttp2CapturePipeline okHttp2Pipeline;

    public static OkHttp2CaptureService create(SdkOptions sdk, OtelManager otel) {
        return new OkHttp2CaptureService(sdk, otel, new OkHttp2CapturePipeline(sdk, otel));
    }

    /**
     * Non-null only between onInstall and onUninstall.
     */
    public static OkHttp2CaptureService instance;

    public static Call callIfCapturing(OkHttpClient client, Request request) {
        OkHttp2CaptureService service = OkHttp2CaptureService.instance;
        if (service == null) {
            return null;
        }

        return service.newCallWithInterceptor(client, request);
    }

    public OkHttp2CaptureService(SdkOptions sdk, OtelManager otel, ICapturePipeline<?> pipeline) {
        super(sdk, otel, pipeline);
        // Throws ClassCastException if pipeline is any other type; create always passes an
        // OkHttp2CapturePipeline.
        this.okHttp2Pipeline = (OkHttp2CapturePipeline) pipeline;
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        OkHttp2CaptureService.instance = null;
    }

    @Override
    public void onInstall(CaptureConfig config) {
        OkHttp2CaptureService.instance = this;
    }

    @Override
    public String getAlias() {
        return "network";
    }

    @Override
    public String getName() {
        return "okhttp2";
    }

    /**
     * Synchronized so that two threads preparing calls on the same client cannot both find no
     * interceptor and each add one.
     */
    public final synchronized Call newCallWithInterceptor(OkHttpClient client, Request request) {
        boolean addInterceptor = true;
        List<Interceptor> interceptors = client.interceptors();
        // The check is by type, so an interceptor added by an earlier call, or by any other
        // service instance, is reused.
        for (Interceptor interceptor : interceptors) {
            if (interceptor instanceof OkHttp2ResourceInterceptor) {
                addInterceptor = false;
                Logger.debug(TAG, "Skip OkHttp2ResourceInterceptor setting");
                break;
            }
        }

        if (addInterceptor) {
            ResourceUrlHandler resourceHandler = new DefaultResourceUrlHandler(sdk);
            // This changes the client's own list, so every later call on that client is captured.
            // Index 0 makes the interceptor run first: it times and records everything later
            // interceptors and the network do, and they receive the request with any trace
            // headers.
            client.interceptors().add(0, new OkHttp2ResourceInterceptor(resourceHandler));
        }

        return client.newCall(request);
    }
}
