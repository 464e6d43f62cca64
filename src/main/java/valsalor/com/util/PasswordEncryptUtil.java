/*
 * Hashes the UTF-8 bytes of a password with SHA-256 into 64 lowercase hex characters.
 */
package valsalor.com.util;

import java.security.MessageDigest;

/**
 * 密码单向摘要（SHA-256，十六进制小写），服务器只保存和比较摘要
 */
public class PasswordEncryptUtil {
	public static String encrypt(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps each signed byte to 0–255, so -1 prints as "ff" and not
				// with a sign.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
