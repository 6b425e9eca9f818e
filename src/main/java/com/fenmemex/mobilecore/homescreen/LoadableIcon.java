/*
 * Describes an icon by a drawable resource id or by an image URL, and loads it with the shared
 * Picasso instance. It loads either into an ImageView or as the left compound drawable of a
 * TextView. getRequestCreator picks the source in this order: resource id, remote http URL,
 * bundled asset named from the URL, then a server URL built from it. Tinting is opt-in through
 * shouldTint and is applied once the image has loaded.
 */
package com.fenmemex.mobilecore.homescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.net.URL;

public class LoadableIcon {
	protected int iconRes = 0;
	private String url = null;
	/**
	 * Square target size in pixels for the TextView path; 0 keeps the bitmap's own size.
	 */
	private int w = 0;
	private boolean shouldTint = false;
	// Strong reference so the pending text-view target is not collected before it is loaded.
	private Target target = null;

	public LoadableIcon () {
		// no resources by default
	}

	public LoadableIcon (int res) {
		this.iconRes = res;
	}

	public LoadableIcon (int res, boolean shouldTint) {
		this(res);
		this.shouldTint = shouldTint;
	}

	public LoadableIcon (String url) {
		this.url = url;
	}

	public LoadableIcon (String url, int size) {
		this.url = url;
		this.w = size;
	}

	public void loadTo(ImageView imageView) {
		RequestCreator requestCreator = getRequestCreator(imageView.getContext());
		if (requestCreator!=null) {
			requestCreator.into(imageView,getTintCallback(imageView));
		}
	}

	/**
	 * With nothing to load, only the right drawable is set and any left one is cleared.
	 */
	public void loadToLeft(TextView textView, Drawable right, int tintColorRes) {
		RequestCreator requestCreator = getRequestCreator(textView.getContext());
		if (requestCreator!=null){
			// A color resource of 0 means no tint.
			TextViewTarget t = new TextViewTarget(textView, right, w, shouldTint?tintColorRes:0);
			target = t;
			requestCreator.into(t);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
		}
	}

	private class TextViewTarget implements Target {
		private TextView textView;
		private Drawable right;
		private int w,tintColorRes;

		TextViewTarget(TextView tv, Drawable right, int w, int tintColorRes) {
			this.textView = tv;
			this.right = right;
			this.w = w;
			this.tintColorRes = tintColorRes;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			Drawable d;
			// A non-zero w scales the bitmap to a w by w square, ignoring its aspect ratio.
			if (w != 0) {
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,w,w,true);
				d = new BitmapDrawable(RunningApp.getContext().getResources(),resizedBitmap);
			} else {
				d = new BitmapDrawable(RunningApp.getContext().getResources(),bitmap);
			}
			if (tintColorRes!=0) {
				int accentColor = ContextCompat.getColor(textView.getContext(), tintColorRes);
				d.setTint(accentColor);
			}

			textView.setCompoundDrawablesWithIntrinsicBounds(d, null, right, null);
		}

		@Override
		public void onBitmapFailed(Drawable drawable) {
			// Picasso's error drawable, if any, goes on the left, and the right drawable is kept.
			Drawable normal = drawable, selected = right;
			textView.setCompoundDrawablesWithIntrinsicBounds(normal, null, selected, null);
		}

		@Override
		public void onPrepareLoad(Drawable drawable) {
		}

		@Override
		public int hashCode() {
			return textView.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof TextViewTarget && textView.equals(((TextViewTarget) obj).textView);
		}
	}

	private RequestCreator getRequestCreator(Context context) {
		RequestCreator requestCreator = null;
		Picasso picasso = NetInteract.getInstance().getPicasso(context);
		// A resource id takes precedence over any URL. With neither set the result is null, and
		// the callers then skip loading.
		if (iconRes != 0) {
			requestCreator = picasso.load(iconRes);

		} else if (url != null) {
			// Shell srp image URLs take the asset lookup even when absolute, so a bundled copy is
			// preferred.
			if (url.startsWith("http") && !url.contains("images/shell/srp")) {
				requestCreator = picasso.load(url);
			} else {
				String asset = getImageAssetFileName(url);
				if (checkAssetExists(asset)) {
					requestCreator = picasso.load("file:///android_asset/" + asset);
				} else {
					requestCreator = picasso.load(getInternalImageUrl(url));
				}
			}
		}
		return requestCreator;
	}

	private boolean checkAssetExists(String fileName) {
		String path = "assets/" + fileName;
		// The asset is looked up as a class-loader resource under assets/.
		URL resource = getClass().getClassLoader().getResource(path);
		return resource != null;
	}

	protected String getImageAssetFileName(String url) {
		// Keeps the last two path segments, removes size and style suffixes, maps default images
		// to the logomark, then lowercases. For example, ".../images/shell/srp/Home48x48.png"
		// becomes "srp/Home.png" and then "srp/home.png". The default-image replacements run
		// before lowercasing, so they only match lowercase names.
		url = url.substring(
				url.lastIndexOf("/", url.lastIndexOf("/") - 1) + 1
		).replace(
				"Fill.", "."
		).replace(
				"line.", "."
		).replace(
				"48x48.", "."
		).replace(
				"64x64.", "."
		).replace(
				"32x32.", "."
		).replace(
				"srp/defaultservice.png", "srp/mf_logomark_blue.png"
		).replace(
				"srp/defaultcategory.png", "srp/mf_logomark_blue.png"
		).toLowerCase().replace(
				"%20", " "
		);

		return url;
	}

	protected String getInternalImageUrl (String url) {

		String imageUrl;
		// Relative paths are lowercased and spaces become %20. For example, "Images/My Icon.png"
		// becomes the tmtrack base plus "images/my%20icon.png". Paths starting with /tmtrack/ are
		// joined to the host instead.
		if (url.startsWith("http")) {
			imageUrl = url;

		} else if (url.startsWith("/tmtrack/")) {
			imageUrl = NetInteract.getInstance().getHost() + url.toLowerCase().replace(" ", "%20");

		} else {
			imageUrl = NetInteract.getInstance().getTmtrackBase() + url.toLowerCase().replace(" ", "%20");

		}
		return imageUrl;
	}

	public int getIconRes() {
		return iconRes;
	}

	private Callback getTintCallback(final ImageView imageView){
		// This path always tints with cyanea_primary, while loadToLeft takes its color from the
		// caller. Without shouldTint no callback is passed.
		if (shouldTint) {
			return new Callback() {
				@Override
				public void onSuccess() {
					if (imageView != null) {
						int accentColor = ContextCompat.getColor(imageView.getContext(), R.color.cyanea_primary);
						imageView.getDrawable().setTint(accentColor);
					}
				}

				@Override
				public void onError() {

				}
			};
		} else return null;
	}
}
