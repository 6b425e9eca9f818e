package com.fenmemex.mobilecore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;

/**
 * Screen made of a WebView under a toolbar; subclasses load their page into webView from
 * onViewCreated and call into it with runJS.
 */
public abstract class BaseWebFragment extends Fragment {

    protected WebView webView;
    /**
     * Null when the layout has no toolbar.
     */
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_web_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        toolbar = view.findViewById(R.id.toolbar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar carries this screen's menu.
        ExtensionsKt.setUpToolbar(this, false);
    }

    /**
     * Runs a script in the loaded page, on the UI thread.
     */
    protected void runJS(final String script) {
        final WebView view = webView;
        if (view == null) {
            return;
        }
        view.post(() -> view.evaluateJavascript(script, null));
    }
}
