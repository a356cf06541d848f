package com.misarel.similar.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

/**
 * 计算图片的 PHash（64 位 DCT 感知哈希）
 */
public class Jni {
	private static final int SIZE = 32;
	private static final int LOW = 8;

	/** The image's perceptual hash as hex, or null when the file is not an image. */
	public String Getphash(String imagePath) {
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		// A missing file or one that does not decode gives null.
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		return phash(argb, width, height);
	}

	/**
	 * The image shrunk to 32x32 grey by box averages, its 2-D DCT, and one bit for each of the 8x8
	 * lowest frequencies: set when above their median, the first frequency the highest bit.
	 */
	public static String phash(int[] argb, int width, int height) {
		double[][] grey = new double[SIZE][SIZE];
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				// Box edges come from integer division, and max keeps each box at least one pixel
				// wide. For example, width 100 gives column 0 pixels 0..2 and column 1 pixels
				// 3..5. At width 16, neighbouring columns repeat the same pixel.
				int x0 = x * width / SIZE, x1 = Math.max(x0 + 1, (x + 1) * width / SIZE);
				int y0 = y * height / SIZE, y1 = Math.max(y0 + 1, (y + 1) * height / SIZE);
				double sum = 0;
				for (int sy = y0; sy < y1; sy++) {
					for (int sx = x0; sx < x1; sx++) {
						int p = argb[sy * width + sx];
						// These are BT.601 luma weights. Alpha is ignored, so a transparent pixel
						// counts by its colour bits.
						sum += 0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff);
					}
				}
				grey[y][x] = sum / ((x1 - x0) * (y1 - y0));
			}
		}
		double[] low = new double[LOW * LOW];
		for (int v = 0; v < LOW; v++) {
			for (int u = 0; u < LOW; u++) {
				double sum = 0;
				for (int y = 0; y < SIZE; y++) {
					for (int x = 0; x < SIZE; x++) {
						// There are no normalisation factors, so coefficient (0,0) is the plain
						// sum of all 1024 grey values.
						sum += grey[y][x] * Math.cos((2 * x + 1) * u * Math.PI / (2 * SIZE))
								* Math.cos((2 * y + 1) * v * Math.PI / (2 * SIZE));
					}
				}
				low[v * LOW + u] = sum;
			}
		}
		double[] sorted = low.clone();
		Arrays.sort(sorted);
		// With 64 coefficients, the median is the mean of the 32nd and 33rd smallest, at indexes
		// 31 and 32.
		double median = (sorted[LOW * LOW / 2 - 1] + sorted[LOW * LOW / 2]) / 2;
		long hash = 0;
		for (double coefficient : low) {
			// The comparison is strict, so at most 32 of the 64 bits are set, and fewer when
			// values tie at the median.
			hash = (hash << 1) | (coefficient > median ? 1 : 0);
		}
		// Leading zero digits are dropped, so a hash with its high bits clear has fewer than 16
		// hex digits. A set top bit still prints as 16 unsigned digits.
		return Long.toHexString(hash);
	}
}
