/*
 * Makes HTML u and U tags parse into CustomUnderlineSpan rather than the stock underline span, so
 * underlines read from markup match the custom underline effect used by the editor.
 */
package com.fenmemex.mobilecore.rte;

import com.commonsware.cwac.richtextutils.handler.UnderlineSpanTagHandler;

import org.xml.sax.Attributes;

public class CustomUnderlineSpanTagHandler extends UnderlineSpanTagHandler {

    @Override
    public String[] getSupportedTags() {
        return new String[] { "u", "U" };
    }

    @Override
    public Class getSupportedCharacterStyle() {
        return CustomUnderlineSpan.class;
    }

    @Override
    public CustomUnderlineSpan buildSpanForTag(String tag, Attributes attributes, String html) {
        return new CustomUnderlineSpan();
    }
}
