/*
 * Drives the app's sign-in screen, which logs in by user name and password, by a client
 * certificate chosen from the system key store, or through a browser tab that calls back into this
 * activity. onCreate wires the fields, restores the host, user name and stored login mode, then
 * startLogIn checks the inputs for the current mode and starts a retryable background NetAT task
 * or the browser flow. The mode is kept in default shared preferences and read back by static
 * helpers. A successful login ends in performTransition, which opens the main screen or returns a
 * result to the calling activity.
 */
package com.fenmemex.mobilecore;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.transition.TransitionManager;

import com.google.android.material.textfield.TextInputLayout;
import com.fenmemex.mobilecore.client.ChromeTabsUtil;
import com.fenmemex.mobilecore.client.MachineListDialogFragment;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RetryableAsyncTask;
import com.fenmemex.mobilecore.client.StringUtil;
import com.fenmemex.mobilecore.client.fingerprint.FingerprintImpl;
import com.fenmemex.mobilecore.client.fingerprint.FingerprintInterface;
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour;
import com.fenmemex.mobilecore.homescreen.NavigationDrawer;
import com.fenmemex.mobilecore.recenthosts.RecentHosts;
import com.fenmemex.mobilecore.recenthosts.RecentHostsAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Also implements the machine-list dialog's listener, so a host picked in that dialog lands in the
 * host field through onMachineClicked.
 */
public class LoginActivity extends AppCompatActivity implements
        MachineListDialogFragment.SetHostListener {

    /**
     * These values are stored as ints under the "login_option" preference, so changing them would
     * misread modes already saved on devices.
     */
    static final int LOGIN_MODE_PASSWORD = 0;
    static final int LOGIN_MODE_CERT = 1;
    static final int LOGIN_MODE_BROWSER = 2;

    /**
     * The layouts are null-checked before use in most places, and errors fall back to the plain
     * TextView when a layout is missing.
     */
    TextInputLayout hostTextInputLayout,usernameTextInputLayout, passwordTextInputLayout;
    TextView usernameTextView, passwordTextView, hostTextView;
    ProgressBar progressBar;
    Button loginButton;
    View logo;
    View moreOptions;
    private View fingerIcon;
    private TextView fingerTextView;


    /**
     * Holds the login in progress; the login button reads it to decide between cancelling and
     * starting a new attempt.
     */
    NetAT task = null;
    /**
     * True only between onResume and onPause; NetAT.isActual reads it so a task is not treated as
     * current while the screen is in the background.
     */
    private boolean isRunning = false;
    protected FingerprintInterface fingerprint=new FingerprintImpl();
    /**
     * Starts as password mode and is replaced in initLoginMode by the stored preference, if there
     * is one.
     */
    @LoginMode private int loginMode=LOGIN_MODE_PASSWORD;

    @SuppressLint("CutPasteId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        usernameTextView = findViewById(R.id.username);
        passwordTextView = findViewById(R.id.password);
        hostTextView = findViewById(R.id.host);
        usernameTextInputLayout = findViewById(R.id.userTextInputLayout);
        passwordTextInputLayout = findViewById(R.id.passwordTextInputLayout);
        hostTextInputLayout = findViewById(R.id.hostTextInputLayout);
        progressBar = findViewById(android.R.id.progress);
        loginButton = findViewById(R.id.login_button);
        moreOptions = findViewById(R.id.login_options);
        fingerIcon = findViewById(R.id.fingerprint_icon);
        fingerTextView = findViewById(R.id.fingerprint_msg);
        // The same button starts and cancels: while a task exists and is not FINISHED it is
        // cancelled and the form is re-enabled; otherwise a new attempt is validated and started.
        loginButton.setOnClickListener(view -> {
            if (task != null && task.getStatus() != NetAT.Status.FINISHED) {
                task.cancel(true);
                task = null;
                onStopLoggingIn();
            } else {
                startLogIn();
            }
        });

        passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Go on the password keyboard acts like pressing the login button.
                if ((actionId == EditorInfo.IME_ACTION_DONE ) ||
                        (actionId == EditorInfo.IME_ACTION_GO)) {
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });
        hostTextView.setOnEditorActionListener((v, actionId, event) -> {
            // In certificate and browser modes the host is the only visible field, so any editor
            // action on it submits the form.
            if (loginMode == LOGIN_MODE_CERT || loginMode == LOGIN_MODE_BROWSER) {
                loginButton.performClick();
                return true;
            }
                return false;
        });

        logo = findViewById(R.id.switch_host);
        // In debug builds the logo cycles through preset hosts and a long press opens the machine
        // list; otherwise it opens a web page.
        if(RunningApp.getNavigationHelper() != null && RunningApp.getNavigationHelper().isDebug()) {
            logo.setOnClickListener(new View.OnClickListener() {
                private final String[] hosts = new String[]{"http://host1.example", "http://host2.example", "http://host3.example", "http://HOST4.example", "http://host5.example:82", "https://cloud.example/", "https://helpdesk.example/", "http://code.example/", "http://test.example/" , checkNull("null","")};
                private int cur = 0;

                @Override
                public void onClick(View v) {
                    // Advances only when the current entry contains the typed text. With the field
                    // showing hosts[0], cur moves to 1 and hosts[1] is shown; an empty field is
                    // contained in every entry, so it also advances.
                    if (hosts[cur].contains(hostTextView.getText().toString())) {
                        cur = (cur + 1) % hosts.length;
                    }
                    hostTextView.setText(hosts[cur]);
                    // Fills a default user name for each preset except the test entry, and only
                    // when the user name field is empty.
                    if (!hosts[cur].equals("http://test.example/") && "".equals(usernameTextView.getText().toString())) {
                        usernameTextView.setText("tester");
                    }
                }
            });
            logo.setOnLongClickListener(v -> {
                MachineListDialogFragment machineListDialogFragment = MachineListDialogFragment.newInstance();
                machineListDialogFragment.show(getSupportFragmentManager(), "dialog");
                return true;
            });
        } else {
            logo.setOnClickListener(v -> new OpenURLBehaviour("https://www.vendor.example/products/sbm/").performAction(v.getContext()));
        }

        View imageView = findViewById(R.id.imageView);
        if(imageView != null) {
            imageView.setOnClickListener(v -> new OpenURLBehaviour("https://www.vendor.example/").performAction(v.getContext()));
        }
        NetInteract instance = NetInteract.getInstance();

        // Must run before the host and user name are read below and before initLoginMode, so that
        // values from managed configuration are applied first.
        setUpManagedConfiguration(instance, (RestrictionsManager) getSystemService(RESTRICTIONS_SERVICE));

        usernameTextView.setText(instance.getUsernameWithDomain());
        String host = instance.getHost();
        // With no saved host, checkNull("null", ...) always returns its fallback, so a demo host
        // is filled, and demo credentials too when no user name is saved.
        if("".equals(host)) {
            host=checkNull("null","http://demo.example/");
            if("".equals(instance.getUsernameWithDomain())){
                usernameTextView.setText(checkNull("null","user1"));
                passwordTextView.setText(checkNull("null","1"));
            }
        }
        hostTextView.setText(host);
        hostTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String inputText = hostTextView.getText().toString();
                // Flags the host only when the field loses focus, is not empty, fails the WEB_URL
                // pattern and has no error already, so an existing message is not overwritten.
                if (hostTextView.getError() == null && !hasFocus && !inputText.isEmpty() && !Patterns.WEB_URL.matcher(inputText).matches()) {
                    if (hostTextInputLayout != null) {
                        hostTextInputLayout.setError(getString(R.string.invalid_server_address));
                    } else {
                        hostTextView.setError(getString(R.string.invalid_server_address));
                    }
                }
            }
        });

        if (getIntent().hasExtra("host")) {
            Bundle bundle = getIntent().getExtras();
            String currentHost = bundle.getString("host");
            // A host passed in the launching intent is accepted only if it contains a dot; it both
            // fills the field and becomes the NetInteract host.
            if (currentHost != null && currentHost.contains(".")){
                hostTextView.setText(currentHost);
                instance.setHost(currentHost);
            }

        }
        ((AutoCompleteTextView) hostTextView).setAdapter(new RecentHostsAdapter(this));
        // Focus goes to the first field that needs input. The password field is skipped when a
        // fingerprint-protected password is stored, since the fingerprint can fill it.
        if ("".equals(hostTextView.getText().toString())) {
            hostTextView.requestFocus();
        } else if ("".equals(usernameTextView.getText().toString())) {
            usernameTextView.requestFocus();
        } else if ("".equals(passwordTextView.getText().toString()) && !fingerprint.isPasswordAvailable(this)) {
            passwordTextView.requestFocus();
        }
        // Called after setUpManagedConfiguration, so a preselected method saved there is picked up
        // here.
        initLoginMode();
        // Only the host is used in certificate and browser modes, so the credential fields are
        // hidden from the start.
        if(loginMode == LOGIN_MODE_CERT || loginMode == LOGIN_MODE_BROWSER){
            usernameTextInputLayout.setVisibility(View.GONE);
            passwordTextInputLayout.setVisibility(View.GONE);
        }
        moreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                PopupMenu popup = new PopupMenu(LoginActivity.this, v);
                popup.inflate(R.menu.login_options);
                // The proxy entry is shown only in debug builds, and the preferred-browser entry
                // only while browser mode is active.
                popup.getMenu().findItem(R.id.proxy).setVisible(RunningApp.getNavigationHelper().isDebug());
                if(loginMode == LOGIN_MODE_PASSWORD){
                    popup.getMenu().findItem(R.id.name_password).setChecked(true);
                } else if(loginMode == LOGIN_MODE_CERT)  {
                    popup.getMenu().findItem(R.id.certificate).setChecked(true);
                } else if(loginMode == LOGIN_MODE_BROWSER)  {
                    popup.getMenu().findItem(R.id.browser).setChecked(true);
                    popup.getMenu().findItem(R.id.pref_browser).setVisible(true);
                }
                // Returns true for every item, so every click is treated as handled, including
                // ones that match no branch.
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.name_password) {
                        setLoginMode(LOGIN_MODE_PASSWORD);
                    } else if (item.getItemId() == R.id.certificate) {
                        setLoginMode(LOGIN_MODE_CERT);
                    } else if (item.getItemId() == R.id.browser) {
                        setLoginMode(LOGIN_MODE_BROWSER);
                    } else if (item.getItemId() == R.id.pref_browser) {
                        ChromeTabsUtil.choosePreferredPackage(LoginActivity.this);
                    } else if (item.getItemId() == R.id.proxy) {
                        NavigationDrawer.debugProxyDialog(LoginActivity.this);
                    }
                    return true;
                });
                popup.show();
            }
        });
    }

    /**
     * Returns the fallback when the first argument is the literal text "null", and the first
     * argument otherwise; each call in this class passes "null", so each yields its fallback.
     */
    private String checkNull(String object, String preformyid) {
        if("null".equals(object)){
            return preformyid;
        }
        return object;
    }

    /**
     * Clears old errors on all fields, then branches on the login mode. An empty host is reported
     * first, before anything mode-specific is checked.
     */
    protected void startLogIn() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(passwordTextView.getWindowToken(), 0);
        }

        String username = usernameTextView.getText().toString().trim();
        String password = passwordTextView.getText().toString();
        String host = hostTextView.getText().toString().trim().toLowerCase();
        hostTextView.setError(null);
        usernameTextView.setError(null);
        passwordTextView.setError(null);

        if (hostTextInputLayout != null) {
            hostTextInputLayout.setError(null);
        }
        if (usernameTextInputLayout != null) {
            usernameTextInputLayout.setError(null);
        }
        if (passwordTextInputLayout != null) {
            passwordTextInputLayout.setError(null);
        }

        if (!"".equals(host)) {
            if (loginMode == LoginActivity.LOGIN_MODE_CERT) {
                if(!host.contains("://") || host.startsWith("https://")) {
                    chooseCert(host);
                } else {
                    setErrorAndFocus(hostTextView, hostTextInputLayout, R.string.server_not_https);
                }
            } else if (loginMode == LoginActivity.LOGIN_MODE_BROWSER) {
                startBrowserLogin(this,host);
            } else {
                // Marks the first empty credential field. The toast below covers the same case, so
                // the user gets both an inline error and a message.
                showEmptyFieldError(username, password);
                if (!"".equals(host)&&!"".equals(password)&&!"".equals(username)) {
                    startLogIn(username, password, host);
                } else {
                    Toast.makeText(this, R.string.empty_fields_error, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            setErrorAndFocus(hostTextView, hostTextInputLayout, R.string.empty_server);
        }
    }

    /**
     * Convenience overload with a cancel listener that does nothing.
     */
    public static void startBrowserLogin(Context context, String host){
        startBrowserLogin(context, host,()->{});
    }

    public static void startBrowserLogin(Context context, String host,ChromeTabsUtil.OnCancelListener cancelListener){
        // Without a preferred browser package the user is asked to choose one; after a choice this
        // method runs again and takes the launch branch.
        if (!ChromeTabsUtil.hasPreferredPackage(context)) {
            ChromeTabsUtil.choosePreferredPackage(context, packageName -> startBrowserLogin(context, host, cancelListener),cancelListener);
        } else {
            NetInteract instance = NetInteract.getInstance();
            // Prepares NetInteract with empty credentials and the given host, and the URL below is
            // built from instance.getHost() as it stands after that call.
            instance.prepareLogin("", "", host);
            // The scheme from resources is sent to the server page as its schema parameter;
            // onResume then checks for incoming VIEW intents whose host is "loginsuccess".
            String schema = context.getString(R.string.login_success_scheme);
            String url = instance.getHost() +"/tmtrack/tmtrack.dll?shell=swc&StdPage&schema="+schema+"&template=mobilelogin";

            launchTab(context, url);
        }
    }

    /**
     * Binds to the preferred package's custom tabs service, warms it up and opens the URL once
     * connected, then unbinds at once, so the connection lasts only for the launch.
     */
    static void launchTab(Context context,String url){
        CustomTabsServiceConnection customTabsConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                customTabsClient.warmup(0L);
                ChromeTabsUtil.launchUrl(context, url);
                context.unbindService(this);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {}
        };
        CustomTabsClient.bindCustomTabsService(context, ChromeTabsUtil.getPreferredPackage(context), customTabsConnection);
    }

    /**
     * Checks the user name before the password and marks only the first empty one, returning true
     * if a field was empty.
     */
    private boolean showEmptyFieldError(String username, String password) {
        if ("".equals(username)) {
            setErrorAndFocus(usernameTextView, usernameTextInputLayout, R.string.empty_usename);
            return true;
        }
        if ("".equals(password)) {
            setErrorAndFocus(passwordTextView, passwordTextInputLayout, R.string.empty_password);
            return true;
        }
        return false;
    }

    /**
     * The error goes on the TextInputLayout when one exists, otherwise on the TextView, and focus
     * always moves to the field.
     */
    private void setErrorAndFocus(TextView textView, TextInputLayout textInputLayout, int resId) {
        if (textInputLayout != null) {
            textInputLayout.setError(getString(resId));
        } else {
            textView.setError(getString(resId));
        }
        textView.requestFocus();
    }

    /**
     * Three string parameters make NetAT.doInBackground choose the name-and-password login. The
     * fields are disabled until onStopLoggingIn runs.
     */
    private void startLogIn(String username, String password, String host) {
        task = new NetAT();
        task.setPromptForPasswordOnAccesDenied(false);
        task.retryableExecute(username, password, host);
        setEnabledFields(false);
    }

    /**
     * Two string parameters make NetAT.doInBackground choose the certificate-alias login.
     */
    private void startLogIn(String alias, String host) {
        task = new NetAT();
        task.setPromptForPasswordOnAccesDenied(false);
        task.retryableExecute(alias,host);
        setEnabledFields(false);
    }

    private void chooseCert(final String host) {
        // The alias callback can arrive off the UI thread, so the login is posted with
        // runOnUiThread. A null alias, given when no certificate is chosen, leaves the screen as
        // it is.
        KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback() {
            @Override
            public void alias(String alias) {
                if (alias != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLogIn(alias, host);
                        }
                    });
                }
            }
        }, null, null, null, -1, null);
    }

    /**
     * Undoes what NetAT.onPreExecute and the startLogIn overloads changed: button text, progress
     * bar, logo and enabled fields.
     */
    private void onStopLoggingIn() {
        loginButton.setText(R.string.login_button);
        progressBar.setVisibility(View.GONE);
        logo.setVisibility(View.VISIBLE);
        setEnabledFields(true);
    }

    private void setEnabledFields(boolean enabled) {
        usernameTextView.setEnabled(enabled);
        passwordTextView.setEnabled(enabled);
        hostTextView.setEnabled(enabled);
        if (usernameTextInputLayout != null) {
            usernameTextInputLayout.setEnabled(enabled);
        }
        if(passwordTextInputLayout != null) {
            passwordTextInputLayout.setEnabled(enabled);
        }
        if(hostTextInputLayout!=null){
            hostTextInputLayout.setEnabled(enabled);
        }
        moreOptions.setEnabled(enabled);
    }

    /**
     * Background login task whose result is TRUE on success. The retry base class uses
     * createNewInstance, isSuccess and the hooks below to repeat or finish an attempt.
     */
    class NetAT extends RetryableAsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // The logo and progress bar share the screen, and the button changes to Cancel while
            // the task runs.
            logo.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loginButton.setText(android.R.string.cancel);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            NetInteract instance = NetInteract.getInstance();
            boolean result;
            // The number of parameters picks the login kind: three are user name, password and
            // host; two are certificate alias and host.
            if(params.length>2) {
                result = instance.login(params[0], params[1], params[2]);
            } else {
                result = instance.login(params[0], params[1]);
            }
            // After a successful login, shell info is loaded and the host is added to the recent
            // hosts, both still on the background thread.
            if (result) {
                RunningApp.getNavigationHelper().initShellInfo();
                saveHost(instance);
            }
            return result;
        }

        @Override
        protected RetryableAsyncTask<String, Void, Boolean> createNewInstance() {
            return new NetAT();
        }

        @Override
        protected void onStop() {
            onStopLoggingIn();
        }

        @Override
        protected boolean isSuccess(Boolean result) {
            return result;
        }

        @Override
        protected Context getContext() {
            return LoginActivity.this;
        }

        @Override
        protected boolean isActual() {
            // Requires both the activity to be resumed and the base class's own check.
            return isRunning && super.isActual();
        }

        @Override
        protected void onPostErrorChecked(Boolean result) {
            // Runs on a result that passed the base class's error checks; it prepares the home
            // screen and then leaves the login screen.
            RunningApp.getNavigationHelper().prepareBeforeHomeScreen();
            performTransition();
        }

        @Override
        protected void retryDenied() {}
    }

    /**
     * Stores whatever host NetInteract holds now, which may differ from the text typed in the
     * field.
     */
    private void saveHost(NetInteract instance) {
        RecentHosts recentHosts=new RecentHosts();
        recentHosts.add(instance.getHost());
    }

    @Override
    public void onResume() {
        super.onResume();
        isRunning = true;
        Intent intent = getIntent();
        // A browser login ends by reopening this activity with a VIEW intent; the scheme and host
        // are checked before the URI is handed to NetInteract, and the rest of onResume is
        // skipped.
        if(Intent.ACTION_VIEW.equals(intent.getAction())){
            String scheme = getIntent().getData().getScheme();
            if(("sbmmobile".equals(scheme) || "srcmobile".equals(scheme)) && "loginsuccess".equals(getIntent().getData().getHost())) {
                NetInteract.getInstance().loginSuccess(getIntent().getData());
                afterBrowserLogIn();
                return;
            }
        }
        // A session that is already logged in skips the form; otherwise fingerprint listening
        // starts, but only in password mode.
        if(NetInteract.getInstance().isLogedIn()) {
            performTransition();
        } else if(loginMode == LOGIN_MODE_PASSWORD){
            startListeningForFingerprint();
        }
    }

    /**
     * Applies device-managed restrictions. Host and user name are filled only when NetInteract has
     * none, so values the user already saved are kept.
     */
    protected void setUpManagedConfiguration(NetInteract instance, RestrictionsManager restrictionsManager) {
        Bundle myRestrictions = restrictionsManager.getApplicationRestrictions();
        if(myRestrictions != null) {
            String host = myRestrictions.getString("prefilledServerURL");
            if (host != null && StringUtil.isEmpty(instance.getHost())) {
                instance.setHost(host);
            }
            String user = myRestrictions.getString("prefilledUserName");
            if (user != null && StringUtil.isEmpty(instance.getUsername())) {
                instance.setUsername(user);
            }
            String preselected = myRestrictions.getString("preselectedLogInMethod");
            if (preselected != null) {
                SharedPreferences preferences = getPreferences();
                // The -1 default marks a mode that was never stored, so the managed preselection
                // is saved only once and never overrides a later choice by the user.
                if (getLoginMode(preferences,-1) == -1) {
                    // Only the three known names are recognised; any other value is ignored.
                    switch (preselected){
                        case "password":
                            saveLoginMode(LOGIN_MODE_PASSWORD);
                            break;
                        case "certificate":
                            saveLoginMode(LOGIN_MODE_CERT);
                            break;
                        case "browser":
                            saveLoginMode(LOGIN_MODE_BROWSER);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // The fingerprint prompt views are shown only after the enter animation ends, and only in
        // password mode with a stored password.
        if(loginMode == LOGIN_MODE_PASSWORD && fingerprint.isPasswordAvailable(this)) {
            showFingerprintViewsAnimated(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes a running NetAT report itself as not current, and fingerprint
        // listening stops so the sensor is released.
        isRunning = false;
        stopListeningForFingerprint();
    }

    private void startListeningForFingerprint() {
        // Listening starts only when a fingerprint-protected password is stored.
        if (fingerprint.isPasswordAvailable(this)) {
            fingerprint.authenticate(this, new LoginFingerCallback());
        }
    }

    private void stopListeningForFingerprint() {
        fingerprint.cancelAuthenticate();
    }

    /**
     * Receives fingerprint results: success fills the password and logs in, failure shows an error
     * and shakes the icon.
     */
    private class LoginFingerCallback implements FingerprintInterface.FingerCallback {

        @Override
        public void success(String decryptedPassword) {
            showFingerprintViewsAnimated(View.GONE);
            passwordTextView.setText(decryptedPassword);
            // Goes through the full startLogIn checks, so an empty user name or host still stops
            // the login.
            startLogIn();
        }

        @Override
        public void fail(CharSequence messageToShow) {
            // The error text stays in the error colour until the shake ends, then the normal hint
            // and colour return.
            updateFingerTextView(messageToShow,R.color.fingerprint_text_error);
            Animation shakeAnimation= AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
            shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    updateFingerTextView(getString(R.string.fingerprint_hint),R.color.fingerprint_text);
                }
            });
            fingerIcon.startAnimation(shakeAnimation);
        }
    }

    /**
     * Runs after a browser login, when NetInteract already holds the session from loginSuccess. It
     * loads shell info only and ignores its parameters, so it is started with none.
     */
    private class ShellInfoAT extends NetAT {
        @Override
        protected Boolean doInBackground(String... params) {
            return RunningApp.getNavigationHelper().initShellInfo();
        }

        @Override
        protected void onPostErrorChecked(Boolean result) {
            RunningApp.getNavigationHelper().prepareBeforeHomeScreen();
            // A successful browser login stores browser mode before the screen is restarted, so
            // the new instance opens in that mode.
            if(loginMode != LOGIN_MODE_BROWSER) {
                setLoginMode(LOGIN_MODE_BROWSER);
            }
            // restart login screen to remove history
            Intent i = new Intent(LoginActivity.this, LoginActivity.class);
            // CLEAR_TOP together with NEW_TASK drops activities above the login screen, and the
            // login screen then starts over.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            LoginActivity.this.finish();
            startActivity(i);
        }

        @Override
        protected RetryableAsyncTask<String, Void, Boolean> createNewInstance() {
            return new ShellInfoAT();
        }
    }

    private void afterBrowserLogIn() {
        // Saved in task so the login button can cancel it like an ordinary login.
        task = new ShellInfoAT();
        task.setPromptForPasswordOnAccesDenied(false);
        task.retryableExecute();
        // Runs right after the task starts, not when it succeeds, so the host is saved even if
        // loading shell info then fails.
        saveHost(NetInteract.getInstance());
    }

    /**
     * Web forms are turned off after any login that did not use the browser, with a short notice.
     */
    public void performTransition() {
        if (loginMode != LOGIN_MODE_BROWSER && PrefsFragment.useWebForms(this)) {
            PrefsFragment.setUseWebForms(this,false);
            Toast.makeText(this,R.string.disabled_web_forms,Toast.LENGTH_SHORT).show();
        }

        // Without a calling activity the main screen is opened; otherwise the "original_intent"
        // extra, or an empty Intent when it is missing or of another type, is returned with
        // RESULT_OK.
        if(getCallingActivity() == null) {
            Intent intent = addFingerprintMessageExtra(new Intent(this, MainActivity.class));
            finish();
            startActivity(intent);
        } else {
            Parcelable originalIntent = getIntent().getParcelableExtra("original_intent");
            setResult(RESULT_OK,addFingerprintMessageExtra(originalIntent instanceof Intent?(Intent)originalIntent:new Intent()));
            finish();
        }
    }

    /**
     * Only in password mode, and only when the password can be saved with the fingerprint. A
     * missing "use_fingerprint" preference adds the "show_finger_msg" extra and also counts as
     * true, so on first use the password is saved and the next screen is told to show its message.
     */
    private Intent addFingerprintMessageExtra(Intent intent) {
        if(loginMode == LOGIN_MODE_PASSWORD && fingerprint.canSavePassword(this)) {
            SharedPreferences preferences = getPreferences();
            if(!preferences.contains("use_fingerprint")){
                intent = intent.putExtra("show_finger_msg",true);
            }
            if (preferences.getBoolean("use_fingerprint",true)) {
                NetInteract.getInstance().savePasswordUsingFingerprint(this);
            }
        }
        return intent;
    }

    /**
     * Source-only annotation limiting login-mode ints to the three constants at compile time.
     */
    @IntDef({LOGIN_MODE_PASSWORD,LOGIN_MODE_CERT,LOGIN_MODE_BROWSER})
    @Retention(RetentionPolicy.SOURCE)
    private @interface LoginMode {}

    /**
     * onLoginModeChanged sees the old value because the field is updated only after it returns;
     * the mode is saved and reported even when it did not change.
     */
    private void setLoginMode(@LoginMode int newMode) {
        if(loginMode != newMode) {
            int prevMode = loginMode;
            onLoginModeChanged(prevMode, newMode);
        }
        loginMode = newMode;
        saveLoginMode(newMode);
        setLoginModeToCrashlytics(newMode);
    }

    private void saveLoginMode(@LoginMode int newMode) {
        // commit writes synchronously, so the new mode is already on disk when this returns.
        getPreferences().edit().putInt("login_option",newMode).commit();
    }

    public SharedPreferences getPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void initLoginMode(){
        // Falls back to the current field value, which is password mode unless changed, when
        // nothing is stored.
        loginMode = getLoginMode(this,loginMode);
        setLoginModeToCrashlytics(loginMode);
    }

    private static @LoginMode int getLoginMode(Context context,@LoginMode int defaultMode){
        return getLoginMode(PreferenceManager.getDefaultSharedPreferences(context),defaultMode);
    }

    /**
     * All mode readers share this one preference key, and the default is returned as-is when the
     * key is missing.
     */
    private static @LoginMode int getLoginMode(SharedPreferences preferences, @LoginMode int defaultMode){
        return preferences.getInt("login_option",defaultMode);
    }

    private static void setLoginModeToCrashlytics(@LoginMode int loginMode) {
        // Maps each mode to a short label for the crash-report key; any other int is reported as
        // "unknown".
        NetInteract.setStringToCrashlytics("login_option", loginMode==LOGIN_MODE_PASSWORD?"password":(loginMode==LOGIN_MODE_CERT?"cert":(loginMode==LOGIN_MODE_BROWSER?"browser":"unknown")));
    }

    /**
     * Reports the stored mode, or password mode when nothing is stored.
     */
    public static void setLoginModeToCrashlytics(SharedPreferences preferences){
        setLoginModeToCrashlytics(getLoginMode(preferences,LOGIN_MODE_PASSWORD));
    }

    public static boolean isBrowserMode(Context context) {
        return getLoginMode(context,LOGIN_MODE_PASSWORD) == LOGIN_MODE_BROWSER;
    }

    public static boolean isPasswordMode(Context context) {
        return getLoginMode(context,LOGIN_MODE_PASSWORD) == LOGIN_MODE_PASSWORD;
    }

    private void updateFingerTextView(CharSequence text, @ColorRes int colorRes) {
        fingerTextView.setText(text);
        fingerTextView.setTextColor(getColor(colorRes));
    }

    private void showFingerprintViewsAnimated(int visibility) {
        // Starting a delayed transition on the parent animates the visibility change of both
        // fingerprint views.
        TransitionManager.beginDelayedTransition((ViewGroup) fingerIcon.getParent());
        fingerIcon.setVisibility(visibility);
        fingerTextView.setVisibility(visibility);
    }

    private void showPasswordModeViewsVisibility(int visibility) {
        usernameTextInputLayout.setVisibility(visibility);
        passwordTextInputLayout.setVisibility(visibility);
        // The fingerprint views change only when a stored password exists; otherwise they keep
        // their current visibility.
        if(fingerprint.isPasswordAvailable(fingerIcon.getContext())){
            fingerIcon.setVisibility(visibility);
            fingerTextView.setVisibility(visibility);
        }
    }

    /**
     * Listening stops when leaving password mode and starts when entering it, so the sensor is
     * used only while password fields are shown.
     */
    private void onLoginModeChanged(int oldLoginMode, int newLoginMode){
        if(oldLoginMode == LOGIN_MODE_PASSWORD) {
            stopListeningForFingerprint();
        }
        if(newLoginMode == LOGIN_MODE_PASSWORD) {
            startListeningForFingerprint();
        }
        showPasswordModeViewsVisibility(newLoginMode == LOGIN_MODE_PASSWORD?View.VISIBLE:View.GONE);

    }

    @Override
    public void onMachineClicked(String selectedMachine) {
        // Only fills the field; the login does not start until the user submits.
        hostTextView.setText(selectedMachine);
    }

}
