/*
 * Builds a launcher shortcut that opens Share with preset options, entirely through a
 * MaterialDialog shown from onCreate with no content view of its own. The user picks a template,
 * auto-send options, photo capture and an icon. Create packs these into a shortcut result and
 * finishes, while Cancel, Back and dismissal finish with RESULT_CANCELED. Choosing the last icon
 * entry opens an image picker, and mWaitingForResponse keeps onPause from finishing the activity
 * until onActivityResult decodes the picked image into mSelectedIcon and sets mCustomIcon.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.ui.ShortcutIcon;
import com.eltatec.emailmepro.ui.ShortcutIconAdapter;
import com.eltatec.emailmepro.ui.TemplateSpinnerAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CreateShortcutActivity extends ActionBarActivity {

  /**
   * Request code that onActivityResult matches to recognise the image picker's reply.
   */
  private static final int SELECT_ICON = 1;

  private CheckBox mAutoSendCheckBox;
  private CheckBox mAutoSendConfirmCheckBox;
  private CheckBox mCapturePhotoCheckBox;
  private Spinner mTemplateSpinner;
  private Spinner mIconSpinner;
  private List<Template> mTemplates;
  /**
   * True only while the image chooser is open; onPause checks it so switching to the picker does
   * not finish this activity.
   */
  private Boolean mWaitingForResponse = false;
  /**
   * Lets the anonymous listeners below reach the activity, where a bare this would mean the
   * listener object.
   */
  private final Activity activity = this;
  /**
   * Decides between the picked bitmap and the selected resource icon when Create is pressed; set
   * true only after a picked image decodes, and false whenever a built-in icon is chosen.
   */
  private boolean mCustomIcon = false;
  private Bitmap mSelectedIcon;

  public CreateShortcutActivity() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
  	
  	super.onCreate(savedInstanceState);
  	
  	// The dialog is the whole UI; no layout is set on the activity itself.
  	showEditDialog();
  }
   
  @Override
  public void onBackPressed() {    
    // Backing out is reported as a cancel so the caller creates no shortcut.
    activity.setResult(RESULT_CANCELED);
  	activity.finish();
  }

  private void showEditDialog() {

    MaterialDialog dialog 
        = new MaterialDialog.Builder(this)
            .title("Create Shortcut")
            .customView(R.layout.dialog_create_shortcut, false)
        		  .positiveText("Create")
            .callback(new MaterialDialog.ButtonCallback() {
              @Override
              public void onPositive(MaterialDialog dialog) {
                Template selectedTemplate = (Template)mTemplateSpinner.getSelectedItem();
                ShortcutIcon selectedIcon = (ShortcutIcon)mIconSpinner.getSelectedItem();
                Intent shortcutIntent = new Intent(activity, Share.class);
                shortcutIntent.putExtra("CalledFromShortcut", true);
                // Disabled boxes count as unchecked, so a box left ticked under a template that
                // cannot auto-send still yields false.
                shortcutIntent.putExtra("AutoSend", (mAutoSendCheckBox.isEnabled() && mAutoSendCheckBox.isChecked()));
                shortcutIntent.putExtra("AutoSendConfirm", (mAutoSendConfirmCheckBox.isEnabled() && mAutoSendConfirmCheckBox.isChecked()));
                shortcutIntent.putExtra("TemplateId", selectedTemplate.getId());
                shortcutIntent.putExtra("CapturePhoto", mCapturePhotoCheckBox.isChecked());
                // The shortcut starts Share in a fresh task, clearing any task it already had, so
                // each launch begins on Share.
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Intent intent = new Intent();
                // Result extras are the intent the shortcut fires, its label (the template name)
                // and its icon, which is either the picked bitmap or a resource reference into
                // this package.
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedTemplate.getName());
                if (mCustomIcon) {
                  intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mSelectedIcon);
                } else {
                  intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                      Intent.ShortcutIconResource.fromContext(activity, selectedIcon.getResourceId()));
                }
                activity.setResult(RESULT_OK, intent);
                activity.finish();
              }
              @Override
              public void onNeutral(MaterialDialog materialDialog) {
                activity.setResult(RESULT_CANCELED);
                activity.finish();
              }
              @Override
              public void onNegative(MaterialDialog materialDialog) {
                activity.setResult(RESULT_CANCELED);
                activity.finish();
              }
            })
            .negativeText("Cancel")
            .build();
    
    // Dismissing the dialog, including by routes that bypass the button callbacks, finishes the
    // activity so it never stays open without UI.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        activity.setResult(RESULT_CANCELED);
        activity.finish();
      }
    });
     
    // The views exist only after build(), so they are looked up from the dialog's custom view
    // before show().
    View view = dialog.getCustomView();
     
    mTemplateSpinner = (Spinner) view.findViewById(R.id.dialog_create_shortcut_template_spinner);
    mAutoSendCheckBox = (CheckBox) view.findViewById(R.id.dialog_create_shortcut_autosend_checkbox);
    mAutoSendConfirmCheckBox = (CheckBox) view.findViewById(R.id.dialog_create_shortcut_autosend_confirm_checkbox);
    mCapturePhotoCheckBox = (CheckBox) view.findViewById(R.id.dialog_create_shortcut_capture_photo);
    mIconSpinner = (Spinner) view.findViewById(R.id.dialog_create_shortcut_icon_spinner);
    
    // getTemplates caches its list, so this adapter and the selection listener below index the
    // same list by position.
    TemplateSpinnerAdapter adapter = new TemplateSpinnerAdapter(this, getTemplates());
    mTemplateSpinner.setAdapter(adapter);
    
    // Confirmation only matters with auto-send on, so its box is enabled exactly when auto-send is
    // ticked.
    mAutoSendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          mAutoSendConfirmCheckBox.setEnabled(isChecked);
        }
    });
    
    mTemplateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        Template selectedTemplate = getTemplates().get(position);
        // Auto-send needs both an SMTP setting (id above 0) and a target address; a template with
        // smtpId 0 disables both boxes whatever they show.
        if (selectedTemplate.getSmtpId() > 0 && !Utils.isNullOrEmpty(selectedTemplate.getAddress())){
          mAutoSendCheckBox.setEnabled(true);
          mAutoSendConfirmCheckBox.setEnabled(mAutoSendCheckBox.isChecked());
        } else {
          mAutoSendCheckBox.setEnabled(false);
          mAutoSendConfirmCheckBox.setEnabled(false);
        }
      }
      public void onNothingSelected(AdapterView<?> parentView) {
      }
    });

    // The order from getIcons fixes position 9 as the custom entry tested below.
    mIconSpinner.setAdapter(new ShortcutIconAdapter(this, R.layout.create_shortcut_icon_row, getIcons()));
    
    mIconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
     public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
       Utils.LogInfo("position=" + position);
       Utils.LogInfo("id=" + id);
       if (position == 9) { //custom icon
         // Set before launching because the chooser pauses this activity and onPause would
         // otherwise finish it.
         mWaitingForResponse = true;
         Intent intent = new Intent();
         intent.setType("image/*");
         intent.setAction(Intent.ACTION_GET_CONTENT);
         // These extras ask pickers that honour them for a scaled 96-pixel square; the handler
         // reads the image from the returned URI and downsamples it itself.
         intent.putExtra("return-data", true);
         intent.putExtra("scale", true);
         intent.putExtra("outputX", 96);
         intent.putExtra("outputY", 96);
         startActivityForResult(Intent.createChooser(intent, "Choose an icon"), SELECT_ICON);
       } else {
         // Any built-in icon reverts to the resource icon, even after an image was picked earlier.
         mCustomIcon = false;
       }
     }
     public void onNothingSelected(AdapterView<?> parentView) {
     }
    });
    
    dialog.show();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker ends the whole activity rather than returning to the dialog.
    if (resultCode == Activity.RESULT_OK) {
        Bundle extras = data.getExtras();
      if (requestCode == SELECT_ICON) {
        try {
          final Uri imageUri = data.getData();
          
          //first decode boundary
          BitmapFactory.Options o = new BitmapFactory.Options();
          // The bounds-only pass reads width and height without allocating pixels, to choose the
          // sample size.
          o.inJustDecodeBounds = true;
          InputStream in = activity.getContentResolver().openInputStream(imageUri);
          BitmapFactory.decodeStream(in, null, o);
          in.close();
          final int maxSize = 96;

          int scale = 1;
          if (o.outHeight > maxSize || o.outWidth > maxSize) {
            // Picks the power of two whose exponent is nearest to log2(longest side / 96). For
            // 1000x800: 96/1000 = 0.096, giving a base-0.5 log of 3.38, rounded to 3, so scale 8
            // decodes at 125x100. For 400x300 the log is 2.06, giving scale 4 and 100x75. Images
            // within 96 on both sides keep scale 1.
            scale = (int)Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
          }

          //second decode with scale
          BitmapFactory.Options o2 = new BitmapFactory.Options();
          o2.inSampleSize = scale;
          in = activity.getContentResolver().openInputStream(imageUri);
          Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
          in.close();

          mSelectedIcon = bitmap;
          BitmapDrawable customimg = new BitmapDrawable(getResources(), bitmap);
          // Replaces the custom entry's picture so the spinner shows the picked image.
          ShortcutIcon custom = (ShortcutIcon)mIconSpinner.getAdapter().getItem(9);
          custom.setImg(customimg);
          ((ShortcutIconAdapter)mIconSpinner.getAdapter()).notifyDataSetChanged();
          mCustomIcon = true;
        } catch (Exception ex) {
          Utils.LogError(ex);
          // Any read or decode failure is shown to the user and ends the activity.
          Toast.makeText(activity, "Unable to set image as shortcut icon. Error: " + ex, Toast.LENGTH_LONG).show();
          activity.finish();
        }
      }
    }
    else { 
      activity.finish();
    }
    // Cleared on every reply so later pauses finish the activity again.
    mWaitingForResponse = false;
  }

  /**
   * Fixed icon choices in which each list index equals the id passed first; the last entry (9) is
   * the placeholder for a picked image.
   */
  private List<ShortcutIcon> getIcons() {

    List<ShortcutIcon> icons = new ArrayList<ShortcutIcon>();
    icons.add(new ShortcutIcon(0, "Default", getImg(R.drawable.ic_launcher), "default", R.drawable.ic_launcher));
    icons.add(new ShortcutIcon(1, "Note", getImg(R.drawable.icon_note), "note", R.drawable.icon_note));
    icons.add(new ShortcutIcon(2, "Sticky", getImg(R.drawable.icon_sticky), "sticky", R.drawable.icon_sticky));
    icons.add(new ShortcutIcon(3, "Document", getImg(R.drawable.icon_doc), "doc", R.drawable.icon_doc));
    icons.add(new ShortcutIcon(4, "Paper Clip", getImg(R.drawable.icon_clip), "clip", R.drawable.icon_clip));
    icons.add(new ShortcutIcon(5, "Briefcase", getImg(R.drawable.icon_briefcase), "briefcase", R.drawable.icon_briefcase));
    icons.add(new ShortcutIcon(6, "Check Mark", getImg(R.drawable.icon_check), "check", R.drawable.icon_check));
    icons.add(new ShortcutIcon(7, "Light Bulb", getImg(R.drawable.icon_lightbulb), "lightbulb", R.drawable.icon_lightbulb));
    icons.add(new ShortcutIcon(8, "Message", getImg(R.drawable.icon_message), "message", R.drawable.icon_message));
    icons.add(new ShortcutIcon(9, "Custom Icon", getImg(R.drawable.icon_custom), "custom", R.drawable.icon_custom));
    
    return icons;
  }

  private Drawable getImg(int res) {
    return getResources().getDrawable(res);
  }

  /**
   * Loaded once through DataHelper and cached in mTemplates, with the database closed right after
   * reading.
   */
  private List<Template> getTemplates() {
    if (mTemplates == null) {
      DataHelper db = new DataHelper(this);
      mTemplates = db.getTemplates();
      db.closeDatabase();
    }
    return mTemplates;
  }

  @Override 
  public void onPause() {
    super.onPause();
    // Leaving the screen for anything but the picker ends shortcut creation, so a half-filled
    // dialog is never resumed.
    if (!mWaitingForResponse) {
      activity.finish();
    }
  }
}
