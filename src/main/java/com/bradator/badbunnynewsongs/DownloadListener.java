package com.bradator.badbunnynewsongs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a live stream's server for its status in the background. execute takes the stream's URL;
 * the status is read from /status.json on the same host and port and handed to the callback on
 * the main thread.
 */
class DownloadListener extends TrackInfoLoader<String, ResolvedSource> {
    /**
     * The stream URL cannot be turned into a status URL.
     */
    static final int ERROR_BAD_URL = -1;
    /**
     * The server could not be reached or the connection broke.
     */
    static final int ERROR_CONNECTION = -2;
    /**
     * The server answered with something that is not a status.
     */
    static final int ERROR_BAD_STATUS = -3;

    /**
     * onError gets the stream's URL as error and a status code: the HTTP response code when the
     * server refused the request, else ERROR_BAD_URL (-1), ERROR_CONNECTION (-2) or
     * ERROR_BAD_STATUS (-3). -1 and -3 do not change on a retry, -2 and HTTP codes may.
     */
    interface Callback {
        void onLoaded(ResolvedSource source);

        void onError(String error, int statusCode);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;
    private String streamUrl;
    private int statusCode;

    DownloadListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ResolvedSource doInBackground(String... urls) {
        streamUrl = urls[0];
        URL statusUrl;
        try {
            statusUrl = new URL(new URL(streamUrl), "/status.json");
        } catch (MalformedURLException e) {
            statusCode = ERROR_BAD_URL;
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                statusCode = responseCode;
                return null;
            }

            JSONObject status = new JSONObject(readText(connection.getInputStream()));
            return new ResolvedSource(status.getInt("online"), status.getInt("listeners"), status.getInt("total"),
                    status.getInt("peak"), status.getInt("max"), status.getInt("bitrate"), status.optString("title"));
        } catch (JSONException e) {
            statusCode = ERROR_BAD_STATUS;
            return null;
        } catch (IOException e) {
            statusCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ResolvedSource source) {
        if (source != null) {
            callback.onLoaded(source);
        } else {
            callback.onError(streamUrl, statusCode);
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
