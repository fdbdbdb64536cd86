/*
 * Lets the user edit an email template for a Locale/Tasker plug-in action and returns it as the
 * plug-in's result bundle. onCreate scrubs the incoming extras, rebuilds a TaskerTemplate from the
 * stored message when the bundle is valid, and fills the form from it. The file and contact
 * pickers report back through onActivityResult, which appends the picked value to the matching
 * text field. Every exit goes through the overridden finish, which reads the form back into
 * mTemplate, serializes it to JSON and sets RESULT_OK with the bundle and blurb, or
 * RESULT_CANCELED. When mIsCancelled is set, finish skips saving.
 */
package com.eltatec.emailmepro.tasker;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.R;
import com.eltatec.emailmepro.SmtpConnection;
import com.eltatec.emailmepro.TaskerTemplate;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.ui.SmtpSpinner;
import com.eltatec.emailmepro.util.FileUtils;

import java.io.IOException;
import java.util.List;

public final class EditActivity extends ActionBarActivity {  
	/**
	 * Request codes that onActivityResult uses to tell picker results apart, so the four values
	 * must stay distinct.
	 */
	static final int ATTACHMENT_PICKER = 11;
	static final int TO_CONTACT_PICKER = 12;
	static final int CC_CONTACT_PICKER = 13;
	static final int BCC_CONTACT_PICKER = 14;
	
	private EditText mAttachmentEdit;
	private Button mAddAttachmentButton;
	private Spinner mSmtpSpinner;
	private CheckBox mIsMultipartCheckBox;
	private Spinner mPrioritySpinner;
	/**
	 * finish indexes this array with the priority spinner's selected position, so the spinner's
	 * entries must line up with it in order and count.
	 */
	private String[] mPriorityValues;
	private EditText mTo, mCc, mBcc;
	/**
	 * Starts as an empty TaskerTemplate, is replaced in onCreate when a valid saved bundle
	 * arrives, and receives the form values in finish.
	 */
	private TaskerTemplate mTemplate;
	/**
	 * When true, finish reports RESULT_CANCELED and stores nothing.
	 */
	private boolean mIsCancelled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTemplate = new TaskerTemplate();

		// Guard against malformed extras sent by other apps.
		BundleScrubber.scrub(getIntent());
		// If the nested plug-in bundle fails to unparcel, it is cleared, so isBundleValid below
		// rejects it and the screen opens as a new template.
		BundleScrubber.scrub(getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
		
		setContentView( R.layout.tasker_config );
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setTitle("Configure Email Me");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mSmtpSpinner = (Spinner)findViewById(R.id.tasker_smtp);
		mPrioritySpinner = (Spinner)findViewById(R.id.tasker_priority);
		mAddAttachmentButton = (Button)findViewById(R.id.tasker_attachment_add);
		mIsMultipartCheckBox = (CheckBox)findViewById(R.id.tasker_is_multipart);
		mTo = (EditText)findViewById(R.id.tasker_address);
		mCc = (EditText)findViewById(R.id.tasker_cc);
		mBcc = (EditText)findViewById(R.id.tasker_bcc);
		mAttachmentEdit = (EditText)findViewById(R.id.tasker_attachment);

		mPriorityValues = getResources().getStringArray(R.array.priorityValues);

		// On recreation the saved plug-in bundle is not read again, so mTemplate keeps the empty
		// default built above.
		if (savedInstanceState == null) {  
			final Bundle localeBundle = getIntent().getBundleExtra( "com.twofortyfouram.locale.intent.extra.BUNDLE" );
			
			if ( PluginBundleManager.isBundleValid( localeBundle ) )
			{
				String message = localeBundle.getString( PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE );
			    // The stored message is the JSON that finish produces with toJson and hands to
			    // generateBundle, so the template parses its own format back.
			    mTemplate = new TaskerTemplate(message);
			}
			else
			{
				((CheckBox)findViewById(R.id.tasker_is_multipart)).setChecked(true);
			}
		}

		// Runs after mTemplate is settled, because it selects the spinner row whose SMTP id
		// matches the template's id.
		loadSmtp();

		// Converts the stored priority value back to a spinner position; finish performs the
		// reverse lookup through mPriorityValues.
		mPrioritySpinner.setSelection(Utils.getArrayIndex(mPriorityValues, mTemplate.getPriority()));
		mIsMultipartCheckBox.setChecked(mTemplate.getIsMultipart().equals("Y"));
		mTo.setText(mTemplate.getAddress());
		mCc.setText(mTemplate.getCC());
		mBcc.setText(mTemplate.getBCC());
		Utils.LogInfo("mTemplate.getAttachments().size()=" + mTemplate.getAttachments().size());
		mAttachmentEdit.setText(mTemplate.getAttachmentString());
		// The attachment controls follow the multipart box, both here and through the listener
		// below, so attachments can be edited only while multipart is checked.
		mAddAttachmentButton.setEnabled(mIsMultipartCheckBox.isChecked());
		mAttachmentEdit.setEnabled(mIsMultipartCheckBox.isChecked());
		((EditText)findViewById(R.id.tasker_subject)).setText(mTemplate.getSubject());
		((EditText)findViewById(R.id.tasker_body)).setText(mTemplate.getBody());

		mIsMultipartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mAddAttachmentButton.setEnabled(isChecked);
				mAttachmentEdit.setEnabled(isChecked);
			}
		});			

		mAddAttachmentButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAttachment();
			}
		});
	}


	/**
	 * Opens a chooser for any openable content type; the picked URI comes back to onActivityResult
	 * under ATTACHMENT_PICKER.
	 */
	private void addAttachment(){
	     Intent intent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
	     intent.setType("*/*");
	     intent.addCategory(Intent.CATEGORY_OPENABLE);
	     Intent chooser = Intent.createChooser(intent, "Upload file from...");
	     startActivityForResult(chooser,ATTACHMENT_PICKER);
	}

	private String getCleanAddress(EditText txt) {
		String address = txt.getText().toString().trim();
		if (address.endsWith(",") || address.endsWith(";"))
			address = address.substring(0, address.length() - 1);
		return address;
	}

	/**
	 * Fills the SMTP spinner from the database and selects the account whose id equals the
	 * template's SMTP id; if none matches, the adapter's default row stays selected. When the
	 * spinner is empty, a dialog opens whose OK button and cancel path both mark the screen
	 * cancelled and finish it.
	 */
	private void loadSmtp() {
		DataHelper db = new DataHelper(this);
		List<SmtpConnection> smtps = db.getSmtps();

		SmtpSpinner adapter = new SmtpSpinner(this,smtps);
		mSmtpSpinner.setAdapter(adapter); 

		try	{
			Utils.LogInfo("smtps.size()=" + smtps.size());
			for (int i=0; i<smtps.size(); i++) {
				Utils.LogInfo("mTemplate.getSmtpId()=" + mTemplate.getSmtpId());
				if (smtps.get(i).getId() == mTemplate.getSmtpId()) {
					mSmtpSpinner.setSelection(i);
					break;
				}
			}
		}
		catch (Exception ex) { Utils.LogError(ex); }

		if (mSmtpSpinner.getCount() <= 0)
		{
			new MaterialDialog.Builder(this)
			.title("Error")
			.content("No email accounts found. Please add one and try again.")
			.positiveText("OK")
			.cancelable(true)
			.callback(new MaterialDialog.ButtonCallback(){						
				@Override
				public void onPositive(MaterialDialog materialDialog) {
					// The flag is set before finish so that finish returns RESULT_CANCELED rather
					// than saving a template with no account.
					mIsCancelled = true;
					finish();	
				}
			})
			.cancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mIsCancelled = true;
					finish();	
				}
			})
			.show();
		}		
	}

	/**
	 * Up, save and back all end here and save the form unless mIsCancelled is set, so every exit
	 * sets a result before closing.
	 */
	@Override
	public void finish()
    {
		if (mIsCancelled == true){
			setResult( RESULT_CANCELED );
		}
		else {

			// set template values
			mTemplate.setSmtpId((int) mSmtpSpinner.getSelectedItemId());
			// Addresses are stored without a trailing separator, as produced by getCleanAddress.
			mTemplate.setAddress(getCleanAddress(mTo));
			mTemplate.setCC(getCleanAddress(mCc));
			mTemplate.setBCC(getCleanAddress(mBcc));
			mTemplate.setSubject(((EditText)findViewById(R.id.tasker_subject)).getText().toString());
			mTemplate.setBody(((EditText)findViewById(R.id.tasker_body)).getText().toString());
			mTemplate.setIsMultipart(((CheckBox)findViewById(R.id.tasker_is_multipart)).isChecked() ? "Y" : "N");
			// Stores the value string found at the selected position rather than the displayed
			// label; onCreate maps it back with Utils.getArrayIndex.
			mTemplate.setPriority(mPriorityValues[mPrioritySpinner.getSelectedItemPosition()]);
			
			Utils.LogInfo("mAttachmentEdit.getText().toString()=" + mAttachmentEdit.getText().toString());
			// Parses the field text, which onActivityResult joins with ";", back into the
			// template's attachment list.
			mTemplate.parseAttachmentString(mAttachmentEdit.getText().toString());
			Utils.LogInfo("mTemplate.getAttachments().size()=" + mTemplate.getAttachments().size());
			
			
			// The JSON config is what the plug-in bundle stores; the detail text serves only as
			// the blurb and as the emptiness check below.
			String config = mTemplate.toJson();
			String message = mTemplate.getDetailText();

			// An empty detail text is treated as nothing to save, so the result is RESULT_CANCELED
			// even when the user chose save.
			if (message.length() == 0) {
				setResult( RESULT_CANCELED );
			}
			else {
				final Intent resultIntent = new Intent();

				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", PluginBundleManager.generateBundle( 
						getApplicationContext(), config));

				/*
				 * This extra is the text that is displayed in the Locale UI when the plug-in
				 * is completed.
				 */
				final int MAX_BLURB_LENGTH = getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

				// Longer messages are cut to MAX_BLURB_LENGTH - 3 characters plus "...", which
				// makes the blurb exactly the maximum length. For example, with a maximum of 60, a
				// 100-character message keeps 57 characters followed by "...".
				if (message.length() > MAX_BLURB_LENGTH) {
					resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", (message.substring(0, MAX_BLURB_LENGTH - 3)) + "...");
				}
				else {
					resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", message);
				}

				setResult(RESULT_OK, resultIntent);
			}
		}
		
		// Called last so that the result set above is the one delivered to the caller.
		super.finish();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        int id = item.getItemId();
        
        // Up and both save ids go straight to finish and therefore save; the two don't-save ids
        // set mIsCancelled first.
        if (android.R.id.home == id) {
            // Respond to the action bar's Up/Home button
            finish();
        }
        else if (R.id.twofortyfouram_locale_menu_dontsave == id ||
        R.id.menu_tasker_edit_cancel == id) {
            mIsCancelled = true;
			finish();
        }
        else if (R.id.twofortyfouram_locale_menu_save == id ||
        R.id.menu_tasker_edit_save == id) {
            finish();
        }
        else {
        	result = super.onOptionsItemSelected(item);
        }
        
		return result;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful picks are handled; a cancelled picker leaves every field unchanged.
        if (resultCode == RESULT_OK) {
        	if (requestCode == ATTACHMENT_PICKER) {
        		try {      
        			Uri uri = intent.getData();		
        			Utils.LogInfo("uri=" + uri);
        			if (uri != null)
        			{
        				// The picked document's display name is read first so that a local copy
        				// written by FileUtils.writeToFile keeps the same file name.
        				Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
        				int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        				returnCursor.moveToFirst();
        					String fileName = returnCursor.getString(nameIndex);
        					returnCursor.close();
        					
        					String filePath = uri.toString();
        					// If FileUtils cannot resolve the URI to an existing local file, the
        					// content is copied locally and the copy's path is stored; otherwise
        					// the URI string itself is stored.
        					if (!Utils.fileExists(this, FileUtils.getPath(this, uri))) {
        						try {
        							filePath = FileUtils.writeToFile(this, getContentResolver().openInputStream(uri), fileName);
        							Utils.showOkDialog(this, "Remote file",
        										"This file appears to be saved remotely, such as on Google Drive, so a copy was downloaded. Future changes made to this file will not captured.");
        						}
        						catch (IOException e) {
        							// If the copy fails, filePath stays as the URI string and is
        							// still appended below.
        							Utils.showErrorDialog(this, "Unable to save attachment");
        						}
        					}
        				

        				// Attachment paths are joined with ";". For example, "a.pdf" followed by
        				// "b.jpg" gives "a.pdf;b.jpg".
        				if (!Utils.isNullOrEmpty(mAttachmentEdit.getText().toString()))	{
        					mAttachmentEdit.setText(mAttachmentEdit.getText().toString() + ";" + filePath);
        				}
        				else {
        					mAttachmentEdit.setText(filePath);
        				}
        			}
        		}
        		catch (Exception ex){
        			// Any exception here, including one from a null cursor returned by the query,
        			// ends in a short toast and a log entry instead of a crash.
        			Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        			Utils.LogError(ex);
        		}
        	}
        	else if (requestCode == TO_CONTACT_PICKER) {
        		try {
        			String email = getEmailFromIntent(intent);
                	// Recipients are joined with ",", unlike attachments, which use ";".
                	if (Utils.isNullOrEmpty(mTo.getText().toString())) {
                		mTo.setText(email);
                	}
                	else {
                		mTo.append("," + email);
                	}
        		}
        		catch (Exception ex) {
        			Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();                        			
        			Utils.LogError(ex);
        		}
        	}
        	else if (requestCode == CC_CONTACT_PICKER) {
        		try {
        			String email = getEmailFromIntent(intent);
                	// Same append rule as the To field, applied to Cc.
                	if (Utils.isNullOrEmpty(mCc.getText().toString())) {
                		mCc.setText(email);
                	}
                	else {
                		mCc.append("," + email);
                	}
        		}
        		catch (Exception ex) {
        			Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();                        			
        			Utils.LogError(ex);
        		}
        	}
        	else if (requestCode == BCC_CONTACT_PICKER) {
        		try {
        			String email = getEmailFromIntent(intent);
                	// Same append rule as the To field, applied to Bcc.
                	if (Utils.isNullOrEmpty(mBcc.getText().toString())) {
                		mBcc.setText(email);
                	}
                	else {
                		mBcc.append("," + email);
                	}
        		}
        		catch (Exception ex) {
        			Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();                        			
        			Utils.LogError(ex);
        		}
        	}
        }
    }
    
    /**
     * Reads the email column from the first row of the picked contact-data URI. If any step
     * throws, it shows a toast and returns ""; the cursor is closed in finally on every path.
     */
    private String getEmailFromIntent(Intent data) {
		String email = "";
		Cursor emailCur = null;
		try {
			Uri uri = data.getData();
			emailCur = getContentResolver().query(uri, null, null, null, null);                    
			emailCur.moveToFirst(); 		                        
			email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		} catch (Exception ex) {
			Utils.LogError("Unable to get email from intent", ex);
			Toast.makeText(EditActivity.this, "Unable to get email address", Toast.LENGTH_LONG).show();
		} finally {
			if (emailCur != null)
				emailCur.close();
		}        
		return email;
	}
}
