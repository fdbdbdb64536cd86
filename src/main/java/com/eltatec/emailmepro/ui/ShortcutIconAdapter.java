package com.eltatec.emailmepro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatec.emailmepro.R;

import java.util.List;

/**
 * Shows each ShortcutIcon as a row of the given layout, with its image and name. The same row is
 * used for the spinner and for its drop-down list.
 */
public class ShortcutIconAdapter extends ArrayAdapter<ShortcutIcon> {
	private final int _layout;
	private final LayoutInflater _inflater;

	public ShortcutIconAdapter(Context context, int layout, List<ShortcutIcon> icons) {
		super(context, layout, icons);
		_layout = layout;
		_inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns the icon's own id.
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Reuses recycled rows and keeps their views in the tag, so findViewById runs only once
		// per inflated row.
		if (convertView == null) {
			convertView = _inflater.inflate(_layout, parent, false);
			holder = new ViewHolder();
			holder.nameTxVw = (TextView) convertView.findViewById(R.id.nameTxVw);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShortcutIcon icon = getItem(position);
		holder.nameTxVw.setText(icon.getName());
		// The image is set on every call, since the custom entry's image can change.
		holder.icon.setImageDrawable(icon.getImg());

		return convertView;
	}

	/**
	 * ArrayAdapter's own drop-down row needs a plain TextView layout, so the drop-down uses the
	 * same row as the spinner.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	static class ViewHolder {
		TextView nameTxVw;
		ImageView icon;
	}
}
