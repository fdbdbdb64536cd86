package com.eltatec.emailmepro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Binds the drawer entries to their rows. The row at the selected position shows the entry's
 * selected icon; every other row shows its normal icon.
 */
public class DrawerViewAdapter extends BaseAdapter {
  private final List<DrawerListItem> mItems;
  private final LayoutInflater mInflater;
  private int mSelectedPosition = -1;

  public DrawerViewAdapter(Context context, List<DrawerListItem> items) {
    mItems = items;
    mInflater = LayoutInflater.from(context);
  }

  /**
   * Marks the row at position as selected and redraws the rows so the icons follow.
   */
  public void setSelectedPosition(int position) {
    mSelectedPosition = position;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public Object getItem(int position) {
    return mItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return mItems.get(position).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    DrawerHolder holder;
    DrawerListItem item = mItems.get(position);

    // Recycled rows keep their old icon, so the icon is set on every call.
    if (convertView == null) {
      holder = new DrawerHolder();
      convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
      holder.name = (TextView) convertView.findViewById(R.id.drawer_list_item_name);
      holder.icon = (ImageView) convertView.findViewById(R.id.drawer_list_item_icon);
      convertView.setTag(holder);
    } else {
      holder = (DrawerHolder) convertView.getTag();
    }

    holder.name.setText(item.getName());
    if (position == mSelectedPosition) {
      holder.icon.setImageResource(item.getSelectedIconResourceId());
    } else {
      holder.icon.setImageResource(item.getIconResourceId());
    }

    return convertView;
  }

  static class DrawerHolder {
    ImageView icon;
    TextView name;
  }
}
