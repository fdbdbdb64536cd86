/*
 * Shows the auto-send log as a list, colours each entry by its send result, and lets the user
 * clear all logs, retry failed or waiting sends through FailRetryService, or resend, retry or
 * delete a single entry from its context menu. dataBind is the one refresh path: it clears or
 * saves the scroll position in the "ui" preferences, purges and reloads logs from DataHelper, sets
 * a new adapter, toggles the empty label, restores the scroll and refreshes the options menu. It
 * runs on create, on resume, after deletes and when a "com.eltatec.emailmepro.LogChange" broadcast
 * arrives while the receiver is registered between onResume and onPause. The _logs list is shared
 * by the adapter and both menus, whose positions index into it.
 */
package com.eltatec.emailmepro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatec.emailmepro.LogItem;
import com.eltatec.emailmepro.R;
import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailService;
import com.eltatec.emailmepro.schedule.FailRetryService;

import java.util.List;

public class LogList extends Activity {

	/**
	 * Lets the anonymous listeners and dialogs below pass this activity as a Context.
	 */
	final Activity activity = this;
	private ListView _listView;
	/**
	 * Replaced on every dataBind; the adapter is given this same list, so a row position from the
	 * context menu maps directly to an index here.
	 */
	private List<LogItem> _logs;	

    @Override
    public void onCreate(Bundle savedInstanceState) {

		//get the SDK version number and set the theme and inflate the layout
		int sdkVersionNumber = Build.VERSION.SDK_INT;		
    	if (sdkVersionNumber < Build.VERSION_CODES.HONEYCOMB) {
    		setTheme(android.R.style.Theme_Light_NoTitleBar);
    	}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_list);

        //hide the custom titlebar, if using SDK 11+              
        if (sdkVersionNumber >= Build.VERSION_CODES.HONEYCOMB)
        {
            //hide the custom titlebar        
            LinearLayout title = (LinearLayout)findViewById(R.id.title);
            title.setVisibility(View.GONE);
        }        

		//update the text displayed on the left side of the title bar
      	TextView titleText = (TextView)findViewById(R.id.default_title_left_text);
    	titleText.setText("Auto Send Log");      	
    	
		//assign the log listview handle
		_listView = (ListView) findViewById(R.id.log_list);

		// Register the ListView for Context menu
		registerForContextMenu(_listView);

		//bind the data to the list
		dataBind(true);
                
		//logs are not editable, so item clicks do nothing
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   			
			public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) {
			}
		});
		
    }
	
	/**
	 * Writing zeros makes the next restoreScrollPosition go to the top of the list.
	 */
	private void clearScrollPosition() {
		SharedPreferences pref = this.getSharedPreferences("ui", MODE_PRIVATE);
		Editor ed = pref.edit();		
		ed.putInt("LogList.ScrollPosition", 0);
		ed.putInt("LogList.ScrollTop", 0);
		ed.commit();
	}	
	
	/**
	 * Stores both the first visible row and the pixel offset of its top; for example, row 5
	 * scrolled 30 px past the top saves 5 and -30, and setSelectionFromTop(5, -30) later puts it
	 * back exactly. With no rows on screen the child is null and the offset is stored as 0.
	 */
	private void saveScrollPosition() {
		int pos = _listView.getFirstVisiblePosition();
		View vi = _listView.getChildAt(0);
		int i = vi == null ? 0 : vi.getTop();
		SharedPreferences pref = this.getSharedPreferences("ui", MODE_PRIVATE);
		Editor ed = pref.edit();		
		ed.putInt("LogList.ScrollPosition", pos);
		ed.putInt("LogList.ScrollTop", i);
		ed.commit();
	}
	
	private void restoreScrollPosition() {

		SharedPreferences pref = this.getSharedPreferences("ui", MODE_PRIVATE);
		int i = pref.getInt("LogList.ScrollPosition", 0);
		int j = pref.getInt("LogList.ScrollTop", 0);
		_listView.setSelectionFromTop(i, j);
	}

	/**
	 * Pass true to start at the top (first load, after clearing all logs) and false to keep the
	 * user's place (delete, resume, broadcast). The position must be saved before setAdapter,
	 * because installing a new adapter resets the list's scroll.
	 */
	private void dataBind(Boolean clearScrollPosition) {
		
		if (clearScrollPosition) {
			clearScrollPosition();
		} else {
			saveScrollPosition();			
		}		
		
		//get the logs from the database		
		DataHelper dh = new DataHelper(activity);
		// The purge runs before the read, so whatever it removes never reaches the list.
		dh.purgeLogs();
		_logs = dh.getLogs();
		// The logs are already held in memory, so the database can be closed before binding.
		dh.closeDatabase();
		
		//bind the list to the data
		_listView.setAdapter(new ViewAdapter(this, _logs));

		//show 'none' if no items
		TextView _none = (TextView)findViewById(R.id.log_list_none);
		if (_logs.size() > 0) {
			_none.setVisibility(TextView.GONE);			
		} else {
			_none.setVisibility(TextView.VISIBLE);
		}

		// Restoring only works after the new adapter is set, since setSelectionFromTop needs rows
		// to position.
		restoreScrollPosition();		
		
		// The retry item's state follows the logs just bound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Makes the system call onCreateOptionsMenu again so the retry item's enabled state is
			// recomputed from the new _logs.
			invalidateOptionsMenu();
		}
	}	

	/**
	 * Reads _logs, which dataBind in onCreate has already filled. Retry is enabled when any log is
	 * "Failed" or "Waiting to Retry"; for example, results [Successful, Waiting to Retry] enable
	 * it, while [Successful, Sending] leave it disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.log_menu, menu);

		//if no failures, then disable retry failed logs
		Boolean showRetry = false;
		for (LogItem log : _logs) {
			if (log.getSendResult().equals("Failed") || log.getSendResult().equals("Waiting to Retry")) {
				showRetry = true;
				break;
			}
		}
		menu.findItem(R.id.menu_log_retry).setEnabled(showRetry);		

		return true;
		
	}

	/**
	 * Nothing is deleted unless the user picks Yes; the rebind then uses true because the old
	 * scroll position no longer matches any rows.
	 */
	private void clearLogs() {
		
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Clear log?");

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

            	//clear logs from database
    			DataHelper dh = new DataHelper(activity);
    			dh.purgeAllLogs();
    			dh.closeDatabase();
			
    			//do the databind again, to show the remaining logs, if any
    			dataBind(true);
   
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();

	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_log_clear:
				clearLogs();
				break;
				
			case R.id.menu_log_retry:

				// Asks the service to force a retry that covers both failed and waiting logs; this
				// activity does not rebind here, so the list changes only when dataBind runs
				// again.
				Intent iFail = new Intent(activity, FailRetryService.class);
				iFail.putExtra("forceRetry", true);
				iFail.putExtra("includeFailedLogs", true);
				iFail.putExtra("includeWaitingLogs", true);
				startService(iFail);

				break;
				
			default:
				return super.onOptionsItemSelected(item);
						
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The ids checked below are the ones added in onCreateContextMenu: 0 for Retry or Resend,
		// 1 for Delete.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		LogItem log = _logs.get(info.position);
		
		switch (item.getItemId()) {
			
			case 0:
				// Id 0 serves both labels; resendEmail itself reads the result again only to pick
				// its toast text.
				resendEmail(log);				
				break;			
			
			case 1:

				//delete the log, by id	    		
				DataHelper dh = new DataHelper(activity);
		        // After the delete the rebind passes false, so the list stays where the user was
		        // instead of jumping to the top.
		        dh.deleteLog(log.getId());
				dh.closeDatabase();

				//bind the data to the list again
				dataBind(false);

				break;
				
			default:
				Toast.makeText(this, "Unknown menu item", Toast.LENGTH_SHORT).show();

		}		
		
		return true;
		
	}	
			
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		
		// The label depends on the row's result: failed or waiting entries read "Retry", all
		// others "Resend", both with id 0.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		LogItem log = _logs.get(info.position);

		if (log.getSendResult().equals("Failed") || log.getSendResult().equals("Waiting to Retry")) {
			menu.add(Menu.NONE, 0, Menu.NONE, "Retry");			
		} else {
			menu.add(Menu.NONE, 0, Menu.NONE, "Resend");			
		}		
		menu.add(Menu.NONE, 1, Menu.NONE, "Delete");		
		
	}	
	
	/**
	 * Wraps the list it is given without copying it, and reports each row's database log id as its
	 * item id.
	 */
	private static class ViewAdapter extends BaseAdapter {
		
	    private final LayoutInflater mInflater;	    
        private final List<LogItem> _logs;
        private final Context _context;

	    public ViewAdapter(Context context, List<LogItem> logs ) {
	    	
	        // Cache the LayoutInflate to avoid asking for a new one each time.
	        mInflater = LayoutInflater.from(context);
	        _logs = logs;
	        _context = context;
	        
	    }	    
	    
	    /**
	     * Return the size of the list
	     */
	    public int getCount() {
	        return _logs.size();
	    }
	    
	    /**
	     * Get the data item of the list at the specified position in the list
	     */
	    public Object getItem(int position) {
	        return _logs.get(position);
	    }
	    
	    /**
	     * Get the id of the item at the specified position of the list
	     */
	    public long getItemId(int position) {
	        return _logs.get(position).getId();
	    }

	    /**
	     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById
	     * lookups.
	     */
	    static class LogHolder {
	        TextView name;	        
	        TextView result;	        
	        TextView to;
	        TextView cc;
	        TextView bcc;
	        TextView subject;
	        TextView body;
	        TextView attachment;	        
	    }
	    
	    /**
	     * Returns the view at the specified position in the list
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {	        
	        
	        LogHolder holder;
	        final LogItem log = _logs.get(position);
	        
	        // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
	        // if convertView is null, then inflate the layout and create the ViewHolder
	        if (convertView == null) {

	            holder = new LogHolder();
	            
                convertView = mInflater.inflate(R.layout.log_list_item, null);
                
                holder.name = (TextView) convertView.findViewById(R.id.log_list_item_name);
                holder.result = (TextView) convertView.findViewById(R.id.log_list_item_result);
                holder.to = (TextView) convertView.findViewById(R.id.log_list_item_to);
                holder.cc = (TextView) convertView.findViewById(R.id.log_list_item_cc);
                holder.bcc = (TextView) convertView.findViewById(R.id.log_list_item_bcc);
                holder.subject = (TextView) convertView.findViewById(R.id.log_list_item_subject);
                holder.body = (TextView) convertView.findViewById(R.id.log_list_item_body);
                holder.attachment = (TextView) convertView.findViewById(R.id.log_list_item_attachment);                

                // Bind the data efficiently with the holder.
                convertView.setTag(holder);
                
	        } else {

	            // Otherwise initialize the ViewHolder from the convertView
	        	holder = (LogHolder) convertView.getTag();
	        	
	        }

            // The stored send date string is converted to milliseconds and formatted twice, once
            // as a time and once as a weekday plus date, then shown as "date @ time".
            String timeDisplay = android.text.format.DateUtils.formatDateTime(_context, DateUtils.convertDateStringToLong(log.getSendDate()), android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
            String dateDisplay = android.text.format.DateUtils.formatDateTime(_context, DateUtils.convertDateStringToLong(log.getSendDate()), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
	        
	        //populate the view with the data
            holder.name.setText(dateDisplay + " @ " + timeDisplay);	        
            holder.result.setText(log.getSendResult());
            // Empty address, cc, bcc, subject and body fields pass through
            // Utils.getNiceEmptyString with "none" as the fallback text.
            holder.to.setText(Utils.getNiceEmptyString(log.getAddress(), "none"));
            holder.cc.setText(Utils.getNiceEmptyString(log.getCC(), "none"));
            holder.bcc.setText(Utils.getNiceEmptyString(log.getBCC(), "none"));
            holder.subject.setText(Utils.getNiceEmptyString(log.getSubject(), "none"));
            holder.body.setText(Utils.getNiceEmptyString(log.getBody(), "none"));
            
            // Picks singular or plural text, so 0 shows "none", 1 shows "1 attachment" and 3 shows
            // "3 attachments".
            int attachmentCount = log.getAttachments().size();
	        if (attachmentCount == 0) {
	        	holder.attachment.setText("none");
	        } else if (attachmentCount == 1) {
	        	holder.attachment.setText("1 attachment");
			} else {
	        	holder.attachment.setText(attachmentCount + " attachments");				        	
			}            
			
	        //set the color based on the log result
	        if (log.getSendResult().equals("Failed") || log.getSendResult().equals("Waiting to Retry")) {
	        	holder.result.setTextColor(_context.getResources().getColor(R.color.red));
	        } else if (log.getSendResult().equals("Successful")) {
	        	holder.result.setTextColor(_context.getResources().getColor(R.color.green));
	        } else if (log.getSendResult().equals("Sending")) {
	        	holder.result.setTextColor(_context.getResources().getColor(R.color.blue));
	        } else {
	        	holder.result.setTextColor(_context.getResources().getColor(R.color.black));
	        }			

	        return convertView;
	        
	    }
	    	    
	}
	
	/**
	 * Rebinds with false so a change from sending refreshes results without moving the user's
	 * scroll position.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	//rebind the data to the list
	    	dataBind(false);
	    	
	    }
	};
	
	@Override
	protected void onPause() {
		
		super.onPause();
		// The receiver is unregistered here because onResume registers it again on every return;
		// together they keep exactly one registration while the activity is in the foreground.
		finish();
		unregisterReceiver(receiver);
		
	}	
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// On first launch this follows the dataBind(true) in onCreate, so the logs load twice, and
		// the second pass saves and restores the top position.
		dataBind(false);
		// listen for db change from message sending
		registerReceiver(receiver, new IntentFilter("com.eltatec.emailmepro.LogChange"));
		
	}

    @Override
    public void onBackPressed() {   	                

    	// Opens TemplateList before the default handling finishes this activity, so going back
    	// always lands on the template list.
    	Intent i = new Intent(this, TemplateList.class);
        startActivity(i);
        
        super.onBackPressed();

    }  	
	
	/**
	 * Builds an EmailService intent from the account settings in the default shared preferences
	 * and the log's own recipients, subject, body and attachment paths. Missing settings become
	 * empty strings, SSL defaults to on, TLS and trusting all certificates to off. Any exception
	 * thrown while reading or starting is logged through Utils.LogError and shown as an error
	 * toast.
	 */
	private void resendEmail(LogItem log) {
		
		try {
			
			//get the email account settings from the default shared preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			
			String gmailAddress = prefs.getString("prefGmailAddress", "");
			String gmailUser = prefs.getString("prefGmailUsername", "");
			String gmailPwd = prefs.getString("prefGmailPassword", "");
			String smtpHost = prefs.getString("prefSmtpHost", "");
			String smtpPort = prefs.getString("prefSmtpPort", "");
			boolean useSSL = prefs.getBoolean("prefUseSSL", true);
			boolean useTLS = prefs.getBoolean("prefUseTLS", false);
			boolean trustAllCerts = prefs.getBoolean("prefTrustAllCerts", false);

			//call the email service with the log's content, passing the log id along
			Intent i = new Intent(activity, EmailService.class);
			
			i.putExtra("gmailAddress", gmailAddress);
			i.putExtra("gmailUser", gmailUser);
			i.putExtra("gmailPwd", gmailPwd);
			i.putExtra("smtpHost", smtpHost);
			i.putExtra("smtpPort", smtpPort);
			i.putExtra("email", log.getAddress());			
			i.putExtra("cc", log.getCC());
			i.putExtra("bcc", log.getBCC());
			i.putExtra("subject", log.getSubject());
			i.putExtra("body", log.getBody());			
			i.putExtra("useSSL", useSSL);
			i.putExtra("useTLS", useTLS);
			i.putExtra("trustAllCerts", trustAllCerts);
			i.putStringArrayListExtra("attachments", log.getAttachmentPaths());
			// This method shows its own toast just below, so the service is started with showToast
			// set to false.
			i.putExtra("showToast", false);
			i.putExtra("logId", log.getId());
			
			startService(i);  
			
			// The toast wording follows the same failed-or-waiting test as the context menu label.
			if (log.getSendResult().equals("Failed") || log.getSendResult().equals("Waiting to Retry")) {
				Toast.makeText(activity, "Retrying to send email...", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "Resending email...", Toast.LENGTH_SHORT).show();				
			}
			
		} catch (Exception ex) {
			
			//log any errors that happen
			Utils.LogError(ex);
			
			if (log.getSendResult().equals("Failed") || log.getSendResult().equals("Waiting to Retry")) {
				Toast.makeText(activity, "Error retrying email", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "Error resending email", Toast.LENGTH_SHORT).show();				
			}
			
		}

	}
	
}
