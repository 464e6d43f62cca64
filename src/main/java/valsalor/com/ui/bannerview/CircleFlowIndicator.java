/*
 * Draws one dot per page, evenly spaced and centred in the view, with the dot at index current
 * filled opaque white and the rest half-transparent. ViewFlow sets count and current, and each
 * setter redraws.
 */
package valsalor.com.ui.bannerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewFlow 的圆点指示器：每张图一个圆点，当前图的圆点为实心白色
 */
public class CircleFlowIndicator extends View {

	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private int count;
	private int current;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 4 dp radius converted to pixels, so at density 2 it is 8 px.
		radius = 4 * getResources().getDisplayMetrics().density;
		activePaint.setColor(0xFFFFFFFF);
		inactivePaint.setColor(0x80FFFFFF);
	}

	public void setCount(int count) {
		this.count = count;
		invalidate();
	}

	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = radius * 3;
		// This centres the row of dots. With radius 8, count 3 and width 200, step is 24 and left
		// = (200 - 72 + 8) / 2 + 8 = 76, so the dots sit at 76, 100 and 124, centred on 100.
		float left = (getWidth() - step * count + radius) / 2 + radius;
		for (int i = 0; i < count; i++) {
			// If current falls outside 0..count-1, every dot is drawn hollow.
			canvas.drawCircle(left + i * step, getHeight() / 2f, radius, i == current ? activePaint : inactivePaint);
		}
	}
}
