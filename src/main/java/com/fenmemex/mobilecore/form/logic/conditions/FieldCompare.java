/*
 * Decides the condition anew on each evaluate: the bound item's current value is stored in
 * controlValue, and comparators are then built one by one by index, each reading that value, the
 * fixed argument and the enclosing operator. A comparator's matches checks that it can read both
 * sides and knows the operator, and its compare gives the answer. When no comparator accepts, the
 * condition is false. Subclasses can lengthen or change the chain by overriding
 * getComparatorsCount and getComparator together.
 */
package com.fenmemex.mobilecore.form.logic.conditions;

import android.text.TextUtils;
import android.util.Log;

import com.fenmemex.mobilecore.client.DateParser;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.fields.DateTimeValue;
import com.fenmemex.mobilecore.form.fields.DurationValue;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.MultiSelectionFieldValue;
import com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue;
import com.fenmemex.mobilecore.form.logic.FormItemHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compares the current value of a field with a fixed argument: a text, a number or a list of
 * selection ids. The comparators are tried in order (selection ids, date/time, number, text) and
 * the first one that matches the value and the operator gives the result.
 */
public class FieldCompare extends FormItemHolder implements Condition
{
    /**
     * Symbol and word forms come in pairs, and applyOrder treats both forms of a pair alike.
     */
    protected static final String[] ORDER_OPERATORS = {"=", "equals", "<>", "does not equal",
            "<", "less than", ">", "greater than",
            "<=", "less than or equal to", ">=", "greater than or equal to"};
    /**
     * Selections compare as sets of ids, so no ordering operators apply.
     */
    protected static final String[] SET_OPERATORS = {"=", "equals", "<>", "does not equal",
            "contains", "does not contain"};
    /**
     * Text adds prefix and suffix tests but no ordering, so an ordering operator needs a date or
     * number reading to be accepted.
     */
    protected static final String[] TEXT_OPERATORS = {"=", "equals", "<>", "does not equal",
            "contains", "does not contain", "starts with", "ends with"};

    protected String operator;
    /**
     * Written at the start of evaluate and read when getComparator builds a comparator, so
     * comparators are meaningful only inside evaluate.
     */
    protected FieldValue controlValue;
    /**
     * Set only by the list constructor; when it is null, getArgumentIds parses ids from the
     * argument text on every call.
     */
    protected List<Integer> argumentIds;
    private String argument;

    public FieldCompare(String controlName, String operator, String argument)
    {
        setFormItemName(controlName);
        this.operator = operator;
        this.argument = argument;
    }

    public FieldCompare(String controlName, String operator, List<Integer> argumentIds)
    {
        // The ids are also joined into text, e.g. [3, 7] becomes "3,7", so the number and text
        // comparators still get an argument.
        this(controlName, operator, TextUtils.join(",", argumentIds));
        this.argumentIds = argumentIds;
    }

    @Override
    public void init(FormFragment form)
    {
        super.init(form);
    }

    @Override
    public boolean isAvailable()
    {
        // readControlValue casts to one of these two types, so evaluate must be asked only after
        // this passes.
        return super.isAvailable() && (formItem instanceof Field || formItem instanceof Control);
    }

    @Override
    public boolean evaluate()
    {
        // Read on every call so the result follows the user's latest input.
        controlValue = readControlValue();
        int count = getComparatorsCount();
        for (int i = 0; i < count; i++)
        {
            ValueComparator comparator = getComparator(i);
            // A null comparator, from an index getComparator does not know, is skipped.
            if (comparator != null && comparator.matches())
            {
                return comparator.compare();
            }
        }
        // Reached when no comparator accepts, e.g. "<" with text values "abc" and "b", or an
        // operator no comparator knows; the result is then false even for "does not equal".
        Log.e("logic", itemName + " no comparator for operator " + operator + " and " + controlValue);
        return false;
    }

    /**
     * The value of a field as it is, the text of a control as a plain value.
     */
    protected FieldValue readControlValue()
    {
        if (formItem instanceof Field)
        {
            return ((Field) formItem).getValue();
        }
        // A control's text is wrapped in a plain FieldValue, so only the number and text
        // comparators can accept it.
        return new FieldValue(((Control) formItem).getValue());
    }

    protected String getArgument()
    {
        return argument;
    }

    protected FieldValue getArgumentAsFieldValue()
    {
        return new FieldValue(getArgument());
    }

    protected ValueComparator getComparator(int comparatorIndex)
    {
        ValueComparator result;
        switch (comparatorIndex)
        {
            case 0:
                // When the argument holds no parsable ids, the list is null and matches fails, so
                // the later comparators get a turn.
                result = new SelectionComparator(controlValue, getArgumentIds());
                break;
            case 1:
                result = new DateTimeNumberComparator(controlValue, getArgumentAsFieldValue());
                break;
            case 2:
                // Both sides start as text and count as numbers only if both parse: "10" > "9.5"
                // holds here, although "10" sorts before "9.5" as text.
                result = new NumberComparator(controlValue.toString(), getArgument());
                break;
            case 3:
                // Last in the chain; it accepts any non-null text with a text operator.
                result = new TextComparator(controlValue.toString(), getArgumentAsFieldValue().toString());
                break;
            default:
                result = null;
                Log.e("logic", "FieldCompare wrong comparator index " + comparatorIndex);
                break;
        }
        return result;
    }

    protected int getComparatorsCount()
    {
        // Must agree with the cases in getComparator, since evaluate asks every index from 0 to
        // count - 1.
        return 4;
    }

    /**
     * The ids given to the condition, else the argument read as comma-separated ids; null when the
     * argument is not a list of ids.
     */
    private List<Integer> getArgumentIds()
    {
        if (argumentIds != null)
        {
            return argumentIds;
        }
        String text = getArgument();
        // Only integers separated by commas, with optional spaces, pass: " 3, -7,12" gives [3, -7,
        // 12], while "3,a" or "3,,4" gives null.
        if (text == null || !text.trim().matches("-?\\d+(\\s*,\\s*-?\\d+)*"))
        {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        try
        {
            for (String id : text.split(","))
            {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        catch (NumberFormatException e)
        {
            // The pattern lets through digit runs too long for an int, e.g. "99999999999", and
            // these also give null.
            return null;
        }
        return ids;
    }

    /**
     * Result of comparing two ordered values (as from compareTo) under the condition's operator.
     */
    protected boolean applyOrder(int order)
    {
        // Example: operator "<=" with order -1 gives true, and "=" with order -1 gives false.
        switch (operator)
        {
            case "=":
            case "equals":
                return order == 0;
            case "<>":
            case "does not equal":
                return order != 0;
            case "<":
            case "less than":
                return order < 0;
            case ">":
            case "greater than":
                return order > 0;
            case "<=":
            case "less than or equal to":
                return order <= 0;
            case ">=":
            case "greater than or equal to":
                return order >= 0;
            default:
                return false;
        }
    }

    /**
     * Compares a value with an argument. matches tells whether this comparator understands the
     * value, the argument and the operator; compare is asked only after matches passed.
     */
    protected abstract class ValueComparator<T>
    {
        /**
         * Non-static inner class: matches and compare read the operator of the enclosing
         * FieldCompare.
         */
        protected T value;
        protected T argument;

        public ValueComparator(T value, T argument)
        {
            this.value = value;
            this.argument = argument;
        }

        protected abstract String[] initSupportedOperators();

        public boolean matches()
        {
            return value != null && argument != null && operator != null
                    && Arrays.asList(initSupportedOperators()).contains(operator);
        }

        public abstract boolean compare();
    }

    /**
     * Date, date-time, time and duration values, compared as numbers: whole days for date-only
     * formats, seconds otherwise. Subclasses may set the two numbers in their own matches.
     */
    protected class DateTimeNumberComparator extends ValueComparator<FieldValue>
    {
        protected long controlNumber;
        protected long argumentNumber;

        public DateTimeNumberComparator(FieldValue value, FieldValue argument)
        {
            super(value, argument);
        }

        @Override
        protected String[] initSupportedOperators()
        {
            return ORDER_OPERATORS;
        }

        @Override
        public boolean matches()
        {
            // It also computes both numbers as a side effect, so compare relies on matches having
            // run first, as it does in evaluate.
            boolean result = super.matches() && (value instanceof DateTimeValue) && !value.isEmpty();
            if (result)
            {
                DateTimeValue control = (DateTimeValue) value;
                DateTimeValue other = toDateTimeValue(control, argument);
                // The control's format sets the unit for both sides, so an argument with a time is
                // also counted in days when the control is date-only.
                boolean days = control.isDateOnly();
                controlNumber = days ? control.getTotalTimeInDays() : control.getTotalTimeInSeconds();
                if (other != null && !other.isEmpty())
                {
                    argumentNumber = days ? other.getTotalTimeInDays() : other.getTotalTimeInSeconds();
                }
                else
                {
                    Log.e("logic", "FieldCompare cannot read date argument " + argument);
                    // An empty or unreadable argument rejects this comparator, and evaluate goes
                    // on to the number and text comparators.
                    argumentNumber = 0;
                    result = false;
                }
            }
            return result;
        }

        @Override
        public boolean compare()
        {
            return applyOrder(Long.compare(controlNumber, argumentNumber));
        }

        private DateTimeValue toDateTimeValue(DateTimeValue control, FieldValue argument)
        {
            if (argument instanceof DateTimeValue)
            {
                return (DateTimeValue) argument;
            }
            // The argument text is read in the control's own format, or in DEFAULT_FALLBACK_FORMAT
            // when the control has none.
            String format = control.getFormat() != null ? control.getFormat() : DateParser.DEFAULT_FALLBACK_FORMAT;
            if (control instanceof DurationValue)
            {
                return DateParser.parseDuration(argument.toString(), format);
            }
            return DateParser.parse(argument.toString(), format);
        }
    }

    /**
     * Single and multiple selections compared by their ids: a single selection equals the
     * argument when its id is one of the argument ids, a multiple selection when it holds exactly
     * the argument ids; contains asks for all argument ids, does not contain for none of them.
     */
    protected class SelectionComparator extends ValueComparator<Object>
    {
        public SelectionComparator(FieldValue value, List<Integer> argumentIds)
        {
            super(value, argumentIds);
        }

        @Override
        protected String[] initSupportedOperators()
        {
            return SET_OPERATORS;
        }

        @Override
        public boolean matches()
        {
            return super.matches()
                    && (value instanceof SingleSelectionFieldValue || value instanceof MultiSelectionFieldValue);
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean compare()
        {
            // Duplicate argument ids collapse, e.g. [3, 3, 7] becomes {3, 7}.
            Set<Integer> ids = new HashSet<>((List<Integer>) argument);
            Set<Integer> selected = new HashSet<>();
            boolean single = value instanceof SingleSelectionFieldValue;
            if (single)
            {
                selected.add(((SingleSelectionFieldValue) value).getId());
            }
            else if (!((MultiSelectionFieldValue) value).isEmpty())
            {
                // An empty multiple selection leaves selected empty, so it equals only an empty id
                // list.
                selected.addAll(((MultiSelectionFieldValue) value).getIdList());
            }
            // With ids {3, 7}, a single selection with id 7 is equal. A multiple selection {7} is
            // not equal, while {3, 7} is.
            boolean equal = single ? ids.containsAll(selected) : ids.equals(selected);
            switch (operator)
            {
                case "=":
                case "equals":
                    return equal;
                case "<>":
                case "does not equal":
                    return !equal;
                case "contains":
                    // A multiple selection {3, 7, 9} contains ids {3, 7}; a single selection
                    // contains the ids only when they hold nothing but its own id.
                    return selected.containsAll(ids);
                default:
                    // Only "does not contain" reaches here, since matches admits no other
                    // operator. selected keeps just the ids it shares with the argument: {3, 9}
                    // with {3, 7} leaves {3}, so the result is false.
                    selected.retainAll(ids);
                    return selected.isEmpty();
            }
        }
    }

    /**
     * Values that both read as numbers.
     */
    protected class NumberComparator extends ValueComparator<String>
    {
        public NumberComparator(String value, String argument)
        {
            super(value, argument);
        }

        @Override
        protected String[] initSupportedOperators()
        {
            return ORDER_OPERATORS;
        }

        @Override
        public boolean matches()
        {
            // Both texts must parse as doubles after trimming: " 5 " and "1e3" do, while "5 kg"
            // does not and goes on to the text comparator.
            return super.matches() && toNumber(value) != null && toNumber(argument) != null;
        }

        @Override
        public boolean compare()
        {
            // Parsing is repeated here; matches has already shown that both sides parse.
            return applyOrder(Double.compare(toNumber(value), toNumber(argument)));
        }

        private Double toNumber(String text)
        {
            try
            {
                return Double.valueOf(text.trim());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
    }

    /**
     * Any other value, compared as text.
     */
    protected class TextComparator extends ValueComparator<String>
    {
        public TextComparator(String value, String argument)
        {
            super(value, argument);
        }

        @Override
        protected String[] initSupportedOperators()
        {
            return TEXT_OPERATORS;
        }

        @Override
        public boolean compare()
        {
            // The tests are case-sensitive, and the default branch is "ends with", the only
            // operator left once matches has passed.
            switch (operator)
            {
                case "=":
                case "equals":
                    return value.equals(argument);
                case "<>":
                case "does not equal":
                    return !value.equals(argument);
                case "contains":
                    return value.contains(argument);
                case "does not contain":
                    return !value.contains(argument);
                case "starts with":
                    return value.startsWith(argument);
                default:
                    return value.endsWith(argument);
            }
        }
    }
}
