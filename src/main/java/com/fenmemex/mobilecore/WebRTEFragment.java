package com.fenmemex.mobilecore;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.TextField;

/**
 * Fragment layout as a WebView wrapping sbm rte which can have a toolbar
 */

public class WebRTEFragment extends BaseWebFragment {

    private static final String SETUP_HTML = "file:///android_asset/sbm_rte/rte.htm";
    /**
     * Argument key for the editor's initial HTML.
     */
    private static final String HTML_CONTENT = "html_content";

    private String htmlText;

    private TextField field;

    /**
     * To be used to create a new instance of the WebRTE fragment
     */
    public static WebRTEFragment newInstance(String htmlText, TextField field) {
        WebRTEFragment fragment = new WebRTEFragment();

        Bundle args = new Bundle();
        args.putString(HTML_CONTENT, htmlText);

        fragment.setArguments(args);

        // field is kept only on this instance, not in the arguments, so it is null after the
        // fragment is recreated; the null checks below rely on that.
        fragment.field = field;

        return fragment;
    }

    // onCreate to initialize fragment variables
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // htmlText comes from the arguments and so survives recreation.
        if (getArguments() != null) {
            htmlText = getArguments().getString(HTML_CONTENT);
        }
    }

    // Setup webview on view created
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        // File access lets SETUP_HTML load from the app's assets.
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("WebRTEFragment", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                // Returning true marks the message as handled; it is only logged here.
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The toast shows the URL as received, before any rewriting.
                Toast.makeText(view.getContext(), url, Toast.LENGTH_SHORT).show();
                url = url.replace("file:///android_asset/sbm_rte", "");
                url = Attachment.prepareUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                url = url.replace("file:///android_asset/sbm_rte/", "");
                url = Attachment.prepareUrl(url);

                WebResourceResponse response = NetInteract.getInstance().requestWebResource(url);

                // A null response lets the WebView load the resource itself.
                if (response != null) {
                    return response;
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's setText and disableSpellchecker functions exist only once rte.htm has
                // loaded, so both calls wait for this point.
                setText();
                disableSpellchecker();
            }
        });

        // The name must match the object the page's script calls done() on.
        webView.addJavascriptInterface(new MobileInterface(), "MobileInterface");

        webView.loadUrl(SETUP_HTML);

        // Applies up to and including API 23 (M).
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // The WebView on older API devices doesn't provide a way to disable
            // the in app text selection menu, so disable it by disabling long clicks.
            webView.setOnLongClickListener(v -> {
                // Disable long clicks
                return true;
            });
        }
    }

    // Create menu and setup done button listener
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.web_rte, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            getTextAndCloseAsync();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Set webview text

    protected void setText() {
        // Escape the text so it stays inside the JavaScript string literal
        String text = htmlText.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again; e.g. it's becomes it\'s. htmlText must be non-null here.
        runJS("setText('" + text + "');");
        webView.requestFocus(View.FOCUS_DOWN);
    }

    private void disableSpellchecker() {
        runJS("disableSpellchecker();");
    }

    // Get webview text and go back to the form fragment

    /**
     * Trigger an event that gets all the text and performs a callback once done.
     */
    public void getTextAndCloseAsync() {
        // The page answers by calling MobileInterface.done with the edited HTML.
        runJS("getTextAndClose();");
    }

    public class MobileInterface {
        /**
         * Invoked by the page's script on a WebView background thread, not the main thread, so
         * the work is posted to the main thread.
         */
        @JavascriptInterface
        public void done(String htmlText) {
            webView.post(() -> {
                // With no field, e.g. after recreation, the edited text is dropped but the editor
                // still closes. A fragment that has left its activity has nothing to close.
                if (field != null) {
                    field.setValue(new FieldValue(htmlText));
                }

                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }

                hideSoftKeyboard();
            });
        }
    }

    protected void hideSoftKeyboard() {
        // These guards allow a call after the fragment has left its activity.
        if (getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                if (getView() != null) {
                    inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(field != null) {
            getActivity().setTitle(field.getDisplay());
        }
    }


    // Interface methods for invoking behaviors in the rte

    public void boldSelection() {
        // Fires the editor's rteExec event on the page's top window to bold the selection.
        runJS("{$(top.window).trigger('rteExec', {command:'useExec',tag:'bold'});}");
    }
}
