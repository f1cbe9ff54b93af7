/*
 * Stands in for BaseSwipeListViewListener of the SwipeListView library
 * (com.fortysevendeg.android.swipelistview), which no registry this build reaches serves.
 * Only the callback that the app overrides is here.
 */
package com.fortysevendeg.android.swipelistview;

/**
 * Receives SwipeListView's row events; each method does nothing until overridden.
 */
public class BaseSwipeListViewListener {

	/**
	 * A closed row at position starts to open: action is the swipe action of that direction (0
	 * reveals the back view), right is true when the row is dragged to the right.
	 */
	public void onStartOpen(int position, int action, boolean right) {
	}
}
