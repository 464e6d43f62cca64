/*
 * A non-cancelable dialog that shows a frame animation above a message, with the animation started
 * in the constructor.
 */
package valsalor.com.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加载动画对话框：帧动画加提示文字
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message, int animRes) {
        super(context);
        // Back presses and outside touches do not close it, so the owner must dismiss it.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(context);
        // animRes must be an animation-list drawable, because the background is later cast to
        // AnimationDrawable.
        image.setBackgroundResource(animRes);
        TextView text = new TextView(context);
        text.setText(message);
        layout.addView(image);
        layout.addView(text);
        setContentView(layout);
        ((AnimationDrawable) image.getBackground()).start();
    }
}
