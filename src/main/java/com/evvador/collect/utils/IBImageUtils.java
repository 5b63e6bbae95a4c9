/*
 * Decodes an image file from a path into a Bitmap, and re-encodes a bitmap as JPEG bytes at
 * quality 80.
 */
package com.evvador.collect.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class IBImageUtils {

    /**
     * 读取 SD 卡上的图片文件
     */
    public static Bitmap readSDFileToBitmap(Context context, String path) {
        // BitmapFactory returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 压缩为 JPEG 字节
     */
    public static byte[] compressImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality is 80 on the 0 to 100 scale, and the whole JPEG is held in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
