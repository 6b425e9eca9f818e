/*
 * Tests the text of a named field or control against a regular expression. The pattern is compiled
 * once in init and reused on every evaluate, so init must run before isAvailable or evaluate.
 */
package com.fenmemex.mobilecore.form.logic.conditions;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.logic.FormItemHolder;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * True when the regular expression is found in the text value of the named field or control.
 * An expression that does not compile makes the condition unavailable.
 */
public class MatchRegExp extends FormItemHolder implements Condition
{
    private final String expression;
    private Pattern pattern;

    public MatchRegExp(String itemName, String expression)
    {
        setFormItemName(itemName);
        this.expression = expression;
    }

    @Override
    public void init(FormFragment form)
    {
        super.init(form);
        try
        {
            pattern = Pattern.compile(expression);
        }
        catch (PatternSyntaxException e)
        {
            Log.e("logic", itemName + " wrong expression " + expression, e);
            pattern = null;
        }
    }

    @Override
    public boolean isAvailable()
    {
        return super.isAvailable() && pattern != null
                && (formItem instanceof Field || formItem instanceof Control);
    }

    @Override
    public boolean evaluate()
    {
        String text;
        if (formItem instanceof Field)
        {
            // A field's value is read through toString, the same text that FieldCompare's text
            // comparator uses.
            text = ((Field) formItem).getValue().toString();
        }
        else
        {
            text = ((Control) formItem).getValue();
        }
        // find searches anywhere in the text, so "ab" matches "xaby"; the expression needs ^ and $
        // to demand a whole-text match.
        return pattern.matcher(text).find();
    }
}
