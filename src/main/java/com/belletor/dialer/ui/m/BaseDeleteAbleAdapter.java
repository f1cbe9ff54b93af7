/*
 * An ArrayAdapter base that holds one optional listener for left actions and one for right
 * actions; subclasses or their row views call onLeftClick or onRightClick with a row position, and
 * the adapter forwards it to whichever listener was set. The constructors only pass their
 * arguments to the matching ArrayAdapter constructor, so list storage and view inflation stay with
 * ArrayAdapter.
 */
package com.belletor.dialer.ui.m;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class BaseDeleteAbleAdapter<T> extends ArrayAdapter<T>
{

	/**
	 * Either listener may stay null; the dispatch methods then do nothing.
	 */
	private OnLeftClickListener onLeftClickListener;
	private OnRightClickListener onRightClickListener;

	public BaseDeleteAbleAdapter(Context context, int resource, int textViewResourceId, List<T> objects)
	{
		super(context, resource, textViewResourceId, objects);
	}

	public BaseDeleteAbleAdapter(Context context, int textViewResourceId, List<T> objects)
	{
		super(context, textViewResourceId, objects);
	}

	public BaseDeleteAbleAdapter(Context context, int resource, int textViewResourceId, T[] objects)
	{
		super(context, resource, textViewResourceId, objects);
	}

	public BaseDeleteAbleAdapter(Context context, int textViewResourceId, T[] objects)
	{
		super(context, textViewResourceId, objects);
	}

	public BaseDeleteAbleAdapter(Context context, int resource, int textViewResourceId)
	{
		super(context, resource, textViewResourceId);
	}

	public BaseDeleteAbleAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
	}

	public OnLeftClickListener getOnLeftClickListener()
	{
		return onLeftClickListener;
	}

	public void setOnLeftClickListener(OnLeftClickListener onLeftClickListener)
	{
		this.onLeftClickListener = onLeftClickListener;
	}

	public OnRightClickListener getOnRightClickListener()
	{
		return onRightClickListener;
	}

	public void setOnRightClickListener(OnRightClickListener onRightClickListener)
	{
		this.onRightClickListener = onRightClickListener;
	}

	/**
	 * Forwards the view and position unchanged; with no listener set the call is dropped, so
	 * callers need not check first.
	 */
	public void onLeftClick(View view, int position)
	{
		if (onLeftClickListener != null)
		{
			onLeftClickListener.onLeftClick(view, position);
		}
	}

	/**
	 * Same rule as onLeftClick: a missing right listener makes this a no-op.
	 */
	public void onRightClick(View view, int position)
	{
		if (onRightClickListener != null)
		{
			onRightClickListener.onRightClick(view, position);
		}
	}

	/**
	 * 左滑
	 **/
	public interface OnLeftClickListener
	{
		public void onLeftClick(View v, int index);
	}

	/**
	 * 右滑
	 **/
	public interface OnRightClickListener
	{
		public void onRightClick(View v, int index);
	}

}
