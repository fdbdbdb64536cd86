package com.eltatec.emailmepro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

// This Activity hosts the SMTP edit fragment.

public class SmtpEditActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smtp_edit);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Edit Account");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation. On recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate in the container.
        if (savedInstanceState == null) {

            // An id of 0, including a missing extra, means a new account is being added.
            long id = getIntent().getLongExtra("id", 0);

            if (id == 0) {
                getSupportActionBar().setTitle("Add Account");
            }

            Bundle arguments = new Bundle();
            arguments.putLong("id", getIntent().getLongExtra("id", 0));
            SmtpEditFragment fragment = new SmtpEditFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.smtp_edit_container, fragment).commit();
        }
    }

    /**
     * super is not called, so Back never finishes the activity here. The fragment's receiver
     * decides whether to save or finish, and it only listens while the fragment is resumed.
     */
    @Override
    public void onBackPressed() {
        // This registers when the user presses the back button on the phone.
        Intent broadcast = new Intent("com.eltatec.emailmepro.BackPressed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This registers when the user presses the Up Icon in the ToolBar.
        // The other menu options are handled in the Fragment.
        boolean handled;
        // Up is routed through the same broadcast as Back, so both take the same save-or-discard
        // path.
        if (item.getItemId() == android.R.id.home) {
            Intent broadcast = new Intent("com.eltatec.emailmepro.BackPressed");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
