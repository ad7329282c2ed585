/*
 * Sends HTTP requests through HttpURLConnection inside a task given to
 * ThreadLoopUtils.poolExecutor(), and reports the outcome to an HttpResponseListener. Every public
 * get and post overload funnels into requestHandle. The overloads differ only in where params go
 * (query string or form body), whether a raw body is sent, and whether the default Content-Type is
 * form-encoded or JSON. handleRequest reads timeouts and a logging switch from
 * SharedPreferencesUtil, sends the request, reads the whole response as text, and throws on any
 * status other than 200. requestHandle then turns returned text into onSuccess and any exception
 * into onFail.
 */
package com.bravitor.common.util.http;

import android.util.Log;

import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpUrlConnectionUtil {

    /**
     * Fallback timeouts in milliseconds, used when the stored HTTP_CONNECT_TIME or HTTP_READ_TIME
     * value is zero or negative.
     */
    private static final int CONNECT_TIME_OUT = 2000;
    private static final int READ_TIME_OUT = 10000;

    public static void get(String url, HttpResponseListener listener) {
        get(url, null, null, listener);
    }

    public static void get(String url, Map<String, Object> params, HttpResponseListener listener) {
        get(url, params, null, listener);
    }

    public static void get(String url, Map<String, Object> params, Map<String, Object> headers, HttpResponseListener listener) {
        requestHandle("GET", url, params, null, headers, true, listener);
    }


    /**
     * Params go into the query string even though the method is POST, and no body is sent.
     */
    public static void postWithUrlEncodeInParam(String url, Map<String, Object> params, HttpResponseListener listener) {
        postWithUrlEncodeInParam(url, params, null, listener);
    }

    public static void postWithUrlEncodeInParam(String url, Map<String, Object> params, Map<String, Object> headers,
            HttpResponseListener listener) {
        requestHandle("POST", url, params, null, headers, true, listener);
    }

    public static void postWithUrlEncodeInBody(String url, Map<String, Object> params, HttpResponseListener listener) {
        postWithUrlEncodeInBody(url, params, null, listener);
    }

    public static void postWithUrlEncodeInBody(String url, Map<String, Object> params, Map<String, Object> headers,
            HttpResponseListener listener) {
        // Params are formatted into the body by ObjectUtil.formatParam(false, ...) instead of the
        // URL, which is used as given.
        requestHandle("POST", url, null, ObjectUtil.formatParam(false, params), headers, true, listener);
    }

    public static void postWithJsonInBody(String url, String body, HttpResponseListener listener) {
        postWithJsonInBody(url, null, body, null, listener);
    }

    public static void postWithJsonInBody(String url, Map<String, Object> params, String body, HttpResponseListener listener) {
        postWithJsonInBody(url, params, body, null, listener);
    }

    public static void postWithJsonInBody(String url, Map<String, Object> params, String body, Map<String, Object> headers,
            HttpResponseListener listener) {
        // With isUrlEncode false, the default Content-Type becomes application/json; params still
        // go into the query string and the body is sent unchanged.
        requestHandle("POST", url, params, body, headers, false, listener);
    }


    private static void requestHandle(String method, String url, Map<String, Object> params, String body, Map<String, Object> headers, boolean isUrlEncode, HttpResponseListener listener) {
        // Everything, including onStart, runs inside the task handed to this executor, so the
        // listener is called from within that task rather than by the caller.
        ThreadLoopUtils.poolExecutor().execute(() -> {
            // A null listener is allowed: the request still runs and its outcome is simply
            // dropped.
            boolean nonNullListener = ObjectUtil.isNotNull(listener);
            try {
                if (nonNullListener) {
                    // onStart sits inside the try, so an exception from it skips the request and
                    // is reported as onFail with code 500.
                    listener.onStart();
                }

                // param append to url
                String urlStr = appendParamsToUrl(url, params);

                // body
                String bodyStr = ObjectUtil.toStr(body);

                // headers
                Map<String, Object> headersMap = handleContentType(headers, isUrlEncode);

                // handle request
                String result = handleRequest(method, urlStr, bodyStr, headersMap);
                if (nonNullListener) {
                    listener.onSuccess(result);
                }
            } catch (HttpRequestException e) {
                if (nonNullListener) {
                    listener.onFail(e.getCode(), e.getMessage());
                }
            } catch (Exception e) {
                if (nonNullListener) {
                    listener.onFail(500, e.getMessage());
                }
            }
        });
    }

    /**
     * A blank URL or empty params leaves the URL unchanged. Otherwise, "h/p?a=1" gets "&" plus the
     * formatted params, and "h/p" gets "?" plus them.
     */
    private static String appendParamsToUrl(String url, Map<String, Object> params) {
        if (ObjectUtil.isNotBlank(url) && ObjectUtil.isNotEmpty(params)) {
            url += (url.contains("?") ? "&" : "?") + ObjectUtil.formatParam(params);
        }
        return url;
    }

    /**
     * Copies the caller's headers into a fresh ordered map and adds a Content-Type only when none
     * exists under that exact key. The lookup is case-sensitive, so a differently spelled key ends
     * up alongside the default.
     */
    private static Map<String, Object> handleContentType(Map<String, Object> headers, boolean isUrlEncode) {
        Map<String, Object> headersMap = new LinkedHashMap<>();
        if (ObjectUtil.isNotEmpty(headers)) {
            headersMap.putAll(headers);
        }
        headersMap.putIfAbsent("Content-Type", isUrlEncode ? "application/x-www-form-urlencoded" : "application/json");
        return headersMap;
    }

    private static String handleEmptyScheme(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "http://" + url;
        }
        return url;
    }

    /**
     * Performs one blocking request and returns the body text. Throws HttpRequestException for any
     * status other than 200, and rethrows every other exception after logging it.
     */
    private static String handleRequest(String method, String urlStr, String body, Map<String, Object> headers) throws Exception {
        boolean httpPrintLog = SharedPreferencesUtil.getBooleanValue("HTTP_PRINT_LOG", false);
        // Stored values of zero or below fall back to the constants, so a timeout of 0 (an
        // unlimited wait for HttpURLConnection) is never set.
        int connectTimeOut = SharedPreferencesUtil.getIntValue("HTTP_CONNECT_TIME");
        if (connectTimeOut <= 0) {
            connectTimeOut = CONNECT_TIME_OUT;
        }
        int readTimeOut = SharedPreferencesUtil.getIntValue("HTTP_READ_TIME");
        if (readTimeOut <= 0) {
            readTimeOut = READ_TIME_OUT;
        }

        long startTime = System.currentTimeMillis();
        HttpURLConnection conn = null;
        // These start empty or null so the error log can still describe a request that failed
        // before any response arrived.
        String info = "";
        Integer responseCode = null;
        Map<String, List<String>> reqHeadersMap = null;
        Map<String, List<String>> resHeadersMap = null;
        try {
            URL url = new URL(handleEmptyScheme(urlStr));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeOut);
            conn.setReadTimeout(readTimeOut);
            // 请求头
            if (ObjectUtil.isNotEmpty(headers)) {
                for (Map.Entry<String, Object> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), ObjectUtil.toStr(entry.getValue()));
                }
            }
            // Captured before the body is written or connect is called, because URLConnection
            // refuses to return request properties once connected.
            reqHeadersMap = conn.getRequestProperties();
            //  组装请求参数
            if (ObjectUtil.isNotBlank(body)) {
                // Output must be enabled before getOutputStream, and opening that stream connects,
                // so headers have to be set before this point.
                conn.setDoOutput(true);
                try (OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream())) {
                    out.write(body);
                    out.flush();
                }
            }
            // Has no effect when writing the body already connected; for requests without a body
            // it opens the connection here.
            conn.connect();
            responseCode = conn.getResponseCode();
            // Only 200 counts as success, so statuses like 201 or 204 also take the error path.
            boolean isError = responseCode != HttpURLConnection.HTTP_OK;
            InputStream is;
            // For an error status the error stream is preferred; when it is null, the normal input
            // stream is read instead.
            if (isError) {
                // only fall back to the input stream when there is no error stream
                InputStream errorStream = conn.getErrorStream();
                is = errorStream != null ? errorStream : conn.getInputStream();
            } else {
                is = conn.getInputStream();
            }
            StringBuilder builder = new StringBuilder();
            String line;
            // 获取返回的数据
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                info = builder.toString();
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            resHeadersMap = conn.getHeaderFields();

            // strip the status line (header with null key) if it shows up at either end of the body
            String statusLine = ObjectUtil.first(resHeadersMap.get(null));
            if (ObjectUtil.isNotBlank(info) && ObjectUtil.isNotBlank(statusLine)) {
                if (info.endsWith(statusLine)) {
                    info = info.substring(0, info.length() - statusLine.length());
                } else if (info.startsWith(statusLine)) {
                    info = info.substring(statusLine.length());
                }
            }
            // The error body has been read and trimmed but is not returned; it only appears in the
            // log written by the catch below.
            if (isError) {
                throw new HttpRequestException(responseCode, conn.getResponseMessage());
            }
            // Successful requests are logged only when HTTP_PRINT_LOG is true.
            if (httpPrintLog) {
                Log.i("HTTP_YD", collectContext(startTime, method, urlStr, body, reqHeadersMap, responseCode, resHeadersMap, info));
            }
            return info;
        } catch (Exception e) {
            // Failures are always logged: with full context when HTTP_PRINT_LOG is true, and
            // otherwise with method, URL and whatever body text was read.
            if (httpPrintLog) {
                Log.e("HTTP_YD", collectContext(startTime, method, urlStr, body, reqHeadersMap, responseCode, resHeadersMap, info), e);
            } else {
                Log.e("HTTP_YD", String.format("request(%s %s) error:(%s)", method, urlStr, info), e);
            }
            throw e;
        } finally {
            if (conn != null) {
                // Runs on every path, after the catch has logged and before any exception leaves
                // the method.
                conn.disconnect();
            }
        }
    }

    /**
     * Renders each header as <key : v1,v2> with no separator between entries; the status line's
     * null key prints as "null".
     */
    private static String headerInfo(Map<String, List<String>> headerMap) {
        List<String> headerInfo = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : headerMap.entrySet()) {
            headerInfo.add("<" + header.getKey() + " : " + String.join(",", header.getValue()) + ">");
        }
        return String.join("", headerInfo);
    }

    /**
     * Builds a single line such as HttpUrlConnection => [start -> end] (GET url) req[header(...)
     * body(...)], res[200 header(...) return(...)], leaving out empty parts. endTime is taken
     * here, so the span includes reading the body.
     */
    private static String collectContext(long startTime, String method, String urlStr, String body, Map<String, List<String>> reqHeadersMap, Integer responseCode, Map<String, List<String>> resHeadersMap, String returnData) {
        StringBuilder context = new StringBuilder();
        long endTime = System.currentTimeMillis();
        context.append("HttpUrlConnection => ");
        context.append("[").append(formatDateTimeMs(new Date(startTime))).append(" -> ").append(formatDateTimeMs(new Date(endTime))).append("] ");
        context.append("(").append(method).append(" ").append(urlStr).append(")");

        context.append(" ").append("req[");
        boolean header = false;
        if (ObjectUtil.isNotEmpty(reqHeadersMap)) {
            context.append("header").append("(").append(headerInfo(reqHeadersMap)).append(")");
            header = true;
        }
        if (ObjectUtil.isNotBlank(body)) {
            if (header) {
                context.append(" ");
            }
            context.append("body").append("(").append(body).append(")");
        }
        context.append("]");

        context.append(", ").append("res[");
        if (ObjectUtil.isNotNull(responseCode)) {
            context.append(responseCode);
        }
        if (ObjectUtil.isNotEmpty(resHeadersMap)) {
            // A space is added only when something already follows "res[", so a missing response
            // code yields "res[header(" with no leading space.
            if (!context.toString().endsWith("[")) {
                context.append(" ");
            }
            context.append("header").append("(").append(headerInfo(resHeadersMap)).append(")");
        }
        if (ObjectUtil.isNotBlank(returnData)) {
            if (!context.toString().endsWith("[")) {
                context.append(" ");
            }
            context.append("return").append("(").append(returnData).append(")");
        }
        context.append("]");
        return context.toString();
    }

    private static String formatDateTimeMs(Date date) {
        // A new formatter per call means concurrent requests never share a SimpleDateFormat, which
        // is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(date);
    }

}
