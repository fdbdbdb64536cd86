package com.eltatec.emailmepro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Binds the help items to the list. Section items are drawn as headers and cannot be clicked;
 * the other items show their title and description.
 */
public class HelpListViewAdapter extends BaseAdapter {
  private static final int TYPE_ITEM = 0;
  private static final int TYPE_SECTION = 1;

  private final List<HelpItem> mItems;
  private final LayoutInflater mInflater;

  public HelpListViewAdapter(Context context, List<HelpItem> items) {
    mItems = items;
    mInflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public Object getItem(int position) {
    return mItems.get(position);
  }

  /**
   * Returns the help item id, which onListItemClick uses to tell pages from actions.
   */
  @Override
  public long getItemId(int position) {
    return mItems.get(position).getId();
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return mItems.get(position).getIsSection() ? TYPE_SECTION : TYPE_ITEM;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return !mItems.get(position).getIsSection();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    HelpHolder holder;
    HelpItem item = mItems.get(position);

    // getItemViewType keeps section rows and item rows apart, so a recycled row always has the
    // layout of its kind.
    if (convertView == null) {
      holder = new HelpHolder();
      if (item.getIsSection()) {
        convertView = mInflater.inflate(R.layout.help_list_section, parent, false);
        holder.title = (TextView) convertView.findViewById(R.id.help_list_section_title);
      } else {
        convertView = mInflater.inflate(R.layout.help_list_item, parent, false);
        holder.title = (TextView) convertView.findViewById(R.id.help_list_item_title);
        holder.description = (TextView) convertView.findViewById(R.id.help_list_item_description);
      }
      convertView.setTag(holder);
    } else {
      holder = (HelpHolder) convertView.getTag();
    }

    holder.title.setText(item.getTitle());
    if (holder.description != null) {
      holder.description.setText(item.getDescription());
    }

    return convertView;
  }

  static class HelpHolder {
    TextView title;
    TextView description;
  }
}
