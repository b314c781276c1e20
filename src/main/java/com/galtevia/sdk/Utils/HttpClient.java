/*
 * Sends GET and POST requests on a new background thread per call and reports the outcome through
 * a NetworkCallback. Both methods follow the same flow. They open the connection with a 6-second
 * connect timeout and a 10-second read timeout, treat only HTTP 200 as success and pass the whole
 * body to onFinish. Any other status or any exception goes to onError. The calling thread returns
 * at once and both callbacks run on the worker thread, so callers that touch UI need to switch
 * threads themselves.
 */
package com.galtevia.sdk.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    public static void httpGet(final String url, final NetworkCallback callback) {

        // A fresh thread per request means no pooling or ordering: two calls made back to back may
        // finish in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConn = null;
                try {
                    httpURLConn = (HttpURLConnection)new URL(url).openConnection();
                    httpURLConn.setRequestMethod("GET");
                    httpURLConn.setConnectTimeout(6000);
                    httpURLConn.setReadTimeout(10000);
                    httpURLConn.connect();
                    int res_code = httpURLConn.getResponseCode();
                    // Only 200 counts as success; a 201 or 204 goes to onError with a generic
                    // "Connection Failed" message that carries no status code.
                    if (res_code == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = httpURLConn.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer buffer = new StringBuffer();
                        String tmp;
                        // readLine drops line terminators, so a multi-line body reaches onFinish
                        // with its lines joined without separators.
                        while ((tmp = bufferedReader.readLine()) != null) {
                            buffer.append(tmp);
                        }

                        bufferedReader.close();
                        inputStream.close();
                        // A null callback is allowed; the request still runs and the result is
                        // discarded.
                        if (callback != null) {
                            callback.onFinish(buffer.toString());
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.onError(new Exception("Connection Failed"));
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
                finally {
                    // disconnect runs on every path, including after an exception.
                    if (httpURLConn != null) {
                        httpURLConn.disconnect();
                    }
                }
            }
        }).start();

    }

    /**
     * Same flow as httpGet, with the JSON string sent as the request body.
     */
    public static void httpPost(final String url, final String json, final NetworkCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConn = null;
                try {
                    httpURLConn = (HttpURLConnection)new URL(url).openConnection();
                    // Headers and the doOutput flag are set before connect, because the connection
                    // rejects those changes once it is open.
                    httpURLConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    httpURLConn.setRequestMethod("POST");
                    httpURLConn.setConnectTimeout(6000);
                    httpURLConn.setReadTimeout(10000);
                    httpURLConn.setUseCaches(false);
                    httpURLConn.setDoInput(true);
                    httpURLConn.setDoOutput(true);
                    httpURLConn.connect();
                    // An empty json string sends no body; a null one throws here and is reported
                    // through onError.
                    if (json.length() > 0) {
                        OutputStream outputStream = httpURLConn.getOutputStream();
                        byte[] writeBytes = json.getBytes();
                        outputStream.write(writeBytes);
                        outputStream.flush();
                        outputStream.close();
                    }
                    int res_code = httpURLConn.getResponseCode();
                    if (res_code == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = httpURLConn.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer buffer = new StringBuffer();
                        String tmp;
                        while ((tmp = bufferedReader.readLine()) != null) {
                            buffer.append(tmp);
                        }

                        bufferedReader.close();
                        inputStream.close();
                        if (callback != null) {
                            callback.onFinish(buffer.toString());
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.onError(new Exception("Connection Failed"));
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
                finally {
                    if (httpURLConn != null) {
                        httpURLConn.disconnect();
                    }
                }
            }
        }).start();

    }
}
