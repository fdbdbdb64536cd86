/*
 * Runs a three-page swipeable introduction whose last page either skips setup or signs in with a
 * Google account. Skip stores a sample template and opens MainActivity. Sign-in first checks the
 * network and Google Play services, then picks an account: automatically if there is exactly one,
 * otherwise from a dialog. GoogleOAuth then fetches an OAuth2 token in the background and stores
 * an OAuth SMTP connection plus a sample template linked to it. It then opens MainActivity and
 * finishes this activity. When the user must grant consent, the consent screen returns through
 * onActivityResult, which reruns GoogleOAuth for the stored account name.
 */
package com.eltatec.emailmepro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends ActionBarActivity {

    IntroCollectionPagerAdapter mIntroCollectionPagerAdapter;

    ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Uses the support fragment manager because the adapter and its fragments come from the v4
        // support library.
        mIntroCollectionPagerAdapter = new IntroCollectionPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mIntroCollectionPagerAdapter);
    }

    /**
     * Builds a new IntroObjectFragment for each position and hands it the page to draw through its
     * arguments bundle.
     */
    public static class IntroCollectionPagerAdapter extends FragmentStatePagerAdapter {
        public IntroCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new IntroObjectFragment();
            Bundle args = new Bundle();
            // Positions are zero-based but onCreateView switches on 1, 2 and 3, so position 0
            // becomes page 1.
            args.putInt(IntroObjectFragment.ARG_PAGE, i + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of cases in IntroObjectFragment.onCreateView; a position with
            // no case gets a null view.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Gives titles such as "Page 1" for position 0.
            return "Page " + (position + 1);
        }
    }

    /**
     * Inflates one intro page chosen by its ARG_PAGE argument, and on page 3 runs the whole
     * sign-in flow.
     */
    public static class IntroObjectFragment extends Fragment {
        public static final String ARG_PAGE = "page";

        /**
         * Sent with the consent intent from GoogleOAuth and matched in onActivityResult to retry
         * the token fetch.
         */
        static final int REQUEST_CODE_AUTH_SIGN_IN = 2013;
        /**
         * Passed to the Play services error dialog; onActivityResult below acts only on
         * REQUEST_CODE_AUTH_SIGN_IN.
         */
        static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

        /**
         * Static, so every fragment instance sees the value. signInToGoogle sets it before each
         * GoogleOAuth run, and doInBackground and the onActivityResult retry read it from here.
         */
        private static String mAccountName;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = null;
            // Requires the arguments set by IntroCollectionPagerAdapter.getItem; the value runs
            // from 1 to 3.
            int page = getArguments().getInt(ARG_PAGE);
            switch (page) {
                case 1:
                    rootView = inflater.inflate(R.layout.fragment_intro_page1, container, false);
                    break;
                case 2:
                    rootView = inflater.inflate(R.layout.fragment_intro_page2, container, false);
                    break;
                case 3:
                    rootView = inflater.inflate(R.layout.fragment_intro_page3, container, false);
                    Button skipButton = (Button) rootView.findViewById(R.id.intro_page3_skip_button);
                    skipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The database helper is opened, used for one insert and closed before
                            // leaving the screen.
                            DataHelper dh = new DataHelper(getActivity());

                            //Generate a sample template.
                            Template newTemplate = new Template(getActivity());
                            newTemplate.setName("Sample template");
                            newTemplate.setBody("This is a sample template.");
                            dh.insertTemplate(newTemplate);

                            dh.closeDatabase();

                            //Start the main activity.
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            // Finishing removes the intro from the back stack, so Back from
                            // MainActivity does not return here.
                            getActivity().finish();
                        }
                    });
                    SignInButton gSignInButton = (SignInButton) rootView.findViewById(R.id.intro_page3_sign_in_button);
                    gSignInButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Perform some preliminary checks before signing in.
                            if (!Utils.hasDataConnection(getActivity())) {
                                Utils.showErrorDialog(getActivity(), "No network connection available. Please connect to a network and try again.");
                                return;
                            } else if (!isGooglePlayServicesAvailable()) {
                                // The check has shown its own dialog.
                                return;
                            }

                            //Go for it.
                            signInToGoogle();
                        }
                    });
                    gSignInButton.setEnabled(true);
                    break;
                // An unknown page number leaves rootView null.
                default:
                    break;
            }

            return rootView;
        }

        /**
         * Let the user choose an account to sign in to.
         */
        private void signInToGoogle() {
            Utils.LogInfo("signInToGoogle");

            //Fetch a list of the Google accounts for the device.
            List<String> gUsernameList = new ArrayList<String>();
            AccountManager accountManager = AccountManager.get(getActivity());
            // Only accounts of type "com.google" are offered; only their names, the email
            // addresses, are kept.
            Account[] accounts = accountManager.getAccountsByType("com.google");
            gUsernameList.clear();
            for (Account account : accounts) {
                gUsernameList.add(account.name); //This is all we require - the user's gmail address.
            }
            //If there's only one account, use it. This way, we skip the dialog
            if (gUsernameList.size() == 1) {
                mAccountName = gUsernameList.get(0);
                new GoogleOAuth().execute(mAccountName);
            } else {
                //Display a dialog with a selectable list of accounts.
                new MaterialDialog.Builder(getActivity())
                        .title("Choose an account")
                        .items(gUsernameList.toArray(new String[gUsernameList.size()]))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                //Perform some preliminary checks before continuing.
                                if (!Utils.hasDataConnection(getActivity())) {
                                    Utils.showErrorDialog(getActivity(), "No network connection available. Please connect to a network and try again.");
                                } else if (!isGooglePlayServicesAvailable()) {
                                    // The check has shown its own dialog.
                                } else {
                                    //Create a new OAuth object, passing it the email address specified in the chosen account.
                                    mAccountName = text.toString();
                                    new GoogleOAuth().execute(mAccountName);
                                }
                                // The dialog is dismissed in every branch, including the failed
                                // checks.
                                dialog.dismiss();
                            }
                        })
                        .negativeText("Cancel")
                        .show();
            }
        }

        /**
         * Returns true only for ConnectionResult.SUCCESS. Otherwise it shows a dialog before
         * returning false: Play services' own recovery dialog when the error is user-recoverable,
         * else a generic "not supported" message. Callers therefore only need to return.
         */
        private boolean isGooglePlayServicesAvailable() {
            Utils.LogInfo("isGooglePlayServicesAvailable");

            //Check if Google Play services is available.
            int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (connectionStatusCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
                    GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
                } else {
                    Utils.showErrorDialog(getActivity(), "This device is not supported.");
                }
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Utils.LogInfo("onActivityResult. resultCode=" + Integer.toString(resultCode));

            // Branches on resultCode first, so a cancelled or failed result is ignored for every
            // request code.
            switch (resultCode) {
                case MainActivity.RESULT_OK:
                    Utils.LogInfo("RESULT_OK. requestCode=" + Integer.toString(requestCode));
                    switch (requestCode) {
                        case REQUEST_CODE_AUTH_SIGN_IN:
                            //Recall the OAuth flow.
                            new GoogleOAuth().execute(mAccountName);
                            break;
                    }
                    break;
            }
        }

        /**
         * Takes the account email as its single parameter. It returns "OK" on success, or after
         * launching the consent screen. Otherwise it returns an exception message, which
         * onPostExecute shows.
         */
        private class GoogleOAuth extends AsyncTask<String, String, String> {
            @Override
            protected void onPostExecute(String result) {
                // Any string other than "OK" is treated as an error, including a null exception
                // message.
                if (!"OK".equals(result)) {
                    final String msg = result;
                    // The Handler is created in onPostExecute on the main thread, so the dialog is
                    // posted to the main looper.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showErrorDialog(getActivity(), msg);
                        }
                    });
                }
            }

            @Override
            protected String doInBackground(String... userEmail) {
                Utils.LogInfo("doInBackground");
                String accessToken;
                try {
                    // Requests a token for the full Gmail scope. The token later replaces the SMTP
                    // password.
                    accessToken = GoogleAuthUtil.getToken(getActivity(), userEmail[0], "oauth2:https://mail.google.com/");

                    //At this point, we have the access token. Now insert the SMTP records.
                    DataHelper dh = new DataHelper(getActivity());

                    //Generate a SMTP item.
                    SmtpConnection newSmtp = new SmtpConnection();

                    //Find an unused connection name, based on the account name.
                    //The account name is used as both the email address and the user name.
                    int nameCounter = 0;
                    // Searches for an unused connection name. If "name" and "name 1" already
                    // exist, the loop ends at "name 2".
                    String newName = mAccountName;
                    while (dh.smtpNameExists(newName)) {
                        nameCounter++;
                        newName = mAccountName + " " + Integer.toString(nameCounter);
                    }
                    newSmtp.setName(newName);
                    newSmtp.setHost("smtp.gmail.com");
                    newSmtp.setPort(587);
                    newSmtp.setEmailAddress(mAccountName);
                    newSmtp.setUserName(mAccountName);
                    // The OAuth token is stored in the password field; setIsOAuth(true) marks it
                    // as a token, not a password.
                    newSmtp.setPassword(accessToken);
                    newSmtp.setIsOAuth(true);

                    //Commit the new SMTP to the database.
                    long newSmtpId = dh.insertSmtp(newSmtp);

                    //Generate a sample template.
                    Template newTemplate = new Template(getActivity());
                    newTemplate.setSmtpId((int) newSmtpId);
                    newTemplate.setName("Sample template");
                    newTemplate.setAddress(mAccountName);
                    newTemplate.setBody("This is a sample template.");
                    dh.insertTemplate(newTemplate);

                    dh.closeDatabase();

                    //Start the main activity.
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();

                } catch (GooglePlayServicesAvailabilityException playEx) {
                    Utils.LogError("GooglePlayServicesAvailabilityException", playEx);
                    return playEx.getMessage();
                } catch (IOException transientEx) {
                    // Network or server error.
                    Utils.LogError("IOException", transientEx);
                    return transientEx.getMessage();
                } catch (UserRecoverableAuthException userRecoverableException) {
                    // Recoverable exception, typically the user has not granted permission.
                    startActivityForResult(userRecoverableException.getIntent(), REQUEST_CODE_AUTH_SIGN_IN);
                    Utils.LogInfo("AuthException=" + userRecoverableException.getMessage());
                } catch (GoogleAuthException authEx) {
                    // Unrecoverable authentication failure.
                    Utils.LogError("GoogleAuthException", authEx);
                    return authEx.getMessage();
                } catch (Exception e) {
                    Utils.LogError("GoogleAuthException", e);
                    return e.getMessage();
                }
                // Reached after a successful insert and also after a recoverable auth exception.
                return "OK";
            }
        }
    }
}
