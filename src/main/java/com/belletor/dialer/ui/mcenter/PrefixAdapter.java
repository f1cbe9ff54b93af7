/*
 * A list adapter for prefix strings built on BaseDeleteAbleAdapter. Each row shows one prefix over
 * a swipeable front view and has a delete button that passes the row's position to onRightClick.
 * Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.belletor.dialer.ui.mcenter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.m.BaseDeleteAbleAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.List;

public class PrefixAdapter extends BaseDeleteAbleAdapter<String>{
	public PrefixAdapter(Context context, List<String> prefixes) {
		super(context, 0,prefixes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position is copied into a final local so the delete listener below can capture it.
		final int ps=position;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null) {
			rowView = inflater.inflate(
					R.layout.item_prefix_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.prefix=(TextView) rowView.findViewById(R.id.prefixTitle);
			viewHolder.frontView = rowView.findViewById(R.id.swipelist_frontview);
			viewHolder.deleteView = rowView.findViewById(R.id.btDelete);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		viewHolder.prefix.setText(getItem(position));
		// A recycled row may still be shifted from an earlier swipe, so the front view is animated
		// back to offset 0 over 10 ms.
		ViewPropertyAnimator.animate(viewHolder.frontView).translationX(0)
		.setDuration(10).setListener(null);
		// Casting the context to Activity means the adapter must be built with an Activity
		// context.
		final int width = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth();
		final int height = (int) getContext().getResources().getDimension(R.dimen.list_item_height);
		viewHolder.frontView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final float x = event.getX();
				// Touches within height+20 px of either edge are consumed; the rest return false
				// for normal handling. With a width of 720 and a height of 100, x below 120 or
				// above 600 is consumed.
				if (x < height+20 || x+height+20>width) {
					return true;
				}
				return false;
			}
		});
		
		viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRightClick(v, ps);
			}
			
		});
		return rowView;
	}
	private class ViewHolder {
		View deleteView;
		View frontView;
		TextView prefix;
	}
}
