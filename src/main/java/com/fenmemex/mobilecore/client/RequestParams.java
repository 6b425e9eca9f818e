/*
 * Collects query parameters in an OkHttp URL builder and renders them as an encoded query string.
 * A scheme and host are set because HttpUrl.Builder.build requires them; format returns only the
 * query part.
 */
package com.fenmemex.mobilecore.client;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestParams {

    private final HttpUrl.Builder builder;

    public RequestParams() {
        builder = new HttpUrl.Builder().scheme("http").host("host");
    }

    public RequestParams setParameter(String name, int value) {
        return setParameter(name, String.valueOf(value));
    }

    public RequestParams setParameter(String name, String value) {
        // Removing the name first makes setParameter replace any earlier value, so each name
        // appears once.
        builder.removeAllQueryParameters(name);
        builder.addQueryParameter(name, value);
        return this;
    }

    public String format() {
        return builder.build().encodedQuery();
    }

    public RequestBody toRequestBody() {
        MediaType mediaType = MediaType.parse("application/json");
        return RequestBody.create(mediaType, format());
    }
}
