/*
 * Shows the text of the licenses.txt asset in a TextView. onViewCreated finds the TextView, and
 * onActivityCreated, which runs after it, sets the title, reads the whole resource through the
 * class loader and puts it in the view.
 */
package com.fenmemex.mobilecore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.util.Scanner;

import okhttp3.internal.Util;

public class TextLicenseFragment extends Fragment {
    private TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = (TextView) view.findViewById(R.id.text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.libraries_we_use);
        String text_from_assets = getTextFromAssets();
        textView.setText(text_from_assets);
    }

    public String getTextFromAssets() {
        InputStream licenseStream = null;

        try {
            licenseStream = getClass().getClassLoader().getResourceAsStream("assets/licenses.txt");
            // The "\A" delimiter matches only at the start of the input, so next() returns the
            // whole stream as one token. An empty resource has no token, and next() then throws
            // NoSuchElementException.
            return new Scanner(licenseStream).useDelimiter("\\A").next();
        } finally {
            // close the stream without masking any exception thrown above
            Util.closeQuietly(licenseStream);
        }
    }
}
