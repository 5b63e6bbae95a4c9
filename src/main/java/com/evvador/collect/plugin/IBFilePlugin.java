/*
 * Lets the web page pick a file and upload an image through the gateway. openFileChooser stores
 * the JsMessage and starts the system content picker. onActivityResult later turns the chosen Uri
 * into a file system path, using getPath with DocumentsContract and MediaStore lookups or
 * getRealPathFromURI, and answers the stored message with a path object. uploadFile recompresses
 * the file at filePath, embeds it Base64-encoded in the data JSON and sends it through the
 * HydraGatewayApp built in the constructor, decoding responses with
 * IBGatewayPlugin.responseToJSON. mJsMessage holds only the latest call, so a new call made before
 * the picker returns replaces the message that gets answered.
 */
package com.evvador.collect.plugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.evvador.collect.api.GatewayException;
import com.evvador.collect.api.HydraGatewayApp;
import com.evvador.collect.utils.IBImageUtils;
import com.evvador.collect.utils.IBLogger;
import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiProgress;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.mobilex.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class IBFilePlugin extends HydraPlugin {

    /**
     * The message that onActivityResult answers. Both openFileChooser and uploadFile overwrite it.
     */
    private JsMessage mJsMessage;

    private IBLogger mLogger = IBLogger.getInstance(IBFilePlugin.class.getSimpleName());
    private HydraGatewayApp app;

    public IBFilePlugin(HydraEngine engine) {
        super(engine);
        app = new HydraGatewayApp();
        app.init(mEngine.getWebViewContainer().getActivity(), mEngine.getWebViewContainer().getActivity().getPackageName());
    }

    // 打开手机上文件
    public void openFileChooser(JsMessage jsMessage) {
        // Stored before the picker starts, because the chosen file arrives later in a separate
        // callback.
        mJsMessage = jsMessage;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // onActivityResult does not compare requestCode with 1, so it answers mJsMessage for any
        // RESULT_OK result delivered to this plugin.
        mEngine.getWebViewContainer().getActivity().startActivityForResult(intent, 1);
    }

    /**
     * 网关文件上传
     */
    public void uploadFile(final JsMessage jsMessage) {
        mJsMessage = jsMessage;
        JSONObject parameters= jsMessage.parameters;

        int network = NetworkUtils.getNetworkModel(mEngine.getWebViewContainer().getActivity());
        // When getNetworkModel returns 0, the call is answered with a bare 99999 error before any
        // file is read.
        if (network == 0) {
            sendError(jsMessage, 99999);
            return;
        }
        mLogger.debug("请求参数，加密前：" + parameters);

        String path= parameters.optString("path");
        mLogger.debug("path=" + path);
        String data= parameters.optString("data");
        mLogger.debug("data=" + data);
        mLogger.debug("filePath=" + parameters.optString("filePath"));
        // The uploaded bytes are whatever IBImageUtils.compressImage produces from the Bitmap read
        // at filePath, not the raw file contents.
        Bitmap bitmap = IBImageUtils.readSDFileToBitmap(mEngine.getWebViewContainer().getActivity(), parameters.optString("filePath"));
        byte[] bytes = IBImageUtils.compressImage(bitmap);
        mLogger.debug("file length=" + bytes.length);

        try {
            JSONObject jsonData = new JSONObject(data);
            // Base64.DEFAULT inserts line breaks every 76 characters, so the embedded string
            // contains newlines.
            jsonData.put("uploadFile", Base64.encodeToString(bytes, Base64.DEFAULT));
            // parameters is changed in place: data becomes a JSON string that holds uploadFile,
            // and filePath and path are removed, so only the remaining keys form the gateway
            // request. path was already copied into a local variable.
            parameters.put("data", jsonData.toString());
            parameters.remove("filePath");
            parameters.remove("path");
            mLogger.debug("****" + parameters);
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(jsMessage, 99999, e.getMessage());
            return;
        }

        try {
            app.request(path, parameters, new ApiCallback<ApiResponse>() {
                @Override
                public void onDownloadProgress(ApiProgress apiProgress) {

                }

                @Override
                public void onHttpDone() {

                }

                @Override
                public void onSuccess(ApiResponse localResponse, ApiResponse remoteResponse) {
                    // An empty url never contains "public", so the response is always run through
                    // decryption.
                    sendResult(jsMessage, 10000, IBGatewayPlugin.responseToJSON(localResponse, ""));
                }

                public void onSuccess(ApiResponse apiResponse) {
                    sendResult(jsMessage, 10000, IBGatewayPlugin.responseToJSON(apiResponse, ""));
                }

                @Override
                public void onFailed(ApiResponse apiResponse) {
                    // Unlike IBGatewayPlugin, the whole decoded body string is sent as the error
                    // message, not just its message field.
                    sendError(jsMessage, 99999, IBGatewayPlugin.responseToJSON(apiResponse, ""));
                }

                @Override
                public void onException(Exception e) {
                    sendError(jsMessage, 99999, e.getMessage());
                }
            }, "unknown");
        } catch (GatewayException e) {
            // GatewayException is thrown synchronously by app.request, before any callback runs.
            mLogger.debug("网关请求异常：" + e.getMessage());
            sendError(jsMessage, 99999, e.getMessage());
        }
    }

    /**
     * 读取文件为字节数组
     *
     * @param path 文件路径
     * @return 字节数组
     */
    public static byte[] readInputStream(String path) {

        // Copies the file in 1024-byte chunks. On an IOException, including a missing file, the
        // error is printed and the bytes read so far are returned, which may be an empty array.
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works after close.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        File file = new File(path);
        try (InputStream is = new FileInputStream(file)) {
            int len = -1;

            while ((len = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLogger.debug("requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        // A cancelled pick sends nothing back, so the JavaScript call stays unanswered.
        if (resultCode == Activity.RESULT_OK) {// 选择文件的回调
            final Uri selectedFile = data.getData();
            String path = "";
            // API 20 and above, including 24+, resolve through getPath; API 19 and below use
            // getRealPathFromURI.
            if (Build.VERSION.SDK_INT >= 24) {
                path = getPath(mEngine.getWebViewContainer().getActivity(), selectedFile);
            } else if (Build.VERSION.SDK_INT > 19) {
                path = getPath(mEngine.getWebViewContainer().getActivity(), selectedFile);
            } else {
                path = getRealPathFromURI(selectedFile);
            }
            mLogger.debug("path=" + path);
            JSONObject jsonRet = new JSONObject();
            try {
                // If path is null, org.json's put removes the key, and the page receives "{}".
                jsonRet.put("path", path);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendResult(mJsMessage, 10000, jsonRet.toString());
        }
    }

    /**
     * Queries the MediaStore DATA column for the Uri, and returns null when the cursor is null or
     * has no rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = new String[1];
        proj[0] = MediaStore.Images.Media.DATA;
        Cursor cursor = this.mEngine.getWebViewContainer().getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } else {
            int column_index = cursor.getColumnIndexOrThrow(proj[0]);
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
    }

    @TargetApi(19)
    public String getPath(Context context, Uri uri) {
        // DocumentsContract only exists from API 19, so older devices skip to the plain content
        // and file scheme handling.
        boolean needToCheckUri = Build.VERSION.SDK_INT >= 19;
        Uri contentUri;
        if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split;
            String id;
            // Ids look like "primary:Download/a.pdf", which maps to the external storage directory
            // plus "/Download/a.pdf". Volumes other than "primary" fall through and return null.
            if (this.isExternalStorageDocument(uri)) {
                id = DocumentsContract.getDocumentId(uri);
                split = id.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else {
                if (this.isDownloadsDocument(uri)) {
                    id = DocumentsContract.getDocumentId(uri);
                    // A "raw:" id already carries an absolute path, and substring(4) strips the
                    // prefix.
                    if (id.startsWith("raw:")) {
                        return id.substring(4);
                    }
                    // An "msf:" id is looked up by _id in the external Files table.
                    if (id.startsWith("msf:")) {
                        return this.getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{id.substring(4)});
                    }
                    // Any other downloads id must be numeric; otherwise Long.parseLong throws
                    // NumberFormatException.
                    contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    return this.getDataColumn(context, contentUri, null, null);
                }

                if (this.isMediaDocument(uri)) {
                    id = DocumentsContract.getDocumentId(uri);
                    // An id such as "image:42" selects the Images table and queries the row with
                    // _id 42.
                    split = id.split(":");
                    String type = split[0];
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        contentUri = MediaStore.Files.getContentUri("external");
                    }

                    return this.getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else {
            // A Uri that is not a document is queried directly for its _data column, and a file
            // Uri yields its own path.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return this.getDataColumn(context, uri, null, null);
            }

            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }

        // Every case not matched above resolves to null.
        return null;
    }

    /**
     * Returns the _data value of the first row, or null when there is no cursor or no row. The
     * finally block closes the cursor on both the early return and the fallthrough.
     */
    public String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = new String[]{"_data"};

        String result;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(column_index);
                return result;
            }

            result = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return result;
    }

    /**
     * The three authority checks compare exact provider names and choose which branch of getPath
     * applies.
     */
    public boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
