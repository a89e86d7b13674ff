/*
 * Checks a remote server for a newer build of the app, then downloads it and offers it for
 * install. checkForUpdate needs external storage permission. It compares the installed
 * versionCode, read once in the constructor, with a plain-text version number fetched over HTTP.
 * When the server's number is higher, it starts a DownloadVersionUpgrade for the file
 * "<name>_Admin_<version>.apk". The download callbacks move uState between Current and
 * Downloading, and on completion they hand the saved file to the package installer.
 */
package com.solteno.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.solteno.permission.Permission;
import com.galdavex.netcab.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ApplicationUpdater {
    private static String TAG = "ApplicationUpdater";

    private Context _ctx;
    /**
     * The host is joined to the name with no separator, so any slash between them has to be in the
     * host string itself.
     */
    private String updateServerHost;
    private String updateServerName;
    private int serverVersion;
    private int applicationVersion;

    /**
     * A new download starts only while this is Current. onDownloadStart sets Downloading, and
     * completion or failure returns it to Current.
     */
    private UpdateState uState;
    private boolean isCheckingForUpdate;

    public ApplicationUpdater(Context a_ctx) {
        _ctx = a_ctx;
        updateServerHost = _ctx.getResources().getString(R.string.update_server_host);
        updateServerName = _ctx.getResources().getString(R.string.update_server_name);
        uState = UpdateState.Current;
        // Read once; 0 if the package info can't be read, which disables updating in
        // checkForUpdate.
        applicationVersion = getVersion();
    }

    public void checkForUpdate() {
        Permission permission = new Permission(_ctx);
        // Without the permission, this call only requests it and checks nothing, so checkForUpdate
        // has to be called again after the user grants it.
        if (permission.checkExternalStoragePermission()) {
            if (!isCheckingForUpdate) {
                isCheckingForUpdate = true;

                // Blocks the calling thread for the HTTP request, up to the 5-second connect and
                // read timeouts.
                serverVersion = getServerVersion();
                // A 0 on either side means unknown, so nothing happens. Example: installed 41 and
                // server 42 downloads "<name>_Admin_42.apk"; installed 42 and server 42 does
                // nothing.
                if (applicationVersion > 0 && serverVersion > 0) {
                    if (serverVersion > applicationVersion) getServerUpdate(updateServerName + "_Admin", serverVersion);
                }
                isCheckingForUpdate = false;
            }
        } else
            permission.requestMultiplePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1341);
    }

    private void getServerUpdate(String appName, int version) {
        Log.d(TAG, "Updating " + appName + " to version " + version);

        // Same path that the download is saved under and that onDownloadComplete looks for.
        File f = new File(Environment.getExternalStorageDirectory(), appName + "_" + version + ".apk");

        if (uState == UpdateState.Current) {
            // remove existing file if any, from older failed download
            if (f.exists())
                f.delete();

            // try to delete old version files if any
            try {
                // Removes older builds by reading the number between the last "_" and the last
                // ".": with version 42, "<name>_Admin_40.apk" gives 40 and is deleted. A matching
                // name that doesn't parse, or a null listing, throws into the catch and ends the
                // loop, leaving later files unchecked.
                File[] oldVersions = new File(Environment.getExternalStorageDirectory().getPath()).listFiles();
                for (File file : oldVersions) {
                    if (file.isFile() && file.getName().startsWith(appName) && Integer.parseInt(file.getName().substring(file.getName().lastIndexOf("_") + 1, file.getName().lastIndexOf("."))) < version) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // start downloading new version
            DownloadVersionUpgrade downloadVersionUpgrade =
                    new DownloadVersionUpgrade(_ctx, new DownloadVersionUpgrade.DownloadVersionUpgradeInterface() {
                        // Remembers the last logged percentage so the same value isn't logged
                        // twice in a row.
                        int lastProgress = 0;

                        @Override
                        public void onDownloadStart() {
                            uState = UpdateState.Downloading;
                        }

                        @Override
                        public void onDownloadComplete(String appName, int version) {
                            uState = UpdateState.Current;
                            File f = new File(Environment.getExternalStorageDirectory(), appName + "_" + version + ".apk");
                            if (f.exists()) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri apkURI = FileProvider.getUriForFile(_ctx, "android.taxi.fileprovider", f);
                                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    i.setDataAndType(apkURI,
                                            "application/vnd.android.package-archive");
                                } else {
                                    Uri apkURI = Uri.fromFile(f);
                                    i.setDataAndType(apkURI,
                                            "application/vnd.android.package-archive");
                                    // NEW_TASK lets startActivity launch from a context that is
                                    // not an Activity.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }

                                _ctx.startActivity(i);
                            } else
                                uState = UpdateState.Current;
                        }

                        @Override
                        public void onDownloadFail() {
                            uState = UpdateState.Current;
                        }

                        @Override
                        public void onDownloadProgressUpdate(int progress) {
                            if (lastProgress != progress) {
                                lastProgress = progress;
                                Log.d(TAG, "progress " + lastProgress);
                            }
                        }
                    }, appName, version);

            // The first argument is the download URL and the second the local file name; both use
            // the same "<appName>_<version>.apk" pattern as f above.
            downloadVersionUpgrade.execute(updateServerHost + updateServerName + "/" + appName + "_" + version + ".apk",
                    appName + "_" + version + ".apk");
        }
    }

    private int getVersion() {
        int versionCode = 0;

        try {
            PackageInfo packageInfo = _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            Log.i(TAG, "getVersion() versionCode =" + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns 0 when the lookup fails, and callers treat 0 as unknown.
        return versionCode;
    }

    private int getServerVersion() {
        int versionCode = 0;

        // An empty host or name skips the request and returns 0.
        if (updateServerHost.length() > 0 && updateServerName.length() > 0) {
            String strVersionCode = "";
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            ByteArrayOutputStream bos = null;

            try {
                URL url = new URL(updateServerHost + updateServerName + "/version-Admin.txt");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                // trim removes surrounding whitespace before parsing, so "42\n" becomes 42; a
                // non-number, or an empty string after a failed request, leaves 0.
                strVersionCode = bos.toString();
            } catch (MalformedURLException e) {
                Log.v(TAG, "MalformedURLException: " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.v(TAG, "Generic IOException: " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (bos != null)
                        bos.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            try {
                versionCode = Integer.parseInt(strVersionCode.trim());
            } catch (NumberFormatException ignored) {
            }
        }

        return versionCode;
    }

    public enum UpdateState {
        Current, // no update on server
        Downloading, // download in progress
        Ready // finished download
    }
}
