/*
 * Opens a configured URL when a form element's behaviour fires. performAction first fills any {…}
 * placeholders from the current form, then hands the string to UrlParser. Addresses it can open
 * inside the app are shown as a fragment replacing the content area. All other addresses go out
 * through open, which sends http and https data to a Chrome custom tab and everything else to
 * toBrowser, which builds a chooser that leaves this app out of the list.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.provider.Browser;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.ChromeTabsUtil;
import com.fenmemex.mobilecore.client.UrlParser;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.SubstitutableValue;

import java.util.ArrayList;
import java.util.List;

public class OpenURLBehaviour extends FormBehaviour {

	String url;

	public OpenURLBehaviour(String url) {
		this.url = url;
	}

    @Override
    public void performAction(Context context) {
    	// A null or empty URL does nothing at all, with no toast or log.
    	if (url == null || "".equals(url))
    		return;
		UrlParser result = UrlParser.process(substituteUrlIfNeeded(context));

        if (result.canOpenInternaly()) {
            Context c = getActivityContext(context);
            // If the context does not resolve to an AppCompatActivity, the internal page is simply
            // not shown.
            if (c instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) c;
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                Fragment fragment = result.getFragment();
                String fragmentTag = null;
                // Form pages get the tag "form" so findFragmentByTag can locate them later; other
                // fragments go in untagged.
                if (fragment instanceof FormFragment) {
                    fragmentTag = "form";
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                // addToBackStack lets the back button return to the previous page.
                // commitAllowingStateLoss commits even after the activity has saved its state, at
                // the cost of the transaction possibly being lost on restore.
                transaction.replace(R.id.content_fragment, fragment, fragmentTag).addToBackStack(null).commitAllowingStateLoss();
            }
		} else {
			open(context, result.getIntent());
		}

    }

	// if there is a value substitution then get a reference to form and merge fields
	private String substituteUrlIfNeeded(Context context) {

		//first make sure there is dynamic part in url
		if (url.contains("{")) {
			// Substitution only runs when the URL holds a "{"; if no form is found, the raw URL is
			// returned with its placeholders intact.
			FormFragment form = getForm(context);
			if (form != null){
				SubstitutableValue substitutable = new SubstitutableValue(url);
				substitutable.init(form);
				return substitutable.substitute();
			}
		}
		return url;
	}

	public static void open(Context context, Intent fileIntent) {
		if (context != null && fileIntent != null) {
			//check if it will be better to open it with chrome
			String scheme = fileIntent.getData().getScheme();

			// The "http" prefix covers both http and https. Any headers stored under
			// Browser.EXTRA_HEADERS are passed on to the custom tab.
			if (scheme!=null && scheme.startsWith("http")) {
				ChromeTabsUtil.launchUrl(context,
						fileIntent.getData(),
						true,
						fileIntent.getBundleExtra(Browser.EXTRA_HEADERS));
			} else {
				toBrowser(context, fileIntent);
			}
		}
	}

	public static void toBrowser(Context context, Intent fileIntent) {
		if (context != null && fileIntent != null) {
			try {
				// ActivityNotFoundException must be caught before RuntimeException because it is a
				// subclass; the second catch covers any other runtime failure during launch.
				context.startActivity(excludeAppFromIntent(context, fileIntent));
			} catch (ActivityNotFoundException e) {
				Toast msg = Toast.makeText(context, context.getString(R.string.no_activity_to_open_url)+fileIntent.getData(), Toast.LENGTH_SHORT);
				msg.show();
			} catch (RuntimeException e) {
				Toast msg = Toast.makeText(context, context.getString(R.string.unable_to_open_url, fileIntent.getData()), Toast.LENGTH_SHORT);
				msg.show();
			}
		}
	}

	protected static Intent excludeAppFromIntent(Context context, Intent fileIntent) {
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> launchables = pm.queryIntentActivities(fileIntent, 0);
	    if (!launchables.isEmpty()) {
	        ArrayList<Intent> possibles = new ArrayList<Intent>();

	        for (ResolveInfo app : launchables) {
	            // Each candidate gets its own clone, so setPackage does not alter the shared
	            // original intent.
	            Intent current = (Intent) fileIntent.clone();
	            String name = app.activityInfo.packageName;
	            // Entries from this app's own package are skipped. Example: three activities
	            // resolve, one of them ours, giving two intents; the first becomes the chooser's
	            // main target and the second goes into EXTRA_INITIAL_INTENTS.
	            if (!name.equalsIgnoreCase(context.getPackageName())) {
	                current.setPackage(name);
	                possibles.add(current);
	            }
	        }

	        if (possibles.size() > 0) {
	            Intent chooserIntent = Intent.createChooser(possibles.remove(0), context.getString(R.string.open_with));
	            // Create an Intent array w/ the rest of the Intents
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, possibles.toArray(new Parcelable[possibles.size()]));
	            return chooserIntent;
	        }
	    }
	    // When nothing resolves, or only this app does, the original intent is returned unchanged,
	    // and toBrowser's catch blocks handle a failed launch.
	    return fileIntent;
	}

}
