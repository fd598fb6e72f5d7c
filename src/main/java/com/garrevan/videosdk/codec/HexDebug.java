/*
 * Debug helpers for raw byte data: hex dumps to the Android log or standard output, a 90-degree
 * clockwise rotation of a YUV420SP frame, and writing a byte range to a file. AvcEncoder uses
 * dumpHex to log the codec-config bytes. The methods are static and share no state.
 */
package com.garrevan.videosdk.codec;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class HexDebug {
    private final static String TAG = HexDebug.class.getSimpleName();

    public static void dumpHex(byte[] data) {
        if (null == data) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF turns signed bytes into 0..255, so -1 prints as "FF " instead of a
            // negative value; single digits get a leading zero.
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase()).append(" ");
        }
        Log.e("EncodeMsg", sb.toString());
    }

    /**
     * Prints bytes start through start+len-1 on one line. The caller must keep that range inside
     * the array.
     */
    public static void printHex(byte[] data, int start, int len) {
        if (null == data) return;
        for (int i = start; i < (start + len); i++) {
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex.toUpperCase() + " ");
        }
        System.out.println("");
    }

    /**
     * The result is height pixels wide and width pixels tall. Output Y row i is input column i
     * read from the bottom row up.
     */
    public static byte[] rotateYuv(byte[] yuv, int width, int height) {
        int m = 0;
        byte[] newArray = new byte[width * height * 3 / 2];
        //顺时针旋转90度
        //先获取整个YUV420SP格式视频数据的Y数据
        //外层循环遍历列，内层循环从最后一行向上遍历行
        for (int i = 0; i < width; i++) {
            for (int j = height - 1; j >= 0; j--) {
                //原始数据中的内容行为外层,列为内层
                //新的数据中的内容行为内层,列为外层
                newArray[m++] = yuv[j * width + i];
            }
        }
        //从新排列内容为UV,VU模式的UV数据
        int k = width * height * 3 / 2 - 1;
        // Chroma is written backwards from the last index, one interleaved pair per step with its
        // byte order kept. For a 4x2 frame, newArray[11]=yuv[11], newArray[10]=yuv[10],
        // newArray[9]=yuv[9], newArray[8]=yuv[8].
        for (int x = width - 1; x > 0; x = x - 2) {
            for (int y = 0; y < height / 2; y++) {
                //交替存放U,V数据
                newArray[k--] = yuv[width * height + y * width + x];
                newArray[k--] = yuv[width * height + y * width + (x - 1)];
            }
        }
        return newArray;
    }

    /**
     * With append set, bytes are added to the end of the file; otherwise the file is truncated
     * first. Errors are printed and not thrown.
     */
    public static void writeToFile(byte[] content, int offset, int len, String path, boolean append) {
        FileOutputStream file = null;
        try {
            file = new FileOutputStream(path, append);
            file.write(content, offset, len);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed in finally, so it is closed even when the write
            // fails.
            if (file != null) {
                try {
                    file.flush();
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
