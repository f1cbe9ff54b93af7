package com.belletor.dialer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条：把给定的字母从上到下均匀排开，手指按到或滑过哪个字母就报告哪个字母。
 */
public class CharSideBar extends View {

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	private String[] mChars = new String[0];
	private OnTouchingLetterChangedListener mListener;
	// 当前按住的字母下标，-1 表示没有按住
	private int mChoose = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CharSideBar(Context context) {
		super(context);
	}

	public CharSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CharSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	public void setChars(String[] chars) {
		mChars = chars;
		mChoose = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChars.length == 0) {
			return;
		}
		int width = getWidth();
		float slot = (float) getHeight() / mChars.length;
		float density = getResources().getDisplayMetrics().density;
		mPaint.setTextSize(Math.min(slot * 0.8f, 13 * density));
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < mChars.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#1E88E5") : Color.parseColor("#555555"));
			mPaint.setFakeBoldText(i == mChoose);
			float y = slot * i + slot / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
			canvas.drawText(mChars[i], width / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mChars.length == 0) {
			return false;
		}
		int index = (int) (event.getY() / getHeight() * mChars.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != mChoose && index >= 0 && index < mChars.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(mChars[index]);
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			invalidate();
			return true;
		}
		return true;
	}
}
