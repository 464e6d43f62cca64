/*
 * Checks the camera permission through the context that ToastUtil holds, so ToastUtil.init must
 * run first.
 */
package valsalor.com.util;

import android.Manifest;
import android.content.pm.PackageManager;

/**
 * 权限检查
 */
public class PermissionHelper {
	public static boolean isCameraPermitted() {
		// Context.checkSelfPermission requires API level 23 or later.
		return ToastUtil.getInstance().context.checkSelfPermission(Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;
	}
}
