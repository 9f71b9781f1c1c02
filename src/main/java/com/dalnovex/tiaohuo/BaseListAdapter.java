/*
 * Backs a ListView with a changeable List and leaves the drawing of each row to bindView. getView
 * calls bindView, then gives every child view registered through setOnInViewClickListener a fresh
 * InViewClick. When clicked, that listener passes the row, the clicked view, the position and the
 * item at that position. add, addAll and removeAll change the list only, so callers must call
 * notifyDataSetChanged themselves.
 */
package com.dalnovex.tiaohuo;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a List of items. Subclasses draw a row in bindView; child views registered
 * with setOnInViewClickListener get their clicks forwarded with the row, position and item.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> list;
	/**
	 * Keyed by child view id; registering the same id again replaces the earlier listener.
	 */
	private SparseArray<onInternalClickListener> inViewListeners = new SparseArray<onInternalClickListener>();

	public BaseListAdapter(Context context, List<T> list) {
		this.mContext = context;
		// A null list becomes an empty ArrayList, so getCount and the mutators never see null; a
		// given list is kept as the same object, so outside changes to it show up here.
		this.list = list != null ? list : new ArrayList<T>();
	}

	public abstract View bindView(int position, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = bindView(position, convertView, parent);
		if (row != null) {
			for (int i = 0; i < inViewListeners.size(); i++) {
				View child = row.findViewById(inViewListeners.keyAt(i));
				if (child != null) {
					// A new listener is set on every getView call because a recycled row still
					// carries the position it had before; this one binds the current position.
					child.setOnClickListener(new InViewClick(row, position, inViewListeners.valueAt(i)));
				}
			}
		}
		return row;
	}

	public List<T> getList() {
		return list;
	}

	public void addAll(List<T> items) {
		if (items != null) {
			list.addAll(items);
		}
	}

	public void add(T item) {
		list.add(item);
	}

	public void removeAll() {
		list.clear();
	}

	/**
	 * Forwards clicks on the child view viewId of every row to l.
	 */
	public void setOnInViewClickListener(int viewId, onInternalClickListener l) {
		inViewListeners.put(viewId, l);
	}

	public interface onInternalClickListener {
		void OnClickListener(View parentV, View v, Integer position, Object values);
	}

	private class InViewClick implements View.OnClickListener {
		private final View parentV;
		private final int position;
		private final onInternalClickListener listener;

		InViewClick(View parentV, int position, onInternalClickListener listener) {
			this.parentV = parentV;
			this.position = position;
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			// The item is looked up when the click happens, not when the row was bound, so a list
			// that has shrunk since then yields null instead of throwing.
			Object values = position < list.size() ? list.get(position) : null;
			listener.OnClickListener(parentV, v, position, values);
		}
	}
}
