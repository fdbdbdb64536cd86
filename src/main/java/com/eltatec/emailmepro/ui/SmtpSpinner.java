package com.eltatec.emailmepro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltatec.emailmepro.SmtpConnection;

import java.util.List;

/**
 * Spinner adapter showing the names of the SMTP connections. Rows keep the order of the given
 * list, so callers find a connection's row by its index there.
 */
public class SmtpSpinner extends BaseAdapter {
	private final List<SmtpConnection> _smtps;
	private final LayoutInflater _inflater;

	public SmtpSpinner(Context context, List<SmtpConnection> smtps) {
		_smtps = smtps;
		_inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return _smtps.size();
	}

	@Override
	public Object getItem(int position) {
		return _smtps.get(position);
	}

	/**
	 * Returns the connection id, which callers read back through getSelectedItemId as the smtpId.
	 */
	@Override
	public long getItemId(int position) {
		return _smtps.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getNameView(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getNameView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View getNameView(int position, View convertView, ViewGroup parent, int layout) {
		if (convertView == null) {
			convertView = _inflater.inflate(layout, parent, false);
		}
		((TextView)convertView).setText(_smtps.get(position).getName());
		return convertView;
	}
}
