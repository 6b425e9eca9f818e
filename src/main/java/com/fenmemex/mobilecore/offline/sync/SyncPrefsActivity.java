package com.fenmemex.mobilecore.offline.sync;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.offline.DelayedSubmitReceiver;

/**
 * Offline sync settings: how often stored items are synced, whether all their attachments are
 * stored, and whether the outbox is sent as soon as the network is there. The offline hub shows
 * the fragment as its last tab; the activity shows it on its own.
 */
public class SyncPrefsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DataSyncPreferenceFragment())
                    .commit();
        }
    }

    public static class DataSyncPreferenceFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_data_sync, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Runs after the new value is stored, so SyncUtils reads the new frequency. Turning on
         * "store all attachments" stamps the time, so items saved before it get their attachments
         * on their next sync (FormSaver.shouldUpdateAttachments). Sending the outbox
         * automatically schedules the send job for what is queued; turning it off cancels the job.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("sync_frequency".equals(key)) {
                SyncUtils.updatePeriodicSync(requireContext());
            } else if ("sync_store_all_attachments".equals(key) && prefs.getBoolean(key, false)) {
                prefs.edit().putLong("sync_store_attachments_turned_on", System.currentTimeMillis()).apply();
            } else if ("sync_outbox_automatically".equals(key)) {
                if (prefs.getBoolean(key, true)) {
                    DelayedSubmitReceiver.enableReceiver();
                } else {
                    DelayedSubmitReceiver.disableReceiver();
                }
            }
        }
    }
}
