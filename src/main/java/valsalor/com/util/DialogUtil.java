/*
 * Shows one two-button message dialog at a time through a single static field. Each show dismisses
 * the previous dialog, and the button listeners do not close it, so callers call dismissDialog
 * themselves.
 */
package valsalor.com.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 带两个按钮的提示框，同一时间只显示一个
 */
public class DialogUtil {
	private static AlertDialog dialog;

	public static void showDialog(Context context, String message, String leftText, String rightText,
			View.OnClickListener leftListener, View.OnClickListener rightListener) {
		// This replaces any dialog still showing, so only one is ever held.
		dismissDialog();
		int pad = DisplayUtils.dip2px(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		TextView messageView = new TextView(context);
		messageView.setText(message);
		messageView.setTextSize(16);
		layout.addView(messageView);
		LinearLayout buttons = new LinearLayout(context);
		buttons.setPadding(0, pad, 0, 0);
		layout.addView(buttons);
		for (int i = 0; i < 2; i++) {
			Button button = new Button(context);
			button.setText(i == 0 ? leftText : rightText);
			button.setOnClickListener(i == 0 ? leftListener : rightListener);
			// Zero width with weight 1 gives the two buttons equal widths. Index 0 is the left
			// button and index 1 the right.
			buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		dialog = new AlertDialog.Builder(context).setView(layout).create();
		dialog.show();
	}

	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The reference is cleared even when the dialog was already hidden, so repeated calls do
		// no harm.
		dialog = null;
	}
}
