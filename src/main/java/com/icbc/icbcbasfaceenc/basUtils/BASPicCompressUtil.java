/*
 * Re-encodes an image as JPEG, lowering the quality until the output fits a size limit. It is used
 * through a lazily created shared instance.
 */
package com.icbc.icbcbasfaceenc.basUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 图片有损压缩方案
 *
 * */
public class BASPicCompressUtil {
    private static BASPicCompressUtil compUtil = null;

    public static BASPicCompressUtil getInstance() {
        if (compUtil == null) {
            synchronized (BASPicCompressUtil.class) {
                if (compUtil == null) {
                    compUtil = new BASPicCompressUtil();
                }
            }
        }
        return compUtil;
    }

    public byte[] compressPic(byte[] PicBin) {
        Bitmap bitmap = ByteToBitmap(PicBin);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // Quality steps 100, 90, … down to 0 until the output is at most 45,000 bytes. If quality
        // 0 is still larger, that last output is returned, so the limit is not guaranteed. Each
        // pass encodes the decoded bitmap again rather than the previous JPEG.
        while (baos.toByteArray().length > 45 * 1000 && options > 0) {  //循环判断如果压缩后图片是否大于45kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            //每次都减少10
            options -= 10;
            //这里压缩options%，把压缩后的数据存放到baos中
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        return baos.toByteArray();
    }
    /**
     * 把字节数组转换成Bitmap
     */
    private Bitmap ByteToBitmap(byte[] byteA) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(byteA, 0, byteA.length);
    }

    /**
     * 把Bitmap转换成字节数组
     * Bitmap.CompressFormat这个参数的目的就是为了设置图片位图的压缩格式
     */
    private byte[] BitmapToBytes(Bitmap bitmap) {
        //创建字节数组输出流
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //把压缩后的数据bitmap存放到字节数组输出流中
        //Bitmap.CompressFormat这个参数的目的就是为了设置图片位图的压缩格式
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

}
