/*
 * Wraps the caller's connection list without copying it, so the rows follow that list's contents.
 * getItemId exposes each connection's database id to list callbacks. getView fills a recycled or
 * newly inflated row with the connection's name and host.
 */
package com.eltatec.emailmepro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Binds SmtpConnection data to the list item views in the list.
 */
public class SmtpListViewAdapter extends BaseAdapter {
    private final List<SmtpConnection> _smtps;
    private final LayoutInflater _inflater;

    public SmtpListViewAdapter(Context context, List<SmtpConnection> smtps) {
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

    @Override
    public long getItemId(int position) {
        // Returns the stored connection id, which list click callbacks receive as their id
        // argument.
        return _smtps.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SmtpHolder holder;
        SmtpConnection smtp = _smtps.get(position);

        // A new row is inflated only when no view is offered for reuse; the holder stored as the
        // tag spares repeated findViewById calls when rows are recycled.
        if (convertView == null) {
            holder = new SmtpHolder();
            convertView = _inflater.inflate(R.layout.smtp_list_item, null);
            holder.name = (TextView)convertView.findViewById(R.id.smtp_list_item_name);
            holder.details = (TextView)convertView.findViewById(R.id.smtp_list_item_details);
            convertView.setTag(holder);
        }
        else
            holder = (SmtpHolder)convertView.getTag();

        holder.name.setText(smtp.getName());
        holder.details.setText(smtp.getHost());

        return convertView;
    }

    /**
     * Caches the two text views of one row.
     */
    static class SmtpHolder {
        TextView name;
        TextView details;
    }
}
