/*
 * Lets a spinner list templates by name; the closed spinner and its drop-down both go through
 * getNameView and differ only in the platform layout they inflate.
 */
package com.eltatec.emailmepro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltatec.emailmepro.Template;

import java.util.List;

/**
 * Spinner adapter showing the names of the templates. getItem returns the Template itself, and
 * rows keep the order of the given list.
 */
public class TemplateSpinnerAdapter extends BaseAdapter {
	/**
	 * Kept as given, not copied, so positions index straight into the caller's list.
	 */
	private final List<Template> _templates;
	private final LayoutInflater _inflater;

	public TemplateSpinnerAdapter(Context context, List<Template> templates) {
		_templates = templates;
		_inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return _templates.size();
	}

	@Override
	public Object getItem(int position) {
		return _templates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The template's own id, so the spinner's getSelectedItemId gives the template id rather
		// than the position.
		return _templates.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getNameView(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getNameView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Both platform layouts are a single TextView, hence the direct cast; a recycled view only
	 * gets its text replaced.
	 */
	private View getNameView(int position, View convertView, ViewGroup parent, int layout) {
		if (convertView == null) {
			convertView = _inflater.inflate(layout, parent, false);
		}
		((TextView)convertView).setText(_templates.get(position).getName());
		return convertView;
	}
}
