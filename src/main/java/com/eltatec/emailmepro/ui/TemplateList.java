/*
 * Lists the saved email templates and routes user actions on them. onCreate first runs
 * checkUpdate, which on first start fills in SMTP preferences from the phone's account. When the
 * stored version string differs from the current one, checkUpdate also moves older single-template
 * preferences into a "Default" template. dataBind reloads _templates from the database and rebinds
 * the list; it runs on resume and after each delete, default change or duplicate, so click and
 * context-menu positions index the list that is shown. Clicks and context-menu choices launch
 * Share, open TemplateEdit, or start EmailService with SMTP settings from preferences plus the
 * template's fields.
 */
package com.eltatec.emailmepro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatec.emailmepro.R;
import com.eltatec.emailmepro.Share;
import com.eltatec.emailmepro.Template;
import com.eltatec.emailmepro.TemplateAttachment;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailService;

import java.util.ArrayList;
import java.util.List;

public class TemplateList extends Activity {

	/**
	 * Lets the anonymous click listener refer to this activity, since inside the listener `this`
	 * is the listener itself.
	 */
	final Activity activity = this;
	private List<Template> _templates;
	private ListView _listView;
	private final boolean _waitingForResult = false;
	/**
	 * Set from the prefEnableAutoSend preference in onResume and read by onCreateContextMenu to
	 * decide whether "Auto send now" appears.
	 */
	private boolean _autoSend;

	/**
	 * Runs two one-time jobs tracked in the private "common" preferences: first-start setup keyed
	 * on isFirstTime, and post-update work keyed on the stored version string.
	 */
	private void checkUpdate() {
		final String currVersion = getString(R.string.recent_changes_version);
		final SharedPreferences commonPrefs = getSharedPreferences("common", MODE_PRIVATE);
		final String version = commonPrefs.getString("version", "");
		final Boolean isFirstTime = commonPrefs.getBoolean("isFirstTime", true);

		// isFirstTime defaults to true, so a fresh install enters this block once; the flag is
		// cleared only after the defaults editor has committed.
		if (isFirstTime) {
			final SharedPreferences systemPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
			final SharedPreferences.Editor editor = systemPrefs.edit();

			// If there is no Gmail Username set, then get one, try to
			// intelligently fill in the Gmail stuff
			if(systemPrefs.getString("prefGmailUsername", "").length() == 0) {
				// The same phone address becomes both the username and the sender address; a Gmail
				// address, matched case-insensitively, also presets smtp.gmail.com on port 465
				// with SSL.
				final String email = Utils.getPhoneEmail(activity);

				editor.putString("prefGmailUsername", email);
				editor.putString("prefGmailAddress", email);

				if (email.toLowerCase().endsWith("@gmail.com")) {
					editor.putString("prefSmtpHost", "smtp.gmail.com");
					editor.putString("prefSmtpPort", "465");
					editor.putBoolean("prefUseSSL", true);
					editor.putBoolean("prefTrustAllCerts", false);
				}
			}

			editor.commit();
			commonPrefs.edit().putBoolean("isFirstTime", false).commit();
		}

		// The stored version defaults to "", so a fresh install also differs from the current
		// version and runs this block right after first-start setup.
		if (!version.equals(currVersion)) {
			final SharedPreferences systemPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
			final SharedPreferences.Editor editor = commonPrefs.edit();
			final DataHelper dh = new DataHelper(activity);

			// Migration runs only when the database holds no templates and at least one old
			// address, subject or body preference is non-empty; for example, only a saved subject
			// still creates a "Default" template with a blank TO address.
			if (dh.getTemplates().size() == 0) {
				final String address = systemPrefs.getString("prefEmailAddress", "");
				final String subject = systemPrefs.getString("prefEmailSubject", "");
				final String subjectAction = systemPrefs.getString("prefSubjectAction", "UseWhenBlank");
				final String body = systemPrefs.getString("prefEmailBody", "");
				final String bodyAction = systemPrefs.getString("prefBodyAction", "UseWhenBlank");

				if (!address.equals("") || !subject.equals("") || !body.equals("")) {
					dh.insertTemplate("Default", address, "", "", subject, subjectAction, body, bodyAction, "", "None", "", "", "Y", "Y", "3", new ArrayList<TemplateAttachment>(), 0, "N");
				}
			}

			// The helper is closed before the dialog is shown, on every path through this block.
			dh.closeDatabase();


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Utils.showOkDialog(activity, "Update", getString(R.string.recent_changes));
			}

			// Recording the current version means later starts skip the migration and the
			// recent-changes dialog until the version string changes again.
			editor.putString("version", currVersion);
			editor.commit();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme must be set before super.onCreate inflates any window decor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(android.R.style.Theme_Light_NoTitleBar);

		super.onCreate(savedInstanceState);

		// Runs before the first dataBind, so a template migrated here already appears in the list.
		checkUpdate();
		setContentView(R.layout.template_list);

		// On newer platforms the layout's own title bar is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			((LinearLayout) findViewById(R.id.title)).setVisibility(View.GONE);

		_listView = (ListView)findViewById(R.id.template_list);
		// Long presses on list rows now reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(_listView);
		dataBind();

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View itemView, final int position, final long id) {
				// Click happens according to preferences
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// The default is "Launch"; any value other than "Edit" opens Share for the
				// template.
				final String onTemplateClick = prefs.getString("prefOnTemplateClick", "Launch");
				final Template template = _templates.get(position);

				if (onTemplateClick.equals("Edit")) {
					editTemplate(template.getId());
				}
				else {
					final Intent i = new Intent(activity, Share.class);

					i.putExtra("TemplateId", template.getId());
					// Uses the same extras as the context menu's Launch item, so both paths start
					// Share identically.
					i.putExtra("CalledFromShortcut", true);
					startActivity(i);
				}
			}
		});
	}

	/**
	 * Reads all templates, closes the database right away, and shows the "none" text only when the
	 * list is empty.
	 */
	private void dataBind() {
		final DataHelper dh = new DataHelper(this);

		_templates = dh.getTemplates();
		dh.closeDatabase();

		// A new adapter is built on each call, sharing the same list object as _templates so
		// positions match.
		_listView.setAdapter(new ViewAdapter(this, _templates));

		final TextView _none = (TextView)findViewById(R.id.template_list_none);

		if (_templates.size() > 0) {
			_none.setVisibility(View.GONE);
		}
		else {
			_none.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.template_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_template_add:
			final Intent iAdd = new Intent(this, TemplateEdit.class);
			// Passes id 0 where editTemplate passes the id of a stored template.
			iAdd.putExtra("id", 0);
			startActivity(iAdd);
			return true;
		case R.id.menu_template_help:
			return true;
		case R.id.menu_template_pref:
			final Intent iPref = new Intent(this, Preferences.class);
			startActivity(iPref);
			return true;
		case R.id.menu_template_log:
			final Intent iLog = new Intent(this, LogList.class);
			startActivity(iLog);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The switch cases match the item ids added in onCreateContextMenu; info.position indexes the
	 * _templates list bound by the last dataBind.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Template template = _templates.get(info.position);

		switch (item.getItemId()) {
		case 0:
			final Intent i = new Intent(activity, Share.class);

			i.putExtra("TemplateId", template.getId());
			i.putExtra("CalledFromShortcut", true);
			startActivity(i);
			break;
		case 1:
			editTemplate(template.getId());
			break;
		case 2:
			final DataHelper deleteHelper = new DataHelper(activity);

			deleteHelper.deleteTemplate(template.getId());
			deleteHelper.closeDatabase();
			dataBind();
			break;
		case 3:
			final DataHelper defaultHelper = new DataHelper(activity);

			// Acts as a toggle: a default template is cleared by passing -1, otherwise this one
			// becomes the default.
			if (template.getIsDefault().equals("Y")) {
				defaultHelper.setDefaultTemplate(-1); // Remove default
			}
			else {
				// Without a TO address only an error dialog is shown and nothing changes, though
				// the list is still rebound.
				if (template.getAddress().length() > 0) {
					defaultHelper.setDefaultTemplate(template.getId());
				}
				else {
					Utils.showErrorDialog(activity, "A template must have a TO address to be set to the default");
				}
			}

			defaultHelper.closeDatabase();
			dataBind();
			break;
		// Sends the template straight away through EmailService, combining account and SMTP
		// settings from preferences with the template's addresses, subject and body.
		case 4:
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			final String gmailAddress = prefs.getString("prefGmailAddress", "");
			final String user = prefs.getString("prefGmailUsername", "");
			final String pwd = prefs.getString("prefGmailPassword", "");
			final String smtpHost = prefs.getString("prefSmtpHost", "");
			final String smtpPort = prefs.getString("prefSmtpPort", "");
			final boolean useSSL = prefs.getBoolean("prefUseSSL", true);
			final boolean useTLS = prefs.getBoolean("prefUseTLS", false);
			final boolean trustAllCerts = prefs.getBoolean("prefTrustAllCerts", false);

			final Intent iAutoSend = new Intent(activity, EmailService.class);

			iAutoSend.putExtra("gmailAddress", gmailAddress);
			iAutoSend.putExtra("gmailUser", user);
			iAutoSend.putExtra("gmailPwd", pwd);
			iAutoSend.putExtra("smtpHost", smtpHost);
			iAutoSend.putExtra("smtpPort", smtpPort);

			iAutoSend.putExtra("email", template.getAddress());
			iAutoSend.putExtra("cc", template.getCC());
			iAutoSend.putExtra("bcc", template.getBCC());
			iAutoSend.putExtra("subject", template.getSubject());
			iAutoSend.putExtra("body", template.getBody());
			iAutoSend.putExtra("bodyExcludeText", template.getBodyExcludeText());
			iAutoSend.putExtra("isMultipart", template.getIsMultipart().equals("Y"));
			iAutoSend.putExtra("useSSL", useSSL);
			iAutoSend.putExtra("useTLS", useTLS);
			iAutoSend.putExtra("trustAllCerts", trustAllCerts);

			final ArrayList<String> attachmentPaths = new ArrayList<String>();

			// Only attachments whose file currently exists are passed on; missing ones are logged
			// and dropped, so the email still goes out without them.
			for (TemplateAttachment attachment : template.getAttachments()) {
				if (Utils.fileExists(activity, attachment.getPath())) {
					Utils.LogInfo(attachment.getPath() + " exists");
					attachmentPaths.add(attachment.getPath());
				}
				else {
					Utils.LogInfo(attachment.getPath() + " doesn't exist");
				}
			}

			iAutoSend.putStringArrayListExtra("attachments", attachmentPaths);
			startService(iAutoSend);
			break;
		case 5:
			final DataHelper duplicateHelper = new DataHelper(activity);
			final Template newTemplate = template.getCopy();
			// Appends the first free number: copying "Work" tries "Work 1", then "Work 2" if that
			// name exists, and so on, checking the database each time.
			int nameCounter = 1;
			String newName = template.getName() + " " + Integer.toString(nameCounter);

			while (duplicateHelper.templateNameExists(newName)) {
				nameCounter++;
				newName = template.getName() + " " + Integer.toString(nameCounter);
			}

			newTemplate.setName(newName);
			duplicateHelper.insertTemplate(newTemplate);
			duplicateHelper.closeDatabase();
			dataBind();
			break;
		default:
			Toast.makeText(this, "Unknown menu item", Toast.LENGTH_SHORT).show();
			break;
		}

		// Returns true for every id, including unknown ones after the toast, so the event is never
		// passed on.
		return true;
	}

	private void editTemplate(final int id) {
		final Intent i = new Intent(this, TemplateEdit.class);

		i.putExtra("id", id);
		startActivity(i);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final Template template = _templates.get(info.position);

		// Ids, not the order items are added, decide the action; Duplicate (id 5) is listed before
		// the default toggle (id 3).
		menu.setHeaderTitle(template.getName());
		menu.add(Menu.NONE, 0, Menu.NONE, "Launch");
		menu.add(Menu.NONE, 1, Menu.NONE, "Edit");
		menu.add(Menu.NONE, 2, Menu.NONE, "Delete");
		menu.add(Menu.NONE, 5, Menu.NONE, "Duplicate");
		if (template.getIsDefault().equals("Y")) {
			menu.add(Menu.NONE, 3, Menu.NONE, "Clear as default");
		}
		else {
			menu.add(Menu.NONE, 3, Menu.NONE, "Set as default");
		}

		// Show auto send menu option if that's enabled in preferences
		if (_autoSend && !Utils.isNullOrEmpty(template.getAddress())) {
			menu.add(Menu.NONE, 4, Menu.NONE, "Auto send now");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The activity closes whenever it leaves the foreground, so returning to it creates a new
		// instance through onCreate.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the list and re-reads the auto-send preference each time the activity comes to
		// the foreground.
		dataBind();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		_autoSend = prefs.getBoolean("prefEnableAutoSend", false);
	}

	/**
	 * Binds each Template to a row showing its name and detail text, a default label, and a
	 * schedule icon.
	 */
	private static class ViewAdapter extends BaseAdapter {
		private final List<Template> _templates;
		private final LayoutInflater mInflater;

		public ViewAdapter(final Context context, final List<Template> templates) {
			_templates = templates;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return _templates.size();
		}

		public Object getItem(final int position) {
			return _templates.get(position);
		}

		/**
		 * Row ids are the templates' database ids rather than their list positions.
		 */
		public long getItemId(final int position) {
			return _templates.get(position).getId();
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			final Template template = _templates.get(position);
			TemplateHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new TemplateHolder();
				// Inflated without a parent; the ListView attaches the returned row itself.
				convertView = mInflater.inflate(R.layout.template_list_item, null);
				holder.name = (TextView)convertView.findViewById(R.id.template_list_item_name);
				holder.details = (TextView)convertView.findViewById(R.id.template_list_item_details);
				holder.defaultText = (TextView)convertView.findViewById(R.id.template_list_item_default);
				holder.schedIcon = (ImageView)convertView.findViewById(R.id.template_list_item_schedule_icon);

				convertView.setTag(holder);
			}
			else {
				// Get the ViewHolder back to get fast access to the child views.
				holder = (TemplateHolder) convertView.getTag();
			}

			// The default label shows only for "Y", and the schedule icon is hidden only when the
			// schedule is "None"; recycled rows get both set again every time.
			if (template.getIsDefault().equals("Y")) {
				holder.defaultText.setVisibility(View.VISIBLE);
			}
			else {
				holder.defaultText.setVisibility(View.GONE);
			}

			if (template.getSchedule().equals("None")) {
				holder.schedIcon.setVisibility(View.GONE);
			}
			else {
				holder.schedIcon.setVisibility(View.VISIBLE);
			}
			holder.name.setText(template.getName());
			holder.details.setText(template.getDetailText());

			return convertView;
		}

		/**
		 * Caches a row's child views in its tag so recycled rows skip findViewById.
		 */
		static class TemplateHolder {
			TextView name;
			TextView details;
			TextView defaultText;
			ImageView schedIcon;
		}
	}
}
