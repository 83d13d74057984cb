/*
 * Records each OkHttp 2 call as a RUM resource. For a URL the handler does not ignore, it starts a
 * resource under a fresh id, may inject trace headers for that resource's span, and proceeds down
 * the chain. It then stores request and response details and timings under the id and stops the
 * resource. The ResourceManager singleton connects start, params, net status and stop through the
 * shared resourceId. Ignored URLs pass straight through with no record and no headers.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import android.net.Uri;

import com.tordenix.rum.android.sdk.clock.ClockSync;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.resource.HeaderResult;
import com.tordenix.rum.android.sdk.resource.ResourceUrlHandler;
import com.tordenix.rum.android.sdk.trace.TraceHeaderInjector;
import com.tordenix.rum.android.sdk.util.AssetReader;
import com.tordenix.rum.android.sdk.util.ExceptionUtils;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.opentelemetry.api.trace.Span;

import java.io.IOException;

/**
 * Application interceptor that records each OkHttp 2 call as a RUM resource and can add trace
 * headers. The timing fields are instance state, written at the end of intercept and read back by
 * buildNetStatus while the interceptor is locked, so calls that share it keep their own timings.
 */
public class OkHttp2ResourceInterceptor implements Interceptor {

    public final static String TAG = "Okhttp2ResourceInterceptor";

    public final ResourceUrlHandler resourceUrlHandler;

    /**
     * -1 marks a timing that was not measured. The dns, tcp and ssl times are never set here: an
     * application interceptor does not see those phases.
     */
    public long fetchStartTime = -1L;
    public long requestStartTime = -1L;
    public long responseStartTime = -1L;
    public long responseEndTime = -1L;
    public long dnsEndTime = -1L;
    public long dnsStartTime = -1L;
    public long sslEndTime = -1L;
    public long sslStartTime = -1L;
    public long tcpStartTime = -1L;
    public long tcpEndTime = -1L;

    public OkHttp2ResourceInterceptor(ResourceUrlHandler resourceUrlHandler) {
        this.resourceUrlHandler = resourceUrlHandler;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request original = chain.request();
        String url = original.url().toString();
        // The ignore check comes before an id is made, so an ignored call creates no span and no
        // resource.
        boolean isIgnore = resourceUrlHandler.shouldIgnore(url);
        if (isIgnore) {
            Logger.debug(TAG, "%s, ignore by ResourceUrlHandler", url);
            return chain.proceed(original);
        }

        String resourceId = AssetReader.generateId();
        Logger.verbose(TAG, "intercept id: %s", resourceId);
        Span span = ResourceManager.getInstance().startResource(resourceId, original.url().toString());
        HeaderResult headerResult = resourceUrlHandler.resolveHeaders(url);
        final Request request;

        if (headerResult.enabled) {
            // The adapter lets TraceHeaderInjector build a new Request without knowing OkHttp 2
            // types. addHeader appends, so a header of the same name already on the request is
            // kept next to the injected one.
            request = TraceHeaderInjector.inject(original, Uri.parse(original.urlString()),
                    span, headerResult.headerConfig, new TraceHeaderInjector.RequestAdapter() {
                        @Override
                        public <T> T createBuilder() {
                            return (T) original.newBuilder();
                        }

                        @Override
                        public <T> void set(T builder, String name, String value) {
                            ((Request.Builder) builder).addHeader(name, value);
                        }

                        @Override
                        public <T> T build(T builder) {
                            return (T) ((Request.Builder) builder).build();
                        }
                    });
        } else {
            // When header injection is disabled, the resource is still recorded, and the request
            // goes out unchanged.
            request = original;
        }

        // Both start times are taken back to back before proceed, so they differ only by the gap
        // between the two clock reads.
        long fetchStart = ClockSync.monotonicNanos();
        long requestStart = ClockSync.monotonicNanos();

        Response response = null;
        IOException ioException = null;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            ioException = e;
            if (isIgnore) {
                throw new IOException(ioException);
            }
        }

        // Both end times are taken once proceed returns, either with a response or with an
        // exception. That happens before the caller reads the response body, so body transfer time
        // is not included.
        long responseStart = ClockSync.monotonicNanos();
        long responseEnd = ClockSync.monotonicNanos();
        NetStatusBean netStatus;
        synchronized (this) {
            fetchStartTime = fetchStart;
            requestStartTime = requestStart;
            responseStartTime = responseStart;
            responseEndTime = responseEnd;
            netStatus = buildNetStatus(request);
        }

        // On failure, response is null and buildResourceParams takes its error branch.
        ResourceParams params = buildResourceParams(request, response, ioException);
        ResourceManager.getInstance().setResourceParams(resourceId, params);
        ResourceManager.getInstance().setNetStatus(resourceId, netStatus);
        // The resource is stopped only after its params and net status are stored under the same
        // id.
        ResourceManager.getInstance().stopResource(resourceId);

        // The original failure is rethrown, so callers can tell a timeout from an unknown host.
        if (ioException != null) {
            throw ioException;
        }

        return response;
    }

    public final ResourceParams buildResourceParams(Request request, Response response, IOException exception) throws IOException {
        String url = request.url().toString();
        ResourceParams params = new ResourceParams();
        params.url = url;
        params.requestHeader = request.headers().toString();
        params.resourceMethod = request.method();
        params.requestHeaderMap = request.headers().toMultimap();

        // A null exception means proceed returned normally, so response is non-null here.
        if (exception == null) {
            params.responseHeader = response.headers().toString();
            params.responseHeaderMap = response.headers().toMultimap();

            params.responseContentType = response.header("Content-Type");
            params.responseConnection = response.header("Connection");
            params.responseContentEncoding = response.header("Content-Encoding");
            String contentLength = response.header("Content-Length");
            // A missing Content-Length, as on a chunked response, is recorded as 0. A value that
            // is not a decimal number makes Long.parseLong throw NumberFormatException.
            params.responseContentLength = Long.parseLong(contentLength != null ? contentLength : "0");
            // The status code is set only on success; a failed call keeps the ResourceParams
            // default.
            params.resourceStatus = response.code();
        } else {
            // On failure, only the error stack and message are filled; no response fields are set.
            params.requestErrorStack = ExceptionUtils.getStackTrace(exception);
            params.requestErrorMsg = ExceptionUtils.getMessage(exception);
        }
        return params;
    }

    public final NetStatusBean buildNetStatus(Request request) {
        NetStatusBean netStatusBean = new NetStatusBean();
        netStatusBean.requestHost = request.url().getHost();
        netStatusBean.requestPort = request.httpUrl().port();
        // These fields are instance state shared by every call through this interceptor, so this
        // must run while intercept holds the lock on this, right after writing them.
        netStatusBean.fetchStartTime = fetchStartTime;
        netStatusBean.responseStartTime = responseStartTime;
        netStatusBean.responseEndTime = responseEndTime;
        netStatusBean.dnsEndTime = dnsEndTime;
        netStatusBean.dnsStartTime = dnsStartTime;
        netStatusBean.sslEndTime = sslEndTime;
        netStatusBean.sslStartTime = sslStartTime;
        netStatusBean.tcpStartTime = tcpStartTime;
        netStatusBean.tcpEndTime = tcpEndTime;
        netStatusBean.requestStartTime = requestStartTime;
        return netStatusBean;
    }
}
