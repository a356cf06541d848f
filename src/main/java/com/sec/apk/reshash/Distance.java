package com.sec.apk.reshash;

public class Distance {
	/** The cosine similarity of two vectors: 1 for equal ones. */
	public static float cosine(int[] a, int[] b) {
		double dot = 0;
		double normA = 0;
		double normB = 0;
		for (int i = 0; i < a.length; i++) {
			dot += (double) a[i] * b[i];
			normA += (double) a[i] * a[i];
			normB += (double) b[i] * b[i];
		}
		// An all-zero vector gives 0/0, which is NaN. b must be at least as long as a.
		return (float) (dot / Math.sqrt(normA * normB));
	}
}
