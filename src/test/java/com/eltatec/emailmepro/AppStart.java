/*
 * Drives the app headlessly under Robolectric as a scripted walk. start sends the launcher intent
 * to MainActivity and passes the result to follow, which builds each activity that was asked to
 * start. Then, for each word of the tap property, start looks for a shown text view with that
 * exact text and clicks it. After each click it drains the main looper and follows again. find and
 * findPager walk the view tree depth first. When a word is missing, start moves the first pager
 * found on by one page and searches again. print ends the run by writing the top activity's title,
 * its visible texts and its adapter rows to standard output.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test of the suite: launches MainActivity as the launcher
 * does, starts each activity the app asks for (the system's part) and prints what the screen
 * then shows. -Dtap="Skip,..." taps the views with those words in turn, swiping a pager on to
 * find a word that is not on the page shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The launcher category makes the intent match what the home screen sends, so MainActivity
        // sees an ordinary launch.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = follow(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
        // An unset property gives "", whose split yields one empty word. That word is skipped
        // below, as are the gaps in input such as "Skip,,Next".
        for (String word : System.getProperty("tap", "").split(",")) {
            if (word.trim().isEmpty()) {
                continue;
            }
            View view;
            // Each miss moves the pager one page and searches again. For example, with three
            // pages, the pager on page 0 and the word on page 2, two moves happen. If there is no
            // pager, or it is already on its last page, the run stops with an AssertionError
            // naming the word.
            while ((view = find(activity.getWindow().getDecorView(), word.trim())) == null) {
                ViewPager pager = findPager(activity.getWindow().getDecorView());
                if (pager == null || pager.getCurrentItem() + 1 >= pager.getAdapter().getCount()) {
                    throw new AssertionError("Nothing to tap says " + word);
                }
                // false sets the page without a scroll animation, and the idle that follows runs
                // whatever the change posted before the next search.
                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            view.performClick();
            // Idling after the click lets posted work, such as handler messages and fragment
            // transactions, run before follow looks for started activities.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The reference moves to whichever activity is now on top, so the next word is looked
            // for on the new screen.
            activity = follow(activity);
        }
        print(activity);
    }

    /** Starts what the shown activity asked for, as Android would, and returns the one on top. */
    private static Activity follow(Activity activity) throws Exception {
        Intent next;
        // getNextStartedActivity consumes the intent it returns. The loop therefore moves down a
        // chain of launches, checking each newly built activity in turn, and stops at the first
        // one that started nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // This reads the target class from the intent's component, so it expects explicit
            // intents.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        return activity;
    }

    /**
     * Matches the first view in depth-first child order that is shown (itself and every ancestor
     * visible). Its whole trimmed text must equal the word, ignoring case. So "skip" matches
     * "Skip" but not "Skip intro".
     */
    private static View find(View view, String word) {
        if (view.isShown() && view instanceof TextView && word.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first ViewPager in depth-first order, whether shown or not, and does not look
     * inside a pager it has found.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = findPager(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        // Uses the support action bar's title when there is one, since that is what the screen
        // shows; otherwise it uses the window title.
        CharSequence title = activity instanceof ActionBarActivity && ((ActionBarActivity) activity).getSupportActionBar() != null
                ? ((ActionBarActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + title);
        printTexts(activity.getWindow().getDecorView(), activity);
    }

    /** Texts on screen, and every row of each list (the drawer's too, open or not). */
    private static void printTexts(View view, Activity activity) {
        // For a list backed by an adapter, it prints every adapter row, including rows scrolled
        // away or inside a closed drawer. It does not walk the list's own children, so no row is
        // printed twice.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            // getResourceEntryName throws for an id that is not a resource, so each such list
            // needs an id from the layout.
            System.out.println("-- list " + activity.getResources().getResourceEntryName(list.getId()));
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                // A null convertView makes the adapter build a fresh view for the row, whether or
                // not that row is on screen.
                collect(list.getAdapter().getView(i, null, list), row);
                System.out.println("   * " + row.toString().trim());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), activity);
            }
        } else if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect())
                && ((TextView) view).getText().length() > 0) {
            // Reached only for text that is shown and partly inside the window's visible area:
            // getGlobalVisibleRect returns false for a view that is clipped away entirely.
            System.out.println("   " + ((TextView) view).getText());
        }
    }

    private static void collect(View view, StringBuilder row) {
        // Checks only the view's own visibility, because isShown is false for a row built outside
        // the window. Texts are joined with two spaces, and the caller trims the trailing ones.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            row.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
