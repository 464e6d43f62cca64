/*
 * Shows one adapter view at a time, reusing the single child as convertView, and moves by swipe or
 * by a self-reposting timer. Every move goes through setSelection, which keeps mCurrentPosition
 * and updates the indicator with the position modulo mSideBuffer. Call setmSideBuffer before
 * setFlowIndicator, because the indicator's dot count is read only then.
 */
package valsalor.com.ui.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * 横向翻页的图片条：一次显示适配器的一项，左右滑动翻页，可按 setTimeSpan 的间隔自动翻页。
 * 无限循环时适配器的位置不断增加，mSideBuffer 为实际的图片数，指示器按它取余。
 */
public class ViewFlow extends FrameLayout {

	private Adapter mAdapter;
	/**
	 * Positions are taken modulo this value, so it must not be zero.
	 */
	private int mSideBuffer = 1;
	private CircleFlowIndicator mIndicator;
	/**
	 * Milliseconds between automatic page turns.
	 */
	private long timeSpan = 3000;
	private int mCurrentPosition;
	private float downX;
	private final int touchSlop;

	/**
	 * This reposts itself after every step. Past the last adapter position, setSelection ignores
	 * the step, so the page stays put while the timer keeps running until stopAutoFlowTimer.
	 */
	private final Runnable autoFlow = new Runnable() {
		@Override
		public void run() {
			setSelection(mCurrentPosition + 1);
			postDelayed(this, timeSpan);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// Resets to the first item. With an empty adapter nothing is shown.
		setSelection(0);
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setCount(mSideBuffer);
		mIndicator.setCurrent(mCurrentPosition % mSideBuffer);
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void setSelection(int position) {
		// Out-of-range positions are ignored. This covers -1 from a backward swipe on the first
		// item.
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		mCurrentPosition = position;
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		// The current child goes in as convertView. If the adapter hands the same view back, it
		// stays attached and is not re-added.
		View child = mAdapter.getView(position, old, this);
		if (child != old) {
			removeAllViews();
			addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (mIndicator != null) {
			mIndicator.setCurrent(position % mSideBuffer);
		}
	}

	public void startAutoFlowTimer() {
		// Removing the callback first means repeated start calls leave only one pending tick.
		removeCallbacks(autoFlow);
		postDelayed(autoFlow, timeSpan);
	}

	public void stopAutoFlowTimer() {
		removeCallbacks(autoFlow);
	}

	// 横向移动超过 touchSlop 才接管触摸，点击仍交给图片
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		// A move counts only after it passes touchSlop. Until then the child keeps receiving the
		// touch.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) > touchSlop) {
			// A finger that moved left (x decreased) goes to the next position, and one that moved
			// right goes to the previous. Releases within touchSlop do nothing.
			setSelection(mCurrentPosition + (ev.getX() < downX ? 1 : -1));
		}
		return true;
	}
}
