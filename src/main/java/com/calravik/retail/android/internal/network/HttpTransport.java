/*
 * Performs an HttpRequest over HttpURLConnection in a background AsyncTask and passes the result
 * to an HttpCallback. sendRequest does the blocking work and catches its exceptions, packing each
 * outcome into a ResponseResult. A 2xx status gives a success with a response, any other status a
 * failure with a response, and an exception a failure with no response. send posts to the main
 * looper, starts the task from there, and onPostExecute picks onSuccess or onFailure from that
 * result.
 */
package com.calravik.retail.android.internal.network;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.AsyncTasks;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Http transport implementation built on HttpUrlConnection.
 * This implementation will call its callback on the main thread.
 */
public final class HttpTransport implements RequestSender {
    private final String version;
    private final String appName;
    /**
     * Both timeouts are in seconds and are multiplied by 1000 when set, giving 30000 ms each.
     */
    private final int readTimeoutSeconds = 30;
    private final int connectTimeoutSeconds = 30;

    public HttpTransport(String version, String appName) {
        this.version = version;
        this.appName = appName;
    }

    /**
     * success is true only for a 2xx status. response is present whenever a status code was read,
     * and error is present when an exception stopped the request.
     */
    protected static class ResponseResult {
        public final boolean success;
        public final Optional<HttpResponse> response;
        public final Optional<Exception> error;

        private ResponseResult(boolean success, Optional<HttpResponse> response, Optional<Exception> error) {
            this.success = success;
            this.response = response;
            this.error = error;
        }
    }

    private ResponseResult sendRequest(HttpRequest request) {
        URL httpRequest;
        HttpURLConnection urlConnection;

        try {
            httpRequest = request.getUri().toURL();
        } catch (IOException e) {
            return new ResponseResult(false, Absent.<HttpResponse>instance(), new Present<Exception>(e));
        }

        try {
            urlConnection = (HttpURLConnection) httpRequest.openConnection();
        } catch (IOException e) {
            return new ResponseResult(false, Absent.<HttpResponse>instance(), new Present<Exception>(e));
        }

        try {
            urlConnection.setRequestMethod(request.getMethod().toString());
            urlConnection.setReadTimeout(readTimeoutSeconds * 1000);
            urlConnection.setConnectTimeout(connectTimeoutSeconds * 1000);

            // An appName of "App" with version "1.2" yields the user agent "App (1.2)".
            urlConnection.setRequestProperty("user-agent", appName + " (" + version + ")");
            urlConnection.setRequestProperty("x-plot-version", version);

            // Caller headers are applied after the fixed ones, and setRequestProperty replaces an
            // existing value, so a header with the same name overrides them.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            if (!request.getCredentials().isEmpty()) {
                HttpRequest.Credentials credentials = request.getCredentials().get();
                String creds = credentials.getUsername() + ":" + credentials.getPassword();
                // NO_WRAP keeps line breaks out of the Base64 value, which must fit on a single
                // header line.
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(creds.getBytes("UTF-8"), Base64.NO_WRAP));
            }

            if (!request.getBody().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE)
                    urlConnection.setDoOutput(true);
                // The body is written before getResponseCode, which is the call that completes the
                // exchange and reads the status.
                urlConnection.setRequestProperty("Content-type", "application/json");
                OutputStream os = urlConnection.getOutputStream();
                os.write(request.getBody().get().getBytes("UTF-8"));
            }

            int respCode = urlConnection.getResponseCode();
            Map<String, List<String>> headers = urlConnection.getHeaderFields();
            InputStream is;
            // For non-2xx codes the body is on the error stream, because getInputStream throws for
            // them. getErrorStream can return null, which leaves responseText empty.
            if (respCode < 200 || respCode >= 300) {
                is = urlConnection.getErrorStream();
            } else {
                is = urlConnection.getInputStream();
            }
            String responseText = "";
            if (is != null) {
                responseText = Streams.readToString(is);
                is.close();
            }
            HttpResponse response = new HttpResponse(respCode, responseText, headers);

            // A non-2xx status is a failure that still carries the response, so EventSender can
            // parse the server's error body.
            if (respCode < 200 || respCode >= 300) {
                return new ResponseResult(false, new Present<HttpResponse>(response), Absent.<Exception>instance());
            }
            return new ResponseResult(true, new Present<HttpResponse>(response), Absent.<Exception>instance());

        } catch (Exception e) {
            // Any exception while configuring, writing or reading becomes a failure with no
            // response.
            return new ResponseResult(false, Absent.<HttpResponse>instance(), new Present<Exception>(e));
        } finally {
            // Runs on every path once the connection is open, including the returns above.
            urlConnection.disconnect();
        }
    }

    @Override
    public final void send(final HttpRequest request, final HttpCallback httpCallback) {
        // The task is started from the main thread, so its result is delivered to the
        // callback on the main thread as well.
        final Looper looper = Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                AsyncTasks.execute(new AsyncTask<Void, Void, ResponseResult>() {
                    @Override
                    protected ResponseResult doInBackground(Void... params) {
                        return sendRequest(request);
                    }

                    @Override
                    protected void onPostExecute(ResponseResult result) {
                        // success is set only together with a present response, so get() here
                        // finds a value.
                        if (result.success) {
                            httpCallback.onSuccess(result.response.get());
                        } else {
                            httpCallback.onFailure(result.response, result.error);
                        }
                    }
                }, new Void[0]);

                handler.removeCallbacks(looper.getThread());
            }
        });
    }
}
