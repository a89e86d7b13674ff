/*
 * Downloads a file over HTTP on an AsyncTask worker thread into the external storage directory,
 * reporting to a DownloadVersionUpgradeInterface callback. onPreExecute, onProgressUpdate and
 * onPostExecute run on the main thread and forward the start, percentage progress and the final
 * outcome. The app name and version given to the constructor are used only to hand back through
 * onDownloadComplete.
 */
package com.solteno.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadVersionUpgrade extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "DownloadVersionUpgrade";

    private Context context;
    private DownloadVersionUpgradeInterface callback;
    private String appName;
    private int version;

    public interface DownloadVersionUpgradeInterface {
        void onDownloadStart();
        void onDownloadComplete(String appName, int version);
        void onDownloadFail();
        void onDownloadProgressUpdate(int progress);
    }

    public DownloadVersionUpgrade(Context context, DownloadVersionUpgradeInterface callback, String appName, int version) {
        this.context = context;
        this.callback = callback;
        this.appName = appName;
        this.version = version;
    }

    @Override
    protected void onPreExecute() {
        callback.onDownloadStart();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // execute must be given two strings, the URL and then a file name resolved against the
        // external storage directory; passing fewer throws here.
        String fileUrl = params[0];
        File file = new File(Environment.getExternalStorageDirectory(), params[1]);

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(fileUrl).openConnection();
            urlConnection.setUseCaches(false);
            // Connecting and each read give up after 5 seconds, surfacing as an IOException that
            // ends in onDownloadFail.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();

            // Any status other than 200 counts as failure and returns before the output file is
            // opened.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download of " + fileUrl + " failed: HTTP " + urlConnection.getResponseCode());
                return false;
            }

            // Is -1 when the server sends no length; progress is then never published.
            int contentLength = urlConnection.getContentLength();
            try (InputStream inputStream = urlConnection.getInputStream();
                 OutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                long total = 0;
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                    total += len;
                    // Computed in long arithmetic: 2048 bytes of 4096 give 2048 * 100 / 4096 = 50.
                    if (contentLength > 0) {
                        publishProgress((int) (total * 100 / contentLength));
                    }
                }
            }

            Log.d(TAG, "downloaded " + fileUrl + " to " + file.getPath());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "download of " + fileUrl + " failed", e);
            return false;
        } finally {
            // Runs on every exit path, after the try-with-resources block has closed both streams.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.onDownloadProgressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            callback.onDownloadComplete(appName, version);
        } else {
            callback.onDownloadFail();
        }
    }
}
