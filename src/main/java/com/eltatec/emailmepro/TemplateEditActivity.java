/*
 * Screen that hosts TemplateEditFragment for the template id in the launching intent, titled "Add
 * Template" when that id is 0. Both the back key and the toolbar Up button send a
 * "com.eltatec.emailmepro.BackPressed" broadcast instead of finishing the activity here.
 */
package com.eltatec.emailmepro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class TemplateEditActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Edit Template");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getLongExtra returns 0 when the extra is absent, so a missing id is handled the same as
        // id 0.
        long id = getIntent().getLongExtra("id", 0);
        if( id == 0 )
            getSupportActionBar().setTitle("Add Template");

        // After recreation the fragment manager restores the fragment already added, so one is
        // added only on first creation.
        if( savedInstanceState == null ) {
            Bundle arguments = new Bundle();
            arguments.putLong("id", id);
            TemplateEditFragment fragment = new TemplateEditFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.template_edit_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so sending this broadcast is the back key's only
        // effect in this class.
        Intent intentMessage = new Intent("com.eltatec.emailmepro.BackPressed");
        sendBroadcast(intentMessage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == android.R.id.home ) {
            Intent intentMessage = new Intent("com.eltatec.emailmepro.BackPressed");
            sendBroadcast(intentMessage);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
