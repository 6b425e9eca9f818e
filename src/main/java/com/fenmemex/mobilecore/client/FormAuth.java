/*
 * Builds a login request from an HTML page. postForm fills the first form's inputs, putting the
 * given user name and password into fields recognised by name or id, and records the form's
 * absolute action URL and encoded body. A top.location.href script in the page overrides that URL.
 * isSame, equals and hashCode compare results by URL and body length.
 */
package com.fenmemex.mobilecore.client;

import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FormAuth {
    private String url = null;
    private RequestBody body = null;

    /**
     * url stays null when the page has neither a form nor top.location.href.
     */
    public boolean isEmpty() {
        return StringUtil.isEmpty(getUrl());
    }

    public String getUrl() {
        return url;
    }

    public RequestBody getBody() {
        return body;
    }

    /**
     * Returns an instance even when nothing matches, so callers test isEmpty instead of null.
     */
    public static FormAuth postForm(String sourceCode, String url, String password, String userName) {
        FormAuth result = new FormAuth();
        if ((sourceCode != null) && sourceCode.contains("<form")) {
            Document doc = Jsoup.parse(sourceCode);
            doc.setBaseUri(url);
            Elements elements = doc.getElementsByTag("form");
            if (!elements.isEmpty()) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                // Only the first form is used, and every input in it is sent, hidden ones with
                // their preset value.
                Element formEl = elements.get(0);
                String action = formEl.attr("abs:action");

                Elements inputs = formEl.getElementsByTag("input");
                for (Element inputEl : inputs) {
                    String inputName = inputEl.attr("name");
                    String inputId = inputEl.attr("id");
                    String inputValue = inputEl.attr("value");
                    if (isPassword(inputName, inputId)) {
                        inputValue = password;
                    }
                    // Checked after the password test, so an input matching both, such as name
                    // "password" with id "username", gets the user name.
                    if (isUserName(inputName, inputId)) {
                        inputValue = userName;
                    }
                    formBodyBuilder.add(inputName, inputValue);
                }
                RequestBody body = formBodyBuilder.build();
                result.url = action;
                result.body = body;
            }
        }

        // Replaces only the URL. Any body already built from a form is kept.
        if ((sourceCode != null) && sourceCode.contains("top.location.href")) {
            result.url = StringUtil.subString(sourceCode, "top.location.href='", "'");
        }
        return result;
    }

    private static boolean isUserName(String name, String id) {
        return (("username".equalsIgnoreCase(name)) || ("username".equalsIgnoreCase(id))
                || ("ttAuthUID".equalsIgnoreCase(name)));
    }

    private static boolean isPassword(String name, String id) {
        return (("password".equalsIgnoreCase(name)) || ("password".equalsIgnoreCase(id))
                || ("ttAuthPWD".equalsIgnoreCase(name)));
    }


    /**
     * Bodies are compared by content length only, so two different bodies of 30 bytes each with
     * the same URL count as the same.
     */
    boolean isSame(String url, RequestBody body) {
        boolean result = false;
        if (body != null) {
            try {
                if (getBody() != null) {
                    result = (body.contentLength() == getBody().contentLength()) && (url.equals(getUrl()));
                }
            } catch (IOException ex) {
                Log.e("FormAuth", "isSame", ex);
            }
        } else if (getBody() == null) {
            result = (url != null) && url.equals(getUrl());
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof  FormAuth) {
            FormAuth form2 = (FormAuth)o;
            return isSame(form2.getUrl(), form2.getBody());
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (this.url != null) {
            return this.url.hashCode();
        } else {
            return super.hashCode();
        }
    }
}
