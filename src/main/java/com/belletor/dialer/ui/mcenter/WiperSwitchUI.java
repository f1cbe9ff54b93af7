/*
 * A two-state switch drawn from three bitmaps scaled by fScale: an on background, an off
 * background and a sliding thumb. Touch events update nowX, onSlip and nowStatus, then invalidate.
 * onDraw reads those fields to choose the background and place the thumb. When a drag ends, the
 * registered OnChangedListener gets the new state.
 */
package com.belletor.dialer.ui.mcenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belletor.dialer.R;

public class WiperSwitchUI extends View implements View.OnTouchListener {
	/**
	 * Every bitmap is drawn at 27% of its decoded size, and touch coordinates are divided by this
	 * factor back into bitmap pixels.
	 */
	public static final float fScale = 0.27F;
	private Bitmap bg_on, bg_off;
	private Bitmap slipper_btn;

	private boolean onSlip = false;
	@SuppressWarnings("unused")
	private float downX, nowX;
	private boolean nowStatus = false;
	private OnChangedListener listener;

	public WiperSwitchUI(Context context) {
		super(context);
		init();
	}

	public WiperSwitchUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		bg_on = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_switch_on);
		bg_off = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_switch_off);
		slipper_btn = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_switch_white);

		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float x = 0;

		canvas.scale(fScale, fScale);
		// The background switches to on once nowX passes half the bitmap width. For example, with
		// a 200 px bitmap, nowX of 100 or more shows the on image.
		if (nowX < (bg_on.getWidth() / 2)) {
			canvas.drawBitmap(bg_off, matrix, paint);
		} else {
			canvas.drawBitmap(bg_on, matrix, paint);
		}
		// While dragging, the thumb is centred under the finger; otherwise it rests at the end
		// that matches nowStatus.
		if (onSlip) {
			if (nowX >= bg_on.getWidth()) {
				x = bg_on.getWidth() - slipper_btn.getWidth() / 2;
			} else {
				x = nowX - slipper_btn.getWidth() / 2;
			}
		} else {
			if (nowStatus) {
				x = (bg_on.getWidth() - slipper_btn.getWidth());
			} else {
				x = 0;
			}
		}
		// Clamps the thumb to the range from 0 to the background width minus the thumb width, so
		// it never leaves the track.
		if (x < 0) {
			x = 0;
		} else if (x > (bg_on.getWidth() - slipper_btn.getWidth())) {
			x = (bg_on.getWidth() - slipper_btn.getWidth());
		}

		canvas.drawBitmap(slipper_btn, x, 0, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside the scaled bitmap returns false, so that gesture is not tracked.
			if ((event.getX() > bg_off.getWidth() * fScale)
					|| (event.getY() > bg_off.getHeight() * fScale))
				return false;
			onSlip = true;
			downX = event.getX();
			// For example, a touch at x = 27 becomes nowX = 27 / 0.27 = 100 bitmap pixels.
			nowX = downX / fScale;
			break;
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX() / fScale;
			break;
		case MotionEvent.ACTION_UP:
			onSlip = false;
			// On release, the state is on when the finger is at or past half the scaled width.
			// With a 200 px bitmap that is 27 view pixels.
			if (event.getX() >= (bg_on.getWidth() * fScale / 2)) {
				nowStatus = true;
				nowX = bg_on.getWidth()- slipper_btn.getWidth()*fScale;
			} else {
				nowStatus = false;
				nowX = 0;
			}
			if (listener != null) {
				listener.OnChanged(this, nowStatus);
			}
			break;
		default:
			break;
		}
		// 重画控件
		invalidate();
		return true;
	}

	public interface OnChangedListener {
		abstract void OnChanged(WiperSwitchUI sp, boolean NowStatus);
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Sets the state and thumb position directly without notifying the listener.
	 */
	public void setChecked(boolean checked){
		if(checked){
			nowX = (bg_off.getWidth());
		}else{
			nowX = 0;
		}
		nowStatus = checked;
	}

}
