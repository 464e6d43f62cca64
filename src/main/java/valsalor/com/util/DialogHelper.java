/*
 * Builds a title-and-message view for dialogs and reads device facts: app version name, connection
 * type, first IPv4 address and build information. Each lookup returns "" when the information is
 * unavailable.
 */
package valsalor.com.util;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import valsalor.com.bean.AndroidVersion;

/**
 * 对话框内容及设备信息
 */
public class DialogHelper {

	// 对话框的标题和正文，center 为 true 时正文居中
	public static View createMessageView(Context context, String title, String message, boolean center) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = DisplayUtils.dip2px(context, 16);
		// Padding of 16 dp goes on the top and sides with none at the bottom. The same value later
		// spaces the message below the title.
		layout.setPadding(pad, pad, pad, 0);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(18);
		titleView.setTextColor(Color.BLACK);
		titleView.setGravity(Gravity.CENTER);
		TextView messageView = new TextView(context);
		messageView.setText(message);
		messageView.setTextSize(15);
		messageView.setTextColor(Color.DKGRAY);
		messageView.setPadding(0, pad, 0, 0);
		// When center is false the message aligns to the start edge, which follows the layout
		// direction.
		messageView.setGravity(center ? Gravity.CENTER : Gravity.START);
		layout.addView(titleView);
		layout.addView(messageView);
		return layout;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any lookup failure gives an empty version name.
			return "";
		}
	}

	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		// With no active connection, or one not connected, the result is "". Wi-Fi gives "WIFI",
		// and every other connected type, Ethernet included, gives "MOBILE".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}

	public static String getIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Returns the first non-loopback IPv4 address in interface enumeration order.
					// IPv6 addresses are skipped.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Logger.log("ip: " + e);
		}
		return "";
	}

	public static AndroidVersion getVersionInfo() {
		AndroidVersion version = new AndroidVersion();
		version.setPhoneBrand(Build.BRAND);
		version.setAndroidSdk(String.valueOf(Build.VERSION.SDK_INT));
		version.setAndroidVersion(Build.VERSION.RELEASE);
		return version;
	}
}
