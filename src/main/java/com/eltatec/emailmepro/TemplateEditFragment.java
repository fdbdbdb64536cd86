/*
 * Edits one email template: loads it by id from the fragment arguments, or id 0 for a new one,
 * fills the form views, and copies view values back into mTemplate through updateTemplate before
 * any save or comparison. A snapshot taken right after the first sync lets the back-press receiver
 * tell whether anything changed; it saves when something did and just finishes otherwise. Date and
 * time pickers splice new digits into the template's 14-character schedule start string, and each
 * schedule change recomputes the next-run label. Attachments are drawn as removable rows, picked
 * with the system content picker, and copied locally when the picked file cannot be resolved on
 * the device. The back-press receiver is registered in onResume and unregistered in onPause, so it
 * only fires while the fragment is resumed.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.schedule.ScheduleService;
import com.eltatec.emailmepro.ui.SmtpSpinner;
import com.eltatec.emailmepro.util.FileUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A fragment for editing a single template.
 */
public class TemplateEditFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_TEMPLATE_ID = "id";
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the three contact
     * codes decide whether a picked email goes into the To, CC or BCC field.
     */
    static final int ATTACHMENT_PICKER = 11;
    static final int TO_CONTACT_PICKER = 12;
    static final int CC_CONTACT_PICKER = 13;
    static final int BCC_CONTACT_PICKER = 14;

    /**
     * The template being edited.
     */
    private Template mTemplate;
    /**
     * Copy of mTemplate taken after the first updateTemplate in onCreateView; the back-press
     * receiver compares against it with equals to choose between save and finish.
     */
    private Template _origTemplate;
    /**
     * Position 0 of this spinner is the placeholder entry that loadSmtp inserts ahead of the saved
     * connections.
     */
    private Spinner _smtp;
    private EditText _name;
    private AutoCompleteTextView _address;
    private EditText _cc;
    private EditText _bcc;

    private EditText _subject;
    private Spinner _subjectAction;
    /**
     * Stored values that parallel the spinner positions: updateTemplate writes array[position]
     * into the template, and getIndex maps a stored value back to a position; the body, schedule
     * and priority arrays follow the same rule.
     */
    private String[] _subjectActionValues;

    private EditText _body;
    private Spinner _bodyAction;
    private String[] _bodyActionValues;
    private EditText _bodyExcludeText;
    private CheckBox _isMultipart;
    private Spinner _sched;
    private String[] _schedValues;
    /**
     * Their labels show the schedule start date and time; clicks open the pickers whose callbacks
     * rewrite the start date string.
     */
    private Button _schedDate, _schedTime;
    private TextView _schedNextDateString;
    private Spinner _priority;
    private String[] _priorityValues;
    /**
     * Rebuilt from scratch by displayAttachments whenever the attachment list may have changed.
     */
    private LinearLayout _attachments;
    private Button _addAttachment;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TemplateEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and routes Save and Cancel to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        // The id travels as a long argument and is narrowed to int for the Template constructor.
        if (getArguments().containsKey(ARG_TEMPLATE_ID)) {
            // Pass the template ID so we can get its contents
            int templateId = (int)getArguments().getLong(ARG_TEMPLATE_ID, 0);
            mTemplate = new Template(getActivity(), templateId);
        }
        // Null here only when no id argument was given; id 0 marks a new template, which save()
        // inserts instead of updating.
        if (mTemplate == null)
        {
            // For a new template, use default template
            mTemplate = new Template(getActivity(), 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_template_edit, container, false);

        // Show the selected template details on the screen
        if (mTemplate != null) {
            // Loaded before any spinner work because the listeners, getIndex and updateTemplate
            // all index into these arrays.
            _subjectActionValues = getResources().getStringArray(R.array.subjectActionValues);
            _bodyActionValues = getResources().getStringArray(R.array.bodyActionValues);
            _schedValues = getResources().getStringArray(R.array.scheduleValues);
            _priorityValues = getResources().getStringArray(R.array.priorityValues);

            _smtp = (Spinner) rootView.findViewById(R.id.template_edit_smtp);
            _name = (EditText) rootView.findViewById(R.id.template_edit_name);
            _address = (AutoCompleteTextView) rootView.findViewById(R.id.template_edit_address);
            _cc = (EditText) rootView.findViewById(R.id.template_edit_cc);
            _bcc = (EditText) rootView.findViewById(R.id.template_edit_bcc);
            _subject = (EditText) rootView.findViewById(R.id.template_edit_subject);
            _subjectAction = (Spinner) rootView.findViewById(R.id.template_edit_subject_action);
            _body = (EditText) rootView.findViewById(R.id.template_edit_body);
            _bodyAction = (Spinner) rootView.findViewById(R.id.template_edit_body_action);
            _bodyExcludeText = (EditText) rootView.findViewById(R.id.template_edit_body_exclude_text);
            _isMultipart = (CheckBox) rootView.findViewById(R.id.template_edit_is_multipart);
            _priority = (Spinner) rootView.findViewById(R.id.template_edit_priority);
            _sched = (Spinner) rootView.findViewById(R.id.template_edit_schedule);
            _schedDate = (Button) rootView.findViewById(R.id.template_edit_schedule_date);
            _schedTime = (Button) rootView.findViewById(R.id.template_edit_schedule_time);
            _schedNextDateString = (TextView) rootView.findViewById(R.id.template_edit_schedule_next_date);
            _attachments = (LinearLayout) rootView.findViewById(R.id.template_edit_attachment);
            _addAttachment = (Button) rootView.findViewById(R.id.template_edit_attachment_add);
            // Initial state comes from the layout's checkbox; once the listener below is attached,
            // setChecked with the template value keeps the button in step.
            _addAttachment.setEnabled(_isMultipart.isChecked());

            // If creating a new template, focus on template name first
            if (mTemplate.getId() == 0)
                _name.requestFocus();

            // The date and time callbacks slice this string at 0..8 and 8..14, so any other length
            // would make substring throw; resetting to the current local time keeps those slices
            // valid.
            if (mTemplate.getScheduleStartDate().length() != 14) {
                // This should nvr happen, but just in case...
                mTemplate.setScheduleStartDate(DateUtils.getLocalNowString());
            }

            // Bind the saved smtps
            loadSmtp();

            // Attached before the template value is applied with setChecked, so loading a
            // multipart template also enables the add button.
            _isMultipart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _addAttachment.setEnabled(isChecked);
                }
            });

            // Writes the chosen schedule into the template, toggles the date and time buttons, and
            // refreshes the next-run label; it reads the position from _sched rather than from the
            // listener arguments.
            _sched.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Update the schedule
                    String sched = _schedValues[_sched.getSelectedItemPosition()];
                    mTemplate.setSchedule(sched);
                    // Date and time are editable only when the schedule is something other than
                    // "None".
                    _schedDate.setEnabled(!mTemplate.getSchedule().equals("None"));
                    _schedTime.setEnabled(!mTemplate.getSchedule().equals("None"));
                    setScheduleNextDate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            _schedDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });

            _schedTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTimePicker();
                }
            });

            _addAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addAttachment();
                }
            });

            // Display the template data
            Utils.LogInfo("A");
            // Fills the views from the template; spinner selections go through getIndex, so a
            // stored value missing from its array shows the first entry.
            _name.setText(mTemplate.getName());
            _address.setText(mTemplate.getAddress());
            _cc.setText(mTemplate.getCC());
            _bcc.setText(mTemplate.getBCC());
            _subject.setText(mTemplate.getSubject());
            _subjectAction.setSelection(getIndex(_subjectActionValues, mTemplate.getSubjectAction()));
            _body.setText(mTemplate.getBody());
            _bodyAction.setSelection(getIndex(_bodyActionValues, mTemplate.getBodyAction()));
            _bodyExcludeText.setText(mTemplate.getBodyExcludeText());
            // Only the exact value "Y" checks the box; any other stored value leaves it unchecked.
            _isMultipart.setChecked(mTemplate.getIsMultipart().equals("Y"));
            _priority.setSelection(getIndex(_priorityValues, mTemplate.getPriority()));
            _sched.setSelection(getIndex(_schedValues, mTemplate.getSchedule()));

            // Show the attachments
            displayAttachments();

            // The button labels use the same patterns the picker callbacks produce, for example
            // "h:mm a" gives "1:05 PM" for 13:05.
            Date schedStartDate = DateUtils.convertDateStringToDate(mTemplate.getScheduleStartDate());
            _schedDate.setText(DateUtils.getDateFormat(schedStartDate, "E, MMM d yyyy"));
            _schedTime.setText(DateUtils.getDateFormat(schedStartDate, "h:mm a"));

            // Update the template UI to capture any auto update changes
            updateTemplate();

            // Capture the original content
            _origTemplate = mTemplate.getCopy();

            // The template was just synced from the views and copied, so the baseline already
            // holds view-normalised values such as addresses with a trailing comma removed;
            // attachments dropped through this check's dialog happen after the copy and so are not
            // part of it.
            checkForMissingAttachments();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.template_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true for the two items handled here and defers every other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_template_edit_save:
                save();
                break;
            case R.id.menu_template_edit_cancel:
                // Cancel finishes without saving and without setting a result code.
                getActivity().finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Paired with registration in onResume; unregistering a receiver that is not registered throws
     * IllegalArgumentException, so the two calls must stay balanced.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregister the pressed back button
        getActivity().unregisterReceiver(backPressedReceiver);
    }

    /**
     * Listens for the app's own back-pressed broadcast action while this fragment is in the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Monitor for when the back button is pressed
        getActivity().registerReceiver(backPressedReceiver, new IntentFilter("com.eltatec.emailmepro.BackPressed"));
    }

    /**
     * Reads the saved connections, puts a "Use my email app" entry first, binds them through
     * SmtpSpinner, then selects the entry whose id equals the template's smtp id.
     */
    private void loadSmtp() {
        DataHelper db = new DataHelper(getActivity());

        // Bind SMTPs to list
        List<SmtpConnection> smtps = db.getSmtps();

        // Creat an empty smtp
        SmtpConnection noSmtp = new SmtpConnection();
        noSmtp.setName("Use my email app");
        // Inserting at 0 shifts every saved connection one position down, so the loop below
        // searches this combined list rather than the database order.
        smtps.add(0, noSmtp);

        SmtpSpinner adapter = new SmtpSpinner(getActivity(), smtps);
        _smtp.setAdapter(adapter);
        Utils.LogInfo("5");

        // Try to set the index
        try {
            Utils.LogInfo("smtps.size()=" + smtps.size());
            // Loop thru smtps to find the one used by the template
            for (int i = 0; i < smtps.size(); i++) {
                Utils.LogInfo("mTemplate.getSmtpId()=" + mTemplate.getSmtpId());
                // Without a match the spinner keeps its default first position, which is the
                // placeholder entry.
                if (smtps.get(i).getId() == mTemplate.getSmtpId()) {
                    Utils.LogInfo("6");
                    _smtp.setSelection(i);
                    Utils.LogInfo("7");
                    break;
                }
            }
        } catch (Exception ex) {
            Utils.LogError(ex);
        }
    }

    /**
     * Re-reads the schedule from the spinner, lets the template compute its next run date, and
     * picks the label text; any exception is logged and the label keeps its previous text.
     */
    private void setScheduleNextDate() {
        // Set the schedule next date and schedule date
        try {
            mTemplate.setSchedule(_schedValues[_sched.getSelectedItemPosition()]);
            mTemplate.setNextScheduleDate();
            // "Once" always shows its date; other schedules show a date only when the computed
            // next date string is non-empty, otherwise "Not scheduled to run".
            if (mTemplate.getSchedule().equals("Once")) {
                Date schedNextDate = DateUtils.convertDateStringToDate(mTemplate.getScheduleNextDate());
                _schedNextDateString.setText("Run once on " + DateUtils.getDateFormat(schedNextDate, "E, MMM d yyyy @ h:mm a"));
            } else if (mTemplate.getScheduleNextDate().length() > 0) {
                Date schedNextDate = DateUtils.convertDateStringToDate(mTemplate.getScheduleNextDate());
                _schedNextDateString.setText("Next run is " + DateUtils.getDateFormat(schedNextDate, "E, MMM d yyyy @ h:mm a"));
            } else
                _schedNextDateString.setText("Not scheduled to run");
        } catch (Exception ex) {
            Utils.LogError(ex);
        }
    }

    /**
     * Trims the field and drops one trailing comma or semicolon, so "a, b," becomes "a, b"; only a
     * single character is removed, so "a,," becomes "a,".
     */
    private String GetCleanAddress(EditText txt) {
        String address = txt.getText().toString().trim();
        if (address.endsWith(",") || address.endsWith(";"))
            address = address.substring(0, address.length() - 1);
        return address;
    }
    /**
     * Copies every form view into mTemplate; it needs the views bound in onCreateView and runs
     * before saving and before the back-press comparison.
     */
    private void updateTemplate() {
        // Update the template properties
        mTemplate.setName(_name.getText().toString());
        // The stored id is whatever SmtpSpinner reports as the selected item's id.
        mTemplate.setSmtpId((int)_smtp.getSelectedItemId());
        mTemplate.setAddress(GetCleanAddress(_address));
        mTemplate.setCC(GetCleanAddress(_cc));
        mTemplate.setBCC(GetCleanAddress(_bcc));
        mTemplate.setSubject(_subject.getText().toString());
        mTemplate.setSubjectAction(_subjectActionValues[_subjectAction.getSelectedItemPosition()]);
        mTemplate.setBody(_body.getText().toString());
        mTemplate.setBodyAction(_bodyActionValues[_bodyAction.getSelectedItemPosition()]);
        mTemplate.setBodyExcludeText(_bodyExcludeText.getText().toString());
        mTemplate.setIsMultipart(_isMultipart.isChecked() ? "Y" : "N");
        mTemplate.setPriority(_priorityValues[_priority.getSelectedItemPosition()]);
        mTemplate.setSchedule(_schedValues[_sched.getSelectedItemPosition()]);
        // Recomputes the next run so the saved template carries a next date that matches the final
        // schedule and start date.
        setScheduleNextDate();
    }

    /**
     * Syncs the template, then checks in order for an empty name, a name used by another template,
     * and a blank address on a scheduled template; the first failure shows a dialog and keeps the
     * screen open.
     */
    private void save() {
        // Update the template properties
        updateTemplate();

        // The name check reads the view text, which updateTemplate has just copied into the
        // template.
        if (_name.getText().toString().length() == 0)
            Utils.showErrorDialog(getActivity(), "Please enter a name");
        else if (Utils.templateNameExists(getActivity(), _name.getText().toString(), mTemplate.getId()))
            Utils.showErrorDialog(getActivity(), "A template named '" + _name.getText().toString() + "' already exists");
        else if (!mTemplate.getSchedule().equals("None") && Utils.isBlank(mTemplate.getAddress()))
            Utils.showErrorDialog(getActivity(), "Please enter an email address");
        else {
            // Save to the DB
            try {
                // A new template (id 0) is inserted; an existing one is written only when
                // hasChanged reports a difference.
                DataHelper dh = new DataHelper(getActivity());
                if (mTemplate.getId() == 0) {
                    // If new record, insert a copy of the template
                    Utils.LogInfo("Insert template");
                    dh.insertTemplate(mTemplate);
                } else {
                    // If changes, save the new template settings
                    if (mTemplate.hasChanged()) {
                        Utils.LogInfo("Update template");
                        dh.updateTemplate(mTemplate);
                    }
                }
                dh.closeDatabase();
            } catch (Exception ex) {
                // Returning here keeps the activity open with the user's edits, and no result is
                // set.
                Utils.LogError("Error saving template", ex);
                Utils.showErrorDialog(getActivity(), "Unable to save template");
                return;
            }

            // Kick off or stop the schedule service?
            ScheduleService.startScheduleService(getActivity());
            // Save was successful
            getActivity().setResult(Activity.RESULT_OK);
            // Finish activity and return to parent
            getActivity().finish();
        }
    }

    /**
     * Linear search for the first exact match; an absent or unmatched value gives 0, so
     * updateTemplate would later store the array's first value.
     */
    private int getIndex(String[] array, String value) {
        for (int i = 0; i < array.length; i++)
            if (array[i].equals(value))
                return i;

        return 0;
    }

    /**
     * Seeds the picker with the hour and minute of the current start date in 12-hour mode; the
     * picked time arrives in onTime.
     */
    private void showTimePicker() {
        TimePickerFragment time = new TimePickerFragment();
        Calendar calender = Calendar.getInstance();
        calender.setTime(DateUtils.convertDateStringToDate(mTemplate.getScheduleStartDate()));

        Bundle args = new Bundle();
        args.putInt("hourOfDay", calender.get(Calendar.HOUR_OF_DAY));
        args.putInt("minute", calender.get(Calendar.MINUTE));
        args.putBoolean("is24HourView", false);
        time.setArguments(args);
        time.setCallBack(onTime);
        time.show(getActivity().getSupportFragmentManager(), "Time Picker");
    }

    // Show the date picker
    private void showDatePicker() {
        // Calendar.MONTH is 0-based, which is the same convention DatePickerDialog uses, so the
        // month passes through unchanged.
        DatePickerFragment date = new DatePickerFragment();
        Calendar calender = Calendar.getInstance();
        calender.setTime(DateUtils.convertDateStringToDate(mTemplate.getScheduleStartDate()));

        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        date.setCallBack(onDate);
        date.show(getActivity().getSupportFragmentManager(), "Date Picker");
    }

    /**
     * Turns the picked time into six HHmmss digits and a 12-hour label, for example 9:05 gives
     * "090500" and "9:05 AM", 0:05 gives "12:05 AM", 12:05 gives "12:05 PM" and 13:05 gives "1:05
     * PM".
     */
    TimePickerDialog.OnTimeSetListener onTime = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            try {
                String valueTime = Utils.padLeft(String.valueOf(hourOfDay), "0", 2) + Utils.padLeft(String.valueOf(minute), "0", 2) + "00";
                String textTime;
                Utils.LogInfo("value" + valueTime);
                if (hourOfDay == 0)
                    textTime = "12:" + Utils.padLeft(String.valueOf(minute), "0", 2) + " AM";
                else if (hourOfDay < 12)
                    textTime = String.valueOf(hourOfDay) + ":" + Utils.padLeft(String.valueOf(minute), "0", 2) + " AM";
                else if (hourOfDay == 12)
                    textTime = "12:" + Utils.padLeft(String.valueOf(minute), "0", 2) + " PM";
                else
                    textTime = String.valueOf(hourOfDay - 12) + ":" + Utils.padLeft(String.valueOf(minute), "0", 2) + " PM";
                _schedTime.setText(textTime);
                Utils.LogInfo("getScheduleStartDate() is " + mTemplate.getScheduleStartDate());
                // Keeps the first eight date digits and replaces the time part, always with zero
                // seconds; this relies on the 14-character length enforced in onCreateView.
                mTemplate.setScheduleStartDate(mTemplate.getScheduleStartDate().substring(0,8) + valueTime);
                Utils.LogInfo("getScheduleStartDate() is " + mTemplate.getScheduleStartDate());

                // Then update the schedule
                setScheduleNextDate();
            }
            catch (Exception ex) {
                Utils.LogError(ex);
                Utils.showErrorDialog(getActivity(), "Error: " + ex.getMessage());
            }
        }
    };

    /**
     * Accepts the picked day unless it is more than a year in the past, then writes its label and
     * its eight date digits into the start date while keeping the existing time digits.
     */
    DatePickerDialog.OnDateSetListener onDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            try {
                Calendar minDate = Calendar.getInstance();
                minDate.setTime(new Date());
                minDate.add(Calendar.YEAR, -1);
                Calendar selDate = Calendar.getInstance();
                selDate.set(year, monthOfYear, dayOfMonth);
                // selDate is built by a getInstance call made after minDate's, so both carry the
                // current time of day and the same calendar day one year back still passes.
                if (selDate.before(minDate))
                    Utils.showOkDialog(getActivity(), "Invalid date", "Please select a date within the past year.");
                else {
                    // Same label pattern as onCreateView, so the button text looks the same
                    // whether it came from the stored value or from the picker.
                    SimpleDateFormat sdfTextDate = new SimpleDateFormat("E, MMM d yyyy");
                    SimpleDateFormat sdfValueDate = new SimpleDateFormat("yyyyMMdd");
                    String textDate = sdfTextDate.format(selDate.getTime());
                    String valueDate = sdfValueDate.format(selDate.getTime());
                    _schedDate.setText(textDate);
                    Utils.LogInfo("getScheduleStartDate() is " + mTemplate.getScheduleStartDate());
                    Utils.LogInfo("value is " + valueDate);
                    Utils.LogInfo("getScheduleStartDate().substring(8, 14) is " + mTemplate.getScheduleStartDate().substring(8, 14));
                    // The new eight yyyyMMdd digits replace the date part and the existing HHmmss
                    // digits from position 8 to 14 are kept.
                    mTemplate.setScheduleStartDate(valueDate + mTemplate.getScheduleStartDate().substring(8, 14));
                    Utils.LogInfo("getScheduleStartDate() is " + mTemplate.getScheduleStartDate());

                    // Then update the schedule
                    setScheduleNextDate();
                }
            }
            catch (Exception ex) {
                Utils.LogError(ex);
                Utils.showErrorDialog(getActivity(), "Error: " + ex.getMessage());
            }
        }
    };

    // Callback for when the back button is pressed
    private final BroadcastReceiver backPressedReceiver = new BroadcastReceiver() {
        // Syncs the views into the template and saves only when it differs from the snapshot;
        // save() may stop on a validation dialog, which leaves the screen open.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check to see if the data changed, such as any UI changes
            updateTemplate();
            // The decision rests on Template.equals comparing the edited template with the copy
            // taken in onCreateView.
            if (!mTemplate.equals(_origTemplate)) {
                save();
            } else {
                // No changes were made
                getActivity().finish();
            }
        }
    };

    private void checkForMissingAttachments() {
        // Verify all attachment files exist
        final List<TemplateAttachment> templateAttachments = new ArrayList<TemplateAttachment>();
        // Attachments whose files still resolve are collected so the dialog's Yes button can keep
        // only those; No leaves the template untouched.
        boolean missingFiles = false;
        for (TemplateAttachment attachment : mTemplate.getAttachments()) {

            // Attachment paths are stored as URI strings, so each is parsed and resolved to a file
            // path before the existence check.
            if (Utils.fileExists(getActivity(), FileUtils.getPath(getActivity(), Uri.parse(attachment.getPath())))) {
                Utils.LogInfo(attachment.getPath() + " exists");
                templateAttachments.add(attachment);
            } else {
                Utils.LogInfo(attachment.getPath() + " doesn't exist");
                missingFiles = true;
            }
        }

        if (missingFiles) {
            new MaterialDialog.Builder(getActivity()).
                    title("Missing attachments").
                    content("One or more attachments in this template no longer exists. Would you like to remove them?").
                    positiveText("Yes").
                    negativeText("No").
                    callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Change the attachments in the template for existing files only
                            mTemplate.setAttachments(templateAttachments);
                            displayAttachments();
                        }
                    }).show();

        }
    }

    /**
     * Clears the container and adds one row per attachment, with the name on the left and a clear
     * icon on the right that removes that attachment by id.
     */
    private void displayAttachments()
    {
        Utils.LogInfo("Displaying attachments");
        _attachments.removeAllViews();
        for (TemplateAttachment attach : mTemplate.getAttachments()) {
            Utils.LogInfo("Displaying " + attach.getName());

            // Create the layout container
            RelativeLayout layout = new RelativeLayout(getActivity());
            layout.setGravity(Gravity.LEFT);

            // Create the layout properties as full width and add to layout
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            // Padding values are in raw pixels.
            layout.setPadding(0, 5, 0, 15);

            // Create the attachment name text
            TextView text = new TextView(getActivity());
            text.setText(attach.getName());
            // Right padding leaves room so long names do not run under the right-aligned clear
            // icon.
            text.setPadding(0, 0, 60, 0);
            layout.addView(text);

            // Create remove button
            ImageView button = new ImageView(getActivity());
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_clear));
            button.setAdjustViewBounds(true);
            button.setMaxHeight(40);
            // The attachment id is kept as the view tag, and the click handler turns it back into
            // an int with toString and parseInt.
            button.setTag(attach.getId());

            // Add it to the right side of the layout
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT );
            button.setLayoutParams(buttonParams);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int id = Integer.parseInt(view.getTag().toString());
                        removeAttachment(id);
                    } catch (Exception ex) {
                        Utils.LogError(ex);
                    }
                }
            });
            layout.addView(button);

            // Add the new layout to the list
            _attachments.addView(layout);
        }
    }

    private void addAttachment() {
        // Filter to only show results that can be "opened" such as downloaded items
        // Also set the type to all
        startActivityForResult(Intent.createChooser(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),
                "Upload file from..."), ATTACHMENT_PICKER);
    }

    /**
     * Remove the attachment
     *
     * @param id the id of the attachment to remove
     */
    private void removeAttachment(int id) {
        // A new list without the matching id replaces the old one, so every attachment sharing
        // that id is dropped.
        Utils.LogInfo("removeAttachment(" + id + ") called");

        // Loop thru templateAttachments and remove attachment with same id
        List<TemplateAttachment> newList = new ArrayList<TemplateAttachment>();
        for (TemplateAttachment attach : mTemplate.getAttachments())
            if (attach.getId() != id)
                newList.add(attach);
        mTemplate.setAttachments(newList);

        // Redisplay the list
        displayAttachments();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled; any other result, including a cancelled picker, still ends
        // with the attachment list being redrawn.
        super.onActivityResult(requestCode, resultCode, intent);

        // Handle the attachment and contact pickers
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ATTACHMENT_PICKER)
                try {
                    // The display name of the picked document comes from the first row of the
                    // provider's query result.
                    Uri uri = intent.getData();
                    Utils.LogInfo("uri=" + uri);
                    if (uri!=null)
                    {
                        Cursor returnCursor =
                                getActivity().getContentResolver().query(uri,null,null,null,null);

                        /*
                         * Get the column indexes of the data in the Cursor,
                         * move to the first row in the Cursor, get the data,
                         * and display it.
                         * */
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        returnCursor.moveToFirst();
                        final String fileName = returnCursor.getString(nameIndex);
                        returnCursor.close();

                        // If no valid local file found, prompt user to download it locally
                        if (!Utils.fileExists(getActivity(), FileUtils.getPath(getActivity(), uri))) {
                            // This happens for remote attachments such as on Google Drive, so prompt user to download it
                            new MaterialDialog.Builder(getActivity())
                                    .title("Remote file")
                                    .content("This file appears to be saved remotely, such as on Google Drive, so a copy will be downloaded. Future changes made to this file will not be captured.")
                                    .positiveText("OK")
                                    .cancelable(true)
                                    .cancelListener(
                                            new DialogInterface.OnCancelListener() {
                                                // Dismissing the dialog adds no attachment.
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                }
                                            })
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        // Copies the remote content through an input stream into a
                                        // local file and stores that local path, so later changes
                                        // to the remote file are not seen.
                                        @Override
                                        public void onPositive(MaterialDialog materialDialog) {
                                            try {
                                                Toast.makeText(getActivity(), "Downloading file...", Toast.LENGTH_SHORT).show();
                                                Utils.LogInfo("Downloading " + fileName);

                                                // Copy the file from remote and create new local attachment
                                                String filePath = FileUtils.writeToFile(getActivity(), getActivity().getContentResolver().openInputStream(uri), fileName);
                                                Utils.LogInfo("Downloaded file to " + filePath);
                                                mTemplate.addAttachment(fileName, filePath);
                                                // The download finishes after onActivityResult has
                                                // already redrawn the list, so this callback redraws
                                                // again to show the new row.
                                                displayAttachments();
                                            } catch (IOException ex) {
                                                Utils.LogError(ex);
                                                Utils.showErrorDialog(getActivity(), "Unable to download attachment");
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            // Add the attachment
                            mTemplate.addAttachment(fileName, uri.toString());
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    Utils.LogError(ex);
                }
            // A picked contact address replaces an empty field or is appended after a comma, so
            // "a" plus "b" gives "a,b"; on failure getEmailFromIntent returns "", leaving a
            // trailing comma that GetCleanAddress strips when the template is updated.
            if (requestCode == TO_CONTACT_PICKER)
                // Get the selected contact info
                try {
                    String email = getEmailFromIntent(intent);
                    // Bind to autotext
                    if (Utils.isNullOrEmpty(_address.getText().toString()))
                        _address.setText(email);
                    else
                        _address.append("," + email);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    Utils.LogError(ex);
                }
            if (requestCode == CC_CONTACT_PICKER)
                // Get the selected contact info
                try {
                    String email = getEmailFromIntent(intent);
                    // Bind to autotext
                    if (Utils.isNullOrEmpty(_cc.getText().toString()))
                        _cc.setText(email);
                    else
                        _cc.append("," + email);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    Utils.LogError(ex);
                }
            if (requestCode == BCC_CONTACT_PICKER)
                // Get the selected contact info
                try {
                    String email = getEmailFromIntent(intent);
                    // Bind to autotext
                    if (Utils.isNullOrEmpty(_bcc.getText().toString()))
                        _bcc.setText(email);
                    else
                        _bcc.append("," + email);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    Utils.LogError(ex);
                }
        }
        // Display the new list in case it changed
        displayAttachments();
    }

    // Read the email address of the contact picked in the given intent
    private String getEmailFromIntent(Intent data) {
        // Queries the picked contact URI and reads the Email.DATA column of the first row; on any
        // error it logs, shows a toast and returns "", and the cursor is closed in every case.
        Cursor emailCur = null;
        String email = "";
        try {
            Uri uri = data.getData();
            emailCur = getActivity().getContentResolver().query(uri, null,
                    null, null, null);
            emailCur.moveToFirst();
            int emailIdx = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            email = emailCur.getString(emailIdx);
        } catch (Exception ex) {
            Utils.LogError("Unable to get email from intent", ex);
            Toast.makeText(getActivity(), "Unable to get email address",Toast.LENGTH_LONG).show();
        } finally {
            if (emailCur != null)
                emailCur.close();
        }
        return email;
    }
}
