/*
 * Contract for a form input: display text, name, setting the value, required and empty checks,
 * title updates, action series for focus, focus loss and value change, and simple-mode visibility.
 */
package com.fenmemex.mobilecore.form;

import com.fenmemex.mobilecore.form.logic.ActionSeries;

public interface Inputable{

    String getDisplay();

    boolean isRequired();

    boolean isEmptyRequired();

    boolean isEmpty();

    void setValue(String value);

    void setRequired(boolean isRequired);

    String getName();

    void updateTitle();

    ActionSeries getOnLoseFocus();

    ActionSeries getOnValueChange();

    ActionSeries getOnFocus();

    boolean showInSimpleMode();

}
