/*
 * Stores the path and URI of the photo being taken on the activity and carries them through
 * recreation: onSaveInstanceState writes each non-null value to the bundle, the URI as its string,
 * and onRestoreInstanceState reads back only the keys present, parsing the URI string back into a
 * Uri.
 */
package com.eltatec.emailmepro.common;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Holds the path and URI of the photo being taken, for fragments that start the camera from this
 * activity. Both values are kept across recreation under the same keys Share uses.
 */
public class CameraActivity extends ActionBarActivity {

    private static final String CAPTURED_PHOTO_PATH_KEY = "mCurrentPhotoPath";
    private static final String CAPTURED_PHOTO_URI_KEY = "mCapturedImageURI";

    private String mCurrentPhotoPath;
    private Uri mCapturedImageURI;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A null value writes no key, so on restore containsKey is false and the field stays null.
        if (getCurrentPhotoPath() != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_PATH_KEY, getCurrentPhotoPath());
        }
        if (getCapturedImageURI() != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_URI_KEY, getCapturedImageURI().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(CAPTURED_PHOTO_PATH_KEY)) {
            setCurrentPhotoPath(savedInstanceState.getString(CAPTURED_PHOTO_PATH_KEY));
        }
        if (savedInstanceState.containsKey(CAPTURED_PHOTO_URI_KEY)) {
            // The URI went into the bundle as its string, so it is parsed back here; a missing key
            // leaves the field unset.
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
}
