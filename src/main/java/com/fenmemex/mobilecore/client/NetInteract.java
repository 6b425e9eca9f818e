/*
 * Keeps one session with a single server. Host, credentials, SSO token, locale, time zone and
 * shell branding are restored from SharedPreferences and written back after login, and every
 * request goes through one OkHttpClient. Text requests pass through requestTextWithBody, which
 * logs in again on auth errors, then requestTextNoCheck, then getResponse. getResponse builds the
 * URL with prepareUrl, installs saved-certificate and client-key handling when a key store or
 * alias exists, and adds the headers for the chosen AuthType. Failures return null and leave the
 * cause in lastException instead of throwing. Inner interceptors rewrite redirects and set
 * tokenExpired, and an authenticator answers NTLM, Negotiate and Basic challenges.
 */
package com.fenmemex.mobilecore.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.fenmemex.mobilecore.LoginActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.fingerprint.FingerprintHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.internal.tls.OkHostnameVerifier;

import okio.Buffer;

/**
 * Class for the network communications with the TeamTrack server
 */
public class NetInteract {

    private static final boolean LOG_REQUESTS_TIME = false;
    private static final boolean LOG_ALL_REQUESTS = false;
    /**
     * Upper bound on managed trusted-certificate entries; once aliases 0 to 4 are all taken,
     * getAliasToSaveCert overwrites the oldest one.
     */
    private static final int maxCertQuantity = 5;
    /**
     * Managed key store entries are named this prefix plus an index from 0 to maxCertQuantity - 1;
     * clearCertificates deletes only these names.
     */
    private static final String aliasPrefix = "serena_cert_";
    protected static final String HTTPS_SCHEME = "https://";
    protected static final String HTTP_SCHEME = "http://";
    /**
     * Scheme that setHost prepends when the host typed by the user does not start with "http".
     */
    protected static final String DEFAULT_SCHEME = HTTPS_SCHEME;
    /**
     * Default path prefix; getTmtrackPath joins it with TMTRACK_DLL, giving "/tmtrack/tmtrack.dll"
     * until a redirect teaches a different prefix.
     */
    private static final String TMTRACK_PREFIX = "/tmtrack";
    private static final String TMTRACK_DLL = "/tmtrack.dll";
    /**
     * Shared instance, created lazily by getInstance and replaceable through setInstance.
     */
    protected static NetInteract instance;

    private SharedPreferences preferences;
    private String username;
    private String domain;
    /**
     * Held in plain form in memory; it is passed through encode only when written to preferences
     * and through decode when read back in the constructor.
     */
    protected String password;
    private String host;
    /**
     * Null means logged out; isLogedIn checks nothing else.
     */
    private String ssoToken = null;
    /**
     * Client-certificate alias; while it is non-null getResponse rebuilds the client with key
     * managers for it on every request.
     */
    private String alias = null;
    private String fullUserName;
    private String avatarURL;
    /**
     * Rebuilt by addKeyStore and setUpProxy, so code that needs the current client must read this
     * field again instead of keeping a reference.
     */
    private OkHttpClient okHttpClient;
    /**
     * Backs the client's cookie jar through JavaNetCookieJar; clearCookies empties it and
     * breakCookies edits its values.
     */
    private CookieManager cookieManager;
    private int catalogId;
    private String shellImage;
    private String shellImageLink;
    private String shellTitle;
    private Locale userLocale;
    private TimeZone timeZone;
    private int startofweek;
    /**
     * Boxed so that a login result can leave it null; handleLoginResult treats null as unknown and
     * then fetches or defaults the value.
     */
    private Boolean showRTMonitoring;
    private Boolean showRTStatistics;

    public enum AuthType {
        BASIC,
        SSO,
        SIMPLE,
        NO,
        FORM
    }
    /**
     * Set by RedirectInterceptor when a redirect leads to a login page; isAuthError then reports
     * any SSO request as failed, and successful handling clears it.
     */
    boolean tokenExpired = false;
    /**
     * Loaded lazily from trusted.jks by isKeyStoreAvailable, or created empty by saveCertificate.
     */
    protected KeyStore keyStore = null;
    /**
     * Request methods return null on failure and store the cause here; callers read it through
     * getLastExceptionMsg, getLastExceptionTitle or getCertificateFromLastException.
     */
    protected Exception lastException = null;
    /**
     * Persisted per host under "tmtrackPrefix_" plus the host string, and reset to the default by
     * prepareLogin before each new login.
     */
    private String tmtrackPrefix = TMTRACK_PREFIX;
    protected Base64Coder base64Coder = new Base64Coder();
    private Picasso picasso; // can not be final since proxy affects picasso
    /**
     * Observers get shell branding through this; it is updated with postValue, so it can be
     * written from any thread.
     */
    private MutableLiveData<ShellInfo> shellInfoLiveData;

    /**
     * Restores the full session from preferences, using defaults on first run: catalog 1, US
     * locale, UTC, week start 0 and both real-time flags false. It then builds the HTTP client,
     * reports diagnostic keys and posts the stored shell info, so observers receive an initial
     * value.
     */
    protected NetInteract(Context context,
                          SharedPreferences preferences,
                          ChromeTabsUtil chromeTabsUtil,
                          MutableLiveData<ShellInfo> shellInfoLiveData) {
        this.preferences = preferences;
        // Host is assigned before the password and prefix are read, because both depend on it.
        host = trimHostname(preferences.getString("host", ""));
        username = preferences.getString("username", "");
        domain = preferences.getString("domain", "");
        // decode derives its key from the host and username just assigned above, so these three
        // lines must stay in this order; on failure decode returns the stored text unchanged.
        password = decode(preferences.getString("password", ""));
        alias = preferences.getString("alias", null);
        ssoToken = preferences.getString("ssoToken", null);
        // The key includes the host, so a prefix learned for one server is not used for another.
        tmtrackPrefix =  preferences.getString("tmtrackPrefix_" + host, TMTRACK_PREFIX);
        fullUserName = preferences.getString("username_full", username);
        avatarURL = preferences.getString("avatar_url", "");
        shellImage = preferences.getString("shellImage", "");
        shellImageLink = preferences.getString("logoLinkURL", "");
        shellTitle = preferences.getString("logoTitle", "");
        catalogId = preferences.getInt("catalogId", 1);
        userLocale = DateParser.parseLocale(preferences.getString("user_locale", Locale.US.toString()));
        timeZone = DateParser.parseTimeZone(preferences.getString("user_timezone", "UTC"));
        startofweek = preferences.getInt("startofweek", 0);
        showRTMonitoring = preferences.getBoolean("showRTMonitoring", false);
        showRTStatistics = preferences.getBoolean("showRTStatistics", false);
        // Must run after preferences is set, because initProxy reads the debug proxy setting from
        // it.
        initOkHttp();

        setStringToCrashlytics("server_version", preferences.getString("server_version", ""));
        setStringToCrashlytics("host", host);
        setStringToCrashlytics("timezone", timeZone.getID());
        setStringToCrashlytics("locale", userLocale.toString());
        setBooleeanToCrashlytics("web_forms", preferences.getBoolean("use_web_forms", false));
        LoginActivity.setLoginModeToCrashlytics(preferences);
        chromeTabsUtil.setPreferredPackageToCrashlytics(context);

        this.shellInfoLiveData = shellInfoLiveData;
        // postValue is used instead of setValue because getInstance, and so this constructor, may
        // run on a background thread.
        shellInfoLiveData.postValue(new ShellInfo(shellImage, catalogId, shellTitle, shellImageLink));
    }

    /**
     * Convenience constructor using the default SharedPreferences, a fresh ChromeTabsUtil and a
     * new LiveData.
     */
    protected NetInteract(Context context) {
        this(
                context,
                PreferenceManager.getDefaultSharedPreferences(context),
                new ChromeTabsUtil(),
                new MutableLiveData<>()
        );
    }

    public String getFullUserName() {
        return fullUserName;
    }

    public void setFullUserName(String fullUserName) {
        this.fullUserName = fullUserName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns a server-relative avatar path, or "" when there is no avatar or it is the default
     * shadow image. The whole path is lowercased and spaces become %20, so with prefix "/tmtrack"
     * the value "Img/My Pic.PNG" yields "/tmtrack/img/my%20pic.png".
     */
    public String getUserImage() {
        if (avatarURL == null || "".equals(avatarURL) || avatarURL.endsWith("usersshadow.png"))
            return "";
        String avatarUrl = avatarURL.toLowerCase().replace(" ", "%20");
        return getTmtrackPrefix() + "/" + avatarUrl;
    }

    public LiveData<ShellInfo> getShellInfoLiveData() {
        return shellInfoLiveData;
    }

    /**
     * Copies the shell info into fields, persists it and posts it to observers. The apollo
     * properties are written only when present, so a null value keeps the previously stored one.
     */
    public void setShellInfo(ShellInfo shellInfo) {
        shellImage = shellInfo.logoImageURL;
        catalogId = shellInfo.id;
        shellTitle = shellInfo.logoTitle;
        shellImageLink = shellInfo.logoLinkURL;
        SharedPreferences.Editor edit = preferences.edit()
                .putString("shellImage", shellImage)
                .putInt("catalogId", catalogId)
                .putString("logoTitle", shellTitle)
                .putString("logoLinkURL", shellImageLink);
        if (shellInfo.apolloProperties != null) {
            edit.putString("apolloProperties", shellInfo.apolloProperties);
        }
        edit.apply();
        shellInfoLiveData.postValue(shellInfo);
    }

    public String getShellTitle() {
        return shellTitle;
    }

    public String getShellImageLink() {
        return shellImageLink;
    }

    /**
     * Persists the catalog id but does not post to shellInfoLiveData, so observers keep the old id
     * until setShellInfo is called.
     */
    public void setCatalogId(int catalogId) {
        this.catalogId = catalogId;
        preferences.edit().putInt("catalogId", catalogId).apply();
    }

    public int getCatalogId() {
        return catalogId;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Joins domain and user with a slash, for example domain "CORP" and user "user1" give
     * "CORP/user1"; an empty domain returns the bare username.
     */
    public String getUsernameWithDomain() {
        if ("".equals(domain))
            return username;
        return domain + "/" + username;
    }

    public String getHost() {
        return host;
    }

    public String getHostWithoutScheme() {
        return host.replace("http://", "").replace("https://", "");
    }

    public boolean isSameHost(Uri uri) {
        String server = uri.getHost();
        int port = uri.getPort();
        if (port != -1) {
            server +=  ":" + port;
        }
        return isSameHost(server);
    }

    /**
     * Matches the stored host ignoring case. A dotless short name also matches when the stored
     * host equals that name plus the fixed domain suffix in the code; for example "srv" matches a
     * stored "srv.corp.example". Null never matches.
     */
    public boolean isSameHost(String host) {
        if (host == null) {
            return false;
        }
        return getHostWithoutScheme().equalsIgnoreCase(host)
                || (!host.contains(".") && getHostWithoutScheme().equalsIgnoreCase(host + ".corp.example"));
    }

    private boolean isOwnHostUrl(String url) {
        String rest = getURLWithoutScheme(url).toLowerCase();
        String own = getHostWithoutScheme().toLowerCase();
        return rest.startsWith(own) && (rest.length() == own.length() || "/:?#".indexOf(rest.charAt(own.length())) >= 0);
    }

    public boolean isLogedIn() {
        return ssoToken != null;
    }

    /**
     * Overwrites the token in memory and in preferences with a fixed literal, so later SSO
     * requests send that literal instead of the token issued at login, and the change survives a
     * restart.
     */
    public void breakToken() {
        ssoToken = "PHNhbWw6QXNzZXJ0aW9uIHhtbG5zPSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoxLjA6YXNzZXJ0aW9uIiB4" +
                "bWxuczpzYW1sPSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoxLjA6YXNzZXJ0aW9uIiB4bWxuczpzYW1s" +
                "cD0idXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6MS4wOnByb3RvY29sIiB4bWxuczp4c2Q9Imh0dHA6Ly93" +
                "d3cudzMub3JnLzIwMDEvWE1MU2NoZW1hIiB4bWxuczp4c2k9Imh0dHA6Ly93d3cudzMub3JnLzIwMDEv" +
                "WE1MU2NoZW1hLWluc3RhbmNlIiBBc3NlcnRpb25JRD0idXJuOnV1aWQ6NEM2RTc1RUI3NDYzNDc2RUJG" +
                "MTQyMjAwNTA0NzkyNCIgSXNzdWVJbnN0YW50PSIyMDE1LTAxLTIzVDA5OjI0OjA2LjBaIiBJc3N1ZXI9" +
                "Imh0dHBzOi8vbG9jYWxob3N0L2lkcC9zZXJ2aWNlcy9UcnVzdCIgTWFqb3JWZXJzaW9uPSIxIiBNaW5v" +
                "clZlcnNpb249IjEiPjxzYW1sOkNvbmRpdGlvbnMgTm90QmVmb3JlPSIyMDE1LTAxLTIzVDA5OjI0OjA2" +
                "LjBaIiBOb3RPbk9yQWZ0ZXI9IjIwMTUtMDEtMjNUMTc6MjQ6MDYuMFoiPjxzYW1sOkF1ZGllbmNlUmVz" +
                "dHJpY3Rpb25Db25kaXRpb24+PHNhbWw6QXVkaWVuY2U+dXJpOm9yZzplY2xpcHNlOmFsZjpzc286cmVs" +
                "eWluZ3BhcnR5OmFub255bW91czphbm9ueW1vdXM6YW5vbnltb3VzPC9zYW1sOkF1ZGllbmNlPjwvc2Ft" +
                "bDpBdWRpZW5jZVJlc3RyaWN0aW9uQ29uZGl0aW9uPjwvc2FtbDpDb25kaXRpb25zPjxzYW1sOkF1dGhl" +
                "bnRpY2F0aW9uU3RhdGVtZW50IEF1dGhlbnRpY2F0aW9uSW5zdGFudD0iMjAxNS0wMS0yM1QwOToyNDow" +
                "Ni4wWiIgQXV0aGVudGljYXRpb25NZXRob2Q9InVybjpvYXNpczpuYW1lczp0YzpTQU1MOjEuMDphbTp1" +
                "bnNwZWNpZmllZCI+PHNhbWw6U3ViamVjdD48c2FtbDpOYW1lSWRlbnRpZmllciBGb3JtYXQ9InVybjpv" +
                "YXNpczpuYW1lczp0YzpTQU1MOjEuMTpuYW1laWQtZm9ybWF0OnVuc3BlY2lmaWVkIj5iaWxsPC9zYW1s" +
                "Ok5hbWVJZGVudGlmaWVyPjxzYW1sOlN1YmplY3RDb25maXJtYXRpb24+PHNhbWw6Q29uZmlybWF0aW9u" +
                "TWV0aG9kPnVybjpvYXNpczpuYW1lczp0YzpTQU1MOjEuMDpjbTpiZWFyZXI8L3NhbWw6Q29uZmlybWF0" +
                "aW9uTWV0aG9kPjwvc2FtbDpTdWJqZWN0Q29uZmlybWF0aW9uPjwvc2FtbDpTdWJqZWN0Pjwvc2FtbDpB" +
                "dXRoZW50aWNhdGlvblN0YXRlbWVudD48c2FtbDpBdHRyaWJ1dGVTdGF0ZW1lbnQ+PHNhbWw6U3ViamVj" +
                "dD48c2FtbDpOYW1lSWRlbnRpZmllciBGb3JtYXQ9InVybjpvYXNpczpuYW1lczp0YzpTQU1MOjEuMTpu" +
                "YW1laWQtZm9ybWF0OnVuc3BlY2lmaWVkIj5iaWxsPC9zYW1sOk5hbWVJZGVudGlmaWVyPjxzYW1sOlN1" +
                "YmplY3RDb25maXJtYXRpb24+PHNhbWw6Q29uZmlybWF0aW9uTWV0aG9kPnVybjpvYXNpczpuYW1lczp0" +
                "YzpTQU1MOjEuMDpjbTpiZWFyZXI8L3NhbWw6Q29uZmlybWF0aW9uTWV0aG9kPjwvc2FtbDpTdWJqZWN0" +
                "Q29uZmlybWF0aW9uPjwvc2FtbDpTdWJqZWN0PjxzYW1sOkF0dHJpYnV0ZSBBdHRyaWJ1dGVOYW1lPSJJ" +
                "ZGVudGl0eVN0b3JlVHlwZSIgQXR0cmlidXRlTmFtZXNwYWNlPSJodHRwOi8vd3d3LmVjbGlwc2Uub3Jn" +
                "L2FsZi9zc28vMS4wL2NsYWltcyI+PHNhbWw6QXR0cmlidXRlVmFsdWU+QUU8L3NhbWw6QXR0cmlidXRl" +
                "VmFsdWU+PC9zYW1sOkF0dHJpYnV0ZT48c2FtbDpBdHRyaWJ1dGUgQXR0cmlidXRlTmFtZT0iSWRlbnRp" +
                "dHlTdG9yZVVSSSIgQXR0cmlidXRlTmFtZXNwYWNlPSJodHRwOi8vd3d3LmVjbGlwc2Uub3JnL2FsZi9z" +
                "c28vMS4wL2NsYWltcyI+PHNhbWw6QXR0cmlidXRlVmFsdWU+aHR0cDovL29yYm10c2R2LXNyY20wMjo4" +
                "MC9nc29hcC9nc29hcF9zc2wuZGxsP3NibWludGVybmFsc2VydmljZXM3Mjwvc2FtbDpBdHRyaWJ1dGVW" +
                "YWx1ZT48L3NhbWw6QXR0cmlidXRlPjxzYW1sOkF0dHJpYnV0ZSBBdHRyaWJ1dGVOYW1lPSJVc2VyTmFt" +
                "ZXNwYWNlIiBBdHRyaWJ1dGVOYW1lc3BhY2U9Imh0dHA6Ly9zY2hlbWFzLnNlcmVuYS5jb20veG1sL3dz" +
                "L3NibS9zc28vY2xhaW1zIj48c2FtbDpBdHRyaWJ1dGVWYWx1ZT4wMDAwMDwvc2FtbDpBdHRyaWJ1dGVW" +
                "YWx1ZT48L3NhbWw6QXR0cmlidXRlPjxzYW1sOkF0dHJpYnV0ZSBBdHRyaWJ1dGVOYW1lPSJUaWNrZXRU" +
                "eXBlIiBBdHRyaWJ1dGVOYW1lc3BhY2U9Imh0dHA6Ly93d3cuZWNsaXBzZS5vcmcvYWxmL3Nzby8xLjAv" +
                "Y2xhaW1zIj48c2FtbDpBdHRyaWJ1dGVWYWx1ZT5UR1Q8L3NhbWw6QXR0cmlidXRlVmFsdWU+PC9zYW1s" +
                "OkF0dHJpYnV0ZT48L3NhbWw6QXR0cmlidXRlU3RhdGVtZW50PjxkczpTaWduYXR1cmUgeG1sbnM6ZHM9" +
                "Imh0dHA6Ly93d3cudzMub3JnLzIwMDAvMDkveG1sZHNpZyMiPjxkczpTaWduZWRJbmZvPjxkczpDYW5v" +
                "bmljYWxpemF0aW9uTWV0aG9kIEFsZ29yaXRobT0iaHR0cDovL3d3dy53My5vcmcvMjAwMS8xMC94bWwt" +
                "ZXhjLWMxNG4jIj48L2RzOkNhbm9uaWNhbGl6YXRpb25NZXRob2Q+PGRzOlNpZ25hdHVyZU1ldGhvZCBB" +
                "bGdvcml0aG09Imh0dHA6Ly93d3cudzMub3JnLzIwMDAvMDkveG1sZHNpZyNyc2Etc2hhMSI+PC9kczpT" +
                "aWduYXR1cmVNZXRob2Q+PGRzOlJlZmVyZW5jZSBVUkk9IiN1cm46dXVpZDo0QzZFNzVFQjc0NjM0NzZF" +
                "QkYxNDIyMDA1MDQ3OTI0Ij48ZHM6VHJhbnNmb3Jtcz48ZHM6VHJhbnNmb3JtIEFsZ29yaXRobT0iaHR0" +
                "cDovL3d3dy53My5vcmcvMjAwMC8wOS94bWxkc2lnI2VudmVsb3BlZC1zaWduYXR1cmUiPjwvZHM6VHJh" +
                "bnNmb3JtPjxkczpUcmFuc2Zvcm0gQWxnb3JpdGhtPSJodHRwOi8vd3d3LnczLm9yZy8yMDAxLzEwL3ht" +
                "bC1leGMtYzE0biMiPjwvZHM6VHJhbnNmb3JtPjwvZHM6VHJhbnNmb3Jtcz48ZHM6RGlnZXN0TWV0aG9k" +
                "IEFsZ29yaXRobT0iaHR0cDovL3d3dy53My5vcmcvMjAwMC8wOS94bWxkc2lnI3NoYTEiPjwvZHM6RGln" +
                "ZXN0TWV0aG9kPjxkczpEaWdlc3RWYWx1ZT5QeGNPc3F3dUhIWFpjRjh1UXZzZ3RiaWtyR0k9PC9kczpE" +
                "aWdlc3RWYWx1ZT48L2RzOlJlZmVyZW5jZT48L2RzOlNpZ25lZEluZm8+PGRzOlNpZ25hdHVyZVZhbHVl" +
                "PmhVcGx2TkJmRzQyWGdJUGJuZ3Mwd1RudzVObytOV00rOWY4OThDWVVGLzBnSFY0QjRzaHQzUkx3TzdU" +
                "L1dGUUVTNkx3OWJzWUZDOHlYVU55cEFpbkNvTTB1TmhZelRNeWw2bzFEMGlTT1pFVUxMTFJ6UlZBdk9R" +
                "SWUxRC9hZzFJTmNVWTBQRDlJMUdxN0l3dTRZcmJldkc3VFo2UktJQ01SK0E3L2FQZnUyaz08L2RzOlNp" +
                "Z25hdHVyZVZhbHVlPjxkczpLZXlJbmZvPjxkczpLZXlWYWx1ZT48ZHM6UlNBS2V5VmFsdWU+PGRzOk1v" +
                "ZHVsdXM+d1ZRSkNKcWh3cDNselRRdnFpKzd0ZHR1ZFYwRjB4bkpPY2tHMk9sY1NmaHF2cjF3bmxFQ1R4" +
                "RnVCZU1BanpSU0ZTNElYSmQyM2ROajhXWWR3UHM2MEJicXo1R0MrOUdxM2FQK09ZU2lOVjdZR1Rsc0VG" +
                "R3ZuNXBuUHQ2YjBLOFJsc2U5QmF6ODNNckRsdnRtejFTOG14ZHF3eERLUWJJeml6clUzZnhLMnFrPTwv" +
                "ZHM6TW9kdWx1cz48ZHM6RXhwb25lbnQ+QVFBQjwvZHM6RXhwb25lbnQ+PC9kczpSU0FLZXlWYWx1ZT48" +
                "L2RzOktleVZhbHVlPjwvZHM6S2V5SW5mbz48L2RzOlNpZ25hdHVyZT48L3NhbWw6QXNzZXJ0aW9uPg==";
        preferences.edit().putString("ssoToken", ssoToken).apply();
    }

    /**
     * Changes only the in-memory password; the stored encoded password is left as it was.
     */
    public void breakPassword() {
        password = "wrong_password";
    }

    /**
     * For each cookie with a non-empty value, every occurrence of its first character is replaced
     * by the next character code, so "abca" becomes "bbcb". Only this client's jar is touched, not
     * the process default CookieHandler.
     */
    public void breakCookies() {
        if (cookieManager == null) return;
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        for (HttpCookie cookie : cookies) {
            String oldValue = cookie.getValue();
            if (oldValue != null && oldValue.length() > 0) {
                char firstChar = oldValue.charAt(0);
                char newFirstChar = (char) (firstChar + 1);
                String newValue = oldValue.replace(firstChar, newFirstChar);
                cookie.setValue(newValue);
            }
        }
    }

    /**
     * The token is cleared at once, so isLogedIn turns false before the network call. The
     * background task then calls the logout URL without auth, clears both cookie stores and
     * forgets the password and alias. The stored token and password are removed right away,
     * possibly before the task runs.
     */
    public void logOut() {
        ssoToken = null;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                requestText(UrlConstructor.getLogOutURL(),  AuthType.NO);
                clearCookies();
                password = "";
                alias = null;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread, so the debug toast can be shown directly
                // here.
                if (RunningApp.getNavigationHelper().isDebug()) {
                    Toast.makeText(RunningApp.getContext(), "Logged out", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
        preferences.edit().remove("ssoToken").remove("password").apply();
    }

    /**
     * Empties the process default cookie store when one is installed, then this client's own jar,
     * so neither keeps a session for the next login.
     */
    private void clearCookies() {
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        if (cookieManager != null) {
            cookieManager.getCookieStore().removeAll();
        }
        if (okHttpClient != null && this.cookieManager != null) {
            this.cookieManager.getCookieStore().removeAll();
        }
    }

    /**
     * Certificate login: the alias is set first so getResponse installs the client key managers,
     * credentials stay empty, and passing true lets handleLoginResult fetch the locale and version
     * the server may omit.
     */
    public boolean login(String alias, String hostName) {
        this.alias = alias;
        prepareLogin("", "", hostName);
        return handleLoginResult(requestSSOTokenLogin(), true);
    }

    /**
     * Password login; the domain part of userName is split off by prepareLogin.
     */
    public boolean login(String userName, String userPassword, String hostName) {
        prepareLogin(userName, userPassword, hostName);
        return handleLoginResult(requestSSOTokenLogin(), false);
    }

    /**
     * Resets the path prefix, because the new host may use a different one. extractDomain sets the
     * domain field as a side effect, and the host is normalised and given a scheme before any
     * request is built.
     */
    public void prepareLogin(String userName, String userPassword, String hostName) {
        resetTmtrackPrefix();
        username = extractDomain(userName);
        password = userPassword;
        setHost(trimHostname(hostName));
    }

    /**
     * On success this copies the token and profile, fills missing locale, time zone, version and
     * real-time flags with extra SSO requests, then persists everything in one batch. It uses the
     * token assigned first, so that assignment must come before the follow-up requests. On failure
     * it only records the result's exception and returns false.
     */
    private boolean handleLoginResult(LoginResult loginResult, boolean isLoginByCert) {
        if (loginResult.isSuccess()) {
            ssoToken = loginResult.getToken();
            fullUserName = loginResult.getFullUserName();
            avatarURL = loginResult.getAvatarURL();
            // Certificate and browser logins carry no typed username, so the login name the server
            // returns is used instead.
            if (username == null || "".equals(username)) {
                username = loginResult.getLogin();
            }
            String localeStr = loginResult.getUserLocale();
            String timeZoneStr = loginResult.getUserTimeZone();
            // A missing time zone always triggers the preferences request; a missing locale does
            // so only for certificate login. For example, a password login with locale "de_DE" and
            // no time zone still fetches, and both strings are then replaced from the response.
            if ((isLoginByCert && localeStr == null) || timeZoneStr == null) {
                String prefs = requestText("/commonsvc/workcenter/userPreferences/locale", AuthType.SSO);
                timeZoneStr = JsonParser.getTimeZoneFromPrefs(prefs);
                localeStr = JsonParser.getLocaleFromPrefs(prefs);
            }
            userLocale = DateParser.parseLocale(localeStr);
            timeZone = DateParser.parseTimeZone(timeZoneStr);
            startofweek = loginResult.getStartofweek();
            String version = loginResult.getVersion();
            // Only certificate login asks the server for a missing version; other logins store
            // whatever the result held, even when empty.
            if (isLoginByCert && TextUtils.isEmpty(version)) {
                String versionResponse = requestText("/jsonapi/getversion", AuthType.SSO);
                version = JsonParser.getVersion(versionResponse);
            }
            Log.d(NetInteract.class.getSimpleName(), "SBM version: " + version);
            NetInteract.setStringToCrashlytics("server_version", version);
            NetInteract.setStringToCrashlytics("timezone", timeZoneStr);
            NetInteract.setStringToCrashlytics("locale", localeStr);
            // Real-time monitoring and statistics are considered only when
            // StringUtil.isSupportedVersion accepts the version against "11.6"; otherwise both
            // flags are forced to false.
            if (StringUtil.isSupportedVersion(version, "11.6")) {
                showRTMonitoring = loginResult.showRTMonitoring;
                showRTStatistics = loginResult.showRTStatistics;
                if (showRTStatistics == null || showRTMonitoring == null) {
                    // Certificate login blocks on loadAdminInfo. Other logins report false at
                    // first and fill the flags from a separate single-thread executor, which
                    // updates the fields and preferences later, so getters may return false until
                    // it finishes.
                    if (isLoginByCert) {
                        Pair<Boolean, Boolean> adminInfo = loadAdminInfo();
                        showRTStatistics = adminInfo.first;
                        showRTMonitoring = adminInfo.second;
                    } else {
                        showRTStatistics = false;
                        showRTMonitoring = false;
                        Executors.newSingleThreadExecutor().execute(() -> {
                            Pair<Boolean, Boolean> pair = loadAdminInfo();
                            showRTStatistics = pair.first;
                            showRTMonitoring = pair.second;
                            preferences.edit()
                                    .putBoolean("showRTMonitoring", showRTMonitoring)
                                    .putBoolean("showRTStatistics", showRTStatistics)
                                    .apply();
                        });
                    }
                }
            } else {
                showRTStatistics = false;
                showRTMonitoring = false;
            }
            // The password is stored through encode, whose key comes from the current host and
            // username, so a later change to either makes decode return the stored text unchanged.
            preferences.edit()
                    .putString("username", username)
                    .putString("domain", domain)
                    .putString("password", encode(password))
                    .putString("alias", alias)
                    .putString("host", host)
                    .putString("ssoToken", ssoToken)
                    .putString("username_full", fullUserName)
                    .putString("avatar_url", avatarURL)
                    .putString("user_locale", localeStr)
                    .putString("user_timezone", timeZoneStr)
                    .putInt("startofweek", loginResult.getStartofweek())
                    .putString("server_version", version)
                    .putBoolean("showRTMonitoring", showRTMonitoring)
                    .putBoolean("showRTStatistics", showRTStatistics)
                    .apply();
            return true;
        } else {
            lastException = loginResult.getException();
            return false;
        }
    }

    /**
     * Both flags come from one admin-info response: first is whether remote admin is enabled,
     * second is that AND the on-premise-or-zero-namespace flag, so second can be true only when
     * first is true. The request goes through the instance from getInstance, not this object.
     */
    private Pair<Boolean, Boolean> loadAdminInfo() {
        String response = getInstance().requestText(UrlConstructor.getAdminInfoURL(), AuthType.SSO);
        boolean remoteAdminEnabled = JsonParser.getRemoteAdminEnabled(response);
        boolean onPremiseOrZero = remoteAdminEnabled && JsonParser.getIsOnPremiseOrZeroNamespace(response);
        return new Pair<>(remoteAdminEnabled, onPremiseOrZero);
    }

    /**
     * Browser login completes here with the values passed as query parameters of the callback URL.
     * tokenExpired is cleared first so the follow-up SSO requests in handleLoginResult are not
     * taken as auth errors.
     */
    public void loginSuccess(Uri url) {
        LoginResult loginResult = new LoginResult(
                url.getQueryParameter("token"),
                url.getQueryParameter("name"),
                url.getQueryParameter("avatar"),
                url.getQueryParameter("locale"),
                url.getQueryParameter("timezone"),
                UrlParser.getIntParam(url, "startofweek", 0),
                url.getQueryParameter("login"),
                url.getQueryParameter("version"),
                UrlParser.getBooleanParam(url, "showRTMonitoring"),
                UrlParser.getBooleanParam(url, "showRTStatistics")
        );
        tokenExpired = false;
        handleLoginResult(loginResult, false);
    }

    public static String trimHostname(String hostname) {
        int tmtrackBegin = hostname.indexOf(TMTRACK_PREFIX + TMTRACK_DLL);
        if (tmtrackBegin < 0)
            tmtrackBegin = hostname.indexOf("/workcenter/tmtrack.dll");
        // The check is > 0, not >= 0, so a path that starts at index 0 is left in place.
        if (tmtrackBegin > 0)
            hostname = hostname.substring(0, tmtrackBegin);
        while (hostname.endsWith("/"))
            hostname = hostname.substring(0, hostname.length() - 1);
        while (hostname.startsWith("/"))
            hostname = hostname.substring(1);
        return hostname.replace("///", "//").replaceFirst("^(https?:/)([^/])", "$1/$2");
    }

    /**
     * extract username and domain from input
     * @param separatedUsername (domain/username) or (username)
     * @return username part of the input
     */
    protected String extractDomain(String separatedUsername) {
        // Only the first two segments are used, so "a/b/c" gives domain "a" and username "b";
        // input without a slash, including "", clears the domain and is returned unchanged.
        String[] userAttr = separatedUsername.split("/");
        if (userAttr.length >= 2) {
            domain = userAttr[0];
            separatedUsername = userAttr[1];
        } else
            domain = "";
        return separatedUsername;
    }

    public void setHost(String host) {
        if (!host.startsWith("http"))
            this.host = DEFAULT_SCHEME + host;
        else
            this.host = host;
        setStringToCrashlytics("host", host);
    }

    public void setPassword(String password) { this.password = password; }

    /**
     * Created on first use from the application context, which loads everything from the default
     * preferences.
     */
    public static NetInteract getInstance() {
        if (instance == null) {
            instance = new NetInteract(RunningApp.getContext());
        }
        return instance;
    }

    /**
     * Returns a separate object for the same session; see the private copy constructor for what is
     * carried over.
     */
    public static NetInteract getInstanceCopy() {
        return new NetInteract(getInstance());
    }

    public static void setInstance(NetInteract netInteract) { instance = netInteract; }

    /**
     * Copies the login and locale fields but not cookieManager, shellInfoLiveData, shellTitle,
     * shellImageLink or the real-time flags, which stay null or zero. The new client comes from
     * the source client's builder, so it shares that client's cookie jar and interceptors; those
     * interceptors are inner-class objects of the source instance, so redirects handled by the
     * copy update the source's prefix, host scheme and tokenExpired.
     */
    private NetInteract(NetInteract instance) {
        preferences = instance.preferences;
        host = instance.host;
        username = instance.username;
        domain = instance.domain;
        password = instance.password;
        alias = instance.alias;
        ssoToken = instance.ssoToken;
        tmtrackPrefix = instance.tmtrackPrefix;
        fullUserName = instance.fullUserName;
        avatarURL = instance.avatarURL;
        shellImage = instance.shellImage;
        catalogId = instance.catalogId;
        userLocale = instance.userLocale;
        timeZone = instance.timeZone;
        startofweek = instance.startofweek;

        OkHttpClient.Builder builder = instance.okHttpClient.newBuilder();
        okHttpClient = builder.build();
    }


    /**
     * Gives "" instead of null so the header value passed to OkHttp is never null.
     */
    public String getSsoToken() {
        return ssoToken == null ? "" : ssoToken;
    }

    /**
     * First loads the main page without auth so any HTML form login and cookies are handled; a
     * null there ends with the stored exception. Then it calls the SSO login URL and parses a
     * non-empty answer into a token; an empty or null answer becomes a failed result carrying
     * lastException.
     */
    public LoginResult requestSSOTokenLogin() {
        if (!startLoginByCertIfNeeded())
            return new LoginResult(lastException);

        String answer = requestText(UrlConstructor.getSSOLoginURL(), AuthType.NO);
        if (answer != null && !"".equals(answer)) {
            return JsonParser.parseToken(answer);
        }
        return new LoginResult(lastException);
    }

    private boolean startLoginByCertIfNeeded() {
        // The non-null empty list switches on FormAuth handling in requestTextNoCheck, so a login
        // form in the page is submitted with the current credentials and the resulting cookies
        // stay in the jar for the SSO login call.
        String answer = requestTextNoCheck(UrlConstructor.getMainPageURL(), null, null, AuthType.NO, new ArrayList<>());
        if (answer == null) {
            Log.d("NetInteract", "answer is null");
            return false;
        }
        return true;
    }

    /**
     * Base64 of "user:password" without line breaks, using the platform charset and the username
     * without domain; for "u:p" this gives "dTpw".
     */
    protected String encodeCredentials() {
        String userPassword = username + ":" + password;
        return Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Calls the tmtrack.dll path under the current prefix with query parameters and no body, which
     * makes it a GET.
     */
    public String requestTmtrackText(RequestParams params, AuthType authType) {
        return requestText(getTmtrackPath(), params, null, authType);
    }

    public String requestTmtrackText(RequestParams params, String body, AuthType authType) {
        return requestText(getTmtrackPath(), params, body, authType);
    }

    /**
     * The body parameters are formatted to text and sent with a JSON content type, like the String
     * overload.
     */
    public String requestTmtrackText(RequestParams params, RequestParams body, AuthType authType) {
        return requestText(getTmtrackPath(), params, body.format(), authType);
    }

    public String requestTmtrackText(RequestParams params, RequestBody body, AuthType authType) {
        return requestTextWithBody(getTmtrackPath(), params, body, authType);
    }

    public String requestText(String url, AuthType authType) {
        return requestText(url, null, null, authType);
    }

    /**
     * A non-null body is sent as application/json and turns the request into a POST; a null body
     * leaves it a GET.
     */
    public String requestText(String url, RequestParams params, String body, AuthType authType) {
        RequestBody requestBody = null;
        if (body != null)
            requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        return requestTextWithBody(url, params, requestBody, authType);
    }

    /**
     * Tracks error result of request and restarts it after succesfull login if authType == AuthType.SSO
     * It also tracks password replaced situation
     */
    public String requestTextWithBody(String url, RequestParams params, RequestBody body, AuthType authType) {
        String answer = requestTextNoCheck(url, params, body, authType);
        // Only SSO requests can be auth errors; for them a known error body or a pending
        // tokenExpired flag counts as expired credentials.
        if (isAuthError(answer, authType, tokenExpired)) {
            // In browser login mode there are no stored credentials to log in with silently, so
            // the call fails with a re-login message and clears the flag.
            if (LoginActivity.isBrowserMode(RunningApp.getContext())) {
                lastException = new Exception(RunningApp.getContext().getString(R.string.please_relogin));
                tokenExpired = false;
                return null;
            }

            // Logs in again with the stored username and password; the retry below uses
            // requestTextNoCheck, so a second failure is returned rather than looping.
            LoginResult result = requestSSOTokenLogin();
            if (result.isSuccess()) {
                ssoToken = result.getToken();
                tokenExpired = false;
                String version = result.getVersion();
                // A missing version in the re-login result keeps the version already stored.
                if (TextUtils.isEmpty(version)) {
                    version = preferences.getString("server_version", "");
                }
                preferences.edit()
                        .putString("ssoToken", ssoToken)
                        .putString("password", encode(password))
                        .putString("server_version", version)
                        .apply();
                // Stores the password again for fingerprint unlock when that storage is available.
                if (FingerprintHelper.isPasswordAvailable(RunningApp.getContext())) {
                    savePasswordUsingFingerprint(RunningApp.getContext());
                }
                NetInteract.setStringToCrashlytics("server_version", version);
                // send request second time
                return requestTextNoCheck(url, params, body, authType);
            } else {
                // This method may run off the main thread, so the toast is posted to the main
                // looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> Toast.makeText(RunningApp.getContext(), R.string.password_changed_toast, Toast.LENGTH_LONG).show());
                lastException = new Exception(RunningApp.getContext().getString(R.string.please_relogin));
                return null;
            }
        } else
            tokenExpired = false;

        return answer;
    }

    /**
     * True only for SSO requests, when the answer is one of the known auth-failure bodies or the
     * redirect interceptor flagged an expired login. The matches are literal: one prefix, two
     * substrings (one with exact line breaks and spaces) and two whole bodies, so a change in
     * server whitespace stops a match. A null answer counts only when isTokenExpired is set.
     */
    public static boolean isAuthError(String answer, AuthType authType, boolean isTokenExpired) {
        return (authType == AuthType.SSO
                &&
                // check for known auth error responses
                ((answer != null &&
                        (answer.startsWith("{\"request\":{},\"errors\":{\"code\":\"com.serena.solfwk.srp.exception.InvalidUserException\"") ||
                                answer.contains("\"error\":{\"type\":\"authentication\",\"msg\":\"Authentication failed\"}") ||
                                answer.contains("\"error\": \n" +
                                        "    {\n" +
                                        "       \"type\" : \"authentication\",\n" +
                                        "       \"msg\"  : \"Authentication failed\"\n" +
                                        "    }") ||
                                answer.equals("{\"status\":\"ERROR\",\"results\":\"Valid Serena Security Token Required for this operation.\"}") ||
                                answer.equals("{\"status\":\"ERROR\",\"results\":\"Valid Security token required for this operation\"}"))
                ) ||
                        isTokenExpired));
    }

    /**
     * Adds headers for each auth type. BASIC sends encoded user and password; SIMPLE sends them as
     * two custom headers; SSO sends the token; FORM sets a form content type, a browser Accept
     * list and an Origin of the host; NO adds nothing.
     */
    private void addAuthData(Request.Builder requestBuilder, AuthType authType) {
        switch (authType) {
            case BASIC: requestBuilder.addHeader("Authorization", "Basic " + encodeCredentials()); break;
            case NO:
                break;
            case SIMPLE:
                requestBuilder.addHeader("USER_LOGIN", getUsername());
                requestBuilder.addHeader("USER_PWD", password);
                break;
            case SSO:
                requestBuilder.addHeader("Alfssoauthntoken", getSsoToken());
                break;
            case FORM:
                requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded");
                requestBuilder.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                requestBuilder.addHeader("Origin", getHost());
                break;
        }
    }

    /**
     * Returns true at once when a store is cached; otherwise it loads trusted.jks from app storage
     * with no password. A missing file or a load error returns false.
     */
    protected boolean isKeyStoreAvailable() {
        if (keyStore != null)
            return true;
        try {
            File file = new File(RunningApp.getContext().getFilesDir(), "trusted.jks");
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(fis, null);
                }
                return true;
            }
        } catch (GeneralSecurityException | IOException e) {
            Log.e("NetInteract", "isKeyStoreAvailable", e);
        }
        return false;
    }

    /**
     * clears last exception reference
     */
    public void clearLastException() {
        lastException = null;
    }

    public boolean hasLastException() {
        return lastException != null;
    }

    /**
     * extract certificate from last CertPathValidatorException
     * @return the first certificate from the chain
     */
    public Certificate getCertificateFromLastException() {
        if (lastException instanceof CertPathValidatorException) {
            CertPathValidatorException exception = (CertPathValidatorException) lastException;
            return exception.getCertPath().getCertificates().get(0);
        }
        return null;
    }

    /**
     * Adds the certificate under a managed alias and rewrites the whole store to trusted.jks. The
     * new trust applies from the next getResponse, which rebuilds the client whenever the store is
     * available.
     */
    public void saveCertificate(Certificate cert) {
        try {
            if (!isKeyStoreAvailable()) {
                // keyStore file doesn't exist yet
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading null creates an empty store in memory; the file is written below.
                keyStore.load(null, null);
            }

            String alias = getAliasToSaveCert(keyStore);
            keyStore.setCertificateEntry(alias, cert);

            File file = new File(RunningApp.getContext().getFilesDir(), "trusted.jks");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                keyStore.store(fos, null);
            }
        } catch (GeneralSecurityException | IOException e) {
            Log.e("NetInteract", "saveCertificate", e);
        }
    }

    /**
     * Returns the first unused alias from index 0 to 4. When all five exist it returns the one
     * with the earliest creation date; for example, if entry 2 is oldest, the result is
     * aliasPrefix + "2".
     */
    private String getAliasToSaveCert(KeyStore keyStore) throws KeyStoreException {
        for (int i = 0; i < maxCertQuantity; i++) {
            if (!keyStore.containsAlias(aliasPrefix + i))
                return aliasPrefix + i;
        }
        String alias = aliasPrefix + "0";
        Date oldestName = keyStore.getCreationDate(alias);
        for (int i = 1; i < maxCertQuantity; i++) {
            String current = aliasPrefix + i;
            if (keyStore.getCreationDate(current).before(oldestName)) {
                oldestName = keyStore.getCreationDate(current);
                alias = current;
            }
        }
        return alias;
    }

    /**
     * Deletes only the five managed aliases and writes the now-empty store back; it does nothing
     * when no store file exists, and the cached store stays in memory.
     */
    public void clearCertificates() {
        if (isKeyStoreAvailable()) {
            try {
                int i = 0;
                while (i < maxCertQuantity) {
                    if (keyStore.containsAlias(aliasPrefix + i))
                        keyStore.deleteEntry(aliasPrefix + i);
                    i++;
                }
                File file = new File(RunningApp.getContext().getFilesDir(), "trusted.jks");
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    keyStore.store(fos, null);
                }
            } catch (GeneralSecurityException | IOException e) {
                Log.e("NetInteract", "clearCertificates", e);
                return;
            }
        }
    }

    /**
     * change host scheme to the one of the given location if it points to the same host
     */
    private void changeHostSchemeIfNeeded(String loc) {
        if (loc.contains(getHostWithoutScheme())) {
            if (loc.startsWith(HTTPS_SCHEME))
                host = HTTPS_SCHEME + getHostWithoutScheme();

            if (loc.startsWith(HTTP_SCHEME))
                host = HTTP_SCHEME + getHostWithoutScheme();
        }
    }

    /**
     * @return url without starting with http://, https://, etc
     */
    private static String getURLWithoutScheme(String url) {
        int schemeEnd = url.indexOf("//");
        if (schemeEnd < 0) return url;
        return url.substring(schemeEnd + 2);
    }

    /**
     * @return scheme (http, https, etc) or "" if scheme not found
     */
    public String getCurrentScheme() {
        String url = getHost();
        int schemeEnd = url.indexOf("//");
        if (schemeEnd < 0) return "";
        return url.substring(0, schemeEnd + 2);
    }

    /**
     * Modifies input url to start with getHost() if possible
     */
    public String changeToCurrentScheme(String url) {
        if (url.startsWith(getHost()))
            return url;

        return getCurrentScheme() + getURLWithoutScheme(url);
    }

    /**
     * Builds the one client used by requests and Picasso, with 15-second timeouts and HTTP/1.1
     * only. Network interceptors see each hop, including every redirect response, so
     * RedirectInterceptor can inspect them. The same authenticator answers server (401) and proxy
     * (407) challenges.
     */
    private void initOkHttp() {
        cookieManager = new CookieManager();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addNetworkInterceptor(new PicassoAuthInterceptor())
                .addNetworkInterceptor(new RedirectInterceptor())
                .authenticator(new ComplexAuthenticator())
                .proxyAuthenticator(new ComplexAuthenticator())
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .proxy(initProxy());
        okHttpClient = builder.build();
    }

    /**
     * Rebuilds the client with the new proxy and drops Picasso so getPicasso wraps the rebuilt
     * client next time.
     */
    private void setUpProxy() {
        okHttpClient = okHttpClient.newBuilder()
                .proxy(initProxy())
                .build();
        picasso = null;
    }

    private Proxy initProxy() {
        Proxy proxy = Proxy.NO_PROXY;
        String fullHost = getDebugProxyHost();
        if (!"".equals(fullHost)) {
            String[] split = fullHost.split(":");
            int port = 8888;
            if (split.length == 2) {
                try {
                    port = Integer.parseInt(split[1]);
                } catch (NumberFormatException e) {
                    Log.e("NetInteract", "failed to parse proxy port", e);
                }
            }
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(split[0], port));
        }
        return proxy;
    }

    public String getDebugProxyHost() {
        return preferences.getString("debug_proxy_host", "");
    }

    /**
     * Saves the setting and applies it at once by rebuilding the client.
     */
    public void setDebugProxyHost(String proxyHost) {
        preferences.edit().putString("debug_proxy_host", proxyHost).apply();
        setUpProxy();
    }

    /**
     * Performs the request via OkHttp without checking the answer for auth errors
     */
    protected String requestTextNoCheck(String url, RequestParams params, RequestBody body, AuthType authType) {
        return requestTextNoCheck(url, params, body, authType, null);
    }

    /**
     * With a non-null usedFormAuths list, each answer is checked by FormAuth.postForm for a login
     * form; a form not seen before is submitted and its answer replaces this one. The list stops
     * the same form from being posted twice, which bounds the recursion. Failures log, set
     * lastException and return null.
     */
    protected String requestTextNoCheck(String url, RequestParams params, RequestBody body, AuthType authType, List<FormAuth> usedFormAuths) {
        try {
            Response response = getResponse(url, params, body, authType);
            if (response != null) {
                ResponseBody responseBody = response.body();
                String answerUrl = response.request().url().toString();
                // string() reads the whole body and closes it.
                String answer = responseBody.string();
                if (usedFormAuths != null) {
                    FormAuth formAuth = FormAuth.postForm(answer, answerUrl, password, getUsernameWithDomain());
                    if (!formAuth.isEmpty() && !usedFormAuths.contains(formAuth)) {
                        usedFormAuths.add(formAuth);
                        answer = requestTextNoCheck(
                                formAuth.getUrl(),
                                null,
                                formAuth.getBody(),
                                authType,
                                usedFormAuths);
                    }
                }
                return answer;
            }
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            lastException = e;
            Log.e("NetInteract", "requestTextNoCheck", e);
        }
        return null;
    }

    /**
     * Package-level GET with SSO auth and the default JSON headers.
     */
    Response getResponse(String url) throws IOException {
        return getResponse(url, null, null, AuthType.SSO);
    }
    private Response getResponse(String url, RequestParams params, RequestBody body, AuthType authType) throws IOException {
        return getResponse(url, params, body, authType, true);
    }

    private Response getResponse(String url, RequestParams params, RequestBody body, AuthType authType, boolean setAcceptType) throws IOException {
        return getResponse(url, params, body, authType, setAcceptType, null);
    }

    /**
     * Returns null for a null URL or when the call fails with an SSL or runtime error, which are
     * stored in lastException; other IOExceptions reach the caller.
     */
    private Response getResponse(String url,
                                 RequestParams params,
                                 RequestBody body,
                                 AuthType authType,
                                 boolean setAcceptType,
                                 Map<String, String> additionalHeaders) throws IOException {
        if (url == null)
            return null;

        url = prepareUrl(url, params);
        Response response = null;
        // The TLS setup is rebuilt on every request while a store or alias exists, so a newly
        // saved certificate or alias takes effect without a restart.
        if (isKeyStoreAvailable() || alias != null)
            addKeyStore(keyStore);

        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (setAcceptType) {
            // header() replaces any User-Agent set earlier, while the JSON Accept and Content-Type
            // are added; requestWebResource and requestImageSize turn all three off.
            requestBuilder.header("User-Agent", "Mozilla/5.0");
            requestBuilder.addHeader("Accept", "application/json");
            requestBuilder.addHeader("Content-Type", "application/json");
        }
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> headerEntry : additionalHeaders.entrySet()) {
                requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
            }
        }
        // Because this request sets Accept-Encoding itself, OkHttp does not decompress the
        // response on its own, so the value asks for an uncompressed body.
        requestBuilder.addHeader("Accept-Encoding", "identity ");

        // The SSO token is sent only to URLs on the configured host; other auth types are added
        // for any URL.
        if (authType != AuthType.SSO || isOwnHostUrl(url))
            addAuthData(requestBuilder, authType);

        // A body turns the request into a POST; without one it stays a GET.
        if (body != null) {
            requestBuilder.post(body);
        }

        Request request = requestBuilder.build();

        try {
            response = okHttpClient.newCall(request).execute();
        } catch (SSLHandshakeException e) {
            Log.e("NetInteractConnection", "getResponse", e);
            // The chain is walked to its root so that a certificate path error is stored as
            // itself, letting getCertificateFromLastException return the rejected certificate.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            if (cause instanceof CertPathValidatorException) {
                lastException = (CertPathValidatorException) cause;
            } else {
                lastException = e;
            }
        } catch (RuntimeException e) {
            Log.e("NetInteractConnection", "getResponse", e);
            lastException = e;
        }
        return response;
    }

    /**
     * Requests data via library and converts it to object to post it back
     */
    public WebResourceResponse requestWebResource(String url) {
        return requestWebResource(url, null, null);
    }

    /**
     * Turns a server response into a WebView response and hands the body stream to the WebView
     * without reading or closing it. Default headers are off, so headers passed by the caller are
     * the only extra ones; a null or bodiless response, or an IOException, returns null.
     */
    public WebResourceResponse requestWebResource(String url, RequestBody body, Map<String, String> headers) {
        WebResourceResponse result = null;
        try {
            Response response = getResponse(url, null, body, AuthType.SSO, false, headers);
            ResponseBody responseBody = response != null ? response.body() : null;
            if (responseBody != null) {
                InputStream inputStream = responseBody.byteStream();
                String mime = response.header("content-type", "text/html");
                MediaType contentType = responseBody.contentType();
                // Charset comes from the body's content type, falling back to "utf-8".
                String encoding = contentType != null && contentType.charset() != null ? contentType.charset().name() : "utf-8";
                HashMap<String, String> resultHeders = new HashMap<>();
                Set<String> headersName = response.headers().names();
                for (String name : headersName) {
                    // One value per header name is kept, because Response.header returns a single
                    // value for names that repeat.
                    resultHeders.put(name, response.header(name));
                }
                int httpCode = response.code();
                // WebResourceResponse rejects status codes 300 to 399, so redirects that reach
                // here are logged and reported as 200.
                if (300 <= httpCode && httpCode <= 399) {
                    Log.e("NetInteract", "requestWebResource returned code " + httpCode + " for " + response.request().url().toString());
                    httpCode = 200;
                }
                // The exact UTF-8 HTML content type is reduced to "text/html" because the charset
                // is passed separately.
                if ("text/html; charset=UTF-8".equals(mime)) mime = "text/html";
                // WebResourceResponse rejects an empty reason phrase, so an empty message becomes
                // a space plus the code, for example " 204".
                String msg = TextUtils.isEmpty(response.message()) ? " " + httpCode : response.message();
                result = new WebResourceResponse(mime, encoding, httpCode, msg, resultHeders, inputStream);
            }
        } catch (IOException e) {
            Log.e("NetInteract", "requestWebResource", e);
        }
        return result;
    }

    public String prepareUrl(String url) {
        return prepareUrl(url, null);
    }

    /**
     * Appends formatted params after "?" even when the URL already has a query. Relative
     * "tmtrack.dll?x" becomes host + prefix + "/tmtrack.dll?x"; any other relative path such as
     * "/a" becomes host + "/a"; an empty string stays "", which OkHttp later rejects.
     */
    protected String prepareUrl(String url, RequestParams params) {
        if (params != null)
            url += "?" + params.format();

        if (!url.startsWith("http")) {
            if (url.startsWith("tmtrack.dll"))
                url = getTmtrackBase() + url;
            else
                url = !StringUtil.isEmpty(url) ? getHost() + url : "";
        }
        // Square brackets and braces are percent-encoded anywhere in the URL, query included.
        url = url.replace("[", "%5B");
        url = url.replace("]", "%5D");
        url = url.replace("{", "%7B");
        url = url.replace("}", "%7D");
        return url;
    }

    /**
     * Builds a TLS context with client key managers for the current alias and a trust manager that
     * combines the given store. Then it rebuilds the client with a hostname verifier. A host name
     * that fails standard verification is still accepted when it equals the configured host, port
     * ignored, and the server's first certificate is in the saved store.
     */
    protected void addKeyStore(final KeyStore keyStore) {
        try {
            CombinedX509TrustManager trustManager = new CombinedX509TrustManager(keyStore);
            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManager[] tmArray = new TrustManager[] { (TrustManager)trustManager };
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManager[] km = ClientKeyManager.newArray(alias);
            sslContext.init(km, tmArray, null);
            if (okHttpClient != null) {
                // Picasso keeps the client it was built with until setUpProxy clears it.
                okHttpClient = okHttpClient.newBuilder()
                        .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return (OkHostnameVerifier.INSTANCE.verify(hostname, session) // if acceptable according to platform "algorithm"
                                        || (hostname.equalsIgnoreCase(Uri.parse(host).getHost()) // or if it is the host provided by user
                                            && isSavedCertificate(keyStore, session))); // presenting a certificate the user has saved
                            }
                        })
                        .build();
            }
        } catch (GeneralSecurityException e) {
            Log.e("NetInteract", "addKeyStore", e);
        }
    }

    /**
     * Looks up the server's first certificate in the store by equality; no certificates, an
     * unverified peer or a store error gives false.
     */
    private static boolean isSavedCertificate(KeyStore keyStore, SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            return chain != null && chain.length > 0 && keyStore.getCertificateAlias(chain[0]) != null;
        } catch (SSLPeerUnverifiedException | KeyStoreException e) {
            return false;
        }
    }

    /**
     * Reads image dimensions without decoding the whole bitmap
     * @return dimensions where array[0] is width and array[1] is height
     */
    public int[] requestImageSize(String resPath) {
        try {
            // Uses SSO auth without the JSON default headers.
            Response response = getResponse(resPath, null, null, AuthType.SSO, false);
            if (response != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded, so no bitmap memory is allocated; if the stream is
                // not an image, BitmapFactory leaves -1 in both dimensions and they are returned
                // as is.
                options.inJustDecodeBounds = true;
                try (InputStream stream = response.body().byteStream()) {
                    BitmapFactory.decodeStream(stream, new Rect(), options);
                }
                int[] dimensions = new int[2];
                dimensions[0] = options.outWidth;
                dimensions[1] = options.outHeight;
                return dimensions;
            }
        } catch (IOException e) {
            Log.e("NetInteract", "requestImageSize", e);
        }
        return null;
    }

    /**
     * Falls back to a localised generic error when there is no exception or it has no message.
     */
    public String getLastExceptionMsg() {
        if (lastException != null && lastException.getMessage() != null)
            return lastException.getMessage();
        return RunningApp.getContext().getString(R.string.unknown_error_msg);
    }

    /**
     * Only an HttpCodeException with code 401 gets the access-denied title; everything else gets
     * the generic error title.
     */
    public String getLastExceptionTitle() {
        if (lastException != null && lastException instanceof HttpCodeException
                && ((HttpCodeException) lastException).getCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
            return RunningApp.getContext().getString(R.string.access_denied);
        return RunningApp.getContext().getString(R.string.error_title);
    }

    public void setLastException(Exception lastException) {
        this.lastException = lastException;
    }

    /**
     * Builds a single JSONPage parameter with a null value; how that is written out is up to
     * RequestParams.format.
     */
    public static RequestParams getInitialJsonPageParams() {
        RequestParams params = new RequestParams();
        params.setParameter("JSONPage", null);
        return params;
    }

    /**
     * Changes only the in-memory value; the per-host stored prefix is replaced only when
     * setTmtrackPrefix is called.
     */
    private void resetTmtrackPrefix() {
        tmtrackPrefix = TMTRACK_PREFIX;
    }

    /**
     * Stored under the current host, which is the same key the constructor reads, so a prefix set
     * before setHost is saved under the old host.
     */
    public void setTmtrackPrefix(String tmtrackPrefix) {
        this.tmtrackPrefix = tmtrackPrefix;
        preferences.edit().putString("tmtrackPrefix_" + getHost(), this.tmtrackPrefix).apply();
    }

    private void changeTmtrackPrefix(String redirectUrl) {
        redirectUrl = redirectUrl.replace(getHost(), "");
        String newPrefix = redirectUrl.substring(0, redirectUrl.indexOf(TMTRACK_DLL));
        if (!newPrefix.startsWith("/"))
            newPrefix = "/" + newPrefix;
        // Extra leading slashes are removed one at a time, so "//sbm" becomes "/sbm".
        while (newPrefix.startsWith("//"))
            newPrefix = newPrefix.replaceFirst("/", "");
        setTmtrackPrefix(newPrefix);
    }

    public String getTmtrackPrefix() {
        return tmtrackPrefix;
    }

    public String getTmtrackBase() {
        return getHost() + getTmtrackPrefix() + "/";
    }

    /**
     * Relative path without the host; prepareUrl adds the host because it starts with "/".
     */
    public String getTmtrackPath() {
        return tmtrackPrefix + TMTRACK_DLL;
    }

    /* NTLM authentication methods */
    private boolean isNTLM(List<String> challenges) {
        for (String challenge : challenges)
            if ("NTLM".equals(challenge) || "Negotiate".equals(challenge) || "Basic realm=\"TeamTrack\"".equals(challenge))
                return true;
        return false;
    }

    /**
     * Returns the token after the first "Negotiate " prefix in the list, or null when there is
     * none or the list is null.
     */
    private String getChalange(List<String> challenges) {
        if (challenges != null) {
            for (String challenge : challenges)
                if (challenge.startsWith("Negotiate "))
                    return challenge.substring("Negotiate ".length());
        }
        return null;
    }

    /**
     * @return first part of host (before first dot)
     */
    private String getHostPrefix() {
        return StringUtil.subString(getHostWithoutScheme(), "", ".");
    }

    /**
     * Encrypts and Base64-encodes the text. If encryption fails the plain input is returned, so
     * the stored value may be plain text.
     */
    public String encode(String src) {
        byte[] res = transform(src.getBytes(), Cipher.ENCRYPT_MODE);
        return res == null ? src : base64Coder.encodeToString(res);
    }
    
    /**
     * Empty or null input is returned as is. Invalid Base64 or a failed decryption, for example
     * after the host or username changed, also returns the input unchanged, so plain stored values
     * pass through.
     */
    public String decode(String src) {
        if ("".equals(src) || src == null) {
            return src;
        }
        byte[] text = null;
        try {
            byte[] decoded = base64Coder.decode(src);
            text = transform(decoded, Cipher.DECRYPT_MODE);
        } catch (IllegalArgumentException e) {
            Log.e("NetInteract", "decode", e);
        }
        return text == null ? src : new String(text);
    }

    /**
     *
     * @param text text to transform
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return result or null on failure
     */
    private byte[] transform(byte[] text, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, getKey());
            return cipher.doFinal(text);
        } catch (BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e) {
            Log.e("NetInteract", "transform", e);
        }
        return null;
    }

    /**
     * Derives a 128-bit AES key with PBKDF2-HMAC-SHA1 over 1000 iterations. The secret is the host
     * without scheme joined to the username, with a fixed salt, so the same host and user always
     * give the same key.
     */
    private SecretKeySpec getKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        String keyContent = getHostWithoutScheme() + getUsername();
        KeySpec keySpec = new PBEKeySpec(keyContent.toCharArray(), ("android_id").getBytes(), 1000, 128);
        SecretKey tmp = keyFactory.generateSecret(keySpec);
        byte[] key = tmp.getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Built lazily around the current client, so image loads share its cookies, proxy and
     * interceptors, including the token header for attachment URLs; the context is used only for
     * the first build.
     */
    public Picasso getPicasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(okHttpClient))
                    .build();
        }
        return picasso;
    }

    /**
     * After a successful response, handles two HTML login pages. A forms-logon page gets the
     * username and password posted back with the target URL. An identity-provider page with a
     * postRedirect form has its wa, wctx and wresult values posted to the form action. Any other
     * response is returned unchanged.
     */
    class CookiesAuthInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            okhttp3.Response response = chain.proceed(request);
            if (response != null && response.isSuccessful()) {
                if (response.request().url().toString().contains("CookieAuth.dll?GetLogon")) {
                    if (response.body().string().contains("<form action=\"/CookieAuth.dll?Logon\"")) {
                        String newUrl = "https://" + getHostWithoutScheme() + "/CookieAuth.dll?Logon";
                        // The target is everything after "?curl" plus six characters, which skips
                        // "?curl="; for "...GetLogon?curl=abc" this gives "abc".
                        FormBody requestBody = new FormBody.Builder()
                                .add("curl", response.request().url().toString().substring(response.request().url().toString().indexOf("?curl") + 6))
                                .add("username", getUsername())
                                .add("password", password)
                                .build();
                        return chain.proceed(request.newBuilder().url(newUrl).post(requestBody).build());
                    }
                }
                if (response.request().url().toString().contains("idp/login?")) {
                    String html = response.body().string();
                    if (html.contains("<form id=\"postRedirect\"")) {
                        // The form action is read from HTML, so "&amp;" is turned back into "&"
                        // before it is used as a URL.
                        String newUrl = getPostUrl(html).replace("&amp;", "&");

                        String wa = null;
                        // prefer the value from URL, fall back to the form field
                        Uri uri = Uri.parse(response.request().url().toString());
                        // A value in the page's query string is used in preference to the hidden
                        // form field.
                        String paramFromUri = uri.getQueryParameter("wa");
                        if (paramFromUri != null) {
                            wa = paramFromUri;
                        } else {
                            wa = getFormParam(html, "wa");
                        }

                        String wctx = null;
                        paramFromUri = uri.getQueryParameter("wctx");
                        if (paramFromUri != null) {
                            wctx = paramFromUri;
                        } else {
                            wctx = getFormParam(html, "wctx");
                        }

                        // wresult is HTML-unescaped because it is taken from an attribute value in
                        // the page.
                        String wresult = Html.fromHtml(getFormParam(html, "wresult")).toString();

                        RequestBody requestBody = new FormBody.Builder()
                                .add("wa", wa)
                                .add("wctx", wctx)
                                .add("wresult", wresult)
                                .build();

                        return chain.proceed(request.newBuilder().url(newUrl).post(requestBody).build());
                    }
                }
            }
            return response;
        }

        protected String getFormParam(String html, String name) {
            return StringUtil.subString(html, "<input type=\"hidden\" name=\"" + name + "\" value=\"", "/>");
        }
        protected String getPostUrl(String html) {
            return StringUtil.subString(html, "<form id=\"postRedirect\" action=\"", "\" method=\"POST\">");
        }
    }

    /**
     * Runs on each network hop and inspects redirect responses only. It can stop logout redirects,
     * learn a new path prefix, adopt the scheme the server redirects to, flag expired logins and
     * rewrite short host names in the Location header.
     */
    class RedirectInterceptor implements Interceptor {

        /**
         * Writes a copy of the request body to a buffer and returns it as UTF-8 text, or the
         * exception message if writing fails.
         */
        private String bodyToString(final Request request){

            try {
                final Request copy = request.newBuilder().build();
                final Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                return buffer.readUtf8();
            } catch (final IOException e) {
                return e.getMessage();
            }
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            okhttp3.Response response = chain.proceed(request);
            if (response != null) {
                if (response.isRedirect()) {

                    String requestUrl = request.url().toString();
                    String location = response.header("Location");

                    // Removing Location from a logout redirect stops OkHttp from following it, so
                    // the redirect response itself is returned.
                    if (request.url().queryParameterNames().contains("LogoutPage")) {
                        return response.newBuilder().removeHeader("Location").build();
                    }
                    // new tmtrack prefix detected
                    if (!location.contains(getTmtrackPath()) && location.contains(TMTRACK_DLL)) {
                        // A Location that contains tmtrack.dll but not the current path means the
                        // server uses another prefix. For example, current "/tmtrack/tmtrack.dll"
                        // and Location ".../sbm/tmtrack.dll" store "/sbm", and the redirect is
                        // followed unchanged.
                        changeTmtrackPrefix(location);
                        return response;
                    }
                    boolean equalsUrls = getURLWithoutScheme(requestUrl).equals(getURLWithoutScheme(location));
                    boolean equalsAfterSchemeChangeFromHttpToHttps = host.startsWith(HTTP_SCHEME) && location.startsWith(HTTPS_SCHEME + getHostWithoutScheme());
                    if (equalsUrls || equalsAfterSchemeChangeFromHttpToHttps) {
                        changeHostSchemeIfNeeded(location);
                    } else {
                        // A redirect toward any URL containing "login", other than the forms-logon
                        // one, is taken to mean the token expired, which makes isAuthError report
                        // the next SSO answer as failed.
                        if (!location.contains("CookieAuth.dll?") && location.contains("login")) {
                            tokenExpired = true;
                        }
                        // A fixed short server name on port 80 is rewritten to its fully qualified
                        // form in the Location header.
                        if (location.contains("build-server:80")) {
                            response = response.newBuilder()
                                    .header("Location", location.replace("build-server:80", "build-server.corp.example:80"))
                                    .build();
                        }
                        String prefix = getHostPrefix();
                        if (location.contains("//" + prefix + "/") || location.contains("//" + prefix + ":")) {
                            String cleanHost = getHostWithoutScheme().replaceAll(":\\d+", "");
                            response = response.newBuilder()
                                    .header("Location", location.replace("//" + prefix + "/", "//" + cleanHost + "/").replace("//" + prefix + ":", "//" + cleanHost + ":"))
                                    .build();
                        }
                    }
                }
            }
            return response;
        }
    }

    /**
     * Adds the SSO token to any request whose URL contains "attachmentid=", ignoring case, which
     * covers Picasso image loads through the shared client; this check does not look at the host.
     */
    class PicassoAuthInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request newRequest = (originalRequest.url().toString().toLowerCase().contains("attachmentid="))
                    ? originalRequest.newBuilder()
                .addHeader("Alfssoauthntoken", getSsoToken())
                .build()
                    : originalRequest;
            return chain.proceed(newRequest);
        }
    }

    /**
     * Answers 401 and 407 challenges in a fixed order. A bare NTLM, Negotiate or matching Basic
     * realm challenge gets a type-1 Negotiate message, unless the previous request already sent
     * Negotiate, which gives up with access denied. A "Negotiate <token>" challenge gets a type-3
     * message built from the stored credentials. Anything else gets Basic credentials once.
     * Returning null makes OkHttp hand back the failing response.
     */
    class ComplexAuthenticator implements Authenticator {
        @Override
        public Request authenticate(Route route, okhttp3.Response response) {
            Log.d("NetInteract", "Authenticating for response: " + response);
            List<String> challenges = response.headers("WWW-Authenticate");

            if (isNTLM(challenges)) {
                if (response.request().header("Authorization") != null && response.request().header("Authorization").contains("Negotiate ")) {
                    lastException = new Exception(RunningApp.getContext().getString(R.string.access_denied));
                    return null;
                }
                String ntlmmsg = "";
                try {
                    // If message generation throws, the empty string is kept and "Negotiate " is
                    // sent with no token.
                    ntlmmsg = NTauthUtils.generateType1Msg(domain, "");
                    Log.d(this.getClass().getSimpleName(), "t1msf");
                } catch (Exception e) {
                    Log.e("okHTTP", "", e);
                }
                return response.request().newBuilder()
                        .header("Authorization", "Negotiate " + ntlmmsg)
                        .build();
            }
            String challenge = getChalange(challenges);
            if (challenge != null) {
                String ntlmmsg = "";
                try {
                    ntlmmsg = NTauthUtils.generateType3Msg(username, password, domain, "", challenge);
                    Log.d(this.getClass().getSimpleName(), "t3msf");
                } catch (Exception e) {
                    Log.e("okHTTP", "", e);
                }
                return response.request().newBuilder()
                        .header("Authorization", "Negotiate " + ntlmmsg)
                        .build();
            }
            // Basic credentials are retried only when they differ from those already sent on the
            // failed request.
            String credentials = Credentials.basic(username, password);
            if (credentials.equals(response.request().header("Authorization"))) {
                return null; // If we already failed with these credentials, don't retry.
            }
            return response.request().newBuilder()
                    .header("Authorization", credentials)
                    .build();
        }
    }

    /**
     * Records a diagnostic key when the crash reporter is available and does nothing otherwise.
     */
    public static void setStringToCrashlytics(String key, String value) {
        if (RunningApp.getCrashlytics() != null)
            RunningApp.getCrashlytics().setCustomKey(key, value);
    }

    public static void setBooleeanToCrashlytics(String key, boolean value) {
        if (RunningApp.getCrashlytics() != null)
            RunningApp.getCrashlytics().setCustomKey(key, value);
    }

    /**
     * Hands the current plain password to FingerprintHelper for storage.
     */
    public void savePasswordUsingFingerprint(Context context) {
        FingerprintHelper fingerprintHelper = new FingerprintHelper();
        fingerprintHelper.savePassword(context, password);
    }

    public Locale getLocale() {
        return userLocale;
    }

    public void setUserLocale(Locale userLocale) {
        this.userLocale = userLocale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public int getStartofweek() {
        return startofweek;
    }

    public String getHostAndUser() {
        return getHostWithoutScheme().toLowerCase() + "_" + getUsername().toLowerCase();
    }

    /**
     * On an object from getInstanceCopy this is null, because the copy constructor does not carry
     * the flag over; the same holds for getShowRTStatistics.
     */
    public Boolean getShowRTMonitoring() {
        return showRTMonitoring;
    }

    public Boolean getShowRTStatistics() {
        return showRTStatistics;
    }

}
