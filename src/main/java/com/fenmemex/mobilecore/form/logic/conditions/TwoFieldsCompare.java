/*
 * Compares a control against the current value of another form field instead of a fixed argument.
 * The other field is looked up by name in init, so init must run before evaluate, getArgument or
 * getComparator rely on it. Each access reads that field's value fresh. Selection ids are copied
 * into argumentIds before the inherited evaluation runs. One extra comparator for attachment
 * fields sits ahead of the inherited ones, which shifts their indices by one.
 */
package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.fields.AttachmentFieldValue;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.MultiSelectionFieldValue;
import com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue;

import java.util.ArrayList;

public class TwoFieldsCompare extends FieldCompare
{
    /**
     * This is the number of comparators placed before the inherited ones. The inherited index n is
     * served at n plus this value.
     */
    private int additionalComparatorsQuantity = 1;
    private String argumentFiledName;
    private FormItem argumentFiled;

    public TwoFieldsCompare(String controlName, String operator, String argumentFiledName)
    {
        // The fixed argument is an empty string, and it is used only when the named field is not
        // found.
        super(controlName, operator, "");

        this.argumentFiledName = argumentFiledName;
    }

    @Override
    public void init(FormFragment form)
    {
        super.init(form);
        // This stays null when no item has that name, and every override then falls back to the
        // inherited behaviour.
        this.argumentFiled = form.findFormItem(this.argumentFiledName);
    }

    @Override
    public boolean evaluate()
    {
        // Selection values are compared by id. A single selection becomes a one-element list, and
        // a multi-selection supplies its own id list. Any other value type leaves argumentIds
        // unchanged.
        if (argumentFiled != null)
        {
            FieldValue value = ((Field) this.argumentFiled).getValue();
            if (value instanceof SingleSelectionFieldValue)
            {
                this.argumentIds = new ArrayList<Integer>();
                this.argumentIds.add(((SingleSelectionFieldValue) value).getId());
            }
            else if (value instanceof MultiSelectionFieldValue)
            {
                this.argumentIds = ((MultiSelectionFieldValue) value).getIdList();
            }

        }
        return super.evaluate();
    }

    @Override
    protected String getArgument()
    {
        String result;

        // The other field's submit string serves as the textual argument.
        if (argumentFiled != null) {
            FieldValue argumentValue = ((Field) this.argumentFiled).getValue();
            result = argumentValue.submitString();

        }else{
            result = super.getArgument();
        }

        return result;
    }

    @Override
    protected FieldValue getArgumentAsFieldValue()
    {
        FieldValue result;

        if (argumentFiled != null) {
            result = ((Field) this.argumentFiled).getValue();

        }else{
            result = super.getArgumentAsFieldValue();
        }

        return result;
    }

    @Override
    protected ValueComparator getComparator(int comparatorIndex)
    {
        ValueComparator result;

        // Index 0 is the attachment comparator. For example, index 2 asks the parent for its index
        // 1.
        if (comparatorIndex < additionalComparatorsQuantity && comparatorIndex == 0)
        {
            // A missing argument field passes null, and matches then returns false because null is
            // not an AttachmentFieldValue.
            result = new FileFieldsComparator(controlValue, argumentFiled != null ? ((Field) this.argumentFiled).getValue() : null);
        }
        else
        {
            result = super.getComparator(comparatorIndex - additionalComparatorsQuantity);
        }

        return result;
    }

    @Override
    protected int getComparatorsCount()
    {
        return super.getComparatorsCount() + additionalComparatorsQuantity;
    }

    /**
     * Compares two attachment values by their toComparableString(true) strings and supports only
     * equality and inequality.
     */
    private class FileFieldsComparator extends ValueComparator<FieldValue>
    {
        public FileFieldsComparator(FieldValue control, FieldValue argument)
        {
            super(control, argument);
        }

        @Override
        protected String[] initSupportedOperators()
        {
            return new String[] {"equals", "does not equal", "=", "<>"};
        }

        @Override
        public boolean matches()
        {
            // The type checks make the casts in compare valid, as long as compare runs only after
            // matches succeeds.
            return super.matches() && (value instanceof AttachmentFieldValue) && (argument instanceof AttachmentFieldValue);
        }

        @Override
        public boolean compare()
        {
            String controlFileGuid = ((AttachmentFieldValue) value).toComparableString(true);
            String argumentFileGuid = ((AttachmentFieldValue) argument).toComparableString(true);

            boolean result;
            // The operator is read from the enclosing condition. Any operator other than the four
            // listed yields false.
            if ("=".equals(TwoFieldsCompare.this.operator) || "equals".equals(TwoFieldsCompare.this.operator))
            {
                result = controlFileGuid.equals(argumentFileGuid);
            }
            else if ("<>".equals(TwoFieldsCompare.this.operator) || "does not equal".equals(TwoFieldsCompare.this.operator))
            {
                result = !controlFileGuid.equals(argumentFileGuid);
            }
            else
            {
                result = false;
            }

            return result;
        }
    }

}
