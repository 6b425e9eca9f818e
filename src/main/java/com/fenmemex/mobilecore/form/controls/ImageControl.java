/*
 * Clickable image with an optional caption: setSrc resolves the address, and createView inflates
 * the layout, routes taps through ClickableControl.onClick and loads the picture with Picasso,
 * showing a placeholder until it arrives. The caption follows the value, and an empty label hides
 * it. setForeColor and setValue use titleView, so createView must run first.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.StringUtil;

public class ImageControl extends ClickableControl {

    String src;

    private View root;
    private ImageView image;
    private TextView titleView;

    public ImageControl(String name, String type) {
        super(name, type);
    }

    public void setSrc(String src) {
        // Relative "images/" paths get the server base from NetInteract in front, so
        // "images/a.png" becomes that base followed by "images/a.png"; any other value is kept as
        // given.
        if (src.startsWith("images/")) {
            this.src = NetInteract.getInstance().getTmtrackBase() + src;
        } else {
            this.src = src;
        }
    }

    @Override
    public View createView(Context context) {
        LayoutInflater inflater = getLayoutInflater(context);
        root = inflater.inflate(R.layout.image_control, null);
        image = root.findViewById(R.id.imageView);
        image.setContentDescription(display);
        image.setOnClickListener(this);
        titleView = root.findViewById(R.id.textView);
        setLabel(display);
        loadImage();
        return root;
    }

    public void loadImage() {
        // A load request that Picasso rejects with IllegalArgumentException is only logged, and
        // the image view keeps whatever it already shows.
        try {
            NetInteract.getInstance().getPicasso(RunningApp.getContext())
                    .load(src)
                    .placeholder(R.drawable.ic_panorama_grey)
                    .into(image);
        } catch (IllegalArgumentException e) {
            Log.e("ImageControl", "loadImage", e);
        }
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public void setForeColor(int color) {
        titleView.setTextColor(color);
    }

    @Override
    public void setValue(String value) {
        setLabel(value);
    }

    private void setLabel(String label) {
        titleView.setText(label);
        if (StringUtil.isEmpty(label))
            titleView.setVisibility(View.GONE);
        else
            titleView.setVisibility(View.VISIBLE);
    }

}
