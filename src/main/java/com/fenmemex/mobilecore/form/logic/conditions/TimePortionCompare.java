/*
 * Compares only the time-of-day part of a date-time control against a time argument. It gives the
 * inherited FieldCompare logic exactly one comparator, which the parent requests by index after
 * asking getComparatorsCount. That comparator's matches step checks its inputs, parses both sides
 * and fills argumentNumber and controlNumber for the comparison.
 */
package com.fenmemex.mobilecore.form.logic.conditions;

import android.util.Log;

import com.fenmemex.mobilecore.client.DateParser;
import com.fenmemex.mobilecore.form.fields.DateTimeValue;
import com.fenmemex.mobilecore.form.fields.FieldValue;

import java.util.Arrays;

public class TimePortionCompare extends FieldCompare
{
    public TimePortionCompare(String controlName, String operator, String argument)
    {
        super(controlName, operator, argument);
    }

    @Override
    protected ValueComparator getComparator(int comparatorIndex)
    {
        ValueComparator result;
        // Only index 0 is valid, which matches getComparatorsCount returning 1. Any other index
        // logs an error and yields null.
        switch (comparatorIndex)
        {
            case 0:
                // The argument string is wrapped as a FieldValue and is parsed later, in matches.
                result = new TimePortionNumberComparator(controlValue, new FieldValue(getArgument()));
                break;
            default:
                result = null;
                Log.e("logic", "FieldCompare wrong comparator index " + comparatorIndex);
                break;
        }
        return result;
    }

    @Override
    protected int getComparatorsCount()
    {
        return 1;
    }

    protected class TimePortionNumberComparator extends DateTimeNumberComparator
    {
        public TimePortionNumberComparator(FieldValue value, FieldValue argument)
        {
            super(value, argument);
        }

        @Override
        public boolean matches()
        {
            // Not super.matches(): it parses the time argument as a whole date, which fails for a
            // date-time control. The casts below need a DateTimeValue.
            boolean result = value instanceof DateTimeValue && !value.isEmpty() && argument != null
                    && Arrays.asList(initSupportedOperators()).contains(operator);
            // A format containing H is read as 24-hour, so the argument looks like 14:30:00.
            // Otherwise the 12-hour form with a marker is used, as in 02:30:00 PM. Both give
            // 14*60+30 = 870 minutes.
            if (result){
                String pattern = "HH:mm:ss";
                if (!((DateTimeValue) value).getFormat().contains("H")){
                    pattern = "hh:mm:ss a";
                }
                // Parsing runs only after the guard passes, so an empty control or an unsupported
                // operator never reaches DateParser.
                argumentNumber = DateParser.parse(argument.toString(), pattern).getTimeOfTheDayInMinutes();
                controlNumber = ((DateTimeValue) value).getTimeOfTheDayInMinutes();
            }
            return result;
        }
    }
}
