/*
 * Lists stored email send-log entries and lets the user inspect, resend or retry, delete or clear
 * them. Entries are read through DataHelper into mLogs, and every click and context-menu handler
 * indexes mLogs by list position, so mLogs must be the list the visible adapter was built from.
 * There are two reload paths. dataBind() drops the cached list and adapter and sets a fresh
 * adapter through the ListFragment. dataBind(Boolean) rereads the database, puts a new adapter
 * directly on the ListView, and keeps or resets a scroll position saved in shared preferences.
 * Resend and bulk retry are handed to EmailService and FailRetryService by intent.
 */
package com.eltatec.emailmepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailService;
import com.eltatec.emailmepro.schedule.FailRetryService;

import java.util.List;

/**
 * Shows the stored send log. The list reloads on resume, on a
 * "com.eltatec.emailmepro.LogChange" broadcast, and after a delete or clear.
 */
public class LogListFragment extends ListFragment {

	/**
	 * Bundle key for the checked row; it is written only when some position is activated.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Set in onCreateView; the scroll helpers and dataBind(Boolean) use it, so they need the view
	 * to exist first.
	 */
	private ListView mListView;
    
	/**
	 * Cached log entries; null means not loaded yet, and getLogs fills it on demand.
	 */
	private List<LogItem> mLogs = null;
	private LogListViewAdapter mViewAdapter = null;
	 /**
	  * Row currently checked in single-choice mode, or INVALID_POSITION when there is none.
	  */
	 private int mActivatedPosition = ListView.INVALID_POSITION;
	
	
	// Log list change receiver 
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
    	// Runs for the LogChange broadcast while the fragment is resumed, and reloads while
    	// keeping the current scroll position.
    	@Override 
    	public void onReceive(Context context, Intent intent) {
    		// Update log entries!
    		dataBind(false); 
    		
    	}
    };   
	/**
	 * Reads the database only on first use, then reuses the list until something sets mLogs back
	 * to null; the database is closed right after the read.
	 */
	private List<LogItem> getLogs() {
		if(mLogs == null) {
			DataHelper dh = new DataHelper(getActivity());
			mLogs = dh.getLogs();
			dh.closeDatabase();
		}
		return mLogs;
	}    

	/**
	 * Built lazily over getLogs(), so the adapter and mLogs share the same list instance.
	 */
	private LogListViewAdapter getViewAdapter() {
		if(mViewAdapter == null) {
			mViewAdapter = new LogListViewAdapter(getActivity(), getLogs());
		}
		return mViewAdapter;
	}            
	
	/**
	 * Both caches are cleared first so getViewAdapter rereads the database; otherwise the old list
	 * would be shown again.
	 */
	private void dataBind() {
		
		mLogs = null;
		mViewAdapter = null;		
		
		setListAdapter(getViewAdapter());
		
	
		
	}
	
	
    @Override
    public void onPause() {
    	super.onPause();
    	// Paired with the registration in onResume; Android throws IllegalArgumentException when
    	// unregistering a receiver that was not registered.
    	getActivity().unregisterReceiver(receiver);
    } 	
    @Override
    public void onResume() { 
    	super.onResume();

    	dataBind();
    	
    	// Registered only while resumed, so broadcasts sent during a pause are not received; the
    	// dataBind call just above catches up on return.
    	getActivity().registerReceiver(receiver, new IntentFilter("com.eltatec.emailmepro.LogChange"));
    	
    }  	
		
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {  
		
		super.onCreate(savedInstanceState);
		
	    // Without this, onCreateOptionsMenu is not called and the clear and retry-all items never
	    // appear.
	    setHasOptionsMenu(true);
		dataBind();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        
        // A long press on a row then reaches onCreateContextMenu, with the row's position in the
        // menu info.
        registerForContextMenu(mListView);
        
        return view;
    }
	
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // The key is present only if onSaveInstanceState found an activated row.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
 
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      // info.position indexes mLogs directly, which relies on the adapter showing that same list
      // in the same order.
      LogItem log = mLogs.get(info.position);
      
      switch (item.getItemId()) {
      // Id 0 is the Resend or Retry entry added in onCreateContextMenu; both labels run the same
      // resend.
      case 0: 
    	  // Resend  
    	  resendEmail(log);
    	  
      break; 
      // Id 1 is Delete: it removes the row from the database, then rereads the list and keeps the
      // scroll position.
      case 1: { 
    	    DataHelper dh = new DataHelper(getActivity());
    		// Delete a log entry
        	dh.deleteLog(log.getId()); 
        	
        	dh.closeDatabase(); 
    		// Reload the list
    		dataBind(false);
      break; 
      }
      default:
        // Shown for any id other than 0 or 1; the method still returns true, so the event is
        // consumed.
        Toast.makeText(getActivity(), "Unknown menu item", Toast.LENGTH_SHORT).show();
      }
      
      return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      LogItem log = mLogs.get(info.position);
       
      // Offer retry for failed or waiting logs, resend otherwise
	  if(!log.getSendResult().equals("Failed") && !log.getSendResult().equals("Waiting to Retry")) {
		  menu.add(Menu.NONE, 0, Menu.NONE, "Resend");
	  }
	  else {
		  menu.add(Menu.NONE, 0, Menu.NONE, "Retry");
	  }
      
      // Ids 0 and 1 must match the cases in onContextItemSelected.
      menu.add(Menu.NONE, 1, Menu.NONE, "Delete");
      
  
 
    }
	
    
    /**
     * Starts EmailService with every stored field of the log, including its log id and SMTP id,
     * then shows a toast. The failed-or-waiting test only chooses the toast wording. Any exception
     * while building or starting the intent is logged and reported by a toast instead of being
     * thrown on.
     */
    private void resendEmail(LogItem log) { 
        
        try {
        	Utils.LogInfo("Starting auto send");
        	
        	// Launch the email service
			Intent iAutoSend = new Intent(getActivity(), EmailService.class);
			iAutoSend.putExtra("logId", log.getId());  
			iAutoSend.putExtra("smtpId", log.getSmtpId());   
			iAutoSend.putExtra("email", log.getAddress());
			iAutoSend.putExtra("cc", log.getCC()); 
			iAutoSend.putExtra("bcc", log.getBCC()); 
			iAutoSend.putExtra("subject", log.getSubject());
			iAutoSend.putExtra("body", log.getBody());
			// The log stores the multipart flag as a string; only exactly "Y" becomes true.
			iAutoSend.putExtra("isMultipart", log.getIsMultipart().equals("Y"));
			iAutoSend.putExtra("priority", log.getPriority());
			iAutoSend.putStringArrayListExtra("attachments", log.getAttachmentPaths());    		
			// The service gets showToast false; this method shows its own toast below.
			iAutoSend.putExtra("showToast", false);
			getActivity().startService(iAutoSend); 
			
			 if(!log.getSendResult().equals("Failed") && !log.getSendResult().equals("Waiting to Retry")) {
				 Toast.makeText(getActivity(), "Resending email...", Toast.LENGTH_SHORT).show();
			 }
			 else {
				 Toast.makeText(getActivity(), "Retrying to send email...", Toast.LENGTH_SHORT).show();
			 }
		
			
        } catch (Exception ex) { 
			
        	 Utils.LogError(ex);
			 
			 if(!log.getSendResult().equals("Failed") && !log.getSendResult().equals("Waiting to Retry")) {
				 Toast.makeText(getActivity(), "Error resending email", Toast.LENGTH_SHORT).show();
			 }
			 else {
				 Toast.makeText(getActivity(), "Error retrying email", Toast.LENGTH_SHORT).show();
			 }
        }  
    }
	    
	

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) { 
       
        // position indexes mLogs, the same list the adapter displays.
        LogItem selectedLog = mLogs.get(position);
        
        // Show detail dialog
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
        .title(selectedLog.getTitleText())
        .customView(R.layout.dialog_log_item_detail, false)
        .positiveText("OK")
        .build();
        
        View customView = dialog.getCustomView();
        
        ((TextView)customView.findViewById(R.id.dialog_log_item_detail_to)).setText(selectedLog.getAddress());
        ((TextView)customView.findViewById(R.id.dialog_log_item_detail_cc)).setText(selectedLog.getCC());
        ((TextView)customView.findViewById(R.id.dialog_log_item_detail_bcc)).setText(selectedLog.getBCC());
        ((TextView)customView.findViewById(R.id.dialog_log_item_detail_subject)).setText(selectedLog.getSubject());
        ((TextView)customView.findViewById(R.id.dialog_log_item_detail_body)).setText(selectedLog.getBody());
        
        // Exactly one attachment gets the singular wording; 3 gives "3 attachments", and for 0 the
        // row is hidden further down.
        if(selectedLog.getAttachments().size() == 1)
        	((TextView)customView.findViewById(R.id.dialog_log_item_detail_attachment)).setText("1 attachment");
        else
        	((TextView)customView.findViewById(R.id.dialog_log_item_detail_attachment)).setText(String.valueOf(selectedLog.getAttachments().size()) + " attachments");
        
        // Hide any blank fields!
        if(Utils.isNullOrEmpty(selectedLog.getAddress())) {
        	// A row with a null or empty value is set to GONE, so it takes no space in the dialog.
        	customView.findViewById(R.id.dialog_log_item_detail_to_row).setVisibility(View.GONE);
        }
        if(Utils.isNullOrEmpty(selectedLog.getCC())) {
        	customView.findViewById(R.id.dialog_log_item_detail_cc_row).setVisibility(View.GONE);
        }
        if(Utils.isNullOrEmpty(selectedLog.getBCC())) {
        	customView.findViewById(R.id.dialog_log_item_detail_bcc_row).setVisibility(View.GONE);
        }


        if(Utils.isNullOrEmpty(selectedLog.getSubject())) {
        	customView.findViewById(R.id.dialog_log_item_detail_subject_row).setVisibility(View.GONE);
        }
        if(Utils.isNullOrEmpty(selectedLog.getBody())) {
        	customView.findViewById(R.id.dialog_log_item_detail_body_row).setVisibility(View.GONE);
        }
        
        if(selectedLog.getAttachments().size() == 0) {
        	customView.findViewById(R.id.dialog_log_item_detail_attachment_row).setVisibility(View.GONE);
        }
        
        dialog.show();
        
        

      
    }
    
    

 
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no row is activated, so onViewCreated skips the restore.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

  
    /**
     * Public, so a host can turn on single-choice highlighting; it needs the list view to exist.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }
    /**
     * INVALID_POSITION unchecks the previously stored row, and any other value checks the given
     * row. The field is updated last so the uncheck can still read the old position.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
    
  
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       inflater.inflate(R.menu.log_menu, menu);
       super.onCreateOptionsMenu(menu, inflater);
    	
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    		   
        // Handled items return true; unknown ones are passed to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.menu_log_clear: 
        	clearLogs();
           break;
        	
        case R.id.menu_log_retry:
             
        	// Starts FailRetryService with flags that force a retry covering both failed and
        	// waiting logs; this screen does not wait for the outcome.
        	Toast.makeText(getActivity(), "Retrying all failed emails...", Toast.LENGTH_SHORT).show();
        	
        	Intent iFail = new Intent(getActivity(), FailRetryService.class);
        	iFail.putExtra("forceRetry", true);
        	iFail.putExtra("includeFailedLogs", true);
        	iFail.putExtra("includeWaitingLogs", true);
        	getActivity().startService(iFail);
        	
        	break;
        
          default:
         
        result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }	    
    
	    /**
	     * Asks for confirmation first, and only the positive button deletes. All logs are purged,
	     * then the list reloads with the saved scroll reset to the top, since the old positions no
	     * longer apply.
	     */
	    private void clearLogs() {
	    	
	    	 new MaterialDialog.Builder(getActivity())
	         .title("Clear log?") 
	         .content("Clearing the log will delete all log records.") 
	         .positiveText("Yes")		     
	         .negativeText("Cancel")
	         .callback(
	           new MaterialDialog.ButtonCallback() {
	             @Override
	             public void onPositive(MaterialDialog dialog) {  
	     	    	DataHelper dh = new DataHelper(getActivity());
	     			dh.purgeAllLogs();
	     			dh.closeDatabase();
	    
					dataBind(true);
	             }
	           }
	         )
	         .show();
	    	
	    	
	    }  
	    
	    
		/**
		 * Writes zero to both keys, so the next restore shows the first row at the top.
		 */
		private void clearScrollPosition() {
		    android.content.SharedPreferences settings = getActivity().getSharedPreferences("ui", Context.MODE_PRIVATE);
		    android.content.SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("LogList.ScrollPosition", 0);
		    editor.putInt("LogList.ScrollTop", 0);
		    editor.commit();		
		}	    
		
		/**
		 * Stores the first visible row and its top pixel offset, which is negative when that row
		 * is partly scrolled off. For example, row 5 with 30 px hidden above the list saves
		 * position 5 and top -30.
		 */
		private void saveScrollPosition() {			  
		    // Save the current scroll position
		    int pos = mListView.getFirstVisiblePosition(); 
		    View v = mListView.getChildAt(0);
		    // With no child views, such as an empty list, an offset of 0 is stored.
		    int i = (v == null) ? 0 : v.getTop();
		     
		   android.content.SharedPreferences settings = getActivity().getSharedPreferences("ui", Context.MODE_PRIVATE);
		   android.content.SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("LogList.ScrollPosition", pos);
		    editor.putInt("LogList.ScrollTop", i);
		    editor.commit();
			
		}
		
		private void restoreScrollPosition() {
			 
			android.content.SharedPreferences settings = getActivity().getSharedPreferences("ui", Context.MODE_PRIVATE);
		    int pos = settings.getInt("LogList.ScrollPosition", 0);
		    int top = settings.getInt("LogList.ScrollTop", 0);
		    
		    // Scrolls so row pos sits top pixels from the list's top edge; with the defaults 0 and
		    // 0 the list starts at its first row.
		    mListView.setSelectionFromTop(pos, top);
		}
	    
	    /**
	     * The scroll position is saved or reset before the reload, because the new adapter
	     * replaces the old one, and restoreScrollPosition reapplies it afterwards. purgeLogs runs
	     * before getLogs, so the list reflects the table after that call. The adapter is set on
	     * mListView, so this overload needs onCreateView to have run.
	     */
	    private void dataBind(Boolean clearScrollPosition) { 

	    	if(clearScrollPosition) {
				clearScrollPosition(); // Clear the list position
			}
			else {
				 saveScrollPosition(); // Save the current scroll position
			}
	    	
			DataHelper dh = new DataHelper(getActivity());
			dh.purgeLogs();
			mLogs = dh.getLogs();
			dh.closeDatabase();		

			// mLogs already holds the new list when the adapter is built from it, so position
			// lookups in the handlers stay in step with the rows shown.
			mListView.setAdapter(new LogListViewAdapter(getActivity(), mLogs));
			
			restoreScrollPosition();
	    	 
		}    	 
	
}
