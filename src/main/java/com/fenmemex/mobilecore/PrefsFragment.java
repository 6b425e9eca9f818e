/*
 * Builds the settings screen from R.xml.prefs inside an extra layout and wires preferences to
 * their actions: license and link pages, web forms, the preferred browser, copying the client
 * version, fingerprint login and text scanner languages. The web forms option depends on browser
 * login mode. checkWebFormsOptionSetCorrectly runs on resume and after a browser login, and turns
 * the option off when that mode is not active. From onCreatePreferences until onDestroy, the
 * fragment listens to shared preference changes to keep the OCR languages summary current. Static
 * helpers read and write the web forms flag for other code.
 */
package com.fenmemex.mobilecore;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.fenmemex.mobilecore.client.ChromeTabsUtil;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.fingerprint.FingerprintHelper;
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;
import com.fenmemex.mobilecore.ocr.LanguagesFragment;
import com.fenmemex.mobilecore.ocr.LanguagesViewModel;

public class PrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view made by the base class is placed inside prefs_layout, so that layout
        // surrounds the preferences.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.prefs_layout, null);
        v.addView(view);
        return v;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.prefs, s);
        setHasOptionsMenu(true);

        findPreference("show_license_info").setOnPreferenceClickListener(preference -> {
            // Shows the license text in the main content area, with a back stack entry so that
            // back returns to the settings.
            Fragment fragment = new TextLicenseFragment();
            fragment.setRetainInstance(true);
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_fragment, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            return true;
        });

        // Shared by both link preferences; each one opens the intent from its own preference
        // definition.
        Preference.OnPreferenceClickListener openUrlListener = preference -> {
            OpenURLBehaviour.open(getContext(), preference.getIntent());
            return true;
        };
        findPreference("show_privacy_policy").setOnPreferenceClickListener(openUrlListener);
        findPreference("responsive_info").setOnPreferenceClickListener(openUrlListener);

        // Native form options can only be used while web forms are off.
        findPreference("native_forms").setEnabled(useNativeForms(getActivity()));
        findPreference("use_web_forms").setOnPreferenceChangeListener((preference, useWebForms) -> {
            // Turning web forms on outside browser login mode first asks the user to log in
            // through the browser.
            if (useWebForms.equals(true) && !LoginActivity.isBrowserMode(getContext())) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.login_with_browser)
                        .setMessage(R.string.login_via_browser_request)
                        .setPositiveButton(android.R.string.ok,
                                                   (dialog, which) -> {
                            setUseWebForms(getContext(), true);
                            ((TwoStatePreference) preference).setChecked(true);
                            onUseWebFormsValueChanged(true);
                            // When the browser login finishes, the check undoes the option if
                            // browser mode still is not active.
                            LoginActivity.startBrowserLogin(getContext(), NetInteract.getInstance().getHost(),
                                                            () -> PrefsFragment.this.checkWebFormsOptionSetCorrectly());
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Returning false leaves the checkbox unchanged; on OK the value is written and the
                // checkbox is set.
                return false;
            } else {
                // Turning the option off, or on while already in browser mode, is accepted at
                // once.
                onUseWebFormsValueChanged(useWebForms);
                return true;
            }
        });

        setUpPreferredBrowserSummary();
        findPreference("preferred_browser").setOnPreferenceClickListener(preference -> {
            // The starting package is kept so that a change of browser can be detected after the
            // choice.
            final String initPackage = ChromeTabsUtil.getPreferredPackage(getContext());
            ChromeTabsUtil.choosePreferredPackage(getContext(), packageName -> {
                setUpPreferredBrowserSummary();
                // Picking a different browser while in browser login mode starts a new browser
                // login with it. The second callback does nothing.
                if (!packageName.equals(initPackage) && LoginActivity.isBrowserMode(getContext()))
                    LoginActivity.startBrowserLogin(getContext(), NetInteract.getInstance().getHost());
            }, () -> {
            });
            return false;
        });
        findPreference("client_version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Copies the same text that is shown as the version summary.
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("client version", getClientSummary());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        setUpFingerPrintPref();


        findPreference("native_forms").setEnabled(useNativeForms(getActivity()));
        findPreference("use_text_scanner").setOnPreferenceChangeListener((preference, scan) -> onScanTextValueChanged(scan));

        Preference manageLanguagesPref = findPreference("text_scanner_languages");
        manageLanguagesPref.setOnPreferenceClickListener(preference -> {
            openOCRLanguagesFragment();

            return true;
        });
        // Registered here and removed in onDestroy; it refreshes the languages summary when the
        // checked languages change.
        getPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        updateLanguagesSummary();

        // The languages entry is shown only while text scanning is on.
        manageLanguagesPref.setVisible(getPreferences(getContext()).getBoolean("use_text_scanner", false));
    }

    /**
     * Hides the fingerprint option and its parent on devices without fingerprint support, and
     * disables it outside password login mode. Otherwise it checks each change.
     */
    private void setUpFingerPrintPref() {
        Preference pref = findPreference("use_fingerprint");
        if (!FingerprintHelper.isFingerprintCompatible(getContext())) {
            pref.getParent().setVisible(false);
            pref.setVisible(false);
        } else {
            if (!LoginActivity.isPasswordMode(getContext())) {
                //TODO tooltip that the pref is only for password mode.
                pref.setEnabled(false);
            } else {
                pref.setOnPreferenceChangeListener((preference, value) -> {
                    if (value.equals(true)) {
                        // Turning the option on needs FingerprintHelper.canSavePassword and
                        // password mode. If either is missing, the change is refused and a button
                        // leads to the security settings.
                        if (!FingerprintHelper.canSavePassword(getContext()) || !LoginActivity.isPasswordMode(getContext())) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.no_fingerprints)
                                    .setMessage(R.string.no_fingerprints_msg)
                                    .setPositiveButton(R.string.go_to_settings, (dialog, which) -> startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)))
                                    .show();
                            return false;
                        } else {
                            // Stores the password through NetInteract and accepts the change.
                            NetInteract.getInstance().savePasswordUsingFingerprint(getContext());
                            return true;
                        }
                    } else {
                        // Turning the option off removes the stored password.
                        FingerprintHelper.Companion.removePassword(getContext());
                        return true;
                    }
                });
            }
        }
    }

    private void setUpPreferredBrowserSummary() {
        Pair<String, Drawable> info = ChromeTabsUtil.getPreferredPackageInfo(getContext());
        Preference pref = findPreference("preferred_browser");
        // Line breaks in the browser name become spaces so that the summary stays on one line.
        pref.setSummary(info.first.replace('\n', ' '));
        pref.setIcon(info.second);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ExtensionsKt.setUpToolbar(this, false);
        // Summaries are set here, once the activity exists, because getVersion reads the package
        // manager through getActivity.
        findPreference("client_version").setSummary(getClientSummary());
        findPreference("connected_to").setSummary(getServerSummary());

        Log.d("Version", getVersion() + " " + getBuildInfo());
    }

    private String getClientSummary() {
        return getVersion() + " build " + getBuildInfo();
    }

    private String getServerSummary() {
        // Shows the host, then " v" and the stored server version, which is empty when none has
        // been stored.
        return NetInteract.getInstance().getHost() + " v" + getPreferences(getContext()).getString("server_version", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button pops the back stack and is reported as handled even when
            // there is no fragment manager.
            case android.R.id.home:
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Returns the installed versionName, or an empty string when the package is not found.
	 */
	private String getVersion() {
        String version;
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("NavigationDrawer", "getBuildInfo", e);
			version = "";
		}

        return version;
    }

    private String getBuildInfo() {
        // Fixed build label shown after the version.
        return "201215.0924";
    }

    /**
     * Native forms are the inverse of the web forms flag, which defaults to false.
     */
    public static boolean useNativeForms(Context context) {
        return !useWebForms(context);
    }

    public static boolean useWebForms(Context context) {
        return getPreferences(context).getBoolean("use_web_forms", false);
    }

    public static void setUseWebForms(Context context, boolean useWeb) {
        // apply updates the in-memory value at once and writes to disk in the background, so reads
        // right afterwards already see the new flag.
        getPreferences(context).edit().putBoolean("use_web_forms", useWeb).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on every resume, because the login mode can change while this screen is not
        // showing.
        checkWebFormsOptionSetCorrectly();
    }

    @Override
    public void onDestroy() {
        getPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void checkWebFormsOptionSetCorrectly() {
        // Web forms need browser login mode, so outside it the flag, the checkbox and the native
        // forms option are all reset.
        if (useWebForms(getContext()) && !LoginActivity.isBrowserMode(getContext())) {
            setUseWebForms(getContext(), false);
            ((TwoStatePreference) findPreference("use_web_forms")).setChecked(false);
            onUseWebFormsValueChanged(false);
        }
    }

    public void onUseWebFormsValueChanged(Object value) {
        // Also reports the value under the key web_forms through NetInteract.
        findPreference("native_forms").setEnabled(!value.equals(true));
        NetInteract.setBooleeanToCrashlytics("web_forms", value.equals(true));
    }

    public boolean onScanTextValueChanged(Object value) {
        // Always accepts the change, shows the languages entry only when scanning is on, and may
        // prompt for languages.
        findPreference("text_scanner_languages").setVisible(value.equals(true));
        showLanguagesDialogIfNeeded(value);

        return true;
    }

    private void openOCRLanguagesFragment() {
        Fragment fragment = LanguagesFragment.newInstance();
        // Replaces the whole activity content rather than content_fragment, so the languages
        // screen covers the settings.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void updateLanguagesSummary() {
        Context context = getContext();
        // getContext is null when the fragment is detached, and the summary is then left
        // unchanged.
        if (context != null) {
            final String checkedLanguages = LanguagesViewModel.Companion.getCheckedLanguages(getPreferences(context));
            // Shows the checked languages, or the default hint text when none is checked.
            if (!checkedLanguages.isEmpty()) {
                findPreference("text_scanner_languages").setSummary(checkedLanguages);
            } else {
                findPreference("text_scanner_languages").setSummary(R.string.manage_ocr_languages_summary);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the languages key matters here; other keys are handled by the listeners on their
        // preferences.
        if ("text_scanner_languages".equals(key)) {
            updateLanguagesSummary();
        }
    }

    private void showLanguagesDialogIfNeeded(Object value) {
        Context context = getContext();
        if (context != null) {
            // Turning scanning on while no language is checked offers to open the languages
            // screen.
            if (value.equals(true) && LanguagesViewModel.Companion.getCheckedLanguages(getPreferences(context)).isEmpty()) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.ocr_no_languages_warning_title)
                        .setMessage(R.string.ocr_no_languages_warning_message)
                        .setPositiveButton(R.string.ocr_no_languages_warning_action,
                                (dialog, which) -> openOCRLanguagesFragment())
                        .show();
            }
        }
    }
}
