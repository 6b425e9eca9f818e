/*
 * Hosts the main screen: a navigation drawer plus one content fragment chosen from the launching
 * intent or a later one. While the user is logged out, onResume sends them to LoginActivity with
 * the original intent and host. The login result either drives performTransition or finishes the
 * activity. performTransition turns deep links, pending offline forms or a plain launch into a
 * fragment replacement. Fingerprint snackbar flags are kept on the activity's intent so the
 * message can reappear after a theme change recreates the activity.
 */
package com.fenmemex.mobilecore;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jaredrummler.cyanea.Cyanea;
import com.jaredrummler.cyanea.app.CyaneaAppCompatActivity;
import com.jaredrummler.cyanea.inflator.CyaneaViewProcessor;
import com.fenmemex.mobilecore.client.ChromeTabsUtil;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RetryableAsyncTask;
import com.fenmemex.mobilecore.client.UrlParser;
import com.fenmemex.mobilecore.client.fingerprint.FingerprintHelper;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour;
import com.fenmemex.mobilecore.homescreen.NavigationDrawer;
import com.fenmemex.mobilecore.homescreen.NavigationDrawerHolder;
import com.fenmemex.mobilecore.offline.db.PendingForm;
import com.fenmemex.mobilecore.offline.sync.SyncUtils;
import com.fenmemex.mobilecore.themes.CyaneaToolbarViewProcessor;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("CanBeFinal")
public class MainActivity extends CyaneaAppCompatActivity implements NavigationDrawerHolder, Cyanea.ThemeModifiedListener {
    /**
     * Extra key under which the launching intent is handed to LoginActivity.
     */
    static final String ORIGINAL_INTENT = "original_intent";
    public static final boolean SHOW_LOADING_TIME = false;
    public static final int LOGIN_REQUEST_CODE = 1;
    static final String THEME_MODIFIED = "theme_modified";
    static final String SHOW_FINGERPRINT_MSG = "show_finger_msg";

    private NavigationDrawer navigationDrawer;

    public MainActivity() {
        super();
        // The drawer comes from the app-wide navigation helper at construction, so it exists
        // before onCreate wires it to the layout.
        navigationDrawer = RunningApp.getNavigationHelper().createNavigationDrawer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        navigationDrawer.onCreateView(findViewById(R.id.drawer_layout));
        navigationDrawer.onActivityCreated(this, savedInstanceState);

        // Only a fresh start routes the launching intent. After recreation the fragment manager
        // restores the content fragment, and only the fingerprint message may need showing again.
        if (savedInstanceState == null) {
            if (NetInteract.getInstance().isLogedIn()) {
                // When logged out, routing is skipped here; onResume starts login, and the result
                // reaches performTransition.
                SyncUtils.createSyncAccountIfNeeded(this);
                performTransition(getIntent());
            }
        } else {
            if (showFingerprintDialogAfterThemeUpdate(getIntent())) {
                FingerprintHelper.showSnackBar(findViewById(android.R.id.content));
                // Clearing the flag makes the snackbar return once per theme change rather than on
                // every recreation.
                getIntent().removeExtra(THEME_MODIFIED);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Start login activity if not logged in
        if (!NetInteract.getInstance().isLogedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            Uri uri = getIntent().getData();
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && uri != null) {
                String scheme = uri.getScheme();
                if (!"sbmmobile".equals(scheme) && !"srcmobile".equals(scheme)) {
                    scheme += "://";
                } else {
                    scheme = NetInteract.getInstance().getCurrentScheme();
                }

                intent.putExtra("host", scheme + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : ""));
                intent.putExtra(ORIGINAL_INTENT, getIntent());
            }
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NetInteract.getInstance().isLogedIn()) {
            performTransition(intent);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST_CODE) {
            // On success the intent returned by login is routed, not the launching one; any other
            // result finishes this activity.
            if (resultCode == RESULT_OK) {
                performTransition(data);
            } else {
                finish();
            }
        }
    }

    private void performTransition(Intent intent) {
        Fragment fragment;
        String tag = "form";
        // "fresh" defaults to true and is set to false here, so the same view intent is routed
        // only once even if it is delivered again.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getBooleanExtra("fresh", true)) {
            intent.putExtra("fresh", false);
            Uri uri = intent.getData();
            UrlParser urlParser = UrlParser.process(uri);
            if (urlParser.canOpenInternaly()) {
                fragment = urlParser.getFragment();
                // Web forms go through ChromeTabsUtil.launchWebForm. The home fragment replaces
                // the form fragment only if that launch succeeds; otherwise the form opens in-app.
                if (fragment instanceof FormFragment) {
                    // present web form in ChromeTab only
                    String url = uri.toString();
                    if (ChromeTabsUtil.launchWebForm(this, url)) {
                        fragment = RunningApp.getNavigationHelper().getHomeFragment();
                    }
                } else {
                    tag = null;
                }
            } else {
                // Links the app cannot open are handed to OpenURLBehaviour with the parser's
                // intent, and the home screen is shown underneath.
                Toast.makeText(this, R.string.unsupported_url_msg, Toast.LENGTH_SHORT).show();
                OpenURLBehaviour.open(this, urlParser.getIntent());
                fragment = RunningApp.getNavigationHelper().getHomeFragment();
                tag = null;
            }
            reportShortcutUsed();
        } else if (intent.hasExtra("pendingFormId")) {
            fragment = new TransitionFormFragment();
            // The pendingFormId extra selects a stored PendingForm, whose prepared bundle becomes
            // the fragment arguments.
            Bundle args = PendingForm.prepareBundle(intent.getExtras().getLong("pendingFormId"));
            fragment.setArguments(args);
        } else {
            fragment = RunningApp.getNavigationHelper().getHomeFragment();
            tag = null;
        }

        fragment.setRetainInstance(true);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_fragment, fragment, tag);
        // The first fragment is not put on the back stack, so back from it leaves the activity,
        // while later transitions can be undone.
        if (getSupportFragmentManager().findFragmentById(R.id.content_fragment) != null) {
            ft.addToBackStack(null);
        }
        // Allowing state loss lets the commit go through from onActivityResult or onNewIntent,
        // which may run after the state was saved.
        ft.commitAllowingStateLoss();

        if (showFingerprintDialog(intent)) {
            // Copying the flag onto the activity's own intent keeps it available to
            // onThemeModified and to recreation.
            getIntent().putExtra(SHOW_FINGERPRINT_MSG, true);
            FingerprintHelper.showSnackBar(findViewById(android.R.id.content));
        }
    }

    @Override
    public void onThemeModified() {
        // Marks the intent only when the fingerprint message applies, so onCreate shows it again
        // after the theme-driven recreation.
        if (showFingerprintDialog(getIntent())) {
            getIntent().putExtra(THEME_MODIFIED, true);
        }
    }

    private void reportShortcutUsed() {
        // ShortcutManager exists from API 25. The link id is read from the activity's own intent,
        // not from the intent being routed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (getIntent().hasExtra("link_id")) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                if (shortcutManager != null) {
                    shortcutManager.reportShortcutUsed(getIntent().getStringExtra("link_id"));
                }
            }
        }
    }

    private boolean showFingerprintDialog(Intent intent) {
        return intent != null && intent.getBooleanExtra(SHOW_FINGERPRINT_MSG, false);
    }

    private boolean showFingerprintDialogAfterThemeUpdate(Intent intent) {
        return showFingerprintDialog(intent) && intent.getBooleanExtra(THEME_MODIFIED, false);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press; after that a form fragment handles back
        // itself.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }

        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        if (mainFragment != null && mainFragment instanceof FormFragment) {
            ((FormFragment) mainFragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog that RetryableAsyncTask holds statically before the activity goes
        // away.
        RetryableAsyncTask.dismissDialog();
        super.onDestroy();
    }

    @Override
    public void setUpToolbar(Toolbar toolbar, boolean fromHome) {
        navigationDrawer.setUpToolbar(toolbar, fromHome);
    }

    @Override
    public NavigationDrawer getDrawer() {
        return navigationDrawer;
    }

    @Override
    public int getThemeResId() {
        return R.style.Theme_MyTheme;
    }

    @Override
    public List<CyaneaViewProcessor<? extends View>> getViewProcessors() {
        // Adds the toolbar processor so Cyanea also themes toolbars.
        return Collections.singletonList(new CyaneaToolbarViewProcessor());
    }

    /**
     * Gives the toolbar the theme's own primary colour back before the server palette is dropped.
     */
    public void resetColors() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.cyanea_primary));
        }
    }
}
