/*
 * Maps a list of log entries to rows that show a title, the send result and detail text, and
 * recycles row views through a LogHolder kept in each view's tag. The result text is colored by
 * its exact value.
 */
package com.eltatec.emailmepro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltatec.emailmepro.common.Utils;

import java.util.List;

public class LogListViewAdapter extends BaseAdapter {  
	
	/**
	 * Stored as passed in, not copied, so these rows show the same entries as the fragment's list.
	 */
	private final List<LogItem> _logs;
	private final Context _context;
	private final LayoutInflater mInflater;
	
	
	public LogListViewAdapter(Context context, List<LogItem> logs) { 	
		this._context = context;
		this._logs = logs;  
		mInflater = LayoutInflater.from(context);
	} 
	
	@Override
    public int getCount() {
        return _logs.size();
    }

    @Override
    public Object getItem(int position) {
        return _logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the log's database id as the row id, which the list passes to item callbacks.
        return _logs.get(position).getId();
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	LogItem log = _logs.get(position);
        
    	LogHolder holder;
    	
    	// Only new rows are inflated and have their three text views looked up; recycled rows
    	// reuse the holder from their tag.
    	if(convertView == null) {
    		
    		holder = new LogHolder();
    		
    		convertView = mInflater.inflate(R.layout.activity_log_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.log_list_item_name);
			holder.result = (TextView) convertView.findViewById(R.id.log_list_item_result);
			holder.details = (TextView) convertView.findViewById(R.id.log_list_item_details);

			convertView.setTag(holder);
			
        } else {
        	
        	holder = (LogHolder) convertView.getTag();
        }
    
 
		holder.name.setText(log.getTitleText());
		holder.result.setText(log.getSendResult()); 
		holder.details.setText(Utils.getNiceEmptyString(log.getDetailText(), "Blank email"));
    		
		// Set the color of the result field
		if(log.getSendResult().equals("Failed") || log.getSendResult().equals("Waiting to Retry")) {
			holder.result.setTextColor(_context.getResources().getColor(R.color.red));
		}
		else if(log.getSendResult().equals("Successful")) {
			holder.result.setTextColor(_context.getResources().getColor(R.color.green));
		}
		else if(log.getSendResult().equals("Sending")) {
			holder.result.setTextColor(_context.getResources().getColor(R.color.blue));
		}
		else { 
			holder.result.setTextColor(_context.getResources().getColor(R.color.black));
		}
		

        return convertView;
    }    	
	
	
/**
 * Keeps a row's text views so getView can skip findViewById when the row is reused.
 */
static class LogHolder {
	TextView name;
	TextView result;
	TextView details;
}

}
