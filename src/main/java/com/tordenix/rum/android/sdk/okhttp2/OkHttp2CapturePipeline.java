/*
 * A pipeline type for OkHttp 2 capture that adds nothing to CapturePipeline; OkHttp2CaptureService
 * casts the pipeline it receives to this type.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.pipeline.CapturePipeline;

public class OkHttp2CapturePipeline extends CapturePipeline {

    public OkHttp2CapturePipeline(SdkOptions sdk, OtelManager otel) {
        super(sdk, otel);
    }
}
