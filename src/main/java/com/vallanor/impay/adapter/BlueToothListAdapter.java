/*
 * Backs a list view with the map list it is given. The list is kept by reference, not copied, so
 * changes to it show once the adapter is told its data changed.
 */
package com.vallanor.impay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallanor.impay.ui.juyinzhifu.R;

import java.util.List;
import java.util.Map;

/**
 * The Bluetooth readers found, one row each: the "ICON" drawable and the "TITLE" text of its map.
 */
public class BlueToothListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<Map<String, ?>> data;

	public BlueToothListAdapter(Context context, List<Map<String, ?>> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row's place and not its reader if
		// the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row handed back for reuse is refilled instead of inflated again.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.bluetooth_listitem, parent, false);
		// Each map must hold an Integer drawable id under "ICON" and a String under "TITLE".
		// Another type throws ClassCastException, and a missing ICON fails when it is unboxed.
		Map<String, ?> item = data.get(position);
		((ImageView) view.findViewById(R.id.icon)).setImageResource((Integer) item.get("ICON"));
		((TextView) view.findViewById(R.id.title)).setText((String) item.get("TITLE"));
		return view;
	}
}
