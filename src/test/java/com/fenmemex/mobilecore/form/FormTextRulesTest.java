/*
 * Tests two text helpers on their own. mask feeds typed text once through a TextMaskWatcher's
 * filter and returns what the field would keep. The rich-text tests parse HTML into a Spanned,
 * check its spans, write it back with toHTML and parse it again to check that nothing is lost.
 */
package com.fenmemex.mobilecore.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.fenmemex.mobilecore.rte.RichTextParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Input masks and the rich-text HTML round trip (the spans an editor holds and the HTML stored). */
@RunWith(RobolectricTestRunner.class)
public class FormTextRulesTest {

    /**
     * The whole typed text reaches filter at once, and a null result is taken as the typed text
     * kept unchanged.
     */
    private static String mask(String mask, String typed) {
        CharSequence out = new TextMaskWatcher(mask).filter(typed, 0, typed.length());
        return out == null ? typed : out.toString();
    }

    @Test
    public void masksInsertLiteralsDropWrongCharactersAndStopAtTheEnd() {
        // In these masks 9 takes a digit, a takes a letter and * takes either. Other characters
        // are literals inserted as the input reaches them, so 5551234567 becomes (555) 123-4567.
        assertEquals("(555) 123-4567", mask("(999) 999-9999", "5551234567"));
        assertEquals("letters where digits are asked are dropped", "555", mask("999", "5x5y5"));
        assertEquals("12-ab", mask("99-aa", "12ab"));
        assertEquals("a1-Z9", mask("**-**", "a1Z9"));
        assertEquals("input past the mask is dropped", "12", mask("99", "12345"));
        assertEquals("an accepted text comes back unchanged", "12-ab", mask("99-aa", "12-ab"));
    }

    @Test
    public void richTextSpansAndHtmlRoundTrip() {
        RichTextParser parser = RichTextParser.getInstance();
        // The entities decode to &, < and >. The nested b and i tags give one bold span over "bold
        // both" and one italic span over "both" alone.
        Spanned s = parser.fromHTML("a <b>bold <i>both</i></b> <u>under</u> &amp; &lt;x&gt;");
        assertNotNull(s);
        assertEquals("a bold both under & <x>", s.toString());
        int bold = 0, italic = 0;
        for (StyleSpan span : s.getSpans(0, s.length(), StyleSpan.class)) {
            if (span.getStyle() == Typeface.BOLD) bold++;
            if (span.getStyle() == Typeface.ITALIC) {
                italic++;
                assertEquals("both", s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
            }
        }
        assertEquals(1, bold);
        assertEquals(1, italic);
        UnderlineSpan[] under = s.getSpans(0, s.length(), UnderlineSpan.class);
        assertEquals(1, under.length);

        // The second toHTML must equal the first, so the HTML is stable after one pass even if it
        // differs from the input.
        String html = parser.toHTML(s);
        Spanned again = parser.fromHTML(html);
        assertEquals("text survives the round trip", s.toString(), again.toString());
        assertEquals(html, parser.toHTML(again));
        assertEquals(1, again.getSpans(0, again.length(), UnderlineSpan.class).length);
    }

    @Test
    public void lineBreaksAndNonBreakingSpacesRoundTrip() {
        RichTextParser parser = RichTextParser.getInstance();
        // Both br and CRLF become a newline, and nbsp becomes U+00A0, which toHTML writes back as
        // the entity.
        Spanned s = parser.fromHTML("one<br>two\r\nthree&nbsp;four");
        assertEquals("one\ntwo\nthree\u00A0four", s.toString());
        String html = parser.toHTML(s);
        assertEquals(s.toString(), parser.fromHTML(html).toString());
        assertEquals(true, html.contains("&nbsp;"));
    }
}
