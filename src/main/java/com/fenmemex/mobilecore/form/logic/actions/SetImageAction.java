/*
 * Points an image control at a URL and starts loading it. A URL containing a brace is treated as a
 * template and substituted against the form on every execute, while any other URL is used
 * verbatim.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.controls.ImageControl;
import com.fenmemex.mobilecore.form.logic.SubstitutableValue;

/**
 * Action to set image url to particular ImageControl
 */
public class SetImageAction extends FormItemAction {
    String imageUrl;
    private SubstitutableValue substitutableValue;

    public SetImageAction(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void init(FormFragment form) {
        super.init(form);
        // For example, a URL containing '{' gets a SubstitutableValue; without a brace,
        // substitutableValue stays null and getUrl returns imageUrl unchanged.
        if (imageUrl.contains("{")) {
            //imageUrl contains logical expression
            substitutableValue = new SubstitutableValue(imageUrl);
            substitutableValue.init(form);
        }
    }

    private String getUrl() {
        // A non-null substitutableValue means init saw a brace, so its substituted text replaces
        // the raw URL.
        if (substitutableValue != null) {
            return substitutableValue.substitute();
        }
        return imageUrl;
    }

    @Override
    protected void safeExecute() {
        FormItem formItem = getFormItem();
        // Items that are not image controls are skipped without any log, unlike the base class's
        // unavailable case.
        if (formItem instanceof ImageControl) {
            ImageControl imageControl = (ImageControl) formItem;
            imageControl.setSrc(getUrl());
            // setSrc runs first so that loadImage uses the new URL.
            imageControl.loadImage();
        }
    }

}
