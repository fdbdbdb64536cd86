/*
 * Screen for creating or editing one email template. onCreate loads a Template through DataHelper
 * using the "id" extra, or builds a new one, fills the form widgets from it and keeps a snapshot
 * copy for change detection. updateTemplate pulls widget values back into the shared _template,
 * and every save and back press runs it first. The schedule spinner and the date and time pickers
 * rewrite the 14-character schedule start date and refresh the next-run label through
 * setScheduleNextDate. Picker results arrive in onActivityResult, and save validates, writes to
 * the database, starts ScheduleService and returns to TemplateList.
 */
package com.eltatec.emailmepro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.eltatec.emailmepro.R;
import com.eltatec.emailmepro.Template;
import com.eltatec.emailmepro.TemplateAttachment;
import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.schedule.ScheduleService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Apart from pending picker results, the activity finishes itself in onPause, so unsaved edits do
 * not survive leaving the screen.
 */
public class TemplateEdit extends Activity {
	/**
	 * Assigned in onCreate from the app name resource and used as the Log tag.
	 */
	private String TAG;
	/**
	 * Comes from the "id" intent extra; onCreate loads from the database only when it is positive,
	 * and save inserts when it is exactly 0, otherwise updates.
	 */
	private int _id = 0;
	private Template _template;
	/**
	 * Lets the anonymous listeners below reach the activity, where "this" would mean the listener
	 * itself.
	 */
	final Activity _activity = this;
	private EditText _name, _cc, _bcc, _subject, _body, _bodyExcludeText;
	private AutoCompleteTextView _address;
	private Spinner _subjectAction, _bodyAction, _sched;
	private CheckBox _isMultipart;
	private Button _schedDate, _schedTime, _cancelButton, _saveButton;
	private LinearLayout _attachments;
	private TextView _schedNextDateString;
	/**
	 * These three arrays run parallel to their spinners' entries: a selected position is used
	 * directly as an index into them, so order and length must match the spinner lists.
	 */
	private String [] _subjectActionValues;
	private String [] _bodyActionValues;
	private String [] _schedValues;
	/**
	 * True only while an attachment chooser started by addAttachment is open, so that onPause does
	 * not finish the activity while its result is pending.
	 */
	private boolean _waitingForResult;
	/**
	 * Refreshed from preferences in every onResume; while false, the schedule spinner is forced
	 * back to "None".
	 */
	private boolean autoSend;
	/**
	 * Snapshot taken at the end of onCreate; onBackPressed compares the refreshed template against
	 * it to decide whether to offer a save.
	 */
	private Template _origTemplate;
	
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    /**
     * Request codes matched in onActivityResult to route each returned result.
     */
    static final int ATTACHMENT_PICKER = 11;
    static final int TO_CONTACT_PICKER = 12;
    static final int CC_CONTACT_PICKER = 13;
    static final int BCC_CONTACT_PICKER = 14;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        //Use a light theme without title bar on older versions
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        // The theme has to be set before super.onCreate and setContentView, because views
	        // inflated earlier would keep the default theme.
	        setTheme(android.R.style.Theme_Light_NoTitleBar);
	    }
	    
	    TAG = this.getString(R.string.app_name);
	    
	    super.onCreate(savedInstanceState);

        setContentView(R.layout.template_edit);

        //If this is 3.0 or greater, let's just get rid of the title
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On newer versions the layout's own title bar is hidden entirely.
            LinearLayout title = (LinearLayout)findViewById(R.id.title);
            title.setVisibility(View.GONE);
        }
        
        //Get template id
        _id = this.getIntent().getExtras().getInt("id");

        Log.i(TAG, "Template id is " + _id);

        _subjectActionValues = getResources().getStringArray(R.array.subjectActionValues);
        _bodyActionValues = getResources().getStringArray(R.array.bodyActionValues);
        _schedValues = getResources().getStringArray(R.array.scheduleValues);
        
        _name = (EditText)findViewById(R.id.template_edit_name);
        _address = (AutoCompleteTextView)findViewById(R.id.template_edit_address);
        _cc = (EditText)findViewById(R.id.template_edit_cc);
        _bcc = (EditText)findViewById(R.id.template_edit_bcc);
        _subject = (EditText)findViewById(R.id.template_edit_subject);
        _subjectAction = (Spinner)findViewById(R.id.template_edit_subject_action);
        _body = (EditText)findViewById(R.id.template_edit_body);
        _bodyAction = (Spinner)findViewById(R.id.template_edit_body_action);
        _bodyExcludeText = (EditText)findViewById(R.id.template_edit_body_exclude_text);
        _isMultipart = (CheckBox)findViewById(R.id.template_edit_is_multipart);
        _sched = (Spinner)findViewById(R.id.template_edit_schedule);
        _schedDate = (Button)findViewById(R.id.template_edit_schedule_date);
        _schedTime = (Button)findViewById(R.id.template_edit_schedule_time);
		_schedNextDateString = (TextView)findViewById(R.id.template_edit_schedule_next_date);
        _saveButton = (Button)findViewById(R.id.template_edit_save);
        _cancelButton = (Button)findViewById(R.id.template_edit_cancel);
        _attachments = (LinearLayout)findViewById(R.id.template_edit_attachment);
        //Set schedule controls
	    _sched.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            // Converts the spinner position into the stored schedule value, such as "None".
	            String sched = _schedValues[_sched.getSelectedItemPosition()];
	            // Without auto send, any real schedule is reverted; setSelection fires this
	            // listener again with "None", which passes the check and ends the loop.
	            if (autoSend == false && sched.equals("None") == false) {
	            	sched = "None";
	                _sched.setSelection(getIndex(_schedValues, sched));
        			Utils.showErrorDialog(_activity, "Auto Send must be enabled to set a schedule. Enable Auto Send in the Settings and then try again.");
	            }
        		// The date and time buttons are usable only when some schedule other than "None"
        		// is stored.
        		_template.setSchedule(sched);
	            _schedDate.setEnabled(_template.getSchedule().equals("None") == false);
	            _schedTime.setEnabled(_template.getSchedule().equals("None") == false);

	            setScheduleNextDate();
	        }
	        
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });

        _schedDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showDialog uses managed dialogs: onCreateDialog builds each id once and later
                // calls show the same instance, so the picker's initial value is set the first
                // time it opens.
                showDialog(DATE_DIALOG_ID);
            }
        });

        _schedTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(TIME_DIALOG_ID);
            }
        });

        _saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
        
		_cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without writing anything and reopens the template list.
				setResult(RESULT_CANCELED);
				startActivity(new Intent(_activity, TemplateList.class));
				finish();
			}
		});
        
    	Button addAttachmentButton = (Button)findViewById(R.id.template_edit_attachment_add);
    	addAttachmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addAttachment();
			}
		});
        
        //Set title
        TextView title = (TextView)findViewById(R.id.default_title_left_text);
        // Only a positive id loads a stored template; 0 or a negative id starts a blank one.
        if (_id > 0) {
			//Open template
			DataHelper dh = new DataHelper(_activity);
			_template = dh.getTemplate(_id);
			// The database is closed right after the single read.
			dh.closeDatabase();
			
            title.setText(_template.getName());
		} else {
			//Setup new template
			_template = new Template(_activity);
			_name.requestFocus();
			
            title.setText("New Template");
		}
        
        //Make sure schedule start date is there
        if (_template.getScheduleStartDate().length() != 14)
        {
        	// The start date must be exactly 14 characters, yyyyMMdd followed by HHmmss, because
        	// the date and time listeners slice it at offsets 8 and 14; any other length is
        	// replaced by the local current time.
        	_template.setScheduleStartDate(DateUtils.getLocalNowString());
        }
        
        //Display values
        _name.setText(_template.getName());
        _address.setText(_template.getAddress());
        _cc.setText(_template.getCC());
        _bcc.setText(_template.getBCC());
        _subject.setText(_template.getSubject());
        // getIndex falls back to position 0, so a stored action not found in the values array
        // shows as the first entry.
        _subjectAction.setSelection(getIndex(_subjectActionValues, _template.getSubjectAction()));
        _body.setText(_template.getBody());
        _bodyAction.setSelection(getIndex(_bodyActionValues, _template.getBodyAction()));
        _bodyExcludeText.setText(_template.getBodyExcludeText());
        // Multipart is stored as the string "Y" or "N", not as a boolean.
        _isMultipart.setChecked(_template.getIsMultipart().equals("Y"));
        _sched.setSelection(getIndex(_schedValues, _template.getSchedule()));
        displayAttachments();
        
        // Both buttons show parts of the same start date: the date as a weekday with day and year,
        // the time in 12-hour form.
        Date schedStartDate = DateUtils.convertDateStringToDate(_template.getScheduleStartDate());
        _schedDate.setText(DateUtils.getDateFormat(schedStartDate, "E, MMM d yyyy"));
        _schedTime.setText(DateUtils.getDateFormat(schedStartDate, "h:mm a"));

        // Running updateTemplate before taking the copy means trimmed addresses and the recomputed
        // next date appear in both objects, so an untouched form compares equal on back press.
        updateTemplate();
        _origTemplate = _template.getCopy();
        
	    //Check attachments
	    checkForMissingAttachments();
	}
	
	/**
	 * Copies the spinner's schedule into the template, has the template compute its next run date,
	 * and shows either "Next run is ..." or, for an empty result, "Not scheduled to run". Any
	 * exception is logged and the label keeps its previous text.
	 */
	private void setScheduleNextDate()
	{
	    try
	    {
	        _template.setSchedule(_schedValues[_sched.getSelectedItemPosition()]);
	        _template.setNextScheduleDate();

	        //Set schedule label
	        if (_template.getScheduleNextDate().length() > 0)
	        {
	            Date schedNextDate = DateUtils.convertDateStringToDate(_template.getScheduleNextDate());
	            _schedNextDateString.setText("Next run is " + DateUtils.getDateFormat(schedNextDate, "E, MMM d yyyy @ h:mm a"));
	        }
	        else
	        {
	            _schedNextDateString.setText("Not scheduled to run");
	        }
	    }
        catch (Exception ex)
        {
        	Utils.LogError(ex);
        }
	}
	
    @Override
    protected void onResume()
    {
        super.onResume();
        
        //Set values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to false when the preference has never been written, so schedules stay blocked
        // until auto send is enabled in Settings.
        autoSend = prefs.getBoolean("prefEnableAutoSend", false);
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		
		// Any pause other than one caused by the attachment chooser ends this activity.
		if (_waitingForResult == false)
		{
			finish();
		}
	}
	
	@Override
	public void onBackPressed () 
	{
	    // Pulls current widget values into the template before comparing it with the snapshot.
	    updateTemplate();
	    
	    // An unchanged form returns to the list with RESULT_CANCELED and no prompt.
	    if (_template.equals(_origTemplate)) {
            startActivity(new Intent(this, TemplateList.class));
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
    	    // "Always" saves straight away, "Never" discards, and any other value, including the
    	    // default "Ask", shows the yes or no dialog.
    	    String saveOnBackPressed = PreferenceManager.getDefaultSharedPreferences(_activity).getString("prefSaveOnBackPressed", "Ask");
    	    if (saveOnBackPressed.equals("Always")) {
    	        // save may stop on a validation error dialog, in which case the activity stays
    	        // open with the edits.
    	        save();
	        } else if (saveOnBackPressed.equals("Never")) {
                startActivity(new Intent(this, TemplateList.class));
                setResult(Activity.RESULT_CANCELED);
                finish();
	        } else {
	            LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(LAYOUT_INFLATER_SERVICE);
	            View layout = inflater.inflate(R.layout.save_on_back_pressed, (ViewGroup) findViewById(R.id.save_on_back_pressed_root));
	            final CheckBox remember = (CheckBox)layout.findViewById(R.id.save_on_back_pressed_remember);
	            
	            AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
	            alert.setView(layout);
	            alert.setMessage(null);
	            alert.setTitle(null);
	            
	            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	                // With "remember" checked, the answer is stored so later back presses skip
	                // this dialog.
	                if (remember.isChecked())
	                {
	                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
	                    SharedPreferences.Editor editor = prefs.edit();
	                    editor.putString("prefSaveOnBackPressed", "Always");
	                    // commit writes the preference synchronously before save runs.
	                    editor.commit();
	                }
	                
	                save();
	              }
	            });

	            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	                if (remember.isChecked())
	                {
	                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
	                    SharedPreferences.Editor editor = prefs.edit();
	                    editor.putString("prefSaveOnBackPressed", "Never");
	                    editor.commit();
	                }
	                
	                startActivity(new Intent(_activity, TemplateList.class));
	                setResult(Activity.RESULT_CANCELED);
	                finish();
	              }
	            });
	            
	            // Cancelling the dialog opens the template list; that pauses this activity, and
	            // onPause then finishes it because no picker is pending.
	            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        startActivity(new Intent(_activity, TemplateList.class));
                    }
                });
	            
	            alert.show();
	        }
        }
	}
	
	/**
	 * Trims the field and drops one trailing comma or semicolon, so "a, b;" becomes "a, b", while
	 * "a,," becomes "a,", because only a single separator is removed.
	 */
	private String GetCleanAddress (EditText txt)
	{
	    String address = txt.getText().toString().trim();
	    if (address.endsWith(",") || address.endsWith(";"))
	    {
	        address = address.substring(0, address.length() - 1);
	    }
	    
	    return address;
	}
	
	/**
	 * Copies every form field into _template, cleaning the three address fields, then recomputes
	 * the next run date. onCreate, onBackPressed and save all call it before they read the
	 * template.
	 */
	private void updateTemplate() {
        _template.setName(_name.getText().toString());
        _template.setAddress(GetCleanAddress(_address));
        _template.setCC(GetCleanAddress(_cc));
        _template.setBCC(GetCleanAddress(_bcc));
        _template.setSubject(_subject.getText().toString());
        // Each selected position indexes the matching values array, so the stored value is the
        // array entry, not the displayed label.
        _template.setSubjectAction(_subjectActionValues[_subjectAction.getSelectedItemPosition()]);
        _template.setBody(_body.getText().toString());
        _template.setBodyAction(_bodyActionValues[_bodyAction.getSelectedItemPosition()]);
        _template.setBodyExcludeText(_bodyExcludeText.getText().toString());
        _template.setIsMultipart(_isMultipart.isChecked() ? "Y" : "N");
        _template.setSchedule(_schedValues[_sched.getSelectedItemPosition()]);

        //Set next schedule date
        setScheduleNextDate();
	}

	/**
	 * Checks run in order, and the first failure shows its error dialog and leaves the screen
	 * open: the name must not be empty, must not be used by another template, and a scheduled
	 * template needs an address. On success the template is written, the schedule service is
	 * started and the list is reopened.
	 */
	private void save() {
		updateTemplate();
		
		//Check name, template must have a name
		//Check that name is unique
		//Check schedule, schedule requires an email address
		if (_name.getText().toString().length() == 0) {
			Utils.showErrorDialog(_activity, "Please enter a name");
		} else if (Utils.templateNameExists(_activity, _name.getText().toString(), _template.getId())) {
			Utils.showErrorDialog(_activity, "A template named '" + _name.getText().toString() + "' already exists");
		} else if (_template.getSchedule().equals("None") == false && Utils.isBlank(_template.getAddress())) {
		    Utils.showErrorDialog(_activity, "Please enter an email address");
		} else {
	        //Update database
	        DataHelper dh = null;
	        try {
	            dh = new DataHelper(_activity);
	            // A new template is always inserted; an existing one is written only when the
	            // template reports a change.
	            if (_id == 0) {
	                Utils.LogInfo("Insert template");
	                dh.insertTemplate(_template);
	            } else if (_template.hasChanged()) {
	                Utils.LogInfo("Update template");
	                Utils.LogInfo(_template.getBodyExcludeText());
	                Utils.LogInfo(_template.getIsMultipart());
	                dh.updateTemplate(_template);
	            }
	        } catch (Exception e) {
	            // On a database error the screen stays open and the return skips the service
	            // start, while the finally block still closes the database.
	            Log.e(TAG, "Error saving template", e);
	            Utils.showErrorDialog(_activity, "Unable to save template");
	            return;
	        } finally {
	            // dh is still null when the DataHelper constructor throws, hence the check.
	            if (dh != null) {
	                dh.closeDatabase();
	            }
	        }
	        // This runs after every save that passed the checks without a database error.
	        ScheduleService.startScheduleService(_activity);
	        
	        // finish only marks the activity to close, so the following startActivity still runs
	        // and opens the list.
	        setResult(RESULT_OK);
	        finish();
	        
	        //Open tempate list
            startActivity(new Intent(_activity, TemplateList.class));
		}
	}
	
	/**
	 * Linear search that returns the index of the first equal element, or 0 when the value is
	 * absent or the array is empty. With {"None", "Daily"} and "Daily" it returns 1; with "Weekly"
	 * it returns 0.
	 */
	private int getIndex(String [] array, String value) {
		int returnValue = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) {
				returnValue = i;
				break;
			}
		}
		
		return returnValue;
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        try
        {
        	// Both pickers are seeded from the stored schedule start date, not from the button
        	// captions.
        	Utils.LogInfo("getScheduleStartDate=" + _template.getScheduleStartDate());
        	Calendar date = Calendar.getInstance();
        	date.setTime(DateUtils.convertDateStringToDate(_template.getScheduleStartDate()));

            switch (id) {
            case DATE_DIALOG_ID:
            	
                int cyear = date.get(Calendar.YEAR);
                int cmonth = date.get(Calendar.MONTH);
                int cday = date.get(Calendar.DAY_OF_MONTH);
    
                // A year below 1900 is treated as an offset from 1900, so 5 becomes 1905.
                if (cyear < 1900)
                {
                    cyear = 1900 + cyear;
                }
                
                //Now display date picker
                Utils.LogInfo("cyear is " + cyear);
                Utils.LogInfo("cmonth is " + cmonth);
                Utils.LogInfo("cday is " + cday);
                // Calendar months are zero-based, the same as DatePickerDialog expects, so cmonth
                // is passed unchanged.
                DatePickerDialog dateDlg = new DatePickerDialog(this, datePickerListener, cyear, cmonth, cday);
                dateDlg.setOnDismissListener(mDateDismissListener);
                return dateDlg;
            case TIME_DIALOG_ID:
            	// The last argument false makes the time picker use AM/PM instead of a 24-hour
            	// clock.
            	TimePickerDialog timeDlg = new TimePickerDialog(this, mTimeSetListener, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), false);
                timeDlg.setOnDismissListener(mTimeDismissListener);
                return timeDlg;
            }
        }
        catch (Exception ex)
        {
        	Utils.LogError(ex);
        	Utils.showErrorDialog(_activity, "Error: " + ex.getMessage());
        }
        
        // Reached for an unknown dialog id or after an exception, in which case no dialog is
        // shown.
        return null;
    }
    
    /**
     * Dismissing the date picker needs no action, because the date is applied only in onDateSet.
     */
    private final DialogInterface.OnDismissListener mDateDismissListener = 
        new DialogInterface.OnDismissListener()
    {
        public void onDismiss(DialogInterface dialog)
        {

        }
    };
    
    private final DatePickerDialog.OnDateSetListener datePickerListener = 
        new DatePickerDialog.OnDateSetListener() 
    {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) 
        {
            try
            {
            	// The cutoff is the current moment minus one year.
            	Calendar oLastYear = Calendar.getInstance();
            	oLastYear.setTime(new Date());
            	oLastYear.add(Calendar.YEAR, -1);
            	
            	Calendar oTemp=Calendar.getInstance();
            	// set changes only year, month and day, so oTemp keeps the current time of day,
            	// and the comparison with the cutoff is effectively by calendar date.
            	oTemp.set(selectedYear, selectedMonth, selectedDay);

            	//Check for a valid date, it must be within the past year
            	if (oTemp.before(oLastYear))
        		{
        			// Dates older than one year are rejected, and neither the button nor the
        			// template changes.
        			Utils.showOkDialog(_activity, "Invalid date", "Please select a date within the past year.");
        		}
            	else
            	{
        		    SimpleDateFormat sdfDisplay = new SimpleDateFormat("E, MMM d yyyy");
        		    // Produces the 8-character yyyyMMdd part that replaces the first 8 characters
        		    // of the start date.
        		    SimpleDateFormat sdfValue = new SimpleDateFormat("yyyyMMdd");
        		    String displayValue, valueDate;
        		    
        		    //Now display date
        		    displayValue = sdfDisplay.format(oTemp.getTime());
        		    valueDate = sdfValue.format(oTemp.getTime());
        		    
        		    _schedDate.setText(displayValue);
        		    
        		    //Now update date
        		    Utils.LogInfo("getScheduleStartDate() is " + _template.getScheduleStartDate());
        		    Utils.LogInfo("value is " + valueDate);
        		    Utils.LogInfo("getScheduleStartDate().substring(8, 14) is " + _template.getScheduleStartDate().substring(8, 14));
        		    // Keeps the stored HHmmss tail, characters 8 to 13, and replaces only the date
        		    // part; this relies on onCreate having ensured the 14-character format.
        		    _template.setScheduleStartDate(valueDate + _template.getScheduleStartDate().substring(8, 14));
        		    Utils.LogInfo("getScheduleStartDate() is " + _template.getScheduleStartDate());
        		    
        		    //Set next schedule date
        		    setScheduleNextDate();
            	}

            }
            catch (Exception ex)
            {
            	Utils.LogError(ex);
            	Utils.showErrorDialog(_activity, "Error: " + ex.getMessage());
            }
        }
    };
    
    /**
     * Dismissing the time picker needs no action, because the time is applied only in onTimeSet.
     */
    private final DialogInterface.OnDismissListener mTimeDismissListener = 
        new DialogInterface.OnDismissListener()
    {
        public void onDismiss(DialogInterface dialog)
        {
        }
    };
    
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = 
        new TimePickerDialog.OnTimeSetListener()
    {
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMin)
        {
            try
            {
          	    // Hour and minute, each padded with "0" to 2 places, plus fixed "00" seconds form
          	    // the 6-character HHmmss tail.
          	    String valueTime;
          	    
            	//Get entered time
            	valueTime = Utils.padLeft(String.valueOf(selectedHour), "0", 2)
        		   	+ Utils.padLeft(String.valueOf(selectedMin), "0", 2)
        		   	+ "00";
            	
            	Utils.LogInfo("value" + valueTime);
            	
    		    //Now display time
        		String textTime = "";
        		// Converts 24-hour input to a 12-hour caption: hour 0 gives "12:mm AM", 9 gives
        		// "9:mm AM", 12 gives "12:mm PM" and 15 gives "3:mm PM".
        		if (selectedHour == 0)
        		{
        			textTime = "12:" + Utils.padLeft(String.valueOf(selectedMin), "0", 2) + " AM";
        		}
        		else if (selectedHour < 12)
        		{
        			textTime = String.valueOf(selectedHour) + ":" + Utils.padLeft(String.valueOf(selectedMin), "0", 2) + " AM";
        		}
        		else
        		{
        			textTime = String.valueOf(selectedHour == 12 ? 12 : selectedHour - 12) + ":" + Utils.padLeft(String.valueOf(selectedMin), "0", 2) + " PM";
        		}  
        		_schedTime.setText(textTime);
                
        		//Now update time
        		Utils.LogInfo("getScheduleStartDate() is " + _template.getScheduleStartDate());
        		// Keeps the first 8 characters, the yyyyMMdd date, and replaces only the time.
        		_template.setScheduleStartDate(_template.getScheduleStartDate().substring(0, 8) + valueTime);
        		Utils.LogInfo("getScheduleStartDate() is " + _template.getScheduleStartDate());
    		    
    		    //Now set schedule next date
                setScheduleNextDate();
            }
            catch (Exception ex)
            {
            	Utils.LogError(ex);
            	Utils.showErrorDialog(_activity, "Error: " + ex.getMessage());
            }
        }
    };
    
    /**
     * Splits the template's attachments into those whose file still exists and those that do not.
     * If any are missing, the user is asked; "Yes" replaces the list with the existing files only
     * and redraws it, while "No" keeps the whole list.
     */
    private void checkForMissingAttachments() {
        boolean missingFiles = false;
        final List<TemplateAttachment> templateAttachments = new ArrayList<TemplateAttachment>();

        //Check for missing attachments
        for (TemplateAttachment attachment : _template.getAttachments()) {

            //Keep the attachments whose file still exists
            if (Utils.fileExists(_activity, attachment.getPath()))
            {
                Utils.LogInfo(attachment.getPath() + " exists");
                templateAttachments.add(attachment);
            }
            else
            {
                Utils.LogInfo(attachment.getPath() + " doesn't exist");
                missingFiles = true;
            }
        }

        //Ask to remove missing attachments
        if (missingFiles == true)
        {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(_activity);
            alertbox.setTitle("Missing Attachments");
            alertbox.setMessage("One or more attachments in this template no longer exists. Would you like to remove them?");
            alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    _template.setAttachments(templateAttachments);
                    
                    displayAttachments();
                }
            });

            // A null listener makes "No" simply dismiss the dialog and leave the attachments
            // untouched.
            alertbox.setNegativeButton("No", null);
            alertbox.show();
        }   
    }
    
    /**
     * Rebuilds the attachment area from scratch on each call: every attachment gets a row with its
     * path on the left and a delete icon aligned right, whose tag holds the attachment id.
     */
    private void displayAttachments() {
        Utils.LogInfo("Displaying attachments");
        
    	_attachments.removeAllViews();
    	for (TemplateAttachment attach : _template.getAttachments()){
    		Utils.LogInfo("Displaying " + attach.getPath());
    		
        	RelativeLayout layout = new RelativeLayout(_activity);
        	layout.setGravity(Gravity.LEFT);
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT, 
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        	layout.setLayoutParams(params);
        	layout.setPadding(0, 5, 0, 15);

            //File name
    		TextView text = new TextView(_activity);
    		text.setText(attach.getPath());
    		// The right padding keeps long paths from running under the right-aligned delete icon.
    		text.setPadding(0, 0, 60, 0);
    		layout.addView(text);
    		
            //Delete button
    		ImageView button = new ImageView(_activity);
    		button.setImageDrawable(getResources().getDrawable(R.drawable.delete));
    		button.setAdjustViewBounds(true);
    		button.setMaxHeight(40);
    		// The id is stored in the view tag because the single click handler has to recover
    		// which attachment the tapped row belongs to.
    		button.setTag(attach.getId());
    		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, 
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
    		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		button.setLayoutParams(buttonParams);
    		button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
    					// A tag that does not parse as an int is caught and logged, so the tap
    					// does nothing.
    					int id = Integer.parseInt(v.getTag().toString());
						removeAttachment(id);
					} catch (Exception ex) {
						Utils.LogError(ex);
					}
				}
			});

    		layout.addView(button);
    		_attachments.addView(layout);
    	}
    }
    
    /**
     * Opens a system chooser for any openable content type; the picked item comes back in
     * onActivityResult under ATTACHMENT_PICKER.
     */
    private void addAttachment(){
    	//Open attachment picker
    	Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT)
    		.setType("*/*")
    		.addCategory(Intent.CATEGORY_OPENABLE);
    	
        Intent destIntent = Intent.createChooser(pickIntent, "Upload file from...");

        // Must be set before launching, because opening the chooser pauses this activity, and
        // onPause would otherwise finish it and lose the result.
        _waitingForResult = true;
    	startActivityForResult(destIntent, ATTACHMENT_PICKER);
    }
    
    /**
     * Rebuilds the list without any attachment whose id matches, so duplicate ids are all removed,
     * then redraws the rows.
     */
    private void removeAttachment(int id){
    	Utils.LogInfo("removeAttachment(" + id + ") called");
    	
    	List<TemplateAttachment> newList = new ArrayList<TemplateAttachment>();
    	for (TemplateAttachment attach : _template.getAttachments())
    		if (attach.getId() != id)
    			newList.add(attach);
    	_template.setAttachments(newList);
    	displayAttachments();
    }
	
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
    	super.onActivityResult(requestCode, resultCode, intent); 
        // Results other than RESULT_OK skip every branch, but the attachment rows are still
        // redrawn and the waiting flag is still cleared below.
        if (resultCode == RESULT_OK) {
        	if (requestCode == ATTACHMENT_PICKER) {
            	try
            	{
            		Uri uri = intent.getData();
            		// The last path segment of the URI is used as the attachment name, together
            		// with the file path resolved from the URI; a null URI adds nothing.
            		if (uri != null)
                		_template.addAttachment(uri.getLastPathSegment(), Utils.getRealPathFromURI(_activity, uri));
            	}
            	catch(Exception ex)
            	{
            		Toast.makeText(_activity, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            		
            		Utils.LogError(ex);
            	}
            } else if (requestCode == TO_CONTACT_PICKER) {
            	try
            	{
            	    String email = getEmailFromIntent(intent);
            	    // An empty field takes the address as is; otherwise it is appended after a
            	    // comma, so addresses build up as a comma-separated list.
            	    if (Utils.isNullOrEmpty(_address.getText().toString())) {
            	        _address.setText(email);
            	    } else {
            	        _address.append("," + email);
            	    }
            	}
            	catch(Exception ex)
            	{
            		Toast.makeText(_activity, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            		
            		Utils.LogError(ex);
            	}
            } else if (requestCode == CC_CONTACT_PICKER) {
                try
                {
                    String email = getEmailFromIntent(intent);
                    if (Utils.isNullOrEmpty(_cc.getText().toString())) {
                        _cc.setText(email);
                    } else {
                        _cc.append("," + email);
                    }
                }
                catch(Exception ex)
                {
                    Toast.makeText(_activity, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    
                    Utils.LogError(ex);
                }
            } else if (requestCode == BCC_CONTACT_PICKER) {
                try
                {
                    String email = getEmailFromIntent(intent);
                    if (Utils.isNullOrEmpty(_bcc.getText().toString())) {
                        _bcc.setText(email);
                    } else {
                        _bcc.append("," + email);
                    }
                }
                catch(Exception ex)
                {
                    Toast.makeText(_activity, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    
                    Utils.LogError(ex);
                }
            }
        }
        
    	// Redrawing here makes a newly added attachment appear right after the chooser closes.
    	displayAttachments();
    	
        // Cleared after every result, so a later pause finishes the activity again.
        _waitingForResult = false;
    }
    
    /**
     * Queries the returned contact URI and reads the Email.DATA column from the first row. Any
     * failure, such as a null URI, an empty cursor or a missing column, is logged, shown as a
     * toast, and gives an empty string.
     */
    private String getEmailFromIntent(Intent data) {
        String email = "";
        Cursor emailCur = null;

        try {
            Uri uri = data.getData();
            String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA};

            // Perform the query on the contact to get the email
            emailCur = getContentResolver().query(uri, null, null, null, null);
            // The return value is not checked; an empty cursor makes the following getString
            // throw, which the catch block handles.
            emailCur.moveToFirst();

            email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

        } catch (Exception ex) {
            Utils.LogError("Unable to get email from intent", ex);
            Toast.makeText(_activity, "Unable to get email address", Toast.LENGTH_LONG).show();
        } finally {
            // The cursor is closed on both the success and the failure path.
            if (emailCur != null) emailCur.close(); 
        }
        return email;
    }
}
