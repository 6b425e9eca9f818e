/*
 * Each test passes statements to run, which puts them, the fixed field definitions and one record
 * into a form answer. run parses that answer and executes the last parsed logic against a fragment
 * that finds fields inside the parsed containers. The then-branch built by ifThen writes if and
 * the else-branch writes else. holds turns one condition into a boolean this way, and it fails
 * when neither branch ran. compare builds each fieldcompare condition as JSON text, and the record
 * fixes the values the conditions are tested against.
 */
package com.fenmemex.mobilecore.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.form.containers.Container;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.logic.LogicalAction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Form logic as the parser builds it from a form answer: each condition family and comparator,
 * the and/or operators, nested rules, and the if / else-if / else chain. A rule sets the field
 * RESULT to the name of the statement that ran.
 */
@RunWith(RobolectricTestRunner.class)
public class FormLogicRulesTest {

    /**
     * Field definitions the form is built from. Each dbname is the key that the record below and
     * the conditions use, and type decides how a comparison reads the value. SEL and SEL2 share
     * the same selection ids, so a field-to-field comparison can match.
     */
    private static final String METADATA = "["
            + "{\"id\":1,\"dbname\":\"TEXT\",\"name\":\"Text\",\"type\":\"text\"},"
            + "{\"id\":2,\"dbname\":\"NUM\",\"name\":\"Number\",\"type\":\"number\"},"
            + "{\"id\":3,\"dbname\":\"SEL\",\"name\":\"Priority\",\"type\":\"selection\",\"readonly\":false,"
            + "  \"selections\":[{\"id\":31,\"name\":\"High\"},{\"id\":32,\"name\":\"Low\"}]},"
            + "{\"id\":4,\"dbname\":\"SEL2\",\"name\":\"Other\",\"type\":\"selection\",\"readonly\":false,"
            + "  \"selections\":[{\"id\":31,\"name\":\"High\"},{\"id\":32,\"name\":\"Low\"}]},"
            + "{\"id\":5,\"dbname\":\"MULTI\",\"name\":\"Tags\",\"type\":\"multiselection\",\"readonly\":false,"
            + "  \"selections\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"},{\"id\":3,\"name\":\"c\"}]},"
            + "{\"id\":6,\"dbname\":\"EMPTY\",\"name\":\"Empty\",\"type\":\"text\"},"
            + "{\"id\":7,\"dbname\":\"DUE\",\"name\":\"Due\",\"type\":\"date\",\"format\":\"yyyy-MM-dd\"},"
            + "{\"id\":8,\"dbname\":\"RESULT\",\"name\":\"Result\",\"type\":\"marker\"}]";
    /**
     * The record the form shows. TEXT, NUM and DUE hold strings, SEL and SEL2 hold one selection
     * object each, MULTI holds two of its three ids, and EMPTY holds the empty string. There is no
     * RESULT key, so RESULT starts with no value from the record.
     */
    private static final String ITEM = "{\"recordId\":5,\"transId\":1,\"TITLE\":\"t\","
            + "\"TEXT\":\"Laptop 14\",\"NUM\":\"12.50\",\"SEL\":{\"id\":31,\"name\":\"High\"},"
            + "\"SEL2\":{\"id\":31,\"name\":\"High\"},"
            + "\"MULTI\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}],\"EMPTY\":\"\",\"DUE\":\"2026-12-17\"}";

    /** Runs one logic of the given statements and returns the RESULT field's text. */
    private static String run(String statements) throws Exception {
        // One logic named rule that fires on pageload. The statement text is parsed as JSON here,
        // so a malformed string fails before the form is parsed.
        JSONObject logic = new JSONObject().put("name", "rule")
                .put("events", new JSONArray("[{\"event\":\"pageload\"}]"))
                .put("statements", new JSONArray(statements));
        // Every field sits in the single panel S, which is how the findFormItem override below
        // reaches it.
        JSONObject result = new JSONObject()
                .put("metadata", new JSONArray(METADATA))
                .put("item", new JSONObject(ITEM))
                .put("formdata", new JSONArray("[{\"type\":\"Panel\",\"name\":\"S\",\"display\":\"S\","
                        + "\"children\":[\"TEXT\",\"NUM\",\"SEL\",\"SEL2\",\"MULTI\",\"EMPTY\",\"DUE\",\"RESULT\"]}]"))
                .put("formlogic", new JSONArray().put(logic));
        JSONObject answer = new JSONObject()
                .put("request", new JSONObject("{\"projectId\":1,\"tableId\":2,\"recordId\":5,\"transId\":1,\"supportsMobile\":true}"))
                .put("result", result);
        JsonFormParser parser = new JsonFormParser();
        final ArrayList<FormItem> items = parser.parseForm(answer.toString());
        // Only top-level containers are searched, each through its own findFormItem. A name found
        // nowhere yields null.
        FormFragment form = new TransitionFormFragment() {
            @Override
            public FormItem findFormItem(String name) {
                for (FormItem item : items) {
                    FormItem found = item instanceof Container ? ((Container) item).findFormItem(name) : null;
                    if (found != null) return found;
                }
                return null;
            }
        };
        // Logic is read from the same parser after parseForm, so it belongs to the answer parsed
        // above.
        List<LogicalAction> logics = parser.parseLogic();
        // The answer holds one formlogic entry, and the last parsed logic is taken as the rule
        // built from the statements above.
        LogicalAction rule = logics.get(logics.size() - 1);
        rule.init(form);
        rule.executeStatements();
        // A RESULT that no action has set reads as the empty string, which the unknown-condition
        // case relies on.
        return ((Field) form.findFormItem("RESULT")).getValue().toString();
    }

    /**
     * Defaults to or, so a single condition alone decides the if branch.
     */
    private static String ifThen(String conditions) {
        return ifThen(conditions, "or");
    }

    /**
     * Builds an if with the given conditions, followed by an else. The conditions text goes into
     * the array unchanged, so several conditions must be joined with commas.
     */
    private static String ifThen(String conditions, String operator) {
        return "[{\"type\":\"if\",\"conditionoperator\":\"" + operator + "\",\"conditions\":[" + conditions + "],"
                + "\"actions\":[{\"action\":\"setFieldValue\",\"field\":\"RESULT\",\"value\":\"if\"}]},"
                + "{\"type\":\"else\",\"actions\":[{\"action\":\"setFieldValue\",\"field\":\"RESULT\",\"value\":\"else\"}]}]";
    }

    /**
     * The assert fails with the actual text when RESULT is neither if nor else, so a rule that ran
     * no branch is not mistaken for false.
     */
    private static boolean holds(String condition) throws Exception {
        String r = run(ifThen(condition));
        assertTrue(r, r.equals("if") || r.equals("else"));
        return r.equals("if");
    }

    /**
     * value is spliced in as raw JSON: pass a quoted string, a bare number or an id array such as
     * [31].
     */
    private static String compare(String field, String operator, String value) {
        return "{\"condition\":\"fieldcompare\",\"field\":\"" + field + "\",\"operator\":\"" + operator + "\",\"value\":" + value + "}";
    }

    @Test
    public void selectionsCompareByIds() throws Exception {
        // SEL holds id 31, and equality holds when that id is in the list, so [31,32] matches too.
        assertTrue(holds(compare("SEL", "=", "[31]")));
        assertTrue(holds(compare("SEL", "=", "[31,32]")));
        assertEquals(false, holds(compare("SEL", "<>", "[31]")));
        // MULTI holds ids 1 and 2. contains [2] holds, and equals [1] fails because 2 is left
        // over. does not contain [2,3] fails because 2 is present, even though 3 is not.
        assertTrue(holds(compare("MULTI", "contains", "[2]")));
        assertEquals("a multi selection equals only the same set", false, holds(compare("MULTI", "=", "[1]")));
        assertTrue(holds(compare("MULTI", "does not contain", "[3]")));
        assertEquals(false, holds(compare("MULTI", "does not contain", "[2,3]")));
        // valuefield compares against SEL2's current selection, also id 31, instead of a literal.
        assertTrue("another field's selection as the value",
                holds("{\"condition\":\"fieldcompare\",\"field\":\"SEL\",\"operator\":\"=\",\"valuefield\":\"SEL2\"}"));
    }

    @Test
    public void numbersCompareAsNumbersAndTextAsText() throws Exception {
        // NUM is the string 12.50 in the record, yet it compares as a number: above 10, equal to
        // and at most 12.5, and not less than 12.
        assertTrue(holds(compare("NUM", ">", "10")));
        assertTrue("12.50 = 12.5 as numbers", holds(compare("NUM", "=", "\"12.5\"")));
        assertTrue(holds(compare("NUM", "<=", "\"12.5\"")));
        assertEquals(false, holds(compare("NUM", "less than", "12")));
        // TEXT holds Laptop 14. Equality is case-sensitive, and an ordering operator on text does
        // not hold.
        assertTrue(holds(compare("TEXT", "starts with", "\"Lap\"")));
        assertTrue(holds(compare("TEXT", "ends with", "\"14\"")));
        assertTrue(holds(compare("TEXT", "does not contain", "\"Desk\"")));
        assertEquals("text equality is exact", false, holds(compare("TEXT", "=", "\"laptop 14\"")));
        assertEquals("text has no order", false, holds(compare("TEXT", ">", "\"A\"")));
    }

    @Test
    public void aLongNumberBeyondIntRangeComparesAsText() throws Exception {
        // 5551234567890 is above Integer.MAX_VALUE (2147483647), yet TEXT still compares with it
        // as a string: the values are not equal, and it is not contained.
        assertTrue("a phone number is no list of selection ids", holds(compare("TEXT", "<>", "\"5551234567890\"")));
        assertEquals(false, holds(compare("TEXT", "contains", "\"5551234567890\"")));
    }

    @Test
    public void datesCompareByDay() throws Exception {
        // DUE is read in its field's yyyy-MM-dd format. The following day is later, the same day
        // is equal, and a day in a later year is not reached.
        assertTrue(holds(compare("DUE", "<", "\"2026-12-18\"")));
        assertTrue(holds(compare("DUE", "=", "\"2026-12-17\"")));
        assertEquals(false, holds(compare("DUE", ">=", "\"2027-01-01\"")));
    }

    @Test
    public void emptinessRegexAndNegations() throws Exception {
        // EMPTY holds the empty string, which counts as empty; TEXT does not.
        assertTrue(holds("{\"condition\":\"fieldisempty\",\"field\":\"EMPTY\"}"));
        assertEquals(false, holds("{\"condition\":\"fieldisempty\",\"field\":\"TEXT\"}"));
        assertTrue(holds("{\"condition\":\"fieldisnotempty\",\"field\":\"TEXT\"}"));
        // The Java literal yields JSON text with a doubled backslash, which JSON decodes to the
        // regex ^Lap.*\d+$. That regex matches Laptop 14, while the second one demands digits
        // only.
        assertTrue(holds("{\"condition\":\"fieldregex\",\"field\":\"TEXT\",\"expression\":\"^Lap.*\\\\d+$\"}"));
        assertEquals(false, holds("{\"condition\":\"fieldregex\",\"field\":\"TEXT\",\"expression\":\"^\\\\d+$\"}"));
        // The mobile checks take no field: isMobileForm holds for this parsed form, and its
        // negation does not.
        assertTrue(holds("{\"condition\":\"isMobileForm\"}"));
        assertEquals(false, holds("{\"condition\":\"isNotMobileForm\"}"));
    }

    @Test
    public void andOrNestedRulesAndUnknownConditions() throws Exception {
        // high holds and low fails, so or takes the if branch and and takes the else branch.
        String high = compare("SEL", "=", "[31]");
        String low = compare("SEL", "=", "[32]");
        assertEquals("if", run(ifThen(high + "," + low, "or")));
        assertEquals("else", run(ifThen(high + "," + low, "and")));
        // The nested rule's and of high and low is false, which equals its expectedresult, so the
        // nested condition as a whole holds.
        String nested = "{\"condition\":\"fieldrulecompare\",\"conditionoperator\":\"and\",\"expectedresult\":false,"
                + "\"conditions\":[" + high + "," + low + "]}";
        assertEquals("a nested rule expected false holds when its and fails", "if", run(ifThen(nested)));
        // With NOSUCH skipped, the and rests on high alone and holds.
        assertEquals("a condition on a missing field is skipped", "if",
                run(ifThen(compare("NOSUCH", "=", "\"x\"") + "," + high, "and")));
        // run is called directly because no branch runs here, not even the else. RESULT keeps its
        // empty start, and holds would fail its assert.
        assertEquals("only unknown conditions: the rule does nothing", "",
                run(ifThen("{\"condition\":\"somethingnew\"}")));
    }

    @Test
    public void onlyTheFirstMatchingStatementRuns() throws Exception {
        // The if fails because SEL is 31, not 32, and the else if holds because 12.50 is above 1.
        // The else must not run after a taken branch, or it would overwrite elseif.
        String statements = "[{\"type\":\"if\",\"conditions\":[" + compare("SEL", "=", "[32]") + "],"
                + "\"actions\":[{\"action\":\"setFieldValue\",\"field\":\"RESULT\",\"value\":\"if\"}]},"
                + "{\"type\":\"else if\",\"conditions\":[" + compare("NUM", ">", "1") + "],"
                + "\"actions\":[{\"action\":\"setFieldValue\",\"field\":\"RESULT\",\"value\":\"elseif\"}]},"
                + "{\"type\":\"else\",\"actions\":[{\"action\":\"setFieldValue\",\"field\":\"RESULT\",\"value\":\"else\"}]}]";
        assertEquals("elseif", run(statements));
    }
}
