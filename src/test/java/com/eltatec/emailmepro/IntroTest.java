/*
 * Covers the intro shown on first run. With no stored preferences, MainActivity finishes and
 * starts IntroActivity, which page3 builds and moves to its third page. One test taps Skip and
 * reads the database for the single sample template. The other adds accounts through the shadow
 * AccountManager and taps sign-in. That work runs in the background, so awaitStarted polls until
 * the intro finishes before the stored SMTP connection and template are read. templates and smtps
 * each open a DataHelper, read once and close it.
 */
package com.eltatec.emailmepro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.db.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro a fresh install shows: page 3's Skip and its Google sign-in. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void firstLaunchShowsIntroAndSkipStoresSampleTemplate() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // isFinishing being true shows that MainActivity handed off straight away instead of
        // staying up.
        assertTrue(main.isFinishing());
        Activity intro = page3(shadowOf(main).getNextStartedActivity());

        intro.findViewById(R.id.intro_page3_skip_button).performClick();
        idle();

        assertTrue(intro.isFinishing());
        // Skip leads back to the main screen by starting MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        List<Template> templates = templates();
        assertEquals(1, templates.size());
        assertEquals("Sample template", templates.get(0).getName());
        // An SMTP id of 0 means the sample template is tied to no connection.
        assertEquals(0, templates.get(0).getSmtpId());

        // the intro comes once: the next launch stays on the main screen
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second launch stays because Skip recorded that the intro was seen, so MainActivity
        // neither finishes nor starts another activity.
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void googleSignInStoresOAuthAccountAndAddressedTemplate() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account is added under the account type the sign-in looks up, before MainActivity
        // starts.
        shadowOf(accounts).addAccount(new Account("me@gmail.example", "com.google"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // one account on the device: taken without asking
        Activity intro = page3(shadowOf(main).getNextStartedActivity());
        intro.findViewById(R.id.intro_page3_sign_in_button).performClick();
        // The click alone does not finish the intro, because sign-in completes in the background.
        Intent next = awaitStarted(intro);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        SmtpConnection smtp = smtps().get(0);
        assertEquals("me@gmail.example", smtp.getName());
        assertEquals("me@gmail.example", smtp.getEmailAddress());
        assertEquals("me@gmail.example", smtp.getUserName());
        assertEquals("smtp.gmail.com", smtp.getHost());
        assertEquals(587, smtp.getPort());
        assertTrue(smtp.getIsOAuth());
        // The password field holds a token and not a typed password; only its prefix is checked.
        assertTrue(smtp.getPassword().startsWith("token-"));
        Template template = templates().get(0);
        assertEquals("me@gmail.example", template.getAddress());
        // The template is linked to the new connection by its id, unlike the 0 left by Skip.
        assertEquals(smtp.getId(), template.getSmtpId());

        // two accounts: the chooser lists them; the one picked again gets a free name
        shadowOf(accounts).addAccount(new Account("other@gmail.example", "com.google"));
        // The intro is started directly with its own intent, since MainActivity does not route to
        // it after the first sign-in.
        intro = page3(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
        intro.findViewById(R.id.intro_page3_sign_in_button).performClick();
        idle();
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose an account", chooser.getTitleView().getText().toString());
        assertEquals(2, chooser.getItems().size());
        RecyclerView rows = chooser.getRecyclerView();
        // A RecyclerView has no child views until it is measured and laid out. These two calls
        // give it exactly 480 pixels of width and up to 800 of height, so getChildAt(0) returns a
        // row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 480, rows.getMeasuredHeight());
        // Row 0 is the first account, whose name is already used by a stored connection, so the
        // new connection gets a numbered name.
        rows.getChildAt(0).performClick();
        awaitStarted(intro);
        assertEquals("me@gmail.example 1", smtps().get(1).getName());
    }

    /** Starts the intro from the intent MainActivity sent and shows its third page. */
    private static Activity page3(Intent intent) {
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        Activity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        ((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Idling lets work posted by the page change run before the caller looks up the page-3
        // buttons.
        idle();
        return intro;
    }

    /** Waits (bounded) for the sign-in task, run in the background, to finish the intro; returns what it started. */
    private static Intent awaitStarted(Activity activity) {
        // The deadline is 10 seconds in nanoseconds; nanoTime is used because it does not jump
        // with the wall clock.
        long end = System.nanoTime() + 10_000_000_000L;
        // Each pass drains the main looper so results posted by the background task run, then
        // yields to the worker. The loop ends on finish or on the deadline without failing, and
        // the caller's assertions catch a timeout.
        while (!activity.isFinishing() && System.nanoTime() < end) {
            idle();
            Thread.yield();
        }
        // A final idle runs anything posted between the last check and the finish.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<Template> templates() {
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        List<Template> list = db.getTemplates();
        // Each helper is closed after its single read, so no connection stays open between calls.
        db.closeDatabase();
        return list;
    }

    private static List<SmtpConnection> smtps() {
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        List<SmtpConnection> list = db.getSmtps();
        db.closeDatabase();
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
