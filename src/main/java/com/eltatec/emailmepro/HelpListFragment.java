package com.eltatec.emailmepro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.eltatec.emailmepro.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class HelpListFragment extends ListFragment {
  private static final String STATE_ACTIVATED_POSITION = "activated_position";

  private static List<HelpItem> mItems = null;
  
  private HelpListViewAdapter mViewAdapter = null;
  
  /**
   * The current activated item position.
   */
  private int mActivatedPosition = ListView.INVALID_POSITION;

  public static List<HelpItem> getItems(Context context) {
    // Built once per process and kept in a static field, so the version text is taken on the first
    // call only.
    if (mItems == null) {
      mItems = new ArrayList<HelpItem>();
      mItems.add(new HelpItem(1, "Common", "", "", true));
      mItems.add(new HelpItem(2, "Instructions", "Tips and tricks for using Email Me", "instructions.htm", false));
      // Ids below 100 are help pages.
      mItems.add(new HelpItem(3, "FAQ", "Answers to common questions/issues", "faq.htm", false));
      mItems.add(new HelpItem(4, "More", "", "", true));
      // Ids of 100 and up are actions, not pages: 100 composes an email, and 101 matches no
      // branch, so a click does nothing.
      mItems.add(new HelpItem(100, "Email us", "Send us an email for more help", "", false));
      mItems.add(new HelpItem(101, "Version", Utils.getAppVersion(context), "", false));
    }
    return mItems;
  }

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public HelpListFragment() {
  }

  private HelpListViewAdapter getViewAdapter() {
    if (mViewAdapter == null) {
      // Created once and reused, since onCreate can run again on the same instance.
      mViewAdapter = new HelpListViewAdapter(getActivity(), getItems(getActivity()));
    }
    return mViewAdapter;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setListAdapter(getViewAdapter());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Restore the previously serialized activated item position.
    if (savedInstanceState != null
        && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
      setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
    }
    // Removes the separator lines between rows.
    getListView().setDivider(null);
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id) {
    super.onListItemClick(listView, view, position, id);
    // Id 100 opens an email composer addressed to support.
    if (id == 100) {
      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      String aEmailList[] = { "support@mailapp.example" };
      emailIntent.setType("text/plain");
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Email Me");
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
      startActivity(emailIntent);
    } else if (id < 100) {
      // Start the detail activity for the selected item ID.
      Intent detailIntent = new Intent(getActivity(), HelpItemActivity.class);
      detailIntent.putExtra("item_id", id);
      startActivity(detailIntent);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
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

  private void setActivatedPosition(int position) {
    // INVALID_POSITION clears the check on the item that was previously activated.
    if (position == ListView.INVALID_POSITION) {
      getListView().setItemChecked(mActivatedPosition, false);
    } else {
      getListView().setItemChecked(position, true);
    }

    mActivatedPosition = position;
  }

}
