/*
 * Parses numbers after trimming and returns the given default on any failure.
 */
package valsalor.com.util;

/**
 * 数字解析，无法解析时返回默认值
 */
public class NumberUtil {
	public static int parseInt(String value, int defaultValue) {
		try {
			// A null value throws inside the try and yields the default, and " 12 " parses as 12.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static float parseFloat(String value, float defaultValue) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static double parseDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
