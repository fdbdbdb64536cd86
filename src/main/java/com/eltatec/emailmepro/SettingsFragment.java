/*
 * Shows the app's preference screen and keeps each summary line in step with the stored value,
 * while also driving the fail-retry background service from those values. Summaries are refreshed
 * on resume and then, while visible, through the shared-preference change listener registered in
 * onResume and removed in onPause. Click handlers clear the separate "defaults" preferences, run a
 * backup, or run a restore; the restore also restarts the schedule and fail-retry services.
 */
package com.eltatec.emailmepro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.eltatec.emailmepro.common.BackupManager;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.schedule.FailRetryService;
import com.eltatec.emailmepro.schedule.ScheduleService;
import com.github.machinarius.preferencefragment.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Lookups use these strings, so each must equal a key in the preferences XML resource.
     */
    public static final String KEY_PREF_ON_TEMPLATE_CLICK = "prefOnTemplateClick";
    /**
     * The stored key is "prefEmailApp"; the constant's name differs from the value it holds.
     */
    public static final String KEY_PREF_CLEAR_DEFAULTS = "prefEmailApp";
    public static final String KEY_PREF_ENABLE_FAIL_RETRY = "prefEnableFailRetry";
    public static final String KEY_PREF_FAIL_RETRY_DELAY = "prefFailRetryDelay";
    public static final String KEY_PREF_FAIL_RETRY_MAX = "prefFailRetryMax";
    public static final String KEY_PREF_BACKUP = "prefBackup";
    public static final String KEY_PREF_RESTORE = "prefRestore";

    private ListPreference prefOnTemplateClick;
    private Preference prefEmailApp;
    private CheckBoxPreference prefEnableFailRetry;
    private EditTextPreference prefFailRetryDelay;
    private EditTextPreference prefFailRetryMax;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Casts assume each key is declared with the matching preference type in the XML; a
        // mismatch throws ClassCastException here.
        prefOnTemplateClick = (ListPreference) getPreferenceScreen().findPreference(KEY_PREF_ON_TEMPLATE_CLICK);
        prefEmailApp = getPreferenceScreen().findPreference(KEY_PREF_CLEAR_DEFAULTS);
        prefEnableFailRetry = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_PREF_ENABLE_FAIL_RETRY);
        prefFailRetryDelay = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PREF_FAIL_RETRY_DELAY);
        prefFailRetryMax = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PREF_FAIL_RETRY_MAX);

        getPreferenceScreen().findPreference(KEY_PREF_CLEAR_DEFAULTS)
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Clears the "defaults" file, which is separate from the default shared
                        // preferences holding the settings on this screen.
                        SharedPreferences prefs = getActivity()
                                .getSharedPreferences("defaults", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.clear();
                        editor.commit();
                        Toast.makeText(getActivity(), "Your defaults were successfully cleared"
                                , Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

        findPreference(KEY_PREF_BACKUP)
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String result = BackupManager.backup();
                        // Success is detected by exact string equality with the text BackupManager
                        // returns; any other string is shown as an error message.
                        if (result.equals("Backup successful")) {
                            Utils.showOkDialog(getActivity(), "Backup", "Your data was successfully backed up");
                        } else {
                            Utils.showErrorDialog(getActivity(), result);
                        }
                        return true;
                    }
                });

        findPreference(KEY_PREF_RESTORE)
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String result = BackupManager.restore();
                        if (result.equals("Restore successful")) {
                            Utils.showOkDialog(getActivity(), "Restore", "Your data was successfully restored");
                        } else {
                            Utils.showErrorDialog(getActivity(), result);
                        }

                        // start service
                        ScheduleService.startScheduleService(getActivity());
                        FailRetryService.startFailRetryService(getActivity(), true);
                        return true;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh summaries and listen for key changes
        setOnTemplateClickSummary();
        setEnableFailRetrySummary();
        setFailRetryDelaySummary();
        setFailRetryMaxSummary();
        // Registered only between onResume and onPause, so changes made while the screen is hidden
        // are caught by the refresh above instead.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop listening for key changes
        PreferenceManager.getDefaultSharedPreferences(getActivity()).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here, such as the backup and restore entries, are ignored.
        if (key.equals(KEY_PREF_ON_TEMPLATE_CLICK)) {
            setOnTemplateClickSummary();
        } else if (key.equals(KEY_PREF_ENABLE_FAIL_RETRY)) {
            setEnableFailRetrySummary();
        } else if (key.equals(KEY_PREF_FAIL_RETRY_DELAY)) {
            setFailRetryDelaySummary();
        } else if (key.equals(KEY_PREF_FAIL_RETRY_MAX)) {
            setFailRetryMaxSummary();
        }
    }

    private void setEnableFailRetrySummary() {
        // An unset value counts as enabled, matching the default true.
        Boolean enableFailRetry = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getBoolean(KEY_PREF_ENABLE_FAIL_RETRY, true);
        if (enableFailRetry) {
            prefEnableFailRetry.setSummary("Retry to send failed auto send emails");

            // Each call starts or stops the service, so this runs on every resume as well as on
            // every toggle.
            FailRetryService.startFailRetryService(getActivity(), true);
        } else {
            prefEnableFailRetry.setSummary("Don't retry to send failed auto send emails");

            FailRetryService.stopFailRetryService(getActivity());
        }

        // Delay and maximum are editable only while retrying is enabled.
        prefFailRetryDelay.setEnabled(enableFailRetry);
        prefFailRetryMax.setEnabled(enableFailRetry);
    }

    private void setFailRetryDelaySummary() {
        String failRetryDelay = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString(KEY_PREF_FAIL_RETRY_DELAY, "10");
        if (failRetryDelay.equals("1")) {
            prefFailRetryDelay.setSummary("Retry every minute");
        } else {
            prefFailRetryDelay.setSummary("Retry every " + failRetryDelay + " minutes");
        }

        FailRetryService.startFailRetryService(getActivity(), true);
    }

    private void setFailRetryMaxSummary() {
        String failRetryMax = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString(KEY_PREF_FAIL_RETRY_MAX, "10");
        // Example: "3" gives "Retry 3 times"; the "1" case avoids the plural.
        if (failRetryMax.equals("1")) {
            prefFailRetryMax.setSummary("Retry 1 time");
        } else {
            prefFailRetryMax.setSummary("Retry " + failRetryMax + " times");
        }
    }

    private void setOnTemplateClickSummary() {
        String onTemplateClick = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString(KEY_PREF_ON_TEMPLATE_CLICK, "Launch");
        if (onTemplateClick.equals("Edit"))
            prefOnTemplateClick.setSummary("Edit template");
        else
            prefOnTemplateClick.setSummary("Launch template using my email app");
    }
}
