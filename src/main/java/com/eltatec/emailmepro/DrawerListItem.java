/*
 * Holds a list entry's id, name and two icon resource ids, one for the normal and one for the
 * selected state; every value comes from the constructor and is only read back.
 */
package com.eltatec.emailmepro;

public class DrawerListItem {
  private final int _id;
  private String _name;
  private int _iconResId;
  private int _selectedIconResId;

  public int getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public int getIconResourceId() {
    return _iconResId;
  }

  public int getSelectedIconResourceId() {
    return _selectedIconResId;
  }

  public DrawerListItem(int id, String name, int iconresid, int selectediconresid) {
    this._id = id;
    this._name = name;
    this._iconResId = iconresid;
    this._selectedIconResId = selectediconresid;
  }
}
