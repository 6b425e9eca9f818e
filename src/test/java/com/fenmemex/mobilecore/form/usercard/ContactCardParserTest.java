/*
 * Checks ContactCardParser on small JSON answers: a card filled from the main, contact and
 * location sections, and an empty card from an answer without them or from empty text.
 */
package com.fenmemex.mobilecore.form.usercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactCardParserTest {

    /**
     * One attribute row. The value goes in unescaped, so it must not contain a quote.
     */
    private static String row(int id, boolean show, String value) {
        return "{\"attrid\":" + id + ",\"show\":" + show + ",\"name\":\"n" + id + "\",\"value\":\"" + value + "\"}";
    }

    @Test
    public void readsShownRowsOfEachSection() {
        // Each row's attrid decides which card member it fills. The row with show false leaves its
        // member null.
        ContactCard card = ContactCardParser.parse("{\"main\":{\"fixed\":[" + row(4, true, "Joe Admin") + ","
                + row(14, true, "Engineer") + "," + row(3, false, "joe@example.com") + "]},"
                + "\"contact\":{\"fixed\":[" + row(10, true, "555-1") + "]},"
                + "\"location\":{\"fixed\":[" + row(108, true, "Berlin") + "]}}");

        assertFalse(card.isEmpty());
        assertEquals("Joe Admin", card.name);
        assertEquals("Engineer", card.title);
        assertNull("a hidden row fills nothing", card.email);
        assertEquals("555-1", card.work.value);
        assertEquals("Berlin", card.location.value);
    }

    @Test
    public void brokenAnswerGivesEmptyCard() {
        // Neither input throws: a section without fixed rows and empty text both give an empty
        // card.
        assertTrue(ContactCardParser.parse("{\"contact\":{}}").isEmpty());
        assertTrue(ContactCardParser.parse("").isEmpty());
    }
}
