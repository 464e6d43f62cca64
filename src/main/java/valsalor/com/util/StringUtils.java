/*
 * Treats null, blank text and the exact text "null" as empty. " null " with spaces is not empty.
 */
package valsalor.com.util;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0 || "null".equals(str);
	}
}
