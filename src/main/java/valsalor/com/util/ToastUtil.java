/*
 * A process-wide toast helper. init stores the context, and show posts each toast to the main
 * looper so calls work from any thread.
 */
package valsalor.com.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 全局提示，持有应用上下文，可在任意线程调用
 */
public class ToastUtil {
	private static ToastUtil instance;
	/**
	 * Package-private so that PermissionHelper can reuse this context.
	 */
	final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ToastUtil(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		// getInstance returns null until this runs, and each call replaces the previous instance.
		instance = new ToastUtil(context);
	}

	public static ToastUtil getInstance() {
		return instance;
	}

	public void show(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void show(int resId) {
		// The string resource is resolved on the calling thread before the toast is posted.
		show(context.getString(resId));
	}
}
