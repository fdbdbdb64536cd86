/*
 * Builds a launcher shortcut that opens Share for one saved template, and returns it to the caller
 * as this activity's result. onCreate reads the templates and picks one: it shows an error if
 * there are none, skips the choice if there is exactly one, and otherwise shows a list.
 * setupShortcut may then ask two auto-send questions before the icon dialog. loadIcons must fill
 * _icons before handlePush builds its adapter from them. A built-in icon, or an image the user
 * picks and this code downsamples, ends in createShortcut, which puts the shortcut extras in the
 * result and finishes.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class CreateShortcut extends Activity {

	/**
	 * Request code passed to startActivityForResult for the image picker, and checked in
	 * onActivityResult to tell its result apart from any other.
	 */
	private static final int SELECT_ICON = 1;
	private Parcelable iconResource;
	private CustomIcon[] _icons;
	/**
	 * True only while the image picker is open, so that onPause does not finish the activity while
	 * the picker covers it.
	 */
	private Boolean waitingForResponse = false;
	/**
	 * Chooses which icon extra createShortcut adds: iconResource when true, the decoded bitmap
	 * icon when false.
	 */
	private Boolean iconFromResource = true;
	private Bitmap icon;
	private List<Template> _templates;
	private Template _template;
	/**
	 * Copied into the shortcut intent as the AutoSend and AutoSendConfirm extras. Both stay false
	 * unless the matching prompt is answered Yes, and confirm is only asked after auto-send is
	 * accepted.
	 */
	private Boolean _autoSendFromShortcut = false;
	private Boolean _autoSendConfirm = false;
	private final Activity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The templates are read once and the database is closed before any dialog shows, so list
		// indices later refer to this snapshot.
		DataHelper dh = new DataHelper(activity);
		_templates = dh.getTemplates();
		dh.closeDatabase();
		
		// With no templates no result is ever set, so both OK and cancel just finish and the
		// caller gets no shortcut.
		if (_templates.size() == 0)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
			alertbox.setTitle("Error");

			// set the message to display
			alertbox.setMessage("You don't have any templates. Please create one and try again.");

			alertbox.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});

			alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface arg0) {
					finish();
				}

			});

			alertbox.setCancelable(true);
			// display box
			alertbox.show();
		}
		else if (_templates.size() != 1)
		{
			// Names are added in list order, so the clicked index in the dialog maps straight back
			// to _templates.
			CharSequence[] items = new CharSequence[_templates.size()];

			for (int i = 0; i < _templates.size(); i++)
				items[i] = _templates.get(i).getName();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose a template");

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					_template = _templates.get(item);
					setupShortcut();						
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// With exactly one template, the template dialog is skipped.
			_template = _templates.get(0);
			setupShortcut();
		}
	}

	/**
	 * Every path from here reaches loadIcons followed by handlePush, either directly or through
	 * one or two prompts.
	 */
	private void setupShortcut() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean autoSend = preferences.getBoolean("prefEnableAutoSend", false);
		Utils.LogInfo("autoSend=" + autoSend);
		Utils.LogInfo("_template.getAddress()=" + _template.getAddress());
		// The auto-send questions are shown only when the preference is on and the template has a
		// non-empty address.
		if (autoSend && !Utils.isNullOrEmpty(_template.getAddress())) {			
			autoSendPrompt();
		} else {
			loadIcons();
			handlePush();
		}
	}

	/**
	 * Either answer moves on to the icon dialog; only Yes sets _autoSendConfirm.
	 */
	private void autoSendConfirmPrompt () {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
		alertbox.setTitle("Confirm?");

		// set the message to display
		alertbox.setMessage("Would you like to confirm before sending each time?");

		alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				loadIcons();
				handlePush();
			}
		});

		alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				_autoSendConfirm = true; 
				loadIcons();
				handlePush();
			}
		});


		// display box
		alertbox.show();
	}

	/**
	 * No goes straight to the icon dialog with auto-send off; Yes sets the flag and asks the
	 * confirm question next.
	 */
	private void autoSendPrompt() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
		alertbox.setTitle("Auto Send?");

		// set the message to display
		alertbox.setMessage("Would you like to automatically send this email each time you press this shortcut?");

		alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				loadIcons();
				handlePush();
			}
		});

		alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				_autoSendFromShortcut = true;
				autoSendConfirmPrompt();
			}
		});


		// display box
		alertbox.show();
	}

	private void createShortcut()
	{
		// The shortcut starts Share explicitly by class name and carries the template id plus both
		// auto-send flags as extras.
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, Share.class.getName());
		shortcutIntent.putExtra("CalledFromShortcut", true);
		shortcutIntent.putExtra("AutoSend", _autoSendFromShortcut);
		shortcutIntent.putExtra("AutoSendConfirm", _autoSendConfirm);
		shortcutIntent.putExtra("TemplateId", _template.getId());

		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		// The shortcut label shown on the launcher is the template's name.
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, _template.getName());

		if (iconFromResource)
			resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		else
			resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

		// Setting RESULT_OK and finishing is what hands the shortcut to the caller.
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Any result other than RESULT_OK finishes the activity without setting a result.
		if (resultCode == Activity.RESULT_OK)
		{
			Bundle extras = intent.getExtras();
			if (requestCode == SELECT_ICON)
			{
				try {
					// Stored but not used for the shortcut, because iconFromResource is already
					// false when the picker was launched.
					iconResource = intent.getParcelableExtra("data");
					Uri selectedImage = intent.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Turns the returned content URI into a file path through the MediaStore DATA
					// column. A failure here, such as a missing path, is caught below, shows a
					// toast and finishes.
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath;
					try {
						filePath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}

					BitmapFactory.Options o = new BitmapFactory.Options();
					// The first pass reads only the image size, without decoding pixels.
					o.inJustDecodeBounds = true;
					InputStream in = new FileInputStream(filePath);
					BitmapFactory.decodeStream(in, null, o);
					in.close();

					int scale = 1;
					if (o.outHeight > 96 || o.outWidth > 96) {
						// Picks a power-of-two sample size that brings the larger side near 96.
						// For example, 400x300 gives 96/400 = 0.24, log(0.24)/log(0.5) ≈ 2.06,
						// which rounds to 2, so scale is 4 and the decoded icon is 100x75.
						scale = (int)Math.pow(2, (int) Math.round(Math.log(96 / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
					}

					BitmapFactory.Options o2 = new BitmapFactory.Options();
					// The second pass reopens the file, because the first stream has already been
					// read and closed.
					o2.inSampleSize = scale;
					in = new FileInputStream(filePath);
					icon = BitmapFactory.decodeStream(in, null, o2);
					in.close();

					createShortcut();
				} catch (Exception ex) {
					Toast.makeText(activity, "Unable to set image as shortcut icon. Error: " + ex, Toast.LENGTH_LONG).show();
					finish();
				}
			}
			else //template was chosen
			{
				// Any other request code is treated as a template choice carrying an "id" extra,
				// where 0 means none. On failure a toast is shown and the activity stays open.
				int id = extras.getInt("id", 0);
				if (id == 0)
				{
					Toast.makeText(activity, "Unable to load template", Toast.LENGTH_LONG).show();
				}
				else
				{
					DataHelper dh = new DataHelper(activity);
					_template = dh.getTemplate(id);
					dh.closeDatabase();

					setupShortcut();
				}
			}
		}
		else
		{		
			finish();
		}

		// Cleared after every result, so the next onPause will finish the activity again.
		waitingForResponse = false;
	}

	@Override
	protected void onPause()
	{	
		super.onPause();

		// Leaving the screen at any point other than the picker ends the flow with no shortcut.
		if (!waitingForResponse)
			finish();
	}

	private void loadIcons()
	{
		// The order of the array must match the case numbers in handlePush: indices 0 to 8 are
		// built-in drawables and index 9 launches the image picker.
		_icons = new CustomIcon[10];

		_icons[0] = new CustomIcon("Default", getImg(R.drawable.icon), "default");
		_icons[1] = new CustomIcon("Note", getImg(R.drawable.icon_note), "note");
		_icons[2] = new CustomIcon("Sticky", getImg(R.drawable.icon_sticky), "sticky");
		_icons[3] = new CustomIcon("Document", getImg(R.drawable.icon_doc), "doc");
		_icons[4] = new CustomIcon("Paper Clip", getImg(R.drawable.icon_clip), "clip");
		_icons[5] = new CustomIcon("Briefcase", getImg(R.drawable.icon_briefcase), "briefcase");
		_icons[6] = new CustomIcon("Check Mark", getImg(R.drawable.icon_check), "check");
		_icons[7] = new CustomIcon("Light Bulb", getImg(R.drawable.icon_lightbulb), "lightbulb");
		_icons[8] = new CustomIcon("Message", getImg(R.drawable.icon_message), "message");
		_icons[9] = new CustomIcon("Custom Icon", getImg(R.drawable.icon_custom), "custom");
	}

	/**
	 * Holds a display name and drawable for one row of the icon dialog, plus a short string value.
	 */
	class CustomIcon
	{
		private final String _name;
		private final Drawable _img;
		private final String _val;

		public CustomIcon(String name, Drawable img, String val)
		{
			_name = name;
			_img = img;
			_val = val;
		}

		public String getName() { return _name; }
		public Drawable getImg() { return _img; }
		public String getVal() { return _val; }
	}

	private Drawable getImg(int res)
	{
		return getResources().getDrawable(res);
	}

	public void handlePush() {

		ListAdapter adapter = new IconAdapter(this, _icons);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		// A checked index of -1 means no row is preselected.
		ad.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Both flags are reset on every click; only case 9 turns them around.
				iconFromResource = true;
				waitingForResponse = false;

				switch (which)
				{
				case 0:
					iconResource = ShortcutIconResource.fromContext(activity, R.drawable.icon);
					createShortcut();
					break;
				case 1:		
					iconResource = ShortcutIconResource.fromContext(activity, R.drawable.icon_note);
					createShortcut();
					break;
				case 2:
					iconResource = ShortcutIconResource.fromContext(activity, R.drawable.icon_sticky);
					createShortcut();
					break;
				case 3:
					iconResource = ShortcutIconResource.fromContext(activity, R.drawable.icon_doc);
					createShortcut();
					break;
				case 4:
					iconResource = ShortcutIconResource.fromContext(activity, R.drawable.icon_clip);
					createShortcut();
					break;
				case 5:
					iconResource = ShortcutIconResource.fromContext(activity, R.drawable.icon_briefcase);
					createShortcut();
					break;
				case 6:
					iconResource = ShortcutIconResource.fromContext(activity, R.drawable.icon_check);
					createShortcut();
					break;
				case 7:
					iconResource = ShortcutIconResource.fromContext(activity, R.drawable.icon_lightbulb);
					createShortcut();
					break;
				case 8:
					iconResource = ShortcutIconResource.fromContext(activity, R.drawable.icon_message);
					createShortcut();
					break;
				case 9:
					iconFromResource = false;
					waitingForResponse = true;
					// The picker is asked for a 96x96 scaled image, but onActivityResult still
					// reads the file from disk and downsamples it itself.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.putExtra("return-data", true);
					intent.putExtra("scale", true);
					intent.putExtra("outputX", 96);
					intent.putExtra("outputY", 96);
					
					startActivityForResult(Intent.createChooser(intent, "Choose an icon"), SELECT_ICON);
					// The dialog is dismissed here because the flow continues in onActivityResult;
					// the other cases end through createShortcut's finish.
					dialog.dismiss();            
					break;
				default:
					Toast.makeText(activity, "An unknown error occurred", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});

		ad.setTitle("Choose an icon");

		// Cancelling the icon dialog finishes without a result, discarding any template and
		// auto-send choices.
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				finish();
			}

		});

		ad.show();

	}

	/**
	 * Shows each CustomIcon as a single TextView with its drawable on the left, inflated from
	 * choose_icon.
	 */
	static class IconAdapter extends ArrayAdapter<CustomIcon>
	{
		private final static int RESOURCE = R.layout.choose_icon;
		private final LayoutInflater inflater;

		public IconAdapter(Context context, CustomIcon[] objects) {
			super(context, RESOURCE, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated once and keep their TextView in a ViewHolder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.choose_icon, null);
				holder = new ViewHolder();
				holder.nameTxVw = (TextView) convertView.findViewById(R.id.nameTxVw);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CustomIcon icon = getItem(position);

			if (icon == null) {
				Log.e("Email Me Pro", "Invalid category for position: " + position);
			}

			holder.nameTxVw.setText(icon.getName());	
			holder.nameTxVw.setCompoundDrawablesWithIntrinsicBounds(icon.getImg(), null, null, null);
			// The 30-pixel padding spaces the icon from the text and the row from its edges.
			holder.nameTxVw.setCompoundDrawablePadding(30);
			holder.nameTxVw.setPadding(30, 0, 30, 0);

			return convertView;
		}

		static class ViewHolder {
			TextView nameTxVw;
		}
	}
}
