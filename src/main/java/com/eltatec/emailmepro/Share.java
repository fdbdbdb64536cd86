/*
 * Takes text, a subject and files shared from other apps, or a photo it has the camera take, and
 * turns them into an email using a stored template. onCreate reads the launching intent and either
 * starts the camera or calls initializeShare. A template is loaded by id or chosen by
 * pickTemplate; loadTemplate copies its fields into this activity's fields and gathers every
 * attachment into attachmentArray. processEmail then either hands the message to EmailService for
 * background sending or opens an email app through launch. Both routes first run getInfo to apply
 * the subject and body rules. The activity closes itself after each hand-off, and also on pause
 * unless waitingForResponse marks a pending camera result.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailService;
import com.eltatec.emailmepro.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Message fields start as defaults in onCreate, are overwritten by loadTemplate, and are reshaped
 * by getInfo just before the message leaves.
 */
public class Share extends Activity {

    private static final String CAPTURED_PHOTO_PATH_KEY = "mCurrentPhotoPath";
    private static final String CAPTURED_PHOTO_URI_KEY = "mCapturedImageURI";
    /**
     * Request code that onActivityResult checks to tell the camera's result apart from any other
     * result.
     */
    private static final int REQUEST_TAKE_PHOTO = 1337;

    Template _template;
    Boolean _calledFromShortcut;
    String subject;
    CharSequence body;
    String email;
    String cc;
    String bcc;
    /**
     * Single shared stream; loadTemplate and the camera result move it into attachmentArray and
     * null it, so it is used only when no template was loaded.
     */
    Parcelable attachment;
    ArrayList<Parcelable> attachmentArray;
    /**
     * Rule names matched by substring in getInfo: Ignore, Prepend, Append, UseWhenBlank, and for
     * the subject also FirstPartOfBody.
     */
    String subjectAction;
    String bodyAction;
    String bodyExcludeText;
    String priority;
    Boolean isMultipart;
    int smtpId;
    int templateId;
    /**
     * True only while a camera result is pending; onPause and onActivityResult close the activity
     * whenever it is false.
     */
    Boolean waitingForResponse = false;
	CharSequence extraText;
	String extraSubject;
	private Boolean _autoSendFromShortcut;
    private Boolean _autoSendConfirm;
    private Boolean _capturePhoto;



	final Activity activity = this;

    private String mCurrentPhotoPath;
    private Uri mCapturedImageURI;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get intent
        Intent intent = getIntent();
        // The id may arrive as an int or a long extra; when the int read gives 0, the long read is
        // tried and narrowed to int.
        templateId = intent.getIntExtra("TemplateId", 0);
		if (templateId == 0) {
			templateId = (int)intent.getLongExtra("TemplateId", 0);
		}
        _autoSendFromShortcut = intent.getBooleanExtra("AutoSend", false);
        _autoSendConfirm = intent.getBooleanExtra("AutoSendConfirm", false);
        _calledFromShortcut = intent.getBooleanExtra("CalledFromShortcut", false);
        _capturePhoto = intent.getBooleanExtra("CapturePhoto", false);
		Utils.LogInfo("TemplateId is " + templateId);
		
		
		// EXTRA_STREAM is read both as one item (ACTION_SEND style) and as a list
		// (ACTION_SEND_MULTIPLE style); later code prefers the list whenever it is non-null.
		try {
			attachment = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			attachmentArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		} catch(Exception ex) {
			Toast.makeText(activity, "Unable to get attachment", Toast.LENGTH_SHORT).show();
			Log.e("Email Me", "Unable to get attachment from intent", ex);
		}
		
		extraText = "";
		extraSubject = "";
        email = "";
        cc = "";
        bcc = "";
        subject = "";
        body = "";

        // These defaults stand only if getInfo runs before any template has been loaded.
        subjectAction = "Ignore";
        bodyAction = "Ignore";
        bodyExcludeText = "";
        isMultipart = true;
        priority = "3";

		extraText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (extraText == null)
            extraText = "";
		extraSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (extraSubject == null)
            extraSubject = "";

        if (_capturePhoto) {
            // Set before the camera opens, so onPause does not finish the activity while the
            // camera app is in front.
            waitingForResponse = true;
            // Recreated while the camera is in front, the capture already started delivers its result.
            if (savedInstanceState == null) {
                dispatchTakePictureIntent();
            }
        } else {
            initializeShare();
        }
    }

    private void initializeShare() {

        // A positive id from the intent skips the picker; 0 or less means the user has to choose,
        // or a default template is used.
        if (templateId > 0) {
            loadTemplate(templateId);

            // A template whose id differs from the requested one counts as a failed load, so
            // nothing is sent.
            if (_template.getId() != templateId) {
                // something went wrong
                Toast.makeText(activity, "Unable to load template", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                processEmail();
            }

        } else {
            pickTemplate();
        }
    }

    /**
     * Yes sends in the background; No, neutral, back or tapping outside just closes the activity
     * without sending.
     */
    private void autoSendConfirm() {
        // confirm send
        new MaterialDialog.Builder(activity)
                .title("Confirm")
                .content("Are you sure you want to send?")
                .negativeText("No")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog materialDialog) {
                        finish();
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        finish();
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        sendEmail();
                    }

                })
                .cancelable(true)
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .positiveText("Yes")
                .show();
    }

    private void processEmail() {

        Utils.LogInfo("_calledFromShortcut=" + _calledFromShortcut);
        Utils.LogInfo("_autoSendFromShortcut=" + _autoSendFromShortcut);
        Utils.LogInfo("_template.getSmtpId()=" + _template.getSmtpId());
        Utils.LogInfo("_template.getName()=" + _template.getName());

        // Opens an email app when a shortcut disallows auto-send, or when the template has no SMTP
        // account id above 0 or no address. Otherwise it sends directly, asking first if
        // AutoSendConfirm was set.
        if (_calledFromShortcut && _autoSendFromShortcut == false)
            openEmail();
        else if (_template.getSmtpId() <= 0 || Utils.isNullOrEmpty(_template.getAddress()))
            openEmail();
        else {
            if (_autoSendConfirm)
                autoSendConfirm();
            else
                sendEmail();
        }
    }

    /**
     * Copies the template's fields into the activity's fields and builds attachmentArray from the
     * shared items plus the template's attachments that still exist. After this method
     * attachmentArray is never null, which makes openEmail use ACTION_SEND_MULTIPLE.
     */
    private void loadTemplate(int templateId) {

    	Utils.LogInfo("Getting template");
		_template = new Template(activity, templateId);

        if (_template == null) {
            Toast.makeText(activity, "Cannot find template", Toast.LENGTH_LONG).show();
        } else {
            smtpId = _template.getSmtpId();
            email = _template.getAddress();
            cc = _template.getCC();
            bcc = _template.getBCC();
            body = _template.getBody();
            subject = _template.getSubject();
            subjectAction = _template.getSubjectAction();
            bodyAction = _template.getBodyAction();
            bodyExcludeText = _template.getBodyExcludeText();
            // The template stores the multipart flag as text; only "Y" turns it on.
            isMultipart = _template.getIsMultipart().equals("Y");
            priority = _template.getPriority();

            // filter out missing attachments
            List<TemplateAttachment> templateAttachments = new ArrayList<TemplateAttachment>();
            Boolean missingFiles = false;
            for (TemplateAttachment attachment : _template.getAttachments()) {

                // The stored path is checked as-is first; if no file is found there, it is parsed
                // as a Uri and resolved to a file path through FileUtils before being checked
                // again.
                if (Utils.fileExists(activity, attachment.getPath())) {
                    Utils.LogInfo(attachment.getPath() + " exists");
                    templateAttachments.add(attachment);
                } else {
                    String path = "";
                    try {
                        Uri uri = Uri.parse(attachment.getPath());
                        Utils.LogInfo("uri=" + uri);
                        path = FileUtils.getPath(activity, uri);
                    } catch( Exception ex ) {
                        Utils.LogError(ex);
                    }

                    // A template attachment that fails both checks is dropped, and the user gets
                    // one toast covering all missing files.
                    if (Utils.fileExists(activity, path)) {
                        Utils.LogInfo(path + " exists");
                        templateAttachments.add(attachment);
                    } else {
                        Utils.LogInfo(path + " doesn't exist");
                        missingFiles = true;
                    }
                }
            }

            if (missingFiles)
                Toast.makeText(activity, "One or more attachments in this template no longer exists", Toast.LENGTH_LONG).show();

            if (attachmentArray == null)
                attachmentArray = new ArrayList<Parcelable>();

            // The single shared item is moved into the list and nulled, so sendEmail and openEmail
            // see every attachment in one place.
            if (attachment != null) {
                attachmentArray.add(attachment);
                attachment = null;
            }

            for (TemplateAttachment attachment : templateAttachments) {
                Utils.LogInfo("attachment.getPath()=" + attachment.getPath());
                Uri uri = Uri.parse(attachment.getPath());
                Utils.LogInfo("uri=" + uri);
                String filePath = FileUtils.getPath(activity, Uri.parse(attachment.getPath()));
                Utils.LogInfo("filePath=" + filePath);
                Uri fileUri = Uri.fromFile(new File(filePath));
                Utils.LogInfo("fileUri=" + fileUri);
                attachmentArray.add(fileUri);
            }
        }
		Utils.LogInfo("Got template");
    }

    /**
     * With no templates, an error dialog closes the activity. With exactly one, it is used. With
     * several, the first marked default is used; if none is marked default, the user picks from a
     * list.
     */
    private void pickTemplate() {

        DataHelper dh = new DataHelper(activity);
        final List<Template> templates = dh.getTemplates();
        // The database is closed before any dialog opens, so only the in-memory list is used
        // afterwards.
        dh.closeDatabase();

        if (templates.size() == 0) {
            new MaterialDialog.Builder(activity)
                    .title("Error")
                    .content("You don't have any templates. Please create one and try again.")
                    .positiveText("Ok")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            finish();
                        }
                    })
                    .cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        } else if (templates.size() == 1) {
            loadTemplate(templates.get(0).getId());
            processEmail();
        } else {

            Boolean templateFound = false;

            int count = templates.size();
            for (int i = 0; i < count; i++) {
                // Only the first template whose default flag is "Y" is used, even if several are
                // marked.
                if (templates.get(i).getIsDefault().equals("Y")) {
                    loadTemplate(templates.get(i).getId());
                    processEmail();
                    templateFound = true;
                    break;
                }
            }

            if (!templateFound) {
                // create list of templates to choose from
                CharSequence[] items = new CharSequence[templates.size()];
                for (int i = 0; i < count; i++) {
                    items[i] = templates.get(i).getName();
                }

                new MaterialDialog.Builder(activity)
                        .title("Choose a template")
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                // The dialog items were built from the templates in list order, so
                                // the clicked position indexes the same template.
                                Template template = templates.get(which);

                                loadTemplate(template.getId());
                                processEmail();
                                dialog.dismiss();
                            }
                        })
                        .cancelable(true)
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

	/**
	 * Merges the shared text and subject into the template's body and subject according to
	 * bodyAction and subjectAction, and fills in %DATE and %TIME. Both sendEmail and openEmail
	 * call it before building their intents.
	 */
	private void getInfo(){

        Utils.LogInfo("getInfo() started");
        // update variables
        Date localDate = DateUtils.getLocalDate();
        // Date and time are formatted with the device's own date and time format settings, so the
        // same placeholder can read differently on different devices.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        String dateString = dateFormat.format(localDate);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        String timeString = timeFormat.format(localDate);

        // Body
        if (bodyAction.contains("Ignore"))
            body = extraText;
        else if (bodyAction.contains ("Prepend") && extraText.length() > 0)
            body = body + " " + extraText;
        else if (bodyAction.contains ("Append") && extraText.length() > 0)
            body = extraText + " " + body;
        else if (bodyAction.contains ("UseWhenBlank") && extraText.length() > 0)
            body = extraText;

        // By this point the chain above has set the body. Ignore means only the shared text is
        // used. Prepend gives template body, space, shared text; Append gives shared text, space,
        // template body. UseWhenBlank takes the shared text when there is some. With no shared
        // text, the last three keep the template body.
        body = body.toString().replace("%DATE", dateString);
        body = body.toString().replace("%TIME", timeString);
        // Every occurrence of the template's exclude text is removed, after the placeholders have
        // been filled.
        body = body.toString().replace(bodyExcludeText, "");

        // Subject
        if (subjectAction.contains("Ignore"))
            subject = extraSubject;
        else if (subjectAction.contains("Prepend") && extraSubject.length() > 0)
            subject = subject + " " + extraSubject;
        else if (subjectAction.contains("Append") && extraSubject.length() > 0)
            subject = extraSubject + " " + subject;
        else if (subjectAction.contains("UseWhenBlank") && extraSubject.length() > 0)
            subject = extraSubject;
        else if (subjectAction.contains("FirstPartOfBody") && body.length() > 0) {
            // FirstPartOfBody uses the finished body, which is why the body is built first. A
            // 60-character body gives its first 40 characters plus "..." (43 in all); a
            // 45-character body is copied whole.
            if (body.length() > 45)
                subject = body.subSequence(0, 40) + "...";
            else
                subject = body.toString();
        }
        // Placeholders in the subject are filled last, so text taken from the body, or from the
        // shared subject, is also covered.
        subject = subject.replace("%DATE", dateString);
        subject = subject.replace("%TIME", timeString);
        Utils.LogInfo("getInfo() finished");
    }

	/**
	 * Builds the EmailService intent from the merged fields, turns each attachment Uri into a real
	 * path, starts the service, and closes the activity without waiting for the send to finish.
	 */
	private void sendEmail(){
        Utils.LogInfo("sendEmail() started");
        getInfo();

        ArrayList<String> attachmentPaths = new ArrayList<String>();

		// Launch service that sends email
		Intent i = new Intent(activity, EmailService.class);
		i.putExtra("smtpId", smtpId);
		i.putExtra("email", email);
		i.putExtra("cc", cc);
		i.putExtra("bcc", bcc);
		i.putExtra("subject", subject);
		i.putExtra("body", body.toString());
		i.putExtra("isMultipart", isMultipart);
		i.putExtra("priority", priority);

		// When the list exists, only the list is used; the single attachment is read only when no
		// list was ever created.
		if(attachmentArray != null) {
			for (Parcelable p : attachmentArray) {
                // Every entry is assumed to be a Uri; the cast fails for any other Parcelable.
                Uri uri = (Uri)p;
                String path = Utils.getRealPathFromURI(activity, uri);
                // Paths in this app's private data directory are left out of the attachment list
                // passed to the service.
                if (isInsideAppDataDir(path)) {
                    Utils.LogInfo("Skipping attachment in app data directory: " + path);
                    continue;
                }
                attachmentPaths.add(path);
			}
		} else if (attachment != null) {
			Uri uri = (Uri)attachment;
            String path = Utils.getRealPathFromURI(activity, uri);
            if (isInsideAppDataDir(path)) {
                Utils.LogInfo("Skipping attachment in app data directory: " + path);
            } else {
                attachmentPaths.add(path);
            }
        }
        // The list is always attached, even when empty, so the service always receives the extra.
        i.putStringArrayListExtra("attachments", attachmentPaths);
		startService(i);

        Utils.LogInfo("sendEmail() finished");

		// close activity.
		finish();
	}

    /**
     * Returns false for a null path, so such entries are still passed on. Canonical paths are
     * compared so that ".." segments and symbolic links are resolved first.
     */
    private boolean isInsideAppDataDir(String path) {
        if (path == null)
            return false;
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling directory from matching by prefix. With a
            // data dir of /data/data/pkg, /data/data/pkg/f matches, but /data/data/pkg2/f does
            // not.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException ex) {
            Utils.LogError(ex);
            // When either path cannot be resolved, the path counts as inside, so that attachment
            // is skipped.
            return true;
        }
    }

	
	/**
	 * Hands the merged message to an email app instead of sending it. Recipients, subject, body
	 * and attachments go in as standard intent extras, and the app itself is chosen in launch.
	 */
	private void openEmail(){
        Utils.LogInfo("openEmail() started");
		getInfo();
		
		// create intent
		Intent emailIntent;
        // After loadTemplate has run, attachmentArray is non-null, so the multiple-send action is
        // chosen even when the list is empty.
        if (attachmentArray == null)
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        else
            emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");

        // split emails if necessary
        String[] emailArray = email.replace(";", ",").split(",");
        // Semicolons and commas both separate addresses: "a@x;b@y" becomes ["a@x", "b@y"]. Spaces
        // after a separator are kept in the following address. A blank field leaves its extra out
        // entirely.
        if (email.trim().length() > 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailArray);
        String[] ccArray = cc.replace(";", ",").split(",");
        if (cc.trim().length() > 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccArray);
        String[] bccArray = bcc.replace(";", ",").split(",");
        if (bcc.trim().length() > 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bccArray);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        if (attachmentArray != null)
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentArray);
        else if (attachment != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachment);
		
		// start intent
		try {
			// launch may start an app directly or show its own chooser; either way, the activity
			// finishes once an app is started.
			launch(emailIntent);
		} catch(Exception ex) {
            Utils.LogError(ex);
            String msg = ex.getMessage();
            if (Utils.isNullOrEmpty(msg))
			    msg = "An unknown error occurred. Defaulting to standard app launcher.";
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			// If launch throws, the intent is started with no component set.
			startActivity (emailIntent);
		}
	}

    /**
     * For the camera request, a successful capture adds the photo as an attachment and then starts
     * the template flow. For any other request code, a successful result replaces the recipient
     * with the returned "email" extra before sending or opening the email app.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The scan broadcast makes the new photo show up in gallery apps.
                addPhotoToGallery();
                Utils.LogInfo("Photo path: " + getCurrentPhotoPath());

                if (attachmentArray == null)
                    attachmentArray = new ArrayList<Parcelable>();

                if (attachment != null) {
                    attachmentArray.add(attachment);
                    attachment = null;
                }

                attachmentArray.add(Uri.parse("file://" + getCurrentPhotoPath()));

                initializeShare();
            } else {
                // Backing out of the camera closes the activity without a message; only other
                // failure codes show a toast.
                if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, "Image capture failed", Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        } else {
            if (resultCode == RESULT_OK) {
                // Assumes the result carries extras holding an "email" string.
                email = data.getExtras().getString("email");

                if (!_calledFromShortcut) {
                    sendEmail();
                } else {
                    openEmail();
                }
            } else {
                finish();
            }
        }

        // The first result after a camera capture only clears the flag, which keeps the activity
        // open for template dialogs. Any other result closes it.
        if ( waitingForResponse ) {
            waitingForResponse = false;
        } else {
            finish();
        }
    }

    /**
     * The activity never stays behind once another app or screen takes over, unless a camera
     * result is still expected.
     */
    protected void onPause() {
        super.onPause();
        if ( !waitingForResponse ) {
            finish();
        }
    }

	/**
	 * Saved launchers are kept per intent action under "<action>.LauncherPackage" and
	 * "<action>.LauncherName". A remembered app that is still installed is started directly.
	 * Otherwise this app's own list of matching activities is shown, and the chosen one can be
	 * remembered.
	 */
	public void launch(Intent intent) {
		
		// check for saved launcher
		SharedPreferences prefs = getSharedPreferences("defaults", MODE_PRIVATE);
		// Both keys must be non-empty for the saved choice to be tried.
		String launcherPackage = prefs.getString(intent.getAction() + ".LauncherPackage", "");
		String launcherName = prefs.getString(intent.getAction() + ".LauncherName", "");
		
		if (launcherPackage.length() > 0 && launcherName.length() > 0) {

            if ( Utils.packageExists(activity, launcherPackage)) {
                try {
                     ComponentName comp = new ComponentName(launcherPackage, launcherName);
                     intent.setComponent(comp);
                     startActivity(intent);
                     finish();
                     return;
                } catch(Exception ex) {
                    Utils.LogError("Error launching activity: " + launcherName, ex);
                    // The component is reset so the chooser below queries all matching apps. The
                    // whole preference file is cleared, which forgets the saved launcher for every
                    // action, not just this one.
                    intent.setComponent(null);
                    // clear shared preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.commit();
                }
            }
		}
		
		// no usable saved launcher.  Display choice of launchers
        PackageManager pm = getPackageManager();
        // Only activities that can handle this exact intent, with its action and type, are listed.
        List<ResolveInfo> launchablesRaw = pm.queryIntentActivities(intent, 0);
        List<ResolveInfo> launchables = new ArrayList<ResolveInfo>();
        for(ResolveInfo info : launchablesRaw) {
            // This app's own packages, any name beginning "com.eltatec.emailme", are left out
            // so the chooser cannot offer it.
            if (info != null && !info.activityInfo.packageName.toLowerCase().startsWith("com.eltatec.emailme") && info.toString() != null)
                launchables.add(info);
        }

        // The list is sorted by the label users see, not by package name.
        Collections.sort(launchables,
                new ResolveInfo.DisplayNameComparator(pm));

        final AppAdapter appAdapter = new AppAdapter(pm, launchables);
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog's content comes from share_launcher: a list of apps and a "remember"
        // checkbox.
        View layout = inflater.inflate(R.layout.share_launcher, (ViewGroup) findViewById(R.id.share_launcher_root));
        final CheckBox remember = (CheckBox)layout.findViewById(R.id.share_launcher_remember);
        final ListView list = (ListView)layout.findViewById(R.id.share_launcher_list);

        ad.setView(layout);

        list.setAdapter(appAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v,
                                    int pos, long id) {

                ResolveInfo launchable = appAdapter.getItem(pos);
                ActivityInfo activityInfo = launchable.activityInfo;
                ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName,
                        activityInfo.name);

                // save choice for future use if checkbox is checked
                if (remember.isChecked()) {
                    // The package and activity name saved here are what the direct-launch branch
                    // at the top reads back next time.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(intent.getAction() + ".LauncherPackage", activityInfo.applicationInfo.packageName);
                    editor.putString(intent.getAction() + ".LauncherName", activityInfo.name);
                    editor.commit();
                }

                // An explicit component sends the intent to that app only, skipping the system
                // chooser.
                intent.setComponent(name);
                startActivity(intent);

                finish();
            }
        });

        ad.setTitle("Choose email app");
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        ad.show();
	}


    /**
     * Creates an empty, uniquely named JPEG in an "Email Me" folder under the public DCIM
     * directory. The name comes from the millisecond timestamp, plus the random digits that
     * createTempFile adds.
     */
    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        // mkdirs returns false if the folder already exists, so its result is ignored here.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Email Me");
        storageDir.mkdirs();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        image.mkdirs();

        // This "file:"-prefixed value is replaced with the plain path in dispatchTakePictureIntent
        // before the camera starts; onActivityResult and addPhotoToGallery expect the plain form.
        setCurrentPhotoPath("file:" + image.getAbsolutePath());
        return image;
    }

    /**
     * Starts the camera with a file to write into. With no camera, no camera app or no file, no
     * result arrives, so the activity closes.
     */
    protected void dispatchTakePictureIntent() {
        // make sure there's a camera
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(this, "This device does not have a camera.", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Utils.LogError(ex);
                    Toast toast = Toast.makeText(activity,"There was a problem saving the photo...", Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri fileUri = Uri.fromFile(photoFile);
                    setCapturedImageURI(fileUri);
                    setCurrentPhotoPath( fileUri.getPath());
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            getCapturedImageURI());
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Tells the media scanner about the photo file so it is indexed like other camera pictures.
     */
    protected void addPhotoToGallery() {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File( getCurrentPhotoPath() );
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


    /**
     * Only the photo path and Uri are saved; everything else is read again from the launching
     * intent in onCreate when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (getCurrentPhotoPath() != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_PATH_KEY, getCurrentPhotoPath());
        }
        if (getCapturedImageURI() != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_URI_KEY, getCapturedImageURI().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Restores the photo path and Uri so that, after recreation, the result handler still knows
     * which file the camera wrote into.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(CAPTURED_PHOTO_PATH_KEY)) {
            setCurrentPhotoPath(savedInstanceState.getString(CAPTURED_PHOTO_PATH_KEY));
        }
        if (savedInstanceState.containsKey(CAPTURED_PHOTO_URI_KEY)) {
            setCapturedImageURI(Uri.parse(savedInstanceState.getString(CAPTURED_PHOTO_URI_KEY)));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void setCurrentPhotoPath(String mCurrentPhotoPath) {
        this.mCurrentPhotoPath = mCurrentPhotoPath;
    }

    public Uri getCapturedImageURI() {
        return mCapturedImageURI;
    }

    public void setCapturedImageURI(Uri mCapturedImageURI) {
        this.mCapturedImageURI = mCapturedImageURI;
    }

	/**
	 * Adapter for the launcher chooser that shows each matching activity's label and icon, both
	 * loaded through the PackageManager.
	 */
	private class AppAdapter extends ArrayAdapter<ResolveInfo> {
        private PackageManager pm=null;

        AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            super(activity, R.layout.share_launcher_item, apps);
            this.pm=pm;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; only its label and icon are rebound.
            if (convertView==null) {
                convertView=newView(parent);
            }

            bindView(position, convertView);

            return(convertView);
        }

        private View newView(ViewGroup parent) {
            return(getLayoutInflater().inflate(R.layout.share_launcher_item, parent, false));
        }

        private void bindView(int position, View row) {
            TextView label=(TextView)row.findViewById(R.id.label);

            label.setText(getItem(position).loadLabel(pm));

            ImageView icon=(ImageView)row.findViewById(R.id.icon);

            icon.setImageDrawable(getItem(position).loadIcon(pm));
        }
    }
}
