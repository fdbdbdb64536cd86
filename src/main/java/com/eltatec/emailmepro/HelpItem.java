/*
 * Holds one help row: id, title, description, asset file name and a section-header flag, all set
 * by the constructor. HelpListFragment opens ids below 100 as detail pages and treats 100 as the
 * support-email entry.
 */
package com.eltatec.emailmepro;

public class HelpItem {
  private int mId;
  private String mTitle;
  private String mDesc;
  private String mAsset;
  private boolean mIsSection;
  
  public int getId() {
    return mId;
  }
  public String getTitle() {
    return mTitle;
  }
  public String getDescription() {
    return mDesc;
  }
  public String getAsset() {
    return mAsset;
  }
  public boolean getIsSection() {
    return mIsSection;
  }
  
  public HelpItem(int id, String title, String desc, String asset, boolean isSection) {
    mId = id;
    mTitle = title;
    mDesc = desc;
    mAsset = asset;
    mIsSection = isSection;
  }
}
