/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): reads XHTML into
 * styled text, using the handlers of a SpanTagRoster. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * The text is parsed as XML inside a root element named after this class (the handlers are asked
 * about it too). Each element that a handler takes becomes one span over the element's text;
 * <br/> becomes a line break, and a block element ends its text with a line break.
 */
public class SpannableStringGenerator {
    static final String ROOT_TAG = "SpannableStringGenerator";
    static final Set<String> BLOCK_TAGS = new HashSet<>(Arrays.asList(
            "div", "p", "blockquote", "li", "h1", "h2", "h3", "h4", "h5", "h6", "tr", "pre"));

    private final SpanTagRoster roster;

    public SpannableStringGenerator(SpanTagRoster roster) {
        this.roster = roster;
    }

    public Spanned fromXhtml(String xhtml) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // namespace-aware, so that attributes carry their local names
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        Reader reader = new Reader();
        parser.parse(new InputSource(new StringReader("<" + ROOT_TAG + ">" + xhtml + "</" + ROOT_TAG + ">")), reader);
        return reader.text;
    }

    private static final class Element {
        final String tag;
        final Attributes attributes;
        final SpanTagHandler<?> handler;
        final String context;
        final int start;

        Element(String tag, Attributes attributes, SpanTagHandler<?> handler, String context, int start) {
            this.tag = tag;
            this.attributes = attributes;
            this.handler = handler;
            this.context = context;
            this.start = start;
        }
    }

    private final class Reader extends DefaultHandler {
        final SpannableStringBuilder text = new SpannableStringBuilder();
        final Deque<Element> open = new ArrayDeque<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String tag = localName != null && !localName.isEmpty() ? localName : qName;
            if ("br".equalsIgnoreCase(tag)) {
                text.append('\n');
                open.push(new Element(tag, null, null, null, text.length()));
                return;
            }
            AttributesImpl copy = new AttributesImpl(attributes);
            SpanTagHandler<?> taken = null;
            String context = null;
            for (SpanTagHandler<?> handler : roster.getHandlers()) {
                context = handler.findContextForTag(tag, copy);
                if (context != null) {
                    taken = handler;
                    break;
                }
            }
            open.push(new Element(tag, copy, taken, context, text.length()));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void endElement(String uri, String localName, String qName) {
            Element element = open.pop();
            if (element.attributes == null) {
                return;
            }
            int end = text.length();
            if (BLOCK_TAGS.contains(element.tag.toLowerCase(Locale.ROOT)) && end > element.start
                    && text.charAt(end - 1) != '\n') {
                text.append('\n');
                end = text.length();
                text.setSpan(new BlockEndSpan(), end - 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (element.handler != null && end > element.start) {
                Object span = ((SpanTagHandler<Object>) element.handler)
                        .buildSpanForTag(element.tag, element.attributes, element.context);
                if (span != null) {
                    text.setSpan(span, element.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(new String(ch, start, length));
        }
    }
}
