/*
 * Holds shell branding values and resolves the logo path for display. getShellImage returns an
 * empty or http URL unchanged, null for the two built-in default logos, and otherwise a relative
 * path under /tmtrack/.
 */
package com.fenmemex.mobilecore.client;

import android.text.TextUtils;

public class ShellInfo {
    static final String DEFAULT_SBM_LOGO = "images/swc/WC_logo.png";
    static final String DEFAULT_SRC_LOGO = "images/shell/srp/SRC_Logo.png";

    public String logoImageURL = "";
	public int id = 1;
	public String apolloProperties = null;
	public String logoTitle = "";
	public String logoLinkURL = "";

	public ShellInfo(){}

	public ShellInfo(String logoImageURL, int id, String logoTitle, String logoLinkURL) {
		this.logoImageURL = logoImageURL;
		this.id = id;
		this.logoTitle = logoTitle;
		this.logoLinkURL = logoLinkURL;
	}

	public String getShellImage() {
		if (TextUtils.isEmpty(logoImageURL) || logoImageURL.startsWith("http")) {
			return logoImageURL;
		} if (logoImageURL.equals(DEFAULT_SBM_LOGO) || (logoImageURL.equals(DEFAULT_SRC_LOGO))){
            return null;
        } else {
            // Lowercases the path and encodes spaces, so "Images/My Logo.png" becomes
            // "/tmtrack/images/my%20logo.png".
            return "/tmtrack/" + logoImageURL.toLowerCase().replace(" ", "%20");
        }
	}
}
