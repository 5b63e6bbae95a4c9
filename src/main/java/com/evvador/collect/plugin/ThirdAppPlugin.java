/*
 * Compares the installed app's version name with a version string sent by the web page, and tells
 * the page whether an update is needed. When the two differ, the page gets its answer first and an
 * update dialog is then shown. Accepting the dialog creates the shared progress dialog pBar and
 * starts DownloadTask, which streams the file at fileUrl into the app's internal files directory
 * as channelWe.apk. When the download finishes without an error string, the task opens the package
 * installer on that file through a FileProvider URI. pBar must exist before the task runs, because
 * the task's UI callbacks use that field directly. A forced update hides the cancel button and
 * blocks dismissal of the update dialog.
 */
package com.evvador.collect.plugin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.evvador.collect.R;
import com.evvador.collect.api.HydraGatewayApp;
import com.evvador.collect.utils.IBLogger;
import com.evvador.collect.utils.Tools;
import com.evvador.collect.view.CommonProgressDialog;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.mobilex.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdAppPlugin extends HydraPlugin {

    private IBLogger mLogger = IBLogger.getInstance(ThirdAppPlugin.class
            .getSimpleName());

    private HydraGatewayApp app;
    /**
     * This dialog is set by the update button's handler and then shown, advanced and dismissed by
     * DownloadTask's UI-thread callbacks.
     */
    private CommonProgressDialog pBar;
    /**
     * doInBackground writes this file name and onPostExecute reopens it for installing, so the two
     * must stay the same; each download truncates any earlier file of that name.
     */
    private static final String DOWNLOAD_NAME = "channelWe.apk";

    public ThirdAppPlugin(HydraEngine engine) {
        super(engine);
        app = new HydraGatewayApp();
        app.init(mEngine.getWebViewContainer().getActivity(), mEngine
                .getWebViewContainer().getActivity().getPackageName()
        );
    }

    public void updateApp(JsMessage jsMessage) {
        String versionCode = "";
        String versionDesc = "";
        String isForcedUpdate = "0";
        String fileUrl = "";
        JSONObject args = jsMessage.parameters;
        // A network model of 0 ends the call with error 10003 before any arguments are read.
        if (NetworkUtils.getNetworkModel(mEngine.getWebViewContainer()
                .getActivity()) == 0) {
            sendError(jsMessage, 10003);//网络连接异常
        } else {
            mLogger.debug("更新程序,请求参数" + args);
            if (args.has("versionCode")) {
                versionCode = args.optString("versionCode");
            }
            if (args.has("versionDesc")) {
                versionDesc = args.optString("versionDesc");
            }
            if (args.has("isForcedUpdate")) {
                isForcedUpdate = args.optString("isForcedUpdate");
            }
            if (args.has("fileUrl")) {
                fileUrl = args.optString("fileUrl");
            }
            String versionName = Tools.getVersionName(mEngine
                    .getWebViewContainer().getActivity());//获取当前版本号
            mLogger.debug("本地版本号" + versionName);
            JSONObject jsonObject = new JSONObject();
            // Any difference in the strings counts as needing an update, not only a newer server
            // value; for example, local "1.2.0" against "1.1.9" still sends isNeedUpdate true.
            if (!versionName.equals(versionCode)) {//判断当前版本与服务器版本是否一致
                try {
                    jsonObject.putOpt("isNeedUpdate", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The page is answered before the dialog appears, so the page's result does not
                // depend on whether the user accepts.
                sendResult(jsMessage, 10000, jsonObject.toString());
                ShowDialog(versionDesc, fileUrl, isForcedUpdate);
            } else {
                try {
                    jsonObject.putOpt("isNeedUpdate", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendResult(jsMessage, 10000, jsonObject.toString());
            }
        }
    }

    //弹出提示框
    public void ShowDialog(String versionDesc, final String fileUrl,
                           final String isForcedUpdate) {
        AlertDialog dialog = new AlertDialog.Builder(mEngine
                .getWebViewContainer().getActivity()).setTitle("版本更新")
                .setMessage(versionDesc)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pBar = new CommonProgressDialog(mEngine.getWebViewContainer()
                                .getActivity());
                        pBar.setCanceledOnTouchOutside(false);
                        pBar.setTitle("正在下载");
                        pBar .setCustomTitle(LayoutInflater.from(mEngine.getWebViewContainer()
                                        .getActivity())
                                .inflate(R.layout.title_dialog, null));
                        pBar.setMessage("正在下载");
                        pBar.setIndeterminate(true);
                        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pBar.setCancelable(true);
                        // execute must be called on the UI thread; it runs onPreExecute
                        // synchronously, which shows the pBar set up just above.
                        final DownloadTask downloadTask = new DownloadTask(mEngine
                                .getWebViewContainer().getActivity());
                        downloadTask.execute(fileUrl);

                        // The cancel listener is attached after execute, but this still runs on
                        // the UI thread, so the user cannot cancel pBar before the listener is in
                        // place.
                        pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                downloadTask.cancel(true);
                            }
                        });
                    }
                })
                .setNegativeButton(isForcedUpdate.equals("1") ? "" : "取消", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isForcedUpdate.equals("1")) {
                                    dialog.dismiss();
                                }
                            }
                        }).setCancelable(!isForcedUpdate.equals("1")).create();
        dialog.show();
    }


    /**
     * The task's result string is null on success and an error description otherwise;
     * onPostExecute installs only on null.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * This is the hosting activity, used for the files directory and the FileProvider
         * authority.
         */
        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                File file = null;
                // 判断sd卡是否存在
                boolean sdCardExist = Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED);
                // The mounted-storage check only decides whether the download goes ahead; the file
                // itself is written to internal storage from getFilesDir either way.
                if (sdCardExist) {
                    file = new File(context.getFilesDir(), DOWNLOAD_NAME);
                    if (!file.exists()) {
                        if (!file.getParentFile().exists())
                            file.getParentFile().mkdirs();
                    }
                } else {
                    // Toast must be shown on the UI thread
                    mEngine.getWebViewContainer().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mEngine.getWebViewContainer().getActivity(),
                                    "sd卡未挂载", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Returning a non-null string makes onPostExecute dismiss pBar without
                    // installing anything.
                    return "sd卡未挂载";
                }
                // download the file
                input = connection.getInputStream();

                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // The loop copies 4096-byte chunks until read returns -1.
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        //最后得到文件下载的百分比,但是应该是7.5xxxxxx.xx这类型的数字
                        // ,需要强制转化 把非整数去掉,才能通过publishProgress传入
                        // onProgressUpdate方法进行处理
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                //展示出来系统的报错信息
                System.out.println(e.toString());
                // Any exception, including a malformed URL or an I/O failure, becomes the result
                // string, which stops the install.
                return e.toString();
            } finally {
                // Both streams are closed even after an early return; a close failure is swallowed
                // so that the connection is still disconnected.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pBar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first progress update switches the bar from indeterminate to a 0 to 100 scale.
            pBar.setIndeterminate(false);
            pBar.setMax(100);
            pBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            pBar.dismiss();
            if (result != null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match a FileProvider declared in the manifest as the package name
            // plus ".fileprovider". The read-grant flag lets the installer open the content URI.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    new File(context.getFilesDir(), DOWNLOAD_NAME)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mEngine.getWebViewContainer().getActivity().startActivity(intent);
        }
    }

}
