/*
 * Shows one help page by hosting a HelpItemFragment in help_item_container and passing it the
 * launching intent's long "item_id", or 0 if absent, which HelpListFragment sets to the clicked
 * row id. The toolbar serves as the action bar with Up enabled, and Up just finishes.
 */
package com.eltatec.emailmepro;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class HelpItemActivity extends ActionBarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help_item);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    toolbar.setTitle("Title");
    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    // Added only on first creation, because after recreation the fragment manager restores the
    // fragment and adding it again would stack a duplicate.
    if (savedInstanceState == null) {
      Bundle arguments = new Bundle();
      arguments.putLong("item_id", getIntent()
          .getLongExtra("item_id", 0));
      HelpItemFragment fragment = new HelpItemFragment();
      fragment.setArguments(arguments);
      getSupportFragmentManager().beginTransaction()
          .add(R.id.help_item_container, fragment)
          .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up button closes this screen
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
