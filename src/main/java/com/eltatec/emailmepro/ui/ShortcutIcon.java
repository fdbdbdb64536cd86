package com.eltatec.emailmepro.ui;

import android.graphics.drawable.Drawable;

/**
 * One entry of the shortcut icon spinner: its id, name, image, value and the drawable resource
 * it was made from. The image can be replaced (by a picked custom image); the resource id stays.
 */
public class ShortcutIcon {
	private final int _id;
	private final String _name;
	private Drawable _img;
	private final String _val;
	private final int _resourceId;

	public ShortcutIcon(int id, String name, Drawable img, String val, int resourceId) {
		_id = id;
		_name = name;
		_img = img;
		_val = val;
		_resourceId = resourceId;
	}

	public int getId() { return _id; }
	public String getName() { return _name; }
	public Drawable getImg() { return _img; }
	public void setImg(Drawable img) { _img = img; }
	public int getResourceId() { return _resourceId; }
}
