/*
 * Shows the stored SMTP connections in a list and lets the user open, edit, delete or duplicate
 * one by tapping it or through a long-press menu. The list is reloaded from DataHelper on creation
 * and on each resume. mSmtps and mViewAdapter are shared caches: dataBind clears them so that the
 * next getter call rebuilds both. The add action offers the device's Google accounts plus a Custom
 * entry. Custom opens SmtpEditActivity with id 0, while a Google account passes a Play services
 * check and then runs GoogleOAuth, which fetches a token, stores a new Gmail connection and opens
 * it for editing. When the account first needs the user's consent, a sign-in activity is started,
 * and onActivityResult reruns the task with the saved mAccountName.
 */
package com.eltatec.emailmepro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SmtpListFragment extends ListFragment {

    /**
     * Label of the extra entry at the end of the account chooser; onSelection compares the tapped
     * text with it to choose between manual setup and Google OAuth setup.
     */
    private static final String mCustomSmtpText = "Custom";

    /**
     * Bundle key under which onSaveInstanceState stores the checked row and onViewCreated reads it
     * back.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Cached connections, loaded lazily by getSmtps; null means they must be reloaded. The
     * context-menu handlers index into this list with adapter positions, so it must be the same
     * list the adapter shows.
     */
    private List<SmtpConnection> mSmtps = null;
    private SmtpListViewAdapter mViewAdapter = null;
    /**
     * Row currently checked in the list, or INVALID_POSITION when none is; it is written to the
     * Bundle only when valid.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Context menu item ids, counted up from Menu.FIRST so they stay distinct;
     * onContextItemSelected switches on them.
     */
    private final static int CONTEXT_MENU_EDIT = Menu.FIRST;
    private final static int CONTEXT_MENU_DELETE = Menu.FIRST + 1;
    private final static int CONTEXT_MENU_DUPLICATE = Menu.FIRST + 2;

    /**
     * Opens a DataHelper only when the cache is empty, copies the rows out and closes the database
     * at once, so later calls return the same list without touching the database.
     */
    private List<SmtpConnection> getSmtps() {
        if (mSmtps == null) {
            DataHelper dh = new DataHelper(getActivity());
            mSmtps = dh.getSmtps();
            dh.closeDatabase();
        }

        return mSmtps;
    }

    /**
     * Builds the adapter over getSmtps() on first use; because it wraps that list, row positions
     * in the view and indexes into mSmtps line up.
     */
    private SmtpListViewAdapter getViewAdapter() {
        if (mViewAdapter == null) {
            mViewAdapter = new SmtpListViewAdapter(getActivity(), getSmtps());
        }
        return mViewAdapter;
    }

    /**
     * Clearing both caches before setListAdapter forces a fresh database read, so rows that were
     * added, deleted or edited show up; it runs after each change made here and on every resume.
     */
    private void dataBind() {
        mSmtps = null;
        mViewAdapter = null;
        setListAdapter(getViewAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinding here picks up changes made in SmtpEditActivity once the user comes back to
        // this list.
        dataBind();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the add action appears.
        setHasOptionsMenu(true);

        dataBind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The default ListFragment layout holds its ListView under android.R.id.list; registering
        // it makes a long press call onCreateContextMenu.
        ListView list = (ListView)view.findViewById(android.R.id.list);
        registerForContextMenu(list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the checked row only when an earlier onSaveInstanceState wrote one.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        Intent detailIntent = new Intent(getActivity(), SmtpEditActivity.class);
        // The adapter's getItemId returns the connection's database id, so this id names the row
        // SmtpEditActivity should load.
        detailIntent.putExtra("id", id);
        startActivity(detailIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when nothing is checked, so a later restore leaves the list with no checked row.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * INVALID_POSITION unchecks the row that was checked before, and any other value checks that
     * row; in both cases the field records the new value.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.smtp_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true for the handled add item; any other id falls through to the base class,
        // and its answer is returned instead.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_smtp_add:
                addSmtp();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // info.position is the row index, which equals the index into mSmtps because the adapter
        // is built over that list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        SmtpConnection smtp = getSmtps().get(info.position);

        menu.setHeaderTitle(smtp.getName());
        menu.add(Menu.NONE, CONTEXT_MENU_EDIT, Menu.NONE, "Edit");
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, "Delete");
        menu.add(Menu.NONE, CONTEXT_MENU_DUPLICATE, Menu.NONE, "Duplicate");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index from the menu info picks the connection out of the same cached list the
        // adapter shows.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        SmtpConnection smtp = getSmtps().get(info.position);
        switch (item.getItemId()) {
            case CONTEXT_MENU_EDIT:
                Intent editIntent = new Intent(getActivity(), SmtpEditActivity.class);
                // Cast to long so the extra is stored with the same type as the id sent by
                // onListItemClick.
                editIntent.putExtra("id", (long)smtp.getId());
                startActivity(editIntent);
                break;
            case CONTEXT_MENU_DELETE:
                DataHelper deleteHelper = new DataHelper(getActivity());
                // The row is removed from the database first, then dataBind reloads the list so
                // the deleted entry disappears.
                deleteHelper.deleteSmtp(smtp.getId());
                deleteHelper.closeDatabase();
                dataBind();
                break;
            case CONTEXT_MENU_DUPLICATE:
                DataHelper dh = new DataHelper(getActivity());
                SmtpConnection newSmtp = smtp.getCopy();
                // Tries numeric suffixes from 1 upward until a name is unused: copying "Work" when
                // "Work 1" exists but "Work 2" does not yields "Work 2".
                int nameCounter = 1;
                String newName = smtp.getName() + " " + Integer.toString(nameCounter);
                while (dh.smtpNameExists(newName)) {
                    nameCounter++;
                    newName = smtp.getName() + " " + Integer.toString(nameCounter);
                }
                newSmtp.setName(newName);

                // The copy is inserted as a new row, then the list is reloaded so that it shows.
                dh.insertSmtp(newSmtp);
                dh.closeDatabase();
                dataBind();
                break;
            default:
                // Reached only for ids other than the three added in onCreateContextMenu.
                Toast.makeText(getActivity(), "Unknown menu item", Toast.LENGTH_SHORT).show();
                break;
        }

        // The item is reported as handled in every case, including the unknown-item toast.
        return true;
    }

    /**
     * Builds the chooser from the Google accounts on the device followed by the Custom entry, so
     * the chooser is never empty, even on a device with no accounts.
     */
    private void addSmtp() {
        Utils.LogInfo("addSmtp");

        List<String> gUsernameList = new ArrayList<String>();
        AccountManager manager = AccountManager.get(getActivity());
        Account[] accounts = manager.getAccountsByType("com.google"); //Gets Google account user
        gUsernameList.clear();

        for (Account account : accounts) {
            gUsernameList.add(account.name);
        }

        gUsernameList.add(mCustomSmtpText);

        new MaterialDialog.Builder(getActivity())
                .title("Choose an account")
                .items(gUsernameList.toArray(new String[gUsernameList.size()]))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Matching is by the displayed text, so the Custom entry is recognised by
                        // its label and not by its index.
                        if (text.toString().equals(mCustomSmtpText)) {
                            Intent iAdd = new Intent(getActivity(), SmtpEditActivity.class);
                            // Sends id 0 and not a stored row id, since no connection exists yet
                            // for manual setup.
                            iAdd.putExtra("id", 0);
                            startActivity(iAdd);
                        } else {
                            // Configure Google smtp
                            if (Utils.hasDataConnection(getActivity())) {
                                // The token request needs both a network connection and Play
                                // services; if either is missing, an error dialog is shown
                                // instead.
                                if (isGooglePlayServicesAvailable()) {
                                    // Kept in a field because both the GoogleOAuth task and
                                    // onActivityResult read it later, including after a sign-in
                                    // activity returns.
                                    mAccountName = text.toString();
                                    new GoogleOAuth().execute(mAccountName);
                                }
                                else {
                                    Utils.showErrorDialog(getActivity(), "An unknown error occurred.");
                                }
                            }
                            else {
                                Utils.showErrorDialog(getActivity(), "No network connection available. Please connect to a network and try again.");
                            }
                        }

                        // The dialog is dismissed after every choice, whichever branch ran.
                        dialog.dismiss();
                    }
                }).negativeText("Cancel").show();
    }

    /**
     * Account picked last in the chooser; it is set before each GoogleOAuth run and reused by
     * onActivityResult to retry the token request.
     */
    private String mAccountName;

    /** Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean isGooglePlayServicesAvailable() {
        Utils.LogInfo("isGooglePlayServicesAvailable");

        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // A user-recoverable code shows the Play services dialog tied to
        // REQUEST_CODE_RECOVER_PLAY_SERVICES, and any other failure shows a plain error; both
        // return false, so no token is requested.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            } else {
                Utils.showErrorDialog(getActivity(), "This device is not supported.");
            }
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Request codes passed to the recovery dialog and to startActivityForResult; onActivityResult
     * acts only on REQUEST_CODE_AUTH_SIGN_IN.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    static final int REQUEST_CODE_AUTH_SIGN_IN = 2013;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.LogInfo("onActivityResult. resultCode=" + resultCode);

        Activity activity = getActivity();

        // Only a successful sign-in result reruns the token request; a cancelled result or the
        // Play services recovery code does nothing, so the user must pick the account again.
        if (resultCode == Activity.RESULT_OK) {
            Utils.LogInfo("RESULT_OK. requestCode=" + requestCode);

            switch (requestCode) {
                case REQUEST_CODE_AUTH_SIGN_IN:
                    new GoogleOAuth().execute(mAccountName);
                    break;
            }
        }
    }

    /**
     * Runs the token request and the database insert off the main thread. The result string is
     * "OK" on success or when sign-in has been started, and the exception message otherwise.
     */
    private class GoogleOAuth extends AsyncTask<String, String, String> {

        @Override
        protected void onPostExecute(String result) {
            // Any result other than "OK" is shown in an error dialog; a null exception message
            // also counts as an error.
            if (!"OK".equals(result)) {
                final String msg = result;
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {
                    public void run() {
                        Utils.showErrorDialog(getActivity(), "An error has occurred. Details = " + msg);
                    }
                });
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Utils.LogInfo("doInBackground. Email=" + params[0]);
            String token = "";
            // Scope string handed to GoogleAuthUtil.getToken; the token it returns is stored as
            // the connection's password.
            String AUDIENCE = "oauth2:https://mail.google.com/";

            try {
                // getToken blocks on network work, which is why it runs in doInBackground; it
                // throws UserRecoverableAuthException when the user must first grant access.
                token = GoogleAuthUtil.getToken(getActivity(), params[0], AUDIENCE);

                // Account exists. Add smtp
                DataHelper dh = new DataHelper(getActivity());
                SmtpConnection newSmtp = new SmtpConnection();
                int nameCounter = 0;
                String newName = mAccountName;
                while (dh.smtpNameExists(newName)) {
                    nameCounter++;
                    newName = mAccountName + " " + Integer.toString(nameCounter);
                }
                newSmtp.setName(newName);
                // Fixed Gmail SMTP host and port 587. The account serves as both sender address
                // and user name, and the OAuth flag is set alongside the token stored as the
                // password.
                newSmtp.setHost("smtp.gmail.com");
                newSmtp.setPort(587);
                newSmtp.setEmailAddress(mAccountName);
                newSmtp.setUserName(mAccountName);
                newSmtp.setPassword(token);
                newSmtp.setIsOAuth(true);
                // The new row's id is passed to SmtpEditActivity so the user can review the
                // generated settings.
                long newSmtpId = dh.insertSmtp(newSmtp);
                dh.closeDatabase();

                Intent iAdd = new Intent(getActivity(), SmtpEditActivity.class);
                iAdd.putExtra("id", newSmtpId);
                startActivity(iAdd);

            } catch (GooglePlayServicesAvailabilityException playEx) {
                Utils.LogError("GooglePlayServicesAvailabilityException", playEx);
                return playEx.getMessage();
            } catch (IOException transientEx) {
                // network or server error
                Utils.LogError("IOException", transientEx);
                return transientEx.getMessage();
            } catch (UserRecoverableAuthException e) {
                // The intent asks the user to grant access, and its result comes back through
                // onActivityResult with REQUEST_CODE_AUTH_SIGN_IN, which runs this task again; no
                // message is returned here, so execution reaches the final "OK".
                startActivityForResult(e.getIntent(), REQUEST_CODE_AUTH_SIGN_IN);
                Utils.LogInfo("AuthException=" + e.getMessage());
            } catch (GoogleAuthException authEx) {
                Utils.LogError("GoogleAuthException", authEx);
                return authEx.getMessage();
            } catch (final Exception e) {
                // Any other exception also returns its message, for onPostExecute to report.
                Utils.LogError("GoogleAuthException", e);
                return e.getMessage();
            }

            return "OK";
        }
    }
}
