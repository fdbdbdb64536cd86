/*
 * Edits one mail account on a form. onCreate loads the account for the id argument, onCreateView
 * fills the controls and keeps a snapshot, and updateSmtp copies the form back into the working
 * object before each test send, save or back check. save validates the name, inserts or updates
 * through DataHelper, restarts the schedule service and finishes with RESULT_OK. Two receivers,
 * registered in onResume and removed in onPause, handle the host activity's back broadcast and the
 * test-send results.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailService;
import com.eltatec.emailmepro.schedule.ScheduleService;

public class SmtpEditFragment extends Fragment {

    /**
     * Working account that the form is copied into; it stays null when no id argument was given,
     * and then no controls are bound.
     */
    private SmtpConnection mSmtp;
    /**
     * Snapshot taken after the form is first filled; it is compared with mSmtp to skip unchanged
     * updates and to decide whether going back must save.
     */
    private SmtpConnection mOrigSmtp;

    private EditText _name;
    private EditText _host;
    private EditText _port;
    private CheckBox _useTls;
    private CheckBox _useSsl;
    private CheckBox _trustAllCerts;
    private EditText _emailAddress;
    private EditText _userName;
    private EditText _password;

    public static final String ARG_SMTP_ID = "id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments().containsKey(ARG_SMTP_ID)) {
            // The host activity stores the id as a long, so it is read as a long and narrowed to
            // the int that SmtpConnection uses; a missing extra arrives as 0.
            int smtpId = (int) getArguments().getLong("id", 0);
            mSmtp = new SmtpConnection(getActivity(), smtpId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_smtp_edit, container, false);

        if (mSmtp != null) {

            _name = (EditText)rootView.findViewById(R.id.smtp_edit_name);
            _host = (EditText)rootView.findViewById(R.id.smtp_edit_host);
            _port = (EditText)rootView.findViewById(R.id.smtp_edit_port);
            _useTls = (CheckBox)rootView.findViewById(R.id.smtp_edit_use_tls);
            _useSsl = (CheckBox)rootView.findViewById(R.id.smtp_edit_use_ssl);
            _trustAllCerts =(CheckBox)rootView.findViewById(R.id.smtp_edit_trust_all_certs);
            _emailAddress = (EditText)rootView.findViewById(R.id.smtp_edit_email_address);
            _userName = (EditText)rootView.findViewById(R.id.smtp_edit_user_name);
            _password = (EditText)rootView.findViewById(R.id.smtp_edit_password);

            // Trust-all-certificates applies only while SSL is checked, so that checkbox is
            // enabled and disabled along with it.
            _useSsl.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _trustAllCerts.setEnabled(isChecked);
                }
            });

            // For OAuth accounts only the name stays editable: the connection and login controls
            // and their labels are hidden, and the account's address is shown lowercased in the
            // OAuth panel instead.
            if (mSmtp.getIsOAuth()) {
                _host.setVisibility(View.GONE);
                _port.setVisibility(View.GONE);
                _useTls.setVisibility(View.GONE);
                _useSsl.setVisibility(View.GONE);
                _trustAllCerts.setVisibility(View.GONE);
                _emailAddress.setVisibility(View.GONE);
                _userName.setVisibility(View.GONE);
                _password.setVisibility(View.GONE);
                rootView.findViewById(R.id.smtp_edit_host_textview).setVisibility(View.GONE);
                rootView.findViewById(R.id.smtp_edit_port_textview).setVisibility(View.GONE);
                rootView.findViewById(R.id.smtp_edit_email_address_textview).setVisibility(View.GONE);
                rootView.findViewById(R.id.smtp_edit_user_name_textview).setVisibility(View.GONE);
                rootView.findViewById(R.id.smtp_edit_password_textview).setVisibility(View.GONE);
                rootView.findViewById(R.id.smtp_edit_oauth_container).setVisibility(View.VISIBLE);
                TextView _oauth_email = (TextView)rootView.findViewById(R.id.smtp_edit_oauth_account_textview);
                _oauth_email.setText(mSmtp.getEmailAddress().toLowerCase());
            }

            ((Button)rootView.findViewById(R.id.smtp_edit_test_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                // Copies the current, possibly unsaved form values first, so the test uses what
                // the user sees. The whole account goes along as a serialized extra and the
                // message is addressed to the account's own address; any SmtpResponse broadcast is
                // shown by the receiver below.
                updateSmtp();
                Toast.makeText(getActivity(), "Sending test email...", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getActivity(), EmailService.class);
                i.putExtra("isTest", true);
                i.putExtra("smtpObject", mSmtp);
                i.putExtra("isMultipart", false);
                i.putExtra("priority", "3");
                i.putExtra("email", mSmtp.getEmailAddress());
                i.putExtra("subject", "Test Email from Email Me");
                i.putExtra("body", "This is a test email from Email Me. It worked!!");
                i.putExtra("showToast", false);
                getActivity().startService(i);
                }
            });

            // Focus the name if it's an Add.
            if (mSmtp.getId() == 0) {
                // Id 0 marks an account not yet stored, which save will insert.
                _name.requestFocus();
            }

            // Populate the controls.
            _name.setText(mSmtp.getName());
            _host.setText(mSmtp.getHost());
            _port.setText(String.valueOf(mSmtp.getPort()));
            _useTls.setChecked(mSmtp.getUseTls());
            _useSsl.setChecked(mSmtp.getUseSsl());
            _trustAllCerts.setChecked(mSmtp.getTrustAllCerts());
            _emailAddress.setText(mSmtp.getEmailAddress());
            _userName.setText(mSmtp.getUserName());
            _password.setText(mSmtp.getPassword());

            // setChecked above fires the SSL listener only when the checked state changes, so this
            // line sets the starting enabled state explicitly.
            _trustAllCerts.setEnabled(_useSsl.isChecked());

            // Reads the just-filled controls back so mSmtp holds form-normalized values; for
            // example, port 587 shown as "587" is parsed back to 587. The snapshot taken next then
            // equals what later updateSmtp calls produce when nothing was edited.
            updateSmtp();

            // Store off a copy of the original data to check for changes later.
            mOrigSmtp = mSmtp.getCopy();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.smtp_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_smtp_edit_save:
                save();
                handled = true;
                break;
            case R.id.menu_smtp_edit_cancel:
                // Cancel closes the screen without saving and without setting a result.
                getActivity().finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }
        return handled;
    }

    /**
     * For OAuth accounts only the name is copied back, so the hidden fields keep their loaded
     * values. The port text is parsed by getSafeInteger with 0 as the fallback.
     */
    private void updateSmtp() {
        mSmtp.setName(_name.getText().toString());
        if (!mSmtp.getIsOAuth()) {
            mSmtp.setHost(_host.getText().toString());
            mSmtp.setPort(Utils.getSafeInteger(_port.getText().toString(), 0));
            mSmtp.setUseTls(_useTls.isChecked());
            mSmtp.setUseSsl(_useSsl.isChecked());
            mSmtp.setTrustAllCerts(_trustAllCerts.isChecked());
            mSmtp.setEmailAddress(_emailAddress.getText().toString());
            mSmtp.setUserName(_userName.getText().toString());
            mSmtp.setPassword(_password.getText().toString());
        }
    }

    private void save() {

        // Syncs the form first so the checks and the database write see the current values.
        updateSmtp();

        // The name is checked for emptiness first and then for a duplicate; either failure shows a
        // dialog and leaves the screen open.
        if (Utils.isNullOrEmpty(_name.getText().toString())) {
            Utils.showErrorDialog(getActivity(), "Please enter a name");
        } else if (Utils.smtpNameExists(getActivity(), _name.getText().toString(), mSmtp.getId())) {
            Utils.showErrorDialog(getActivity(), "An email account named '" + _name.getText().toString() + "' already exists");
        } else {

            try {
                DataHelper dh = new DataHelper(getActivity());
                // A new account (id 0) is always inserted, and a stored one is updated only when
                // it differs from the snapshot. Either way the flow goes on to restart the
                // schedule service and finish.
                if (mSmtp.getId() == 0) {
                    Utils.LogInfo("Insert SMTP");
                    dh.insertSmtp(mSmtp);
                } else if (!mSmtp.equals(mOrigSmtp)) {
                    Utils.LogInfo("Update SMTP");
                    dh.updateSmtp(mSmtp);
                }
                dh.closeDatabase();
            } catch (Exception ex) {
                // On any failure while writing, it logs the error, shows a dialog and returns
                // early, so the screen stays open and no result is set.
                Utils.LogError(ex);
                Utils.showErrorDialog(getActivity(), "Unable to save email account");
                return;
            }

            // Restart the schedule service in case there were changes to the SMTP connection data.
            ScheduleService.startScheduleService(getActivity());

            // Set the activity result to RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each receiver is removed through the same mechanism that registered it in onResume:
        // local for the back signal, activity-level for test results.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backPressedReceiver);
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backPressedReceiver, new IntentFilter("com.eltatec.emailmepro.BackPressed"));
        // SmtpResponse is received through the activity's registerReceiver rather than
        // LocalBroadcastManager; results that arrive while the fragment is paused are not shown.
        getActivity().registerReceiver(receiver, new IntentFilter("com.eltatec.emailmepro.SmtpResponse"));
    }

    /**
     * The host activity sends this broadcast for both the device back button and the toolbar Up
     * icon and does not close itself. If the form differs from the snapshot, this receiver calls
     * save, which may keep the screen open after a validation error; otherwise it finishes.
     */
    private final BroadcastReceiver backPressedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Always pull the latest data before checking if we have changes.
            updateSmtp();

            if (!mSmtp.equals(mOrigSmtp)) {
                save();
            } else {
                getActivity().finish();
            }
        }
    };

    /**
     * Shows the test-send outcome in a dialog titled Success or Error, using the msg extra; a
     * missing isSuccess extra counts as a failure.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.eltatec.emailmepro.SmtpResponse")) {
                if (intent.getBooleanExtra("isSuccess", false)) {
                    Utils.showOkDialog(getActivity(), "Success", intent.getStringExtra("msg"));
                } else {
                    Utils.showOkDialog(getActivity(), "Error", intent.getStringExtra("msg"));
                }
            }
        }
    };
}
