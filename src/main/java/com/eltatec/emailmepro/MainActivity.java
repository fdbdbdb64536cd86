/*
 * Hosts the app's main screen: a navigation drawer whose five entries each swap a list or settings
 * fragment into the main_content container, with the toolbar title and drawer highlight kept in
 * step. Drawer clicks go through selectItem to replaceFragment, which reuses an existing
 * back-stack entry for that fragment class or pushes a new one. Back navigation, and the resume
 * path, re-derive the title and highlighted row from whichever fragment is showing, through
 * updateTitleAndDrawer. Before any layout is set, onCreate compares a stored version string with
 * the current one to run first-launch or upgrade handling.
 */
package com.eltatec.emailmepro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eltatec.emailmepro.common.CameraActivity;
import com.eltatec.emailmepro.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends CameraActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    /**
     * Menu resource for the current section, set by selectItem; Settings and Help set it to 0.
     */
    private int mMenuRes = R.menu.template_menu;
    /**
     * Built lazily by getDrawerItems. selectItem reads this field directly, so
     * getDrawerViewAdapter must already have filled it, which onCreate does before calling
     * selectItem.
     */
    private List<DrawerListItem> mDrawerItems = null;
    private DrawerViewAdapter mDrawerViewAdapter = null;

    /**
     * True only when the large-screen layout with template_edit_container was inflated.
     */
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check for version update
        checkUpdate();

        setContentView(R.layout.activity_main);

        // initialize drawer components
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // initialize drawer list
        mDrawerList.setAdapter(getDrawerViewAdapter());
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // initialize drawer toggle
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                /* host Activity */
                mDrawerLayout,       /* DrawerLayout object */
                mToolbar,            /* Toolbar */
                R.string.drawer_open,   /* "open drawer" description */
                R.string.drawer_close   /* "close drawer" description */
        ) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Restores the section title saved by setTitle once the drawer is fully closed.
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Show the toggle (navigation) button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // change title on fragment transactions
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
                if (f != null) {
                    updateTitleAndDrawer(f);
                }
            }
        });

        if (findViewById(R.id.template_edit_container) != null) {
            // The detail container view is only present in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((TemplateListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.template_list))
                    .setActivateOnItemClick(true);
        }

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // After a configuration change the FragmentManager restores the previous fragment, so the
        // default section is selected only on a truly empty container.
        if (f == null) {
            // No content shown yet, select first item
            selectItem(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies title and drawer highlight on return to the activity, since the title set
        // earlier may not match the fragment now shown.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (f != null) {
            updateTitleAndDrawer(f);
        }
    }

    private List<DrawerListItem> getDrawerItems() {
        if (mDrawerItems == null) {
            mDrawerItems = new ArrayList<>();
            // Positions 0 to 4 of this list must match the cases in selectItem and the indices
            // used in updateTitleAndDrawer.
            mDrawerItems.add(new DrawerListItem(1, "Templates", R.drawable.ic_drawer_template, R.drawable.ic_drawer_template_selected));
            mDrawerItems.add(new DrawerListItem(2, "Email Accounts", R.drawable.ic_drawer_smtp, R.drawable.ic_drawer_smtp_selected));
            mDrawerItems.add(new DrawerListItem(3, "Auto Send Log", R.drawable.ic_drawer_log, R.drawable.ic_drawer_log_selected));
            mDrawerItems.add(new DrawerListItem(4, "Settings", R.drawable.ic_drawer_settings, R.drawable.ic_drawer_settings_selected));
            mDrawerItems.add(new DrawerListItem(5, "Help", R.drawable.ic_drawer_help, R.drawable.ic_drawer_help_selected));
        }
        return mDrawerItems;
    }

    private DrawerViewAdapter getDrawerViewAdapter() {
        if (mDrawerViewAdapter == null) {
            mDrawerViewAdapter = new DrawerViewAdapter(this, getDrawerItems());
        }
        return mDrawerViewAdapter;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Matches the exact class name, so an unrecognised fragment or a subclass leaves the title and
     * highlight unchanged. Each index matches the row order in getDrawerItems.
     */
    private void updateTitleAndDrawer(Fragment fragment) {
        String fragClassName = fragment.getClass().getName();
        if (fragClassName.equals(TemplateListFragment.class.getName())) {
            setTitle("Templates");
            mDrawerList.setItemChecked(0, true);
            getDrawerViewAdapter().setSelectedPosition(0);
        } else if (fragClassName.equals(SmtpListFragment.class.getName())) {
            setTitle("Email Accounts");
            mDrawerList.setItemChecked(1, true);
            getDrawerViewAdapter().setSelectedPosition(1);
        } else if (fragClassName.equals(LogListFragment.class.getName())) {
            setTitle("Auto Send Log");
            mDrawerList.setItemChecked(2, true);
            getDrawerViewAdapter().setSelectedPosition(2);
        } else if (fragClassName.equals(SettingsFragment.class.getName())) {
            setTitle("Settings");
            mDrawerList.setItemChecked(3, true);
            getDrawerViewAdapter().setSelectedPosition(3);
        } else if (fragClassName.equals(HelpListFragment.class.getName())) {
            setTitle("Help");
            mDrawerList.setItemChecked(4, true);
            getDrawerViewAdapter().setSelectedPosition(4);
        }
    }

    @Override
    public void onBackPressed() {
        // With only the first fragment on the back stack, popping it would leave main_content
        // empty, so the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The fragment's class name is the back-stack entry name. Example: Templates, then Email
     * Accounts, then Templates again finds the existing Templates entry and pops back to it,
     * leaving one entry rather than three.
     */
    private void replaceFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();

        FragmentManager manager = getSupportFragmentManager();
        // With flags 0 this pops every entry above the most recent one with this name and keeps
        // that entry; it returns false when no such entry exists.
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

        if (!fragmentPopped) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.main_content, fragment);

            Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
            // Skips pushing a second entry when the same class is already showing, so selecting
            // the current section does not lengthen the back stack.
            if (f == null || !f.getClass().getName().equals(backStateName)) {
                ft.addToBackStack(backStateName);
            }

            ft.commit();
        }
    }

    /**
     * Maps a drawer position to a new fragment instance and its menu. A position outside 0 to 4
     * replaces nothing, and the mDrawerItems.get call below would then throw.
     */
    private void selectItem(int position) {
        switch (position) {
            case 0:
                TemplateListFragment templateList = new TemplateListFragment();
                mMenuRes = R.menu.template_menu;
                replaceFragment(templateList);
                break;
            case 1:
                SmtpListFragment smtpList = new SmtpListFragment();
                mMenuRes = R.menu.smtp_menu;
                replaceFragment(smtpList);
                break;
            case 2:
                LogListFragment logList = new LogListFragment();
                mMenuRes = R.menu.log_menu;
                replaceFragment(logList);
                break;
            case 3:
                SettingsFragment settings = new SettingsFragment();
                mMenuRes = 0;
                replaceFragment(settings);
                break;
            case 4:
                HelpListFragment help = new HelpListFragment();
                mMenuRes = 0;
                replaceFragment(help);
                break;
        }

        mDrawerList.setItemChecked(position, true);
        // Titles come from the drawer item names, so they stay identical to the strings used in
        // updateTitleAndDrawer.
        setTitle(mDrawerItems.get(position).getName());
        mDrawerLayout.closeDrawers();
        getDrawerViewAdapter().setSelectedPosition(position);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Kept in mTitle so onDrawerClosed can put it back after the drawer is dismissed.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Compares the version stored in the "common" preferences with app_upgrade_version. A fresh
     * install stores the version and goes to the intro; a differing version shows the optional
     * message and runs the upgrade; an equal version does nothing.
     */
    private void checkUpdate() {
        String currVersion = getString(R.string.app_upgrade_version);

        // obtain version data
        SharedPreferences commonPrefs = getSharedPreferences("common", MODE_PRIVATE);
        String version = commonPrefs.getString("version", "");

        // On a fresh install getString returns the "" default and isFirstTime defaults to true, so
        // this branch runs.
        if (commonPrefs.getBoolean("isFirstTime", true) && Utils.isNullOrEmpty(version)) {
            SharedPreferences.Editor commonPrefsEditor = commonPrefs.edit();
            commonPrefsEditor.putString("version", currVersion);
            commonPrefsEditor.putBoolean("isFirstTime", false);
            // commit writes synchronously, so the flags are saved before the activity finishes in
            // firstTime.
            commonPrefsEditor.commit();

            //show first time screen
            firstTime();
            upgrade();
        } else if (!version.equals(currVersion)) {
            // show upgrade message
            String upgradeMsg = getString(R.string.app_upgrade_message);

            // An empty upgrade message string suppresses the dialog, but the stored version is
            // still updated.
            if (!Utils.isNullOrEmpty(upgradeMsg)) {
                Utils.showOkDialog(this, "Update", upgradeMsg);
            }

            // update values
            SharedPreferences.Editor commonPrefsEditor = commonPrefs.edit();
            commonPrefsEditor.putString("version", currVersion);
            commonPrefsEditor.commit();

            upgrade();
        }
    }

    private void firstTime() {
        // Finishing makes the intro screen replace this activity rather than sit on top of it.
        startActivity(new Intent(this, IntroActivity.class));
        finish();
    }

    private void upgrade() {
        Utils.upgrade(this);
    }
}
