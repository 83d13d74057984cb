/*
 * Builds and holds the process-wide OpenTelemetry tracing setup and offers static helpers that
 * create spans. init stores the options, builds a tracer provider with two named processors, and
 * registers the resulting SDK globally. The "config-processor" sends ended spans to a
 * ConfigFetcher plus a provider-supplied exporter. The "upload-processor" writes spans to files
 * under the app cache and drains those files through UploadSpanExporter. startRecordedSpan adds
 * session, view, user and network fields to a caller map, then turns the supported value types
 * into span attributes. The static sdk field is shared by every static helper and is usable only
 * after init. Config responses reach the fetcher's listener, which is this object, and are relayed
 * through onEvent to whatever listener requestConfig last stored.
 */
package com.tordenix.rum.android.sdk.otel;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.device.DeviceInfoProvider;
import com.tordenix.rum.android.sdk.export.DiskExporterHelper;
import com.tordenix.rum.android.sdk.export.ExporterProvider;
import com.tordenix.rum.android.sdk.export.ExporterRegistry;
import com.tordenix.rum.android.sdk.export.UploadSpanExporter;
import com.tordenix.rum.android.sdk.info.DeviceInfo;
import com.tordenix.rum.android.sdk.info.OsInfo;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.metrics.SystemMetrics;
import com.tordenix.rum.android.sdk.monitor.SystemMetricsProvider;
import com.tordenix.rum.android.sdk.network.IpConfigUpdater;
import com.tordenix.rum.android.sdk.session.SessionData;
import com.tordenix.rum.android.sdk.text.StringBuilderUtil;
import com.tordenix.rum.android.sdk.trace.ConfigFetcher;
import com.tordenix.rum.android.sdk.trace.NamedProcessorMap;
import com.tordenix.rum.android.sdk.trace.SpanProcessorFactory;
import com.tordenix.rum.android.sdk.view.ViewTracker;
import com.tordenix.rum.core.model.network.NetworkData;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;
import io.opentelemetry.contrib.disk.buffering.SpanFromDiskExporter;
import io.opentelemetry.contrib.disk.buffering.SpanToDiskExporter;
import io.opentelemetry.contrib.disk.buffering.config.StorageConfiguration;
import io.opentelemetry.contrib.disk.buffering.config.TemporaryFileProvider;
import io.opentelemetry.contrib.disk.buffering.internal.files.DefaultTemporaryFileProvider;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import io.opentelemetry.sdk.trace.samplers.Sampler;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements ConfigFetcher.ResponseListener so createTracerProvider can register this object as
 * the fetcher's listener.
 */
public class OtelManager implements ConfigFetcher.ResponseListener {

    public static final String TAG = "AlibabaCloudOTel";

    /**
     * Assigned only in init. spanBuilder, startSpan, getTracerProvider, requestConfig and flushing
     * in startRecordedSpan all dereference it, so they throw NullPointerException before init.
     */
    public static OpenTelemetrySdk sdk;
    /**
     * Holds the most recently constructed object. getInstance returns null until a constructor has
     * run.
     */
    public static OtelManager instance;
    public SdkOptions config;
    /**
     * Target for onEvent; events arriving while it is null are dropped.
     */
    public ConfigFetcher.ResponseListener listener;
    public static Boolean enabled = true;


    public OtelManager() {
        instance = this;
    }

    public static synchronized OtelManager getInstance() {
        return instance;
    }

    public void init(SdkOptions options) {
        Logger.verbose(TAG, "Init otel start");
        System.setProperty("otel.logging.level", "DEBUG");
        // This must precede createTracerProvider, because buildUploadUrl, buildConfigUrl and
        // buildStorageConfig read this field rather than the parameter.
        this.config = options;

        // buildAndRegisterGlobal also sets the global OpenTelemetry instance, which the library
        // allows once per process, so calling init a second time fails there.
        sdk = OpenTelemetrySdk.builder().setTracerProvider(createTracerProvider(options)).buildAndRegisterGlobal();
        Logger.debug(TAG, "Init otel success");
    }

    public final String buildUploadUrl() {
        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance(config.getContext());
        String url = String.format("https://%s%s?pid=%s&deviceId=%s&version=%s", config.getEndpoint(), "/rum/web/v2"
                , config.getAppId(), deviceInfoProvider.getDeviceInfo().getDeviceId(), config.getAppVersion());
        // TextUtils.isEmpty treats null and "" alike, so the workspace parameter appears only for
        // a non-empty value.
        if (!TextUtils.isEmpty(config.getWorkspace())) {
            url += "&workspace=" + config.getWorkspace();
        }
        return url;
    }

    public final String buildConfigUrl() {
        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance(config.getContext());
        // Same host as the upload URL but the "/RUM/config" path; a fixed v value is sent, with
        // the app id as a and the device id as d.
        return String.format("https://%s%s?v=%s&a=%s&d=%s", config.getEndpoint(), "/RUM/config", "20250730",
                config.getAppId(), deviceInfoProvider.getDeviceInfo().getDeviceId());
    }

    public final SdkTracerProvider createTracerProvider(SdkOptions config) {
        // Passing this as the listener is what routes fetched config responses into onEvent.
        ConfigFetcher configExporter = ConfigFetcher.builder()
                .setUrl(buildConfigUrl())
                .setListener(this)
                .addHeader("alr-key", "YOUR_ALR_KEY").build();
        // The upload exporter is a shared instance; its URL and header are set again each time a
        // provider is built.
        UploadSpanExporter uploadExporter = UploadSpanExporter.getInstance();
        uploadExporter.setUrl(buildUploadUrl());
        uploadExporter.addHeader("alr-key", "YOUR_ALR_KEY");

        // SimpleSpanProcessor exports each ended span immediately, one at a time, to both
        // exporters in the composite.
        SimpleSpanProcessor configProcessor =
                SimpleSpanProcessor.builder(SpanExporter
                                .composite(configExporter, ExporterProvider.getExporter()))
                        .build();

        // Ended spans are serialized into files under the storage root from buildStorageConfig.
        SpanToDiskExporter spanToDiskExporter =
                createDiskExporter(uploadExporter, config.getContext());

        // Built from the same storage configuration, so it reads the files the writer above
        // creates. It is also handed to DiskExporterHelper so that code outside the tracer
        // pipeline can drain the disk.
        SpanExporter spanFromDiskExporter = createDiskReaderExporter(uploadExporter, config.getContext());
        DiskExporterHelper.setExporter(spanFromDiskExporter);

        ExporterRegistry.register(this);

        SpanProcessor fileProcessor = SpanProcessorFactory.builder(
                SpanExporter.composite(spanToDiskExporter, ExporterProvider.getExporter()),
                activeSpans -> {
                }
        ).build();

        SpanProcessor exporterProcessor = SpanProcessorFactory.builder(
                SpanExporter.composite(spanFromDiskExporter),
                activeSpans -> {
                }
        ).build();

        NamedProcessorMap map = new NamedProcessorMap();
        map.add("config-processor",  configProcessor);
        // SpanProcessor.composite calls its members in order, so for each span the disk write runs
        // before the disk drain.
        map.add("upload-processor",  SpanProcessor.composite(fileProcessor, exporterProcessor));

        // The always-on sampler records every span, and the resource built below is attached to
        // every span this provider creates.
        return SdkTracerProvider.builder()
                .addSpanProcessor(map)
                .setSampler(Sampler.alwaysOn())
                .addResource(buildResource(config))
                .build();

    }

    public final Resource buildResource(SdkOptions config) {
        // Resource.merge lets the merged-in resource win on equal keys, so the later device, OS
        // and metric attributes override earlier ones of the same name. The attributes builder
        // skips null values, so unset options simply leave their key out.
        Attributes defaultAttributes = Attributes.builder()
                .put("app.id", config.getAppId())
                .put("app.name", config.getAppName())
                .put("app.version", config.getAppVersion())
                .put("app.channel", config.getChannel())
                .put("app.type", config.getAppType())
                .put("app.package", config.getPackageName())
                .put("app.env", config.getEnv())
                .put("app.workspace", config.getWorkspace())
                .build();
        Resource resource = Resource.create(defaultAttributes);
        Attributes specAttributes = Attributes.builder()
                .put("_v", "1.0.5")
                .put("alr.protocol.version", "0.1.0-2025011401")
                .build();
        resource = resource.merge(Resource.create(specAttributes));

        SystemMetrics systemMetrics = SystemMetricsProvider.getMetrics();
        // All four utilization attributes are added only when the metrics object, its CPU part and
        // its memory part are all present; otherwise none of them is added.
        if (systemMetrics != null
                && systemMetrics.getCpu() != null
                && systemMetrics.getMemory() != null) {
            Attributes cpuAttributes = Attributes.builder()
                    .put("system.cpu.utilization", systemMetrics.getCpu().systemUtilization)
                    .put("process.cpu.utilization", systemMetrics.getCpu().processUtilization)
                    .put("system.memory.utilization", systemMetrics.getMemory().getSystemUtilization())
                    .put("process.memory.utilization", systemMetrics.getMemory().processUtilization)
                    .build();
            resource = resource.merge(Resource.create(cpuAttributes));
        }

        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance(config.getContext());

        DeviceInfo device = deviceInfoProvider.getDeviceInfo();
        Attributes deviceAttributes = Attributes.builder()
                .put("device.id", device.getDeviceId())
                .put("device.brand", device.getBrand())
                .put("device.model", device.getModel())
                .put("device.name", device.getName())
                .put("device.arch", device.getArch())
                .put("device.sr", device.getScreenResolution())
                .put("device.type", "mobile")
                .build();
        resource = resource.merge(Resource.create(deviceAttributes));

        // Side effect: the device id is written into the SdkOptions singleton, which is not
        // necessarily the config object passed in.
        SdkOptions.getInstance().setDeviceId(device.getDeviceId());

        OsInfo os = deviceInfoProvider.getOsInfo();
        Attributes osAttributes = Attributes.builder()
                .put("os.build_id", os.getBuildId())
                .put("os.description", os.getDescription())
                .put("os.type", os.getType())
                .put("os.version", os.getVersion())
                .put("os.container", config.getAppName())
                .put("os.container_version", config.getAppVersion())
                .put("android.os.api_level", os.getApiLevel())
                .put("system.uptime", os.getUptime())
                .put("system.language", os.getLanguage())
                .put("os.user_agent", "")
                .put("signal.strength", os.getSignalStrength())
                .build();
        resource = resource.merge(Resource.create(osAttributes));
        // These three optional values are added only when non-null, each as its own
        // single-attribute resource merge.
        if (os.getMemoryLimit() != null) {
            resource = resource.merge(Resource.create(
                    Attributes.builder().put("system.memory.limit", os.getMemoryLimit()).build()));
        }
        if (os.getDiskLimit() != null) {
            resource = resource.merge(Resource.create(
                    Attributes.builder().put("system.disk.limit", os.getDiskLimit()).build()));
        }
        if (os.getBattery() != null) {
            resource = resource.merge(Resource.create(
                    Attributes.builder().put("system.battery", os.getBattery()).build()));
        }

        return resource;
    }

    /**
     * Convenience overload that ends the span immediately and does not flush.
     */
    public static Span startRecordedSpan(String operationTextName, Map<String, Object> fields) {
        return startRecordedSpan(operationTextName, fields, true, false);
    }

    public static Span startRecordedSpan(String operationTextName, Map<String, Object> fields, boolean endSpan) {
        return startRecordedSpan(operationTextName, fields, endSpan, false);
    }

    public static Span startRecordedSpan(String operationTextName
            , Map<String, Object> fields, boolean endSpan, boolean flush) {
        SpanBuilder spanBuilder = spanBuilder(operationTextName);
        // The caller's map is modified in place: missing context keys are added to it, so an
        // unmodifiable map throws UnsupportedOperationException when a key must be added. A null
        // map skips enrichment and attributes entirely.
        if (fields != null) {
            putIfAbsent(fields, "session.id", SessionData.getSessionId());
            putIfAbsent(fields, "view.id", ViewTracker.getViewId());
            putIfAbsent(fields, "view.name", ViewTracker.getViewName());
            putIfAbsent(fields, "user.id", SdkOptions.getInstance().getUserId());
            putIfAbsent(fields, "user.name", SdkOptions.getInstance().getUserName());
            putIfAbsent(fields, "user.tags", SdkOptions.getInstance().getUserTags());
            // Properties are stored as one JSON string because the attribute conversion below
            // accepts no maps.
            putIfAbsent(fields, "properties", JSON.toJSONString(SdkOptions.getInstance().getProperties()));

            NetworkData networkData = IpConfigUpdater.getNetworkData();
            if (networkData != null) {
                putIfAbsent(fields, "net.model", networkData.getConnectionType());
                putIfAbsent(fields, "net.ip", networkData.getLocalAddress());
            }

            AttributesBuilder builder = Attributes.builder();
            // Only Integer, Long, Double, Boolean and String become attributes, with Integer
            // stored as a long attribute. Any other type, including Float, Short and a null value,
            // is logged as a warning and dropped.
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                if (entry.getValue() instanceof Integer) {
                    builder.put(entry.getKey(), (Integer) entry.getValue());
                } else if (entry.getValue() instanceof Long) {
                    builder.put(entry.getKey(), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Double) {
                    builder.put(entry.getKey(), (Double) entry.getValue());
                } else if (entry.getValue() instanceof Boolean) {
                    builder.put(entry.getKey(), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    String value = (String) entry.getValue();
                    // Long strings are cut to their first 1,024,000 characters; for example, a
                    // 2,000,000-character value keeps characters 0 to 1,023,999.
                    if (value != null && value.length() > 1024000) {
                        value = value.substring(0, 1024000);
                    }
                    builder.put(entry.getKey(), value);
                } else {
                    Logger.warning(TAG, StringBuilderUtil.createBuilder("attribute value not support, value: ")
                            .append(entry.getValue())
                            .toString());
                }
            }

            spanBuilder.setAllAttributes(builder.build());
        }
        // The JSON is built before Logger.debug checks the level, so this serialization runs on
        // every call. A null fields map is serialized here too.
        Logger.debug(TAG, StringBuilderUtil.createBuilder("recordEvent attribute value: ")
                .append(JSON.toJSONString(fields))
                .toString());

        Span span = spanBuilder.startSpan();

        // Every span carries its own span id as event_id. This is set after start, because the id
        // exists only once the span is created.
        setStringAttribute(span, "event_id", span.getSpanContext().getSpanId());
        // With endSpan false the caller owns the returned span and must end it. flush is honored
        // only for an ended span, and forceFlush's result is not waited on, so the export may
        // still be running when this returns.
        if (endSpan) {
            endSpan(span);
            if (flush) {
                sdk.getSdkTracerProvider().forceFlush();
            }
        }
        return span;
    }

    /**
     * Reports whether an attribute can be set: false when the span, key or value is null, so the
     * typed setters silently do nothing in those cases.
     */
    public static boolean isAttributeSettable(Span span, String key, Object value) {
        if (span == null) {
            return false;
        }
        if (key == null) {
            return false;
        }
        if (value == null) {
            return false;
        }
        return true;
    }

    public static void setBooleanAttribute(Span span, String key, Boolean value) {
        if (!isAttributeSettable(span, key, value)) {
            return;
        }
        span.setAttribute(key, value);
    }

    public static void setStringAttribute(Span span, String key, String value) {
        if (!isAttributeSettable(span, key, value)) {
            return;
        }
        // Uses the same 1,024,000-character limit as string fields in startRecordedSpan.
        if (value.length() > 1024000) {
            // truncate to 1024000 chars
            value = value.substring(0, 1024000);
        }
        span.setAttribute(key, value);
    }

    /**
     * The presence test uses containsKey, so a key the caller mapped to null is kept as null, and
     * a null value is never inserted.
     */
    public static void putIfAbsent(Map<String, Object> attrs, String key, Object value) {
        if (!attrs.containsKey(key) && value != null) {
            attrs.put(key, value);
        }
    }

    public static void setIntegerAttribute(Span span, String key, Integer value) {
        if (!isAttributeSettable(span, key, value)) {
            return;
        }
        span.setAttribute(key, value);
    }

    public static void setLongAttribute(Span span, String key, Long value) {
        if (!isAttributeSettable(span, key, value)) {
            return;
        }
        span.setAttribute(key, value);
    }

    /**
     * Null-tolerant so callers can end an optional span without checking it first.
     */
    public static void endSpan(Span span) {
        if (span == null) {
            return;
        }
        span.end();
    }

    /**
     * Both disk exporters call this separately, and each call yields the same root,
     * cacheDir/appId, so they share one folder. A null app id makes File use the cache dir itself,
     * and the result of mkdirs is ignored.
     */
    public final StorageConfiguration buildStorageConfig(Context context) {
        String cacheDir = context.getApplicationContext().getCacheDir().getAbsolutePath();
        File cacheFile = new File(cacheDir, config.getAppId());
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        TemporaryFileProvider temporaryFileProvider = DefaultTemporaryFileProvider.getInstance();
        // Limits are 8,388,608 bytes (8 MiB) per file and 209,715,200 bytes (200 MiB) per folder.
        // Writing to a file stops after 5 s and reading starts at 6 s, so a file is never read
        // while still open for writes. Files older than 168 hours (7 days) are not read.
        StorageConfiguration storageConfig = StorageConfiguration.builder()
                .setMaxFileSize(8388608)
                .setMaxFolderSize(209715200)
                .setMaxFileAgeForWriteMillis(TimeUnit.SECONDS.toMillis(5))
                .setMinFileAgeForReadMillis(TimeUnit.SECONDS.toMillis(6))
                .setMaxFileAgeForReadMillis(TimeUnit.HOURS.toMillis(168))
                .setDebugEnabled(OtelConfig.DEBUG)
                .setTemporaryFileProvider(temporaryFileProvider)
                .setRootDir(cacheFile).build();
        return storageConfig;
    }

    /**
     * An IOException becomes an unchecked exception, so a storage failure makes init fail.
     */
    public final SpanToDiskExporter createDiskExporter(SpanExporter exporter, Context context) {
        try {
            return SpanToDiskExporter.create(exporter, buildStorageConfig(context));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public final SpanExporter createDiskReaderExporter(UploadSpanExporter exporter, Context context) {
        try {
            SpanFromDiskExporter spanFromDiskExporter = SpanFromDiskExporter.create(exporter,
                    buildStorageConfig(context));
            // The wrapper ignores the spans it is given and instead drains what is on disk; those
            // spans reach the disk through the writer in fileProcessor.
            return new SpanExporter() {
                @Override
                public CompletableResultCode export(Collection<SpanData> collection) {
                    try {
                        // 604,800 seconds is 7 days, the limit passed to each stored-batch export.
                        long exportTimeoutInSeconds = 604800;
                        // Repeats until exportStoredBatch reports no batch was exported, so one
                        // call may upload many files.
                        while (spanFromDiskExporter.exportStoredBatch(exportTimeoutInSeconds, TimeUnit.SECONDS)) {
                            Logger.verbose(TAG, "export from disk success ");
                        }
                        return CompletableResultCode.ofSuccess();
                    } catch (IOException e) {
                        Logger.error(TAG, "export from disk exception ", e);
                        return CompletableResultCode.ofFailure();
                    }

                }

                @Override
                public CompletableResultCode flush() {
                    try {
                        long exportTimeoutInSeconds = 604800;
                        // Exports at most one stored batch and reports success whether or not a
                        // batch was found.
                        boolean flushed = spanFromDiskExporter.exportStoredBatch(exportTimeoutInSeconds, TimeUnit.SECONDS);
                        if (flushed) {
                            Logger.debug(TAG, "flush disk success ");
                            return CompletableResultCode.ofSuccess();
                        }
                    } catch (IOException e) {
                        Logger.error(TAG, "flush disk exception ", e);
                        return CompletableResultCode.ofFailure();
                    }

                    return CompletableResultCode.ofSuccess();
                }

                @Override
                public CompletableResultCode shutdown() {
                    try {
                        spanFromDiskExporter.shutdown();
                        return CompletableResultCode.ofSuccess();
                    } catch (IOException e) {
                        Logger.error(TAG, "shutdown disk exception ", e);
                        return CompletableResultCode.ofFailure();
                    }
                }
            };
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void requestConfig(ConfigFetcher.ResponseListener listener) {
        // The listener is replaced on every call, and only the latest one receives onEvent
        // callbacks.
        this.listener = listener;

        Tracer tracer = sdk.getTracer("config-client");

        // setNoParent keeps this span out of any trace current on the calling thread. It is ended
        // in finally, so it ends even if adding the event throws.
        Span span = tracer.spanBuilder("alr-config-span")
                .setNoParent()
                .setSpanKind(SpanKind.CLIENT)
                .startSpan();
        try (Scope scope = span.makeCurrent()) {
            span.addEvent("config.request.sent");

        } catch (Exception e) {
            span.recordException(e);
        } finally {
            span.end();
        }


    }

    public static SpanBuilder spanBuilder(String spanName) {
        // Every span created through spanBuilder, startSpan and startRecordedSpan comes from this
        // one fixed tracer name and version.
        return sdk.getTracer("com.tordenix.rum.android", "0.0.0.99-SNAPSHOT")
                .spanBuilder(spanName);
    }

    public static Span startSpan(String spanName) {
        return spanBuilder(spanName).startSpan();
    }

    public static SdkTracerProvider getTracerProvider() {
        return sdk.getSdkTracerProvider();
    }

    @Override
    public void onEvent(String event, String data) {
        // Relays config fetcher events to the listener stored by requestConfig.
        if (listener != null) {
            listener.onEvent(event, data);
        }
    }
}
