/*
 * Stands in for SwipeListView of the SwipeListView library
 * (com.fortysevendeg.android.swipelistview), which no registry this build reaches serves.
 * A small ListView with the members that PageSms, AdapterSMSLogs and SmsReceiver call.
 */
package com.fortysevendeg.android.swipelistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * A ListView whose rows slide sideways. Each row holds a view with the id swipelist_frontview on
 * top of one with the id swipelist_backview; dragging the front view sideways shows the back view
 * under it. Let go past half way, the row stays open: the front view keeps offsetLeft (dragged to
 * the left) or offsetRight (dragged to the right) pixels of the list's width in sight. Otherwise
 * it slides back.
 */
public class SwipeListView extends ListView {

	/** Swipe action that reveals the back view; any other action keeps that direction still. */
	private static final int ACTION_REVEAL = 0;

	private BaseSwipeListViewListener swipeListViewListener;
	private int swipeActionLeft = ACTION_REVEAL;
	private int swipeActionRight = ACTION_REVEAL;
	private float offsetLeft;
	private float offsetRight;
	private long animationTime;
	private boolean swipeOpenOnLongPress = true;
	private boolean swipeCloseAllItemsWhenMoveList = true;

	/** Open rows by adapter position: -1 opened to the left, 1 opened to the right. */
	private final SparseIntArray opened = new SparseIntArray();
	/** Front views sliding under an animation; the draw pass leaves them alone. */
	private final Set<View> animating = new HashSet<View>();

	private final int frontViewId;
	private final int touchSlop;

	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private View downFrontView;
	private float startTranslation;
	private boolean swiping;
	private boolean movingList;

	private final Runnable longPressOpen = new Runnable() {
		public void run() {
			if (downPosition != INVALID_POSITION && !swiping && opened.get(downPosition) == 0) {
				boolean right = swipeActionLeft != ACTION_REVEAL;
				int action = right ? swipeActionRight : swipeActionLeft;
				if (action == ACTION_REVEAL) {
					if (swipeListViewListener != null) {
						swipeListViewListener.onStartOpen(downPosition, action, right);
					}
					open(downPosition, right ? 1 : -1);
				}
			}
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frontViewId = context.getResources().getIdentifier("swipelist_frontview", "id",
				context.getPackageName());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		animationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	/** What dragging a row to the left does: 0 reveals the back view. */
	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	/** What dragging a row to the right does: 0 reveals the back view. */
	public void setSwipeActionRight(int swipeActionRight) {
		this.swipeActionRight = swipeActionRight;
	}

	/** Pixels of the front view left in sight when a row is opened to the left. */
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	/** Pixels of the front view left in sight when a row is opened to the right. */
	public void setOffsetRight(float offsetRight) {
		this.offsetRight = offsetRight;
	}

	/** Milliseconds a row takes to open or close after the finger lifts; 0 moves it at once. */
	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	/** Whether a long press on a closed row opens it. */
	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.swipeOpenOnLongPress = swipeOpenOnLongPress;
	}

	/** Whether scrolling the list closes every open row. */
	public void setSwipeCloseAllItemsWhenMoveList(boolean swipeCloseAllItemsWhenMoveList) {
		this.swipeCloseAllItemsWhenMoveList = swipeCloseAllItemsWhenMoveList;
	}

	/** Closes every open row. */
	public void closeOpenedItems() {
		while (opened.size() > 0) {
			closeAnimate(opened.keyAt(0));
		}
	}

	/** Slides the row at position back shut. */
	public void closeAnimate(int position) {
		opened.delete(position);
		View front = frontViewAt(position);
		if (front != null) {
			move(front, 0);
		}
	}

	/**
	 * Drops the row at position from the swipe state before its item leaves the adapter: the row
	 * is shut at once and the open rows after it move up one place.
	 */
	public void dismiss(int position) {
		View front = frontViewAt(position);
		if (front != null) {
			animating.remove(front);
			front.animate().cancel();
			front.setTranslationX(0);
		}
		SparseIntArray moved = new SparseIntArray();
		for (int i = 0; i < opened.size(); i++) {
			int p = opened.keyAt(i);
			if (p < position) {
				moved.put(p, opened.valueAt(i));
			} else if (p > position) {
				moved.put(p - 1, opened.valueAt(i));
			}
		}
		opened.clear();
		for (int i = 0; i < moved.size(); i++) {
			opened.put(moved.keyAt(i), moved.valueAt(i));
		}
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A new adapter brings new rows: none of them is open.
		opened.clear();
		super.setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (onSwipeTouch(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (onSwipeTouch(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Follows one touch; returns true while it drags a row, so the list takes the events from the
	 * row's children and does not scroll.
	 */
	private boolean onSwipeTouch(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			movingList = false;
			downPosition = pointToPosition((int) downX, (int) downY);
			downFrontView = frontViewAt(downPosition);
			removeCallbacks(longPressOpen);
			if (swipeOpenOnLongPress && downFrontView != null) {
				postDelayed(longPressOpen, ViewConfiguration.getLongPressTimeout());
			}
			return false;
		case MotionEvent.ACTION_MOVE: {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (!swiping && !movingList) {
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
						&& downFrontView != null && canDrag(dx)) {
					swiping = true;
					removeCallbacks(longPressOpen);
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					// The list itself forgets the press, so no item click or long press follows.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					if (opened.get(downPosition) == 0 && swipeListViewListener != null) {
						boolean right = dx > 0;
						swipeListViewListener.onStartOpen(downPosition,
								right ? swipeActionRight : swipeActionLeft, right);
					}
					animating.remove(downFrontView);
					downFrontView.animate().cancel();
					startTranslation = downFrontView.getTranslationX();
				} else if (Math.abs(dy) > touchSlop) {
					movingList = true;
					removeCallbacks(longPressOpen);
					if (swipeCloseAllItemsWhenMoveList) {
						closeOpenedItems();
					}
				}
			}
			if (swiping) {
				float min = swipeActionLeft == ACTION_REVEAL ? -openDistance(-1) : 0;
				float max = swipeActionRight == ACTION_REVEAL ? openDistance(1) : 0;
				float translation = Math.max(min, Math.min(max, startTranslation + dx));
				downFrontView.setTranslationX(translation);
				return true;
			}
			return false;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPressOpen);
			if (swiping) {
				swiping = false;
				float translation = downFrontView.getTranslationX();
				if (ev.getActionMasked() == MotionEvent.ACTION_UP
						&& translation < -openDistance(-1) / 2) {
					open(downPosition, -1);
				} else if (ev.getActionMasked() == MotionEvent.ACTION_UP
						&& translation > openDistance(1) / 2) {
					open(downPosition, 1);
				} else {
					closeAnimate(downPosition);
				}
				return true;
			}
			return false;
		default:
			return swiping;
		}
	}

	/** An open row may be dragged either way; a closed one only where its action reveals. */
	private boolean canDrag(float dx) {
		if (opened.get(downPosition) != 0) {
			return true;
		}
		return dx < 0 ? swipeActionLeft == ACTION_REVEAL : swipeActionRight == ACTION_REVEAL;
	}

	/** How far the front view travels to open to the left (-1) or to the right (1). */
	private float openDistance(int side) {
		float distance = getWidth() - (side < 0 ? offsetLeft : offsetRight);
		return Math.max(0, distance);
	}

	private void open(int position, int side) {
		opened.put(position, side);
		View front = frontViewAt(position);
		if (front != null) {
			move(front, side * openDistance(side));
		}
	}

	private void move(final View front, float translation) {
		front.animate().cancel();
		if (animationTime <= 0) {
			animating.remove(front);
			front.setTranslationX(translation);
			return;
		}
		animating.add(front);
		front.animate().translationX(translation).setDuration(animationTime)
				.withEndAction(new Runnable() {
					public void run() {
						animating.remove(front);
					}
				});
	}

	private View frontViewAt(int position) {
		if (position == INVALID_POSITION) {
			return null;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		return row == null ? null : row.findViewById(frontViewId);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Rows are reused for other positions while the list scrolls: put each shown front view
		// where its position's state says before drawing.
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View front = getChildAt(i).findViewById(frontViewId);
			int position = first + i;
			if (front == null || animating.contains(front) || (swiping && position == downPosition)) {
				continue;
			}
			int side = opened.get(position);
			front.setTranslationX(side == 0 ? 0 : side * openDistance(side));
		}
		super.dispatchDraw(canvas);
	}
}
