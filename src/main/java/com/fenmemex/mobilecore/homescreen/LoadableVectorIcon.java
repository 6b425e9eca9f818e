/*
 * Sets the resource directly on the ImageView without Picasso, and does nothing for a zero
 * resource id.
 */
package com.fenmemex.mobilecore.homescreen;

import android.widget.ImageView;

public class LoadableVectorIcon extends LoadableIcon {

	public LoadableVectorIcon(int res) {
		super(res);
	}

	@Override
	public void loadTo(ImageView imageView) {
		if (iconRes != 0) {
			imageView.setImageResource(iconRes);
		}
	}
}
