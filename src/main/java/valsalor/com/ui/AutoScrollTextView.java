/*
 * Draws a single string itself at a horizontal position shifted left by a running offset, and
 * while the public scrolling flag is set it keeps redrawing and advancing that offset so the text
 * moves. The offset and the flag are carried across state saves by SavedState: onSaveInstanceState
 * copies them in, onRestoreInstanceState copies them back, and the next onDraw continues from the
 * restored offset.
 */
package valsalor.com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class AutoScrollTextView extends TextView
{

	public static final String TAG = AutoScrollTextView.class.getSimpleName();

	public AutoScrollTextView(Context context)
	{
		super(context);
		init();
	}

	public AutoScrollTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public AutoScrollTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Geometry read by onDraw: the text is drawn at textX minus offset, and offset wraps back to
	 * startX once it passes scrollLimit.
	 */
	private float startX = 0f;
	private float pageWidth = 0f;
	private float offset = 0f;
	private float baselineY = 0f;
	private float textX = 0f;
	private float scrollLimit = 0f;
	public boolean scrolling = false;

	private Paint paint = null;
	private String text = "";

	private void init()
	{
		return;
	}

	// Saved scroll state (running flag and current offset)
	public static class SavedState extends View.BaseSavedState
	{
		public boolean scrolling = false;
		public float offset = 0f;

		SavedState(Parcelable superState)
		{
			super(superState);
		}

		private SavedState(Parcel in)
		{
			super(in);
			// Read in the same order writeToParcel writes: first a one-element boolean array, then
			// the float offset; changing either side alone misaligns the parcel.
			boolean[] b = new boolean[1];
			in.readBooleanArray(b);
			if (b != null && b.length > 0)
				scrolling = b[0];
			offset = in.readFloat();

		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeBooleanArray(new boolean[] { scrolling });
			out.writeFloat(offset);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<AutoScrollTextView.SavedState>()
		{

			public SavedState[] newArrayOf(int size)
			{

				return new SavedState[size];
			}

			public SavedState readFromParcel(Parcel source)
			{

				return new SavedState(source);
			}

			@Override
			public SavedState createFromParcel(Parcel source)
			{

				return readFromParcel(source);
			}

			@Override
			public SavedState[] newArray(int size)
			{

				return newArrayOf(size);
			}
		};
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SavedState state = new SavedState(superState);
		state.offset = offset;
		state.scrolling = scrolling;
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// A state not produced by onSaveInstanceState here goes to TextView unchanged.
		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		offset = ss.offset;
		scrolling = ss.scrolling;
	}

	// Draws the text and, while scrolling, advances the offset and redraws
	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawText(text, textX - offset, baselineY, paint);
		if (scrolling)
		{
			// Moves 2 px per frame; e.g. offset 10 becomes 12 and the text is drawn 2 px further
			// left.
			offset += 2;
			if (offset > scrollLimit)
			{
				offset = startX;
			}
			// Schedules the next frame; once scrolling is false no further invalidate is queued,
			// so the text stops where it is.
			invalidate();
		}
	}

}
