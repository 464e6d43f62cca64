/*
 * Sets the same click listener on each view passed. A null element in the list throws.
 */
package valsalor.com.util;

import android.view.View;

public class ClickBinder {
	public static void bind(View.OnClickListener listener, View... views) {
		for (View view : views) {
			view.setOnClickListener(listener);
		}
	}
}
