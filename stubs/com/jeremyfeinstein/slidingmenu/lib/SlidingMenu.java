/*
 * Replaces the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no
 * package registry serves. Written from what ManagerContactGroup calls, and only that: the
 * constructor, setMode/LEFT, setTouchModeAbove/TOUCHMODE_NONE, setShadowWidthRes,
 * setBehindOffsetRes, setFadeEnabled, setFadeDegree, attachToActivity/SLIDING_WINDOW, setMenu(int),
 * showMenu and showContent (findViewById is the View's own).
 *
 * attachToActivity with SLIDING_WINDOW moves the window's whole content into this view, which
 * then sits in the decor view in its place. showMenu slides that content to the right and shows
 * the menu layout in the strip on its left, which is as wide as the window less the behind
 * offset; showContent slides the content back and hides the menu again. While the menu shows,
 * a touch on the strip of content still visible closes it. With TOUCHMODE_NONE (the only touch
 * mode asked for) no drag opens the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu is on the left of the content. */
	public static final int LEFT = 0;
	/** No drag on the content opens the menu; only showMenu does. */
	public static final int TOUCHMODE_NONE = 2;
	/** attachToActivity takes the whole window, title bar included. */
	public static final int SLIDING_WINDOW = 0;

	private static final int ANIMATION_MS = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final GradientDrawable mShadow;
	private final Paint mFadePaint = new Paint();

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_NONE;
	private int mShadowWidth = 0;
	private int mBehindOffset = 0;
	private boolean mFadeEnabled = false;
	private float mFadeDegree = 0f;

	private boolean mMenuShowing = false;
	/** 0 with the content in place, 1 with the menu fully open. */
	private float mOpenFraction = 0f;
	private ValueAnimator mAnimator;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { 0x66000000, 0x00000000 });
		mFadePaint.setColor(0xFF000000);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.rightMargin = mBehindOffset;
		mBehind.setLayoutParams(lp);
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/**
	 * Puts this view between the activity's decor view and the content the activity has set.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View decorChild = decor.getChildAt(0);
		decor.removeView(decorChild);
		// The window background is drawn by the decor view, behind the menu; the content gets it
		// as its own background so the menu does not show through the content.
		if (decorChild.getBackground() == null) {
			TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			int background = a.getResourceId(0, 0);
			a.recycle();
			if (background != 0) {
				decorChild.setBackgroundResource(background);
			}
		}
		mAbove.addView(decorChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the menu layout into the menu strip, in place of any menu set before.
	 */
	public void setMenu(int res) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, mBehind, true);
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		animateTo(1f);
	}

	public void showContent() {
		mMenuShowing = false;
		animateTo(0f);
	}

	private int openWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void animateTo(final float target) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mOpenFraction, target);
		mAnimator.setDuration(ANIMATION_MS);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenFraction((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCanceled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCanceled) {
					setOpenFraction(target);
					if (target == 0f) {
						mBehind.setVisibility(View.GONE);
					}
				}
			}
		});
		mAnimator.start();
	}

	private void setOpenFraction(float fraction) {
		mOpenFraction = fraction;
		mAbove.setTranslationX(fraction * openWidth());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mAbove.setTranslationX(mOpenFraction * openWidth());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the menu shows, the content's visible strip only closes the menu.
		if (mMenuShowing && ev.getX() >= mAbove.getTranslationX()) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMenuShowing) {
			if (ev.getAction() == MotionEvent.ACTION_UP && ev.getX() >= mAbove.getTranslationX()) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mBehind.getVisibility() != View.VISIBLE) {
			return;
		}
		int left = (int) (mAbove.getLeft() + mAbove.getTranslationX());
		// The menu is darkened while it is still partly covered, and clears as it opens.
		if (mFadeEnabled && mFadeDegree > 0f) {
			mFadePaint.setAlpha((int) (mFadeDegree * (1f - mOpenFraction) * 255));
			canvas.drawRect(0, 0, left, getHeight(), mFadePaint);
		}
		if (mShadowWidth > 0) {
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}
}
