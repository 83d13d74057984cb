/*
 * Helpers for OkHttp 2 requests. One resolves a body's charset with a UTF-8 fallback. The other
 * builds an identifying string from a request's method and URL, plus the body's content type and
 * length when it has a body.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import com.tordenix.rum.android.sdk.logging.Logger;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OkHttp2Utils {

    public static String tag = "OkHttp2Utils";

    /**
     * Get the charset for a okhttp2 request media type
     */
    public static Charset getCharset(MediaType contentType) {
        // charset(UTF_8) returns UTF-8 when the media type has no charset parameter; the next line
        // covers a null result.
        Charset charset = contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
        return charset != null ? charset : StandardCharsets.UTF_8;
    }

    public static String identifyRequest(Request request) {
        String method = request.method();
        String url = request.url().toString();
        RequestBody body = request.body();

        if (body != null && body != RequestBody.create(null, new byte[0])) {
            long length = 0L;
            try {
                // If contentLength throws, the length stays 0. OkHttp 2 returns -1 for an unknown
                // length, and that value appears in the key as is.
                length = body.contentLength();
            } catch (IOException e) {
                Logger.warning(tag, "identifyRequest get content length failed, err: %s", e.getMessage());
            }

            MediaType contentType = body.contentType();
            String type = contentType != null ? contentType.toString() : "";
            return method + "_" + url + "_" + type + "_" + length;
        }

        return method + "_" + url;
    }
}
