package com.eltatec.emailmepro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the asset page of one help item, chosen by the "item_id" argument, in a WebView.
 */
public class HelpItemFragment extends Fragment {
  /**
   * The fragment argument holding the id of the help item to show.
   */
  public static final String ARG_ITEM_ID = "item_id";

  /**
   * The help item shown; null when no item has the given id.
   */
  private HelpItem mItem;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public HelpItemFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments().containsKey(ARG_ITEM_ID)) {
      long itemId = getArguments().getLong(ARG_ITEM_ID);
      for (HelpItem item : HelpListFragment.getItems(getActivity())) {
        if (item.getId() == itemId) {
          mItem = item;
          break;
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    WebView webview = new WebView(getActivity());

    if (mItem != null) {
      // The asset name is a path relative to the app's assets folder.
      webview.loadUrl("file:///android_asset/" + mItem.getAsset());
    }

    return webview;
  }
}
