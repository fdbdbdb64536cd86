/*
 * Adapts a list of Template objects to list rows, with each row showing the name and detail text
 * plus a default icon and a schedule icon. Row views are reused through a holder stored in the
 * view's tag, so findViewById runs only when a row is first inflated. Item ids are template ids,
 * which TemplateListFragment receives in onListItemClick.
 */
package com.eltatec.emailmepro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TemplateListViewAdapter extends BaseAdapter {
	/**
	 * The list is kept by reference as given. The fragment builds a new adapter instead of
	 * changing this one.
	 */
	private final List<Template> _templates;
	private final LayoutInflater mInflater;
	
	public TemplateListViewAdapter(Context context, List<Template> templates) {
		super();
		
		_templates = templates;
		mInflater = LayoutInflater.from(context);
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
		// Using the template id here lets click handlers get the template id directly as the row
		// id.
		return _templates.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Template template = _templates.get(position); 
		
		TemplateHolder holder;
		// A null convertView means no row to recycle, so one is inflated and its child views are
		// cached in a holder. Recycled rows reuse that holder.
		if (convertView == null) {
			holder = new TemplateHolder();
			
			convertView = mInflater.inflate(R.layout.activity_template_list_item, null);
			
			holder.name = (TextView)convertView.findViewById(R.id.template_list_item_name);
			holder.details = (TextView)convertView.findViewById(R.id.template_list_item_details);
			holder.defaultIcon = (ImageView)convertView.findViewById(R.id.template_list_item_default);
			holder.schedIcon = (ImageView)convertView.findViewById(R.id.template_list_item_schedule_icon);
			
			convertView.setTag(holder);
		} else {
			holder = (TemplateHolder)convertView.getTag();
		}
		
        // The default icon shows only for the flag "Y", and any other value hides it.
        if (template.getIsDefault().equals("Y")){
        	holder.defaultIcon.setVisibility(View.VISIBLE);
        } else {
        	holder.defaultIcon.setVisibility(View.GONE);	
        }
        
        // The schedule icon is hidden only for the exact value "None", and any other schedule
        // shows it.
        if (template.getSchedule().equals("None")) {
        	holder.schedIcon.setVisibility(View.GONE);
        } else {
        	holder.schedIcon.setVisibility(View.VISIBLE);
        }
                
        holder.name.setText(template.getName()); 
        holder.details.setText(template.getDetailText());

		return convertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	static class TemplateHolder {
		ImageView defaultIcon;
		ImageView schedIcon;
		TextView name;
		TextView details;		
	}
	
}
