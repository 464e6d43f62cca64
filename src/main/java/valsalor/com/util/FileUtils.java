/*
 * Downscales an image file to a JPEG copy, and deletes the files directly inside a directory.
 */
package valsalor.com.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片压缩、目录清理
 */
public class FileUtils {
	/**
	 * The largest side, in pixels, allowed after downsampling.
	 */
	private static final int MAX_SIDE = 1280;

	// 把图片缩到边长不超过 MAX_SIDE，按 quality 存为 JPEG 到 destPath，返回 destPath
	public static String compressImage(String srcPath, String destPath, int quality) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills in outWidth and outHeight without loading the pixels.
		BitmapFactory.decodeFile(srcPath, options);
		options.inSampleSize = 1;
		// Doubles the sample size until the longer side fits. A 4000x3000 image gives 4000, then
		// 2000, then 1000, so inSampleSize is 4 and the result is about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		try {
			FileOutputStream out = new FileOutputStream(destPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (Exception e) {
			Logger.log("compress " + srcPath + " failed: " + e);
		}
		bitmap.recycle();
		return destPath;
	}

	// 删除目录下的文件
	public static void clearDir(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				// Only direct children are deleted. A subdirectory goes only if it is empty, and
				// failed deletes are ignored.
				file.delete();
			}
		}
	}
}
