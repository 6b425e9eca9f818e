/*
 * Navigation entry that opens its link either inside the app, as a fragment swapped into the
 * content container, or outside it through an intent. performTransaction asks
 * prepareFragmentOrOpenLink for a fragment, which comes back null whenever the link was handed off
 * elsewhere. Static helpers rewrite web form links for the server version and escape extra
 * question marks.
 */
package com.fenmemex.mobilecore.homescreen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.ChromeTabsUtil;
import com.fenmemex.mobilecore.client.StringUtil;
import com.fenmemex.mobilecore.client.UrlParser;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour;

public class NavElement extends BaseElement {
	protected String link = null;

	public NavElement(String text, int serverOrder) {
		super(text, serverOrder);
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	@Override
	public void performTransaction(FragmentManager fragmentManager) {
		if(link != null) {
			Fragment fragment = prepareFragmentOrOpenLink(fragmentManager);
			// Null means the link was already opened externally or as a web form.
			if (fragment == null) return;

			fragment.setRetainInstance(true);
			// Form fragments are tagged "form" so they can be found by tag; other fragments get no
			// tag.
			String findTag = fragment instanceof FormFragment ? "form" : null;
			// Added to the back stack so Back reverses the slide. commitAllowingStateLoss lets the
			// commit go through even after the activity has saved its state.
			fragmentManager.beginTransaction().setCustomAnimations(
					R.anim.slide_in_right,
					R.anim.slide_out_left,
					R.anim.slide_in_left,
					R.anim.slide_out_right
			).replace(R.id.content_fragment, fragment, findTag).addToBackStack(null).commitAllowingStateLoss();
		}
	}

	@Override
	public LoadableIcon initIcon() {
		return new LoadableIcon(R.drawable.chart);
	}

	public Fragment prepareFragmentOrOpenLink(FragmentManager fragmentManager) {
		Fragment fragment;
		String link = getLink();
		UrlParser urlParser = UrlParser.process(link);
		if (urlParser.canOpenInternaly()) {
			fragment = urlParser.getFragment();
			prepareReportFragment(link, fragment);
			if (fragment instanceof FormFragment) {
				// When launchWebForm returns true, the link is handled there and no fragment is
				// returned.
				boolean launchWebForm = ChromeTabsUtil.launchWebForm(
						fragmentManager.findFragmentById(R.id.content_fragment).getActivity(),
						link
				);
				if (launchWebForm) return null;
			}

		} else {
			Intent intent = urlParser.getIntent();
			openLink(fragmentManager, intent);
			fragment = null;
		}
		return fragment;
	}

	protected void prepareReportFragment(String link, Fragment fragment) {
		// For report page links, matched case-insensitively, the element name is put into the
		// fragment's arguments as "title".
		if(link.toLowerCase().contains("reportpage")){
			Bundle bundle = fragment.getArguments();
			bundle.putString("title", name);
			fragment.setArguments(bundle);
		}
	}

	public static Uri prepareWebFormsUri(String link, Context context){
		String serverVersion = NavigationDrawer.getServerVersion(context);
		return UrlParser.toUri(prepareWebFormsUri(link, serverVersion));
	}

	static String prepareWebFormsUri(String link, String serverVersion){
		// The template rewrites and the shell parameter apply only when isSupportedVersion accepts
		// the server version against 11.04.1.
		if (StringUtil.isSupportedVersion(serverVersion, "11.04.1")) {
			link = link.replace("&template=submit", "&Template=viewWrapper&submit=1");
			link = link.replace("&Template=submit", "&Template=viewWrapper&submit=1");
			link = link.replace("&Template=newbody", "&Template=viewWrapper&submit=1");
			link = link.replace("tmtrack.dll?", "tmtrack.dll?shell=swc&");
		}

		link = replaceExtraQuestionMarks(link);
		return link;
	}

	static String replaceExtraQuestionMarks(String link) {
		// Splits at the first '?' only. For example, "a?b=1?c" becomes "a?b=1%3Fc", and a link
		// with no '?' is returned unchanged.
		String[] parts = link.split("\\?", 2);
		if (parts.length >= 2) {
			link = parts[0] + "?" + parts[1].replace("?", "%3F");
		}
		return link;
	}

	protected void openLink(FragmentManager fragmentManager, Intent intent) {
		// The activity comes from the fragment in the content container. If that container is
		// empty, the intent is not opened.
		Fragment fr = fragmentManager.findFragmentById(R.id.content_fragment);
		if (fr != null) {
			OpenURLBehaviour.open(fr.getActivity(), intent);
		}
	}

	public boolean isExternalURL() {
		return link != null && UrlParser.isExternal(link);
	}

	public boolean hasBage() {
		return isExternalURL();
	}

	public int getBageImageRes() {
		return R.drawable.ic_public_black_24dp;
	}

	public void checkFavorite() {
	}

}
