/*
 * Turns bitmaps into JPEG Base64 text or PNG bytes, and wraps byte arrays into or out of GZIP, all
 * in memory through byte-array streams. The GZIP pair are inverses, so unGZip(GZip(x)) gives x
 * back.
 */
package com.zf.safe.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Bitmap2Base64 {

	/** The bitmap as JPEG (quality 100), Base64 without line breaks. */
	public static String bitmapToBase64(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail but gives the largest JPEG. NO_WRAP keeps the Base64
		// on one line so it can go into a JSON string unchanged.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** The bitmap as PNG. */
	public static byte[] bitmapTobytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect on these bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static byte[] GZip(byte[] data) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			// close finishes the stream and writes the GZIP trailer, so out is read only after it;
			// reading earlier would give a truncated archive.
			gzip.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Input that is not GZIP, or that is cut short, raises an IOException, which is printed and
	 * turned into null.
	 */
	public static byte[] unGZip(byte[] data) {
		try {
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = gzip.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			gzip.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
