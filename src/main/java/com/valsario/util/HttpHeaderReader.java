package com.valsario.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpHeaderReader {
    private final Map<String, List<String>> mHeaderFields;

    public HttpHeaderReader(Map<String, List<String>> headerFields) {
        mHeaderFields = new LinkedHashMap<>();

        if (headerFields != null)
            mHeaderFields.putAll(headerFields);
    }

    public long getContentLength() {
        long contentLength = -1;

        List<String> contentLengthList = mHeaderFields.get("Content-Length");

        if (contentLengthList != null && !contentLengthList.isEmpty())
            contentLength = Long.valueOf(contentLengthList.get(0));

        return contentLength;
    }

    public List<String> getCookies() {
        return mHeaderFields.get("Set-Cookie");
    }
}
