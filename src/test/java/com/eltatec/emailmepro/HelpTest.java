/*
 * Checks the help list reached through drawer position 4. The test marks the intro as done in
 * preferences, opens MainActivity, taps that drawer row and reads the ListFragment placed in
 * main_content. It checks each row's text and whether it is enabled, and compares the version row
 * with the package's versionName. It then checks that two rows start HelpItemActivity loading a
 * bundled asset in a WebView, that one row starts a send intent, and that the last row starts
 * nothing. tap returns the next started intent and consumes it, so each call sees only its own
 * launch.
 */
package com.eltatec.emailmepro;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Help section of the main screen (drawer entry 4) and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpListOpensPagesComposesToSupportAndShowsVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storing the current upgrade version and isFirstTime as false keeps MainActivity on its
        // main screen; IntroTest shows a fresh install going to the intro instead.
        app.getSharedPreferences("common", 0).edit().putString("version", app.getString(R.string.app_upgrade_version))
                .putBoolean("isFirstTime", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The item id is passed equal to the position.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        // Idling runs the fragment transaction, so main_content holds the help fragment below.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).getListView();
        ListAdapter rows = list.getAdapter();

        // two section headers, not clickable, above their items
        String[] expected = {"Common", "Instructions", "FAQ", "More", "Email us", "Version"};
        assertEquals(expected.length, rows.getCount());
        for (int i = 0; i < expected.length; i++) {
            // Rows 0 and 3 are headers built from another layout, so their text sits in
            // help_list_section_title, while items use help_list_item_title.
            assertEquals(expected[i], ((TextView) rows.getView(i, null, list).findViewById(
                    i == 0 || i == 3 ? R.id.help_list_section_title : R.id.help_list_item_title)).getText().toString());
            // A row whose isEnabled is false is one the ListView does not treat as clickable; only
            // the headers are expected to be disabled.
            assertEquals(i != 0 && i != 3, rows.isEnabled(i));
        }
        TextView version = (TextView) rows.getView(5, null, list).findViewById(R.id.help_list_item_description);
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, version.getText().toString());

        // Instructions and FAQ open their pages
        String[] pages = {null, "instructions.htm", "faq.htm"};
        for (int i = 1; i <= 2; i++) {
            Intent page = tap(main, list, i);
            assertEquals(HelpItemActivity.class.getName(), page.getComponent().getClassName());
            // The activity is built from the captured intent, as the system would start it.
            HelpItemActivity activity = Robolectric.buildActivity(HelpItemActivity.class, page).setup().get();
            WebView web = (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.help_item_container)).getChildAt(0);
            // The shadow WebView records the URL instead of rendering it, so the asset itself is
            // opened below.
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            try (InputStream in = app.getAssets().open(pages[i])) {
                // read returns -1 only at the end of the stream, so this proves the asset exists
                // and holds at least one byte.
                assertTrue(in.read() >= 0);
            }
        }

        // Email us composes to support; Version does nothing
        Intent email = tap(main, list, 4);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@mailapp.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // A null result means the Version row started no activity, and isFinishing shows the main
        // screen stayed up.
        assertNull(tap(main, list, 5));
        assertFalse(main.isFinishing());
    }

    /** Taps a row as the list does and returns the activity it started, if any. */
    private static Intent tap(MainActivity main, ListView list, int position) {
        // The row view is built fresh with a null convertView, and the adapter's own item id goes
        // with the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }
}
