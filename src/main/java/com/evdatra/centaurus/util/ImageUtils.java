/*
 * compressImage reads only the image bounds first, then decodes at a power-of-two sample and
 * scales to the exact height. It writes the result back through saveBitmpFile under the same
 * directory and name, so the original file is replaced by a JPEG at quality 90.
 */
package com.evdatra.centaurus.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理
 */
public class ImageUtils {

	/**
	 * 按高度等比缩小图片并覆盖原文件(JPEG),高度不超过maxHeight的图片不处理
	 * @param imagePath 图片文件路径
	 * @param maxHeight 最大高度(像素)
	 */
	public static void compressImage(String imagePath, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		if (options.outHeight <= maxHeight) {
			return;
		}
		// 先按2的倍数采样解码,再精确缩放到目标高度
		int sampleSize = 1;
		// The sample doubles while the next size would still be at least maxHeight. For a
		// 4000-high image with maxHeight 1000, the sample becomes 4 (4000/8 = 500 would be too
		// small), so the decode is already 1000 high.
		while (options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null) {
			// If the decode fails, the file is left untouched.
			return;
		}
		// Width keeps the aspect ratio using integer math: a 3000x1000 decode with maxHeight 800
		// gives 3000*800/1000 = 2400.
		int width = bitmap.getWidth() * maxHeight / bitmap.getHeight();
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, maxHeight, true);
		try {
			File file = new File(imagePath);
			saveBitmpFile(scaled, file.getParent(), file.getName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将图片保存为JPEG文件,目录不存在时创建
	 * @param bitmap
	 * @param dirPath 目录
	 * @param fileName 文件名
	 */
	public static void saveBitmpFile(Bitmap bitmap, String dirPath, String fileName) throws IOException {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} finally {
			out.close();
		}
	}
}
