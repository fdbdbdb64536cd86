/*
 * Shows the saved e-mail templates as a list and runs the actions a user picks on them. Templates
 * are read from the database through DataHelper into a cached list that feeds a
 * TemplateListViewAdapter. dataBind discards both caches and rebuilds them, and it runs on create,
 * on resume and after every delete, duplicate or default change. A tap on a row either opens the
 * editor or launches Share, depending on a preference. The context menu can launch, auto-send
 * through EmailService, edit, delete, duplicate or toggle the default. The photo flow stores the
 * photo path on the host CameraActivity and reads it back when the camera result returns.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.Toast;

import com.eltatec.emailmepro.common.CameraActivity;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemplateListFragment extends ListFragment {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	
	/**
	 * Item ids given to context menu entries in onCreateContextMenu and matched again in
	 * onContextItemSelected, so each value must be distinct.
	 */
	final private static int CONTEXT_MENU_LAUNCH = 0;
	final private static int CONTEXT_MENU_EDIT = 1;
	final private static int CONTEXT_MENU_DELETE = 2;
	final private static int CONTEXT_MENU_DUPLICATE = 3;
	final private static int CONTEXT_MENU_DEFAULT = 4;
	final private static int CONTEXT_MENU_AUTOSEND = 5;
	
	/**
	 * Request code passed to startActivityForResult so that onActivityResult can recognise the
	 * camera's result.
	 */
	final private static int REQUEST_TAKE_PHOTO = 1337;
	
	/**
	 * Cached template list. Null means the next getTemplates call reloads it from the database.
	 */
	private List<Template> mTemplates = null;
	private TemplateListViewAdapter mViewAdapter = null;
	
	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	
	/**
	 * Queries the database only when the cache is null, closing the helper straight away. Until
	 * the next dataBind, every caller gets the same list instance that the adapter displays, so
	 * list positions from menus index the same rows the user sees.
	 */
	private List<Template> getTemplates() {
		if (mTemplates == null) {
			DataHelper dh = new DataHelper(getActivity());
			mTemplates = dh.getTemplates();
			dh.closeDatabase();	
		}
		return mTemplates;
	}
	
	private TemplateListViewAdapter getViewAdapter() {
		if (mViewAdapter == null) {
			mViewAdapter = new TemplateListViewAdapter(getActivity(), getTemplates());
		}
		return mViewAdapter;
	}
	
	/**
	 * Both caches must be cleared before setListAdapter. Otherwise getViewAdapter would hand back
	 * the old adapter, still holding the list from before a delete or duplicate.
	 */
	private void dataBind() {
		mTemplates = null; //null the list, so a new one will get created
		mViewAdapter = null; //same for the adapter
		
		setListAdapter(getViewAdapter());
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Rebinding here makes changes saved in TemplateEditActivity appear when the user returns
		// to this list.
		dataBind();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		dataBind();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		ListView list = (ListView)view.findViewById(android.R.id.list);
		// Without this registration a long press would never reach onCreateContextMenu.
		registerForContextMenu(list);
		return view;
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		
		//get the option for what to do when a template is selected 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference defaults to "Edit" when unset, and only the exact value "Launch" starts
		// Share.
		if (prefs.getString("prefOnTemplateClick", "Edit").equals("Launch")) {
			Intent i = new Intent(getActivity(), Share.class);
			// The id comes from the adapter's getItemId, which is the template id. Share receives
			// it as an int, while the editor below receives the long unchanged.
			i.putExtra("TemplateId", (int)id);
			i.putExtra("CalledFromShortcut", true);
			startActivity(i);
		} else {
			Intent detailIntent = new Intent(getActivity(), TemplateEditActivity.class);
			detailIntent.putExtra("id", id);
			startActivity(detailIntent);	
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is written when no row is activated, so onViewCreated finds no key and leaves
		// the selection alone.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row, and any other value checks the new
	 * row. The position is then kept for onSaveInstanceState.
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
        inflater.inflate(R.menu.template_menu, menu);
        super.onCreateOptionsMenu(menu, inflater); 
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true, and anything else is passed to the superclass.
        boolean retval = true;
        
        switch (item.getItemId()) {
        	case R.id.menu_template_add:
        		Intent iAdd = new Intent(getActivity(), TemplateEditActivity.class);
        		// The add action sends id 0, where an edit sends an existing template id.
        		iAdd.putExtra("id", 0);
        		startActivity(iAdd);
                break;
            case R.id.menu_template_send_photo:
                dispatchTakePictureIntent();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }       
        return retval;
    }
	
	/**
	 * Starts the photo flow. It checks for a camera feature and for an activity that can capture,
	 * creates the target file, records its URI and path on the host CameraActivity, and starts the
	 * camera, whose result arrives in onActivityResult.
	 */
	protected void dispatchTakePictureIntent() {
		Context context = getActivity();
		PackageManager packageManager = context.getPackageManager();
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// no camera on this device
			Toast.makeText(getActivity(), "This device does not have a camera.",
					Toast.LENGTH_SHORT).show();
		} else {

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The host activity must be a CameraActivity, or this cast fails.
			CameraActivity activity = ((CameraActivity) getActivity());
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					// If creation throws, photoFile stays null, and the camera is not started.
					photoFile = createImageFile();
				} catch (IOException ex) {
					Utils.LogError(ex);
					// Error occurred while creating the File
					Toast toast = Toast.makeText(activity,"There was a problem saving the photo...",Toast.LENGTH_SHORT);
					toast.show();
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					Uri fileUri = Uri.fromFile(photoFile);
					activity.setCapturedImageURI(fileUri);
					// This overwrites the "file:"-prefixed path set in createImageFile with the
					// plain file path, and it is this form that onActivityResult and
					// addPhotoToGallery expect.
					activity.setCurrentPhotoPath(fileUri.getPath());
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,activity.getCapturedImageURI());
					startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
				}
			}
		}
	}
	
	protected File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
	    String imageFileName = "IMG_" + timeStamp + "_";
	    File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 
	    							"Email Me");
	    // The mkdirs result is ignored. If the folder cannot be made, createTempFile throws an
	    // IOException, which dispatchTakePictureIntent catches.
	    storageDir.mkdirs();
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );
	    CameraActivity activity = ((CameraActivity) getActivity());
	    activity.setCurrentPhotoPath("file:" + image.getAbsolutePath());
	    return image;
	}	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results for other request codes are ignored.
		if (requestCode == REQUEST_TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				addPhotoToGallery();
				CameraActivity activity =((CameraActivity)getActivity());
				Utils.LogInfo("Photo path: " + activity.getCurrentPhotoPath());
				
				Intent shareIntent = new Intent(getActivity(), Share.class);
				
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + activity.getCurrentPhotoPath()));					
				
				startActivity(shareIntent);				
			
			} else if (resultCode != Activity.RESULT_CANCELED) {
				// A cancelled capture is silent, and only other non-OK result codes show this
				// message.
				Toast.makeText(getActivity(), "Image capture failed", Toast.LENGTH_SHORT).show();
			}
		}
	}	
	
	protected void addPhotoToGallery() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		CameraActivity activity =((CameraActivity)getActivity());
	    // This builds the file from the stored path, which relies on dispatchTakePictureIntent
	    // having stored the plain path.
	    File f = new File(activity.getCurrentPhotoPath());
	    
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    getActivity().sendBroadcast(mediaScanIntent);
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// info.position indexes the same cached list the adapter displays, because the adapter was
		// built from getTemplates().
		Template template  = getTemplates().get(info.position);
		
		menu.setHeaderTitle(template.getName());
		
		menu.add(Menu.NONE, CONTEXT_MENU_LAUNCH, Menu.NONE, "Launch to email app");
		// Auto send is offered only when the template has a positive SMTP id and a non-empty TO
		// address.
		if (template.getSmtpId() > 0 && !Utils.isNullOrEmpty(template.getAddress())) {
			menu.add(Menu.NONE, CONTEXT_MENU_AUTOSEND, Menu.NONE, "Auto send now");
		}
		menu.add(Menu.NONE, CONTEXT_MENU_EDIT, Menu.NONE, "Edit");
		menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, "Delete");
		menu.add(Menu.NONE, CONTEXT_MENU_DUPLICATE, Menu.NONE, "Duplicate");
		// The label reflects what the toggle will do: "unlock" for the current default and "lock"
		// otherwise.
		if (template.getIsDefault().equals("Y")) {
			menu.add(Menu.NONE, CONTEXT_MENU_DEFAULT, Menu.NONE, "Share unlock");
		} else {
			menu.add(Menu.NONE, CONTEXT_MENU_DEFAULT, Menu.NONE, "Share lock");
		}		
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		Template template  = getTemplates().get(info.position);
		
		switch (item.getItemId()) {
			case CONTEXT_MENU_LAUNCH:
				Intent i = new Intent(getActivity(), Share.class);
				i.putExtra("TemplateId", template.getId());
				i.putExtra("CalledFromShortcut", true);
				startActivity(i);
				break;
			case CONTEXT_MENU_EDIT:
				Intent editIntent = new Intent(getActivity(), TemplateEditActivity.class);
				editIntent.putExtra("id", (long)template.getId());
				startActivity(editIntent);
				break;
			case CONTEXT_MENU_DELETE:
				DataHelper dh = new DataHelper(getActivity());
				dh.deleteTemplate(template.getId());
				dh.closeDatabase();
				dataBind();
				break;
			case CONTEXT_MENU_DUPLICATE:
				DataHelper duplicateHelper = new DataHelper(getActivity());
				Template newTemplate = template.getCopy();
				// Numbered names are tried until one is free. For example, a template "Work"
				// becomes "Work 1", or "Work 2" if "Work 1" already exists.
				int nameCounter = 1;
				String newName = template.getName() + " " + Integer.toString(nameCounter);
				while (duplicateHelper.templateNameExists(newName)) {
					nameCounter = nameCounter + 1;
					newName = template.getName() + " " + Integer.toString(nameCounter);
				}
				newTemplate.setName(newName);
				// A copy is never the default, even when the original is.
				newTemplate.setIsDefault("N");
				duplicateHelper.insertTemplate(newTemplate);
				duplicateHelper.closeDatabase();
				dataBind();				
				break;
			case CONTEXT_MENU_DEFAULT:
				DataHelper defaultHelper = new DataHelper(getActivity());
				// An already-default template is toggled off by passing -1 rather than this
				// template's id.
				if (template.getIsDefault().equals("Y")) {
					defaultHelper.setDefaultTemplate(-1);
				} else {
					// Becoming the default needs a non-empty TO address. Otherwise only an error
					// dialog is shown and nothing is changed.
					if (template.getAddress().length() > 0) {
						defaultHelper.setDefaultTemplate(template.getId());
					} else {
						Utils.showErrorDialog(getActivity(), "A template must have a TO address to be set to the default");
					}
				}
				defaultHelper.closeDatabase();	
				dataBind();				
				break;	
			case CONTEXT_MENU_AUTOSEND:
				Utils.LogInfo("Starting auto send");				
				// The template fields are copied into extras one by one. The "Y"/other flag for
				// multipart becomes a boolean.
				Intent iAutoSend = new Intent(getActivity(), EmailService.class);
				iAutoSend.putExtra("smtpId", template.getSmtpId());
				iAutoSend.putExtra("email", template.getAddress());
				iAutoSend.putExtra("cc", template.getCC());
				iAutoSend.putExtra("bcc", template.getBCC());
				iAutoSend.putExtra("subject", template.getSubject());
				iAutoSend.putExtra("body", template.getBody());
				iAutoSend.putExtra("bodyExcludeText", template.getBodyExcludeText());
				iAutoSend.putExtra("isMultipart", template.getIsMultipart().equals("Y"));
				iAutoSend.putExtra("priority", template.getPriority());					
				
				Utils.LogInfo("Getting attachments");
				ArrayList<String> attachmentPaths = new ArrayList<String>();
				// Only the attachment paths are sent, collected into a string list extra.
				for (TemplateAttachment attachment : template.getAttachments()) {
					//Attach a file to an Email
					Utils.LogInfo("Adding attachment: " + attachment.getPath());
					attachmentPaths.add(attachment.getPath());
				}
				iAutoSend.putStringArrayListExtra("attachments", attachmentPaths);	
					
				getActivity().startService(iAutoSend);
				break;				
			default:
				Toast.makeText(getActivity(), "Unknown menu item", Toast.LENGTH_SHORT).show();
			}
		// True is returned for every item, including the unknown-item case, so the event is never
		// passed on.
		return true;
	}
	
	
	
}
