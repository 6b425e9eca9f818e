/*
 * Converts HTML strings to Android Spanned text for display and editing, and turns edited Spanned
 * text back into HTML. fromHTML first rewrites loose HTML into XML-parsable markup in prepareHTML.
 * It then parses that markup with the CWAC generator, using the handler roster built once in the
 * constructor, widens span flags and trims a trailing block newline. toHTML serializes spans with
 * the same roster and strips the placeholders that prepareHTML inserted. Images start as
 * placeholder CachedImageSpans that loadImagesAndRefreshTextView fills through Picasso and
 * SpanTarget, while fallbackFromHTML offers a second parse path built on the platform Html parser.
 */
package com.fenmemex.mobilecore.rte;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.commonsware.cwac.richtextutils.SpanTagHandler;
import com.commonsware.cwac.richtextutils.SpanTagRoster;
import com.commonsware.cwac.richtextutils.SpannableStringGenerator;
import com.commonsware.cwac.richtextutils.SpannedXhtmlGenerator;
import com.commonsware.cwac.richtextutils.handler.BackgroundColorSpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.ForegroundColorSpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.StrikethroughSpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.StyleSpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.SubscriptSpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.SuperscriptSpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.URLSpanTagHandler;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RichTextParser {

    static final String LOG_TAG = "RichTextParser";

    /**
     * Created eagerly, so the roster is built once and shared by every caller of getInstance.
     */
    private static RichTextParser ourInstance = new RichTextParser();

    private final SpanTagRoster tagRoster;

    /**
     * Holds each pending SpanTarget strongly until its load completes or fails, because Picasso
     * keeps only weak references to targets. Targets that are equal by span and TextView collapse
     * into one entry.
     */
    private Set<Target> targets = new HashSet<>();

    public static RichTextParser getInstance() {
        return ourInstance;
    }


    /**
     * Serializes with the same roster used for parsing, so every custom span is written back
     * through its handler's start and end tags. The string replacements then undo the markup
     * changes made by prepareHTML. A null result from the generator is returned unchanged.
     */
    public String toHTML(Spanned text) {
        SpannedXhtmlGenerator spannedXhtmlGenerator = new SpannedXhtmlGenerator(tagRoster);
        String newRchTextValue = spannedXhtmlGenerator.toXhtml(text);
        // fix &nbsp; tags, remove redundant <br>. Based on assumption only images may have &nbsp; symbol after
        if (newRchTextValue != null) {
            // Removes the wrapper tags the generator puts around its output.
            newRchTextValue = newRchTextValue.replace("<body><html>", "");
            newRchTextValue = newRchTextValue.replace("</html></body>", "");
            // Drops the single U+00A0 character that prepareHTML put inside every img and meta
            // element, so the saved HTML gets back its original empty elements.
            newRchTextValue = newRchTextValue.replace("\u00A0</img>", "");
            newRchTextValue = newRchTextValue.replace("\u00A0</meta>", "");
            // Any other non-breaking space goes back to the entity form that prepareHTML decoded.
            newRchTextValue = newRchTextValue.replace("\u00A0", "&nbsp;");
            // A block that ends in a line break would otherwise save a trailing <br/> inside the
            // closing div or blockquote tag.
            newRchTextValue = newRchTextValue.replace("<br/></div>", "</div>");
            newRchTextValue = newRchTextValue.replace("<br/></blockquote>", "</blockquote>");

            // hack to prevent spaces removing in i tags that are contain font awesome paper clip class
            newRchTextValue = newRchTextValue
                    .replace("<i class=\"fa fa-paperclip\"> </i>", "<i class=\"fa fa-paperclip\"></i>");
        }
        return newRchTextValue ;
    }

    /**
     * Returns null when preparation or parsing throws one of the caught exceptions, so callers
     * must handle a null Spanned. For example, markup that is still not well-formed after
     * prepareHTML makes the SAX parser throw.
     */
    public Spanned fromHTML(String html) {
        try {
            html = prepareHTML(html);
            Log.d(LOG_TAG, " prepared: " + html);
            SpannableStringGenerator spannableStringGenerator = new SpannableStringGenerator(tagRoster);
            // The cast is needed because modifySpansFlags changes spans in place.
            Spannable spannable = (Spannable)spannableStringGenerator.fromXhtml(html);
            modifySpansFlags(spannable);
            return removeExtraNewlineInTheEndIfNeeded(spannable);
        } catch (IllegalStateException | ParserConfigurationException | SAXException | IOException | NullPointerException e) {
            Log.d(LOG_TAG, html, e);
            return null;
        }
    }

    /**
     * Removes the final newline only when it is covered by an alignment span or by a div or
     * blockquote UnknownTagSpan. For example, "abc\n" inside a div becomes "abc", while plain
     * "abc\n" is kept.
     */
    private Spanned removeExtraNewlineInTheEndIfNeeded(final Spanned spanned) {
        Spanned result = spanned;
        if (spanned.length() > 0 && spanned.charAt(spanned.length() - 1) == '\n') {
            // Gets the spans that overlap the last character, which is the newline being tested.
            Object[] spans = spanned.getSpans(spanned.length() - 1, spanned.length(), Object.class);
            if (spans.length > 0) {
                boolean anyIsAligment = false;
                for (Object span : spans) {
                    if (span instanceof AlignmentSpan || (span instanceof UnknownTagSpan &&
                            (((UnknownTagSpan) span).getTag().equalsIgnoreCase("div") || ((UnknownTagSpan) span).getTag().equalsIgnoreCase("blockquote")))) {
                        anyIsAligment = true;
                        break;
                    }
                }
                if (anyIsAligment) {
                    result = (Spanned)spanned.subSequence(0, spanned.length() - 1);
                }
            }
        }
        return result;
    }

    private RichTextParser() {
        tagRoster = new SpanTagRoster();
        initTagRoster();
    }

    public void loadImagesAndRefreshTextView(Spanned spanned, TextView textView) {
        // Images are loaded only for spans whose drawable is still missing. Copies created by
        // SpanTarget keep their cached drawable, so calling this again does not reload them.
        CachedImageSpan[] imageSpans = spanned.getSpans(0, spanned.length(), CachedImageSpan.class);
        if (needToLoadAnyImage(imageSpans)) {
            for (CachedImageSpan imageSpan : imageSpans) {
                if (imageSpan.needsToLoadDrawable()) {
                    // The callback removes the target from the set once Picasso reports success or
                    // failure, which keeps the set from growing without bound.
                    SpanTarget target = new SpanTarget(imageSpan, textView, completed -> targets.remove(completed));
                    targets.add(target);

                    // Every span that still needs an image gets its own Picasso request, and the
                    // result goes to a SpanTarget bound to this TextView.
                    NetInteract.getInstance().getPicasso(textView.getContext()).load(imageSpan.getUrl()).into(target);
                }
            }
        }
    }

    /**
     * Returns true as soon as one span still shows its placeholder, and false for an empty array.
     */
    protected boolean needToLoadAnyImage(CachedImageSpan[] imageSpans) {
        if (imageSpans.length > 0) {
            for (CachedImageSpan imageSpan : imageSpans) {
                if (imageSpan.needsToLoadDrawable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Modifies the span flags of all existed spans. New flags enables include corresponding text at the end of span.
     * this allows to reuse spans
     */
    private void modifySpansFlags(Spannable spannable) {
        // Only the low byte of the flags, which holds the point and mark bits, is compared and
        // replaced, so any higher bits such as priority are kept.
        final int length = spannable.length();
        final Object[] spans = spannable.getSpans(0, length, Object.class);
        for (Object span : spans) {
            if (span != null) {
                int anchorFlags = spannable.getSpanFlags(span) & 0xff;
                if (anchorFlags == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                    if (!(span instanceof ImageSpan)) {
                        // SPAN_EXCLUSIVE_EXCLUSIVE becomes SPAN_EXCLUSIVE_INCLUSIVE, so text typed
                        // right after a bold run stays bold. Image spans keep their flags so that
                        // typing after a picture does not stretch the image span over the new
                        // text.
                        int newFlags = spannable.getSpanFlags(span) & ~0xff | Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
                        spannable.setSpan(span, spannable.getSpanStart(span), spannable.getSpanEnd(span), newFlags);
                    }
                }
            }
        }
    }

    /**
     * Step order matters. Existing </img> tags must be removed before new ones are added. '/>'
     * must be flattened before the div/br fixes, which expect a bare <br>. &nbsp; must be turned
     * into U+00A0 before '&' is escaped.
     */
    public String prepareHTML(String html) {
       String prepared =  html.replaceAll("<\\?[^>]*?>", "");//remove processing instructions like <?xml ...>
       prepared =  prepared.replaceAll("<\\/?o:[^>]*?>", "");//remove unknown tags like /o:p
       prepared =  prepared.replaceAll("mso-bidi-font-family: \"(.*?)\"", "mso-bidi-font-family: $1");//remove quotes
       prepared =  prepared.replaceAll("font-family: \"(.*?)\"", "font-family: $1");//remove quotes
       // Adds quotes around unquoted attribute values. For example, <td width=100> becomes <td
       // width="100">: the possessive group takes 100, and the last group takes the '>'.
       prepared =  prepared.replaceAll("(\\<[^<>]+? [^<=>]+=)([^\"'][^\"'> ]*+)([^\"'])", "$1\"$2\"$3"); //add quotes to attrs
       // For example, <sup style="x">2</sup> becomes <span style="x"><sup>2</sup></span>, so the
       // span can get its own style handler while the sup tag stays bare.
       prepared =  prepared.replaceAll("(<(sup|sub))( style=\".*?\")(.*?<\\/(sup|sub)>)", "<span$3>$1$4</span>");//move the style of sub\sup to a wrapping span
       prepared =  prepared.replaceAll("(\\<img.*?>.*?)<\\/img>", "$1");// remove existing closing </img> tags
       // After this step each img element wraps one non-breaking space, which gives the image span
       // one character to cover, and toHTML removes it again.
       prepared =  prepared.replaceAll("(\\<img.*?>)", "$1\u00A0</img>");//add &nbsp; symbol after each image. Image need to have 1 sybmol length
       prepared =  prepared.replace("/>", ">");//fix tags that ends with '/>' (Fixes issue with <meta/> and similar tags)
       // Meta tags get the same one-character body as images, so the XML parser sees an element
       // that is closed.
       prepared =  prepared.replaceAll("(\\<meta[^>]*?)>", "$1>\u00A0</meta>");//close <meta> tags
       // For example, <div class="a"><br></div> becomes <br/>. This step must run after '/>' was
       // flattened, or <br/> inside a div would not match.
       prepared =  prepared.replaceAll("<div[^>]*?><br><\\/div>", "<br/>");//fix html replacing <div><br/></div> with only <br/>
       // The lazy match ends at the first '>', so <br clear="all"> also becomes a bare <br/> and
       // loses its attributes.
       prepared = prepared.replaceAll("(\\<br.*?>)", "<br/>");//Fix all <br> tags to be xml compatible <br/>
       prepared = prepared.replace("<BR>", "<br/>");
       prepared = prepared.replace("<br/></li>", "</li>");//remove <br> right before the end of a list item
       prepared =  prepared.replace("&nbsp;", "\u00A0");//replace &nbsp; entities with the non-breaking space character
			 // For example &amp; or &lt; becomes &amp;amp; or &amp;lt; here, and the next line turns it
			 // back.
			 prepared =  prepared.replace("&", "&amp;");// escape raw ampersands
			 prepared =  prepared.replaceAll("&amp;(amp|lt|gt|quot|apos|#\\d+|#x\\p{XDigit}+);", "&$1;");// undo double escaping of entities that were already escaped
			 prepared =  prepared.replace("<i class=\"fa fa-paperclip\"></i>", "<i class=\"fa fa-paperclip\"> </i>");// keep a space inside the paperclip tag
       // normalize new lines
       prepared = prepared.replace("\r\n", "\n");
       prepared = prepared.replace("\r", "\n");
       prepared = prepared.replace("\r", "<br/>");
       // At this point every line ending is a single '\n', and each one becomes an explicit <br/>
       // so that source line breaks appear as line breaks in the spanned text.
       prepared = prepared.replace("\n", "<br/>");

       // A replacement ending in '>' covers both the opening and the closing form, such as <UL>
       // and </UL>. The '<UL' forms below catch opening tags that carry attributes.
       prepared = prepared.replace("UL>", "ul>");//Fix ul tag to be always lower case for convenience
       prepared = prepared.replace("OL>", "ol>");//Fix ol tag to be always lower case for convenience
       prepared = prepared.replace("LI>", "li>");//Fix li tag to be always lower case for convenience

       prepared = prepared.replace("<UL", "<ul");
       prepared = prepared.replace("<OL", "<ol");
       prepared = prepared.replace("<LI", "<li");
       prepared = prepared.replace("<br>", "<br/>");
       prepared = prepared.replace("<P", "<p");
       prepared = prepared.replace("</P", "</p");

       // Wrapping leading text in a div lets the first paragraph get the same block handling as
       // the div and blockquote blocks that follow it.
       return wrapFirstBlockWithDiv(prepared);// wrap first block if needed to treat it as well
    }

    /**
     * Finds the first div or blockquote. If text comes before it, that text is wrapped in a div.
     * For example, "Hi<b>x<div>y</div>" cuts back to "Hi" because "<b>x" leaves a tag open, and
     * the result is "<div>Hi</div><b>x<div>y</div>". Input that starts with a block, or has no
     * block at all, is returned unchanged.
     */
    private String wrapFirstBlockWithDiv(String prepared) {
        String prepareHtml = prepared;
        int divEntryPosition = prepared.indexOf("<div");
        int quoteEntryPosition = prepared.indexOf("<blockquote");
        // Whichever of div and blockquote comes first is used. A value of -1 means that tag is
        // absent.
        if (quoteEntryPosition >= 0 && (quoteEntryPosition < divEntryPosition || divEntryPosition < 0)) {
            divEntryPosition = quoteEntryPosition;
        }

        if (divEntryPosition > 0) {
            String blockContent = prepared.substring(0, divEntryPosition);
            if (blockContent.contains("<")) {// cut off trailing tags that are not closed within the block
                // Each pass moves the cut point back to the last '<' of the current prefix, until
                // the prefix has no open tag or the cut reaches the start of the string.
                while (hasNotClosedTags(blockContent) && divEntryPosition > 0) {
                    divEntryPosition = blockContent.lastIndexOf("<");
                    blockContent = prepared.substring(0, divEntryPosition);
                }
            }
            // A cut that reached the start of the string leaves nothing to wrap.
            if (divEntryPosition > 0) {
                prepareHtml =  "<div>" + blockContent + "</div>" + prepared.substring(divEntryPosition);
            }
        }
        return prepareHtml;
    }

    /**
     * Because each '</' also counts as one '<' but removes two characters, this test works out to
     * opening tags > closing tags, with line breaks ignored. For example, "<b>x</b><i>" gives 3 >
     * 2, which is true.
     */
    private boolean hasNotClosedTags(String prepared) {
        prepared = prepared.replace("<br>", "");
        prepared = prepared.replace("<br/>", "");
        int startQuantity = prepared.length() - prepared.replace("<", "").length();
        int endQuantity = prepared.length() - prepared.replace("</", "").length();
        return startQuantity > endQuantity;
    }

    /**
     * Each handler claims a tag by returning a non-null context from findContextForTag. In
     * buildSpanForTag, the first argument is the tag name and the third is that context, as the
     * background color handler shows.
     */
    private void initTagRoster() {
        // Turns the Font Awesome paperclip <i> tag into an attachment icon and writes it back with
        // exactly the same class.
        tagRoster.registerSpanTagHandler(new SpanTagHandler<PaperClipSpan>() {
            @Override
            public PaperClipSpan buildSpanForTag(String tag, Attributes attributes, String context) {
                return new PaperClipSpan();
            }

            @Override
            public Class getSupportedCharacterStyle() {
                return PaperClipSpan.class;
            }

            @Override
            public String findContextForTag(String s, Attributes attributes) {
                // A plain <i> has no class attribute, so it returns null here and the style
                // handler makes it italic.
                if (s.equals("i") && "fa fa-paperclip".equals(attributes.getValue("class"))) {
                    return s;
                }
                return null;
            }

            @Override
            public String getEndTagForSpan(PaperClipSpan paperClipSpan) {
                return "</i>";
            }

            @Override
            public String getStartTagForSpan(PaperClipSpan paperClipSpan) {
                return "<i class=\"fa fa-paperclip\">";
            }
        });
        /**
         * Override SuperScriptSpanTagHandler to also accept spans with the hardcoded superscript style
         */
        tagRoster.registerSpanTagHandler(new SuperscriptSpanTagHandler() {
            private static final String supSpanStyle = "vertical-align: baseline; top: -0.5em;";
            @Override
            public String[] getSupportedTags() {
                return new String[] {"sup", "SUP"};
            }
            @Override
            public String findContextForTag(String tag, Attributes attributes) {
                // Also accepts <span> tags whose style contains the fixed superscript declaration,
                // so that span becomes a superscript span.
                String ctx = super.findContextForTag(tag, attributes);
                if (ctx != null) {
                    return ctx;
                } else if (isSpecialHardcodedSpanStyle(tag, attributes, supSpanStyle)){
                    return tag;
                }
                return null;
            }
        });
        /**
         * Override SubScriptSpanTagHandler to also accept spans with the hardcoded subscript style
         */
        tagRoster.registerSpanTagHandler(new SubscriptSpanTagHandler() {
            private static final String subSpanStyle = "vertical-align: baseline; bottom: -0.25em;";

            @Override
            public String[] getSupportedTags() {
                return new String[] {"sub", "SUB"};
            }

            @Override
            public String findContextForTag(String tag, Attributes attributes) {
                String ctx = super.findContextForTag(tag, attributes);
                if (ctx != null) {
                    return ctx;
                } else if (isSpecialHardcodedSpanStyle(tag, attributes, subSpanStyle)){
                    return tag;
                }
                return null;
            }
        });

        /*
            Override UrlSpanTagHandler to accept upper-case A tags and to keep all link attributes
         */
        tagRoster.registerSpanTagHandler(new URLSpanTagHandler() {
            // Links are built as OverriddenURLSpan instances so that every attribute of the
            // original tag survives the round trip.
            @Override
            public Class getSupportedCharacterStyle() {
                return OverriddenURLSpan.class;
            }

            @Override
            public String findContextForTag(String tag, Attributes attributes) {
                String contextPosition = super.findContextForTag(tag, attributes);
                // The upper-case A tag is added on top of whatever the base handler already
                // accepts.
                if (contextPosition == null && "A".equals(tag)) {
                    contextPosition = tag;
                }
                return contextPosition;
            }

            @Override
            public URLSpan buildSpanForTag(String tagContext, Attributes attributes, String fromContext) {
                // The span is built from all the attributes, not only from href.
                return new OverriddenURLSpan(attributes);
            }

            @Override
            public String getStartTagForSpan(URLSpan span) {
                if (span instanceof  OverriddenURLSpan) {
                    // A link that was parsed here gets its original attribute string back, such as
                    // target or class. Any other URLSpan uses the base tag.
                    return String.format("<a%s>", ((OverriddenURLSpan)span).getAttributes());
                }
                return super.getStartTagForSpan(span);
            }
        });
        /**
         * Override StyleSpanTagHandler to accept upper-case tags and spans with the hardcoded bold style
         */
        tagRoster.registerSpanTagHandler(new StyleSpanTagHandler() {
            private static final String boldSpanStyle = "font-weight: 700;";

            @Override
            public String[] getSupportedTags() {
                // The upper-case forms are listed because tag names reach the handlers with their
                // original case.
                return new String[]{"b", "B", "strong", "STRONG", "i", "I", "em", "EM"};
            }

            @Override
            public String findContextForTag(String tag, Attributes attributes) {
                String ctx = super.findContextForTag(tag, attributes);
                if (ctx != null) {
                    return ctx;
                } else if (isSpecialHardcodedSpanStyle(tag, attributes, boldSpanStyle)){
                    return tag;
                }
                return null;
            }

            @Override
            public StyleSpan buildSpanForTag(String context, Attributes attributes, String appContext) {
                // A <span> matched through the bold style, such as style="font-weight: 700;",
                // becomes bold. The i, em and their upper-case forms become italic.
                if ("b".equalsIgnoreCase(context)|| "strong".equalsIgnoreCase(context) || "span".equals(context)) {
                    return new StyleSpan(Typeface.BOLD);
                } else {
                    return new StyleSpan(Typeface.ITALIC);
                }
            }
        });

        // accept lower- and upper-case strike tags
        tagRoster.registerSpanTagHandler(new StrikethroughSpanTagHandler(){
            @Override
            public String[] getSupportedTags() {
                return new String[] { "strike", "STRIKE" };
            }
        });

        tagRoster.registerSpanTagHandler(new CustomUnderlineSpanTagHandler());
        // accept only font colors that start with #
        tagRoster.registerSpanTagHandler(new ForegroundColorSpanTagHandler() {
            @Override
            public String findContextForTag(String tag, Attributes attributes) {
                // Accepts <font color="#ff0000"> but refuses named colors such as color="red". The
                // returned color string is the context passed on to the base handler.
                if ("font".equalsIgnoreCase(tag)) {
                    String color = attributes.getValue("color");
                    if (color != null && color.startsWith("#")) {// if color starts with # then normal value
                        return color;
                    }
                }
                return null;
            }
        });

        /**
         * Replacement of SpanTagHandler(default) to manage inner image loading
         */
        tagRoster.registerSpanTagHandler(new SpanTagHandler<CachedImageSpan>() {
            @Override
            public CachedImageSpan buildSpanForTag(String tagContext, Attributes attributes, String noInfo) {
                // Every img becomes a placeholder span that keeps its src and attributes for later
                // loading and for serialization.
                return new CachedImageSpan(attributes);
            }

            @Override
            public String getStartTagForSpan(CachedImageSpan sourceSpan) {
                // Writes back the exact attribute string that was parsed. The closing </img> then
                // wraps the non-breaking space that toHTML strips.
                return String.format("<img%s>", sourceSpan.getAttributes());
            }

            @Override
            public Class getSupportedCharacterStyle() {
                return CachedImageSpan.class;
            }

            @Override
            public String findContextForTag(String tag, Attributes attrs) {
                if (tag.equals("img")) {
                    return tag;
                }
                return null;
            }

            @Override
            public String getEndTagForSpan(CachedImageSpan characterStyle) {
                return "</img>";
            }
        });

        tagRoster.registerSpanTagHandler(new BackgroundColorSpanTagHandler() {
            // Matches only the exact spacing that getStartTagForSpan writes, such as
            // "background-color: rgb(255, 0, 0);".
            final Pattern RGB_BGCOLOR_PATTERN = Pattern.compile("background-color: rgb\\(([0-9]{0,3}, [0-9]{0,3}, [0-9]{0,3})\\);");
            @Override
            public String findContextForTag(String tag, Attributes attributes) {
                String backgroundColor = null;
                if ("span".equals(tag)) {
                    String style = attributes.getValue("style");
                    if (style != null) {
                        Matcher matchBgRgb = RGB_BGCOLOR_PATTERN.matcher(style);
                        if (matchBgRgb.find()) {
                            // The context is the text of the three components, such as "255, 0,
                            // 0".
                            backgroundColor = matchBgRgb.group(1);
                        }
                    }
                }
                return backgroundColor;
            }

            @Override
            public BackgroundColorSpan buildSpanForTag(String context, Attributes attributes, String fromContext) {
                // Splits the context returned by findContextForTag. For example, "255, 0, 0" gives
                // Color.rgb(255, 0, 0).
                String[] rgbParts = fromContext.split(", ");
                int bgRGBColor = Color.rgb(Integer.parseInt(rgbParts[0]), Integer.parseInt(rgbParts[1]), Integer.parseInt(rgbParts[2]));
                return new BackgroundColorSpan(bgRGBColor);
            }

            @Override
            public String getStartTagForSpan(BackgroundColorSpan span) {
                int backgroundColor = span.getBackgroundColor();
                // Writes the color in the same rgb(...) form that the pattern reads, so a saved
                // color parses back the same way.
                return "<span style=\"background-color: rgb(" + Color.red(backgroundColor) + ", " + Color.green(backgroundColor) + ", " + Color.blue(backgroundColor) + ");\">";
            }
        });
        tagRoster.registerSpanTagHandler(new ForegroundRGBColorSpanTagHandler());
        // Catch-all handler: it claims every tag except the generator's own root, and keeps the
        // tag name and attributes so that markup not handled elsewhere is written back unchanged.
        tagRoster.registerSpanTagHandler(new SpanTagHandler<UnknownTagSpan>() {
            @Override
            public UnknownTagSpan buildSpanForTag(String context, Attributes attributes, String embeddedContext) {
                return new UnknownTagSpan(context, attributes);
            }

            @Override
            public String getStartTagForSpan(UnknownTagSpan span) {
                return "<" + span.getTag() + span.getAttributes() + ">";
            }

            @Override
            public String getEndTagForSpan(UnknownTagSpan span) {
                return "</" + span.getTag() + ">";
            }

            @Override
            public Class getSupportedCharacterStyle() {
                return UnknownTagSpan.class;
            }

            @Override
            public String findContextForTag(String tag, Attributes attributes) {
                if (tag.equals("SpannableStringGenerator")) // skip the generator's own root tag
                {
                    return null;
                }
                return tag;
            }
        });
    }

    /**
     * Matches only span tags whose style attribute contains the given declaration as an exact
     * substring, so a difference in spacing fails the match.
     */
    private static boolean isSpecialHardcodedSpanStyle(String tag, Attributes attributes, String tagSpanStyle) {
        String spanStyle = attributes.getValue("style");
        return tag.equals("span") && spanStyle != null && spanStyle.contains(tagSpanStyle);
    }

    /**
     * Each attribute is written as ` name="value"` with the value HTML-encoded, for example
     * src=a&b becomes ` src="a&amp;b"`. Null attributes give "".
     */
    private static String attributesAsString(Attributes attributes) {
        StringBuilder result = new StringBuilder();
        if(attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                result.append(" ").append(attributes.getLocalName(i)).append("=\"").append(escapeAttributeValue(attributes.getValue(i))).append("\"");
            }
        }
        return result.toString();
    }

    /**
     * Null stays null, and any other value is HTML-encoded.
     */
    private static String escapeAttributeValue(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Extends StyleSpan with NORMAL style so that it changes nothing on screen while it carries
     * the tag and attributes for serialization.
     */
    public static class UnknownTagSpan extends StyleSpan {
        private String tag = "";
        private String attributesString;
        public UnknownTagSpan(String tag, Attributes attributes) {
            super(Typeface.NORMAL);
            this.tag = tag;
            attributesString = attributesAsString(attributes);
        }
        public String getTag() {
            return tag;
        }
        public String getAttributes() {
            return attributesString;
        }
    }



    /**
     * Shows the no_picture placeholder until setDrawable stores a loaded image. After that,
     * getDrawable returns the loaded image.
     */
    public static class CachedImageSpan extends ImageSpan {
        private String url;
        private Drawable cachedDrawable;
        private String attributesString;

        public CachedImageSpan(Attributes attributes) {
            // The src value is passed through Attachment.prepareUrl before it is stored for
            // loading.
            super(RunningApp.getContext(), R.drawable.no_picture);
            String url = attributes.getValue("src");
            url = Attachment.prepareUrl(url);
            this.url = url;
            attributesString = attributesAsString(attributes);
        }
        /**
         * Copies the URL, the attribute string and the loaded drawable, so the copy does not need
         * a second load.
         */
        public CachedImageSpan(CachedImageSpan other) {
            super(RunningApp.getContext(), R.drawable.no_picture);
            this.url = other.url;
            this.cachedDrawable = other.cachedDrawable;
            this.attributesString = other.attributesString;
        }

        public String getAttributes() {
            return attributesString;
        }

        public String getUrl() {
            return url;
        }
        public void setDrawable(Drawable drawable) {
            if (drawable != null) {
                // Sets the bounds to the drawable's own minimum size, because an ImageSpan
                // measures and draws from those bounds.
                drawable.setBounds(0, 0,
                        drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
            }
            this.cachedDrawable = drawable;
        }

        public boolean needsToLoadDrawable() {
            return cachedDrawable == null;
        }

        @Override
        public Drawable getDrawable() {
            return needsToLoadDrawable() ?
                    super.getDrawable() :
                    cachedDrawable;
        }
    }

    /**
     * The attachment icon shown in place of the paperclip <i> element.
     */
    public static class PaperClipSpan extends ImageSpan {
        public PaperClipSpan() {
            super(RunningApp.getContext(), R.drawable.ic_attach_blue);
        }
    }

    public static class OverriddenURLSpan extends URLSpan {
        private String attributesString;

        public OverriddenURLSpan(String url) {
            super(url);
            // A span built from a bare URL writes back only an escaped href attribute.
            attributesString = " href=\"" + escapeAttributeValue(url) + "\"";
        }

		//Build from the tag attributes and keep all of them for serialization
		public OverriddenURLSpan(Attributes attributes) {
			// The href value becomes the link target, while the whole attribute set is kept for
			// writing back.
			super(attributes.getValue("href"));
			attributesString = attributesAsString(attributes);
		}

        public String getAttributes() {
            return attributesString;
        }

		@Override
		public void onClick(View view) {
			// A tap opens the link through OpenURLBehaviour and does not use URLSpan's default
			// handling.
			new OpenURLBehaviour(getURL()).performAction(view.getContext());
		}
	}

    /**
     * Uses the platform Html parser on the same prepared markup. All images are drawn as a 100 by
     * 100 placeholder, and no image loading is started. No exceptions are caught here.
     */
    public Spanned fallbackFromHTML(String html) {
        html = prepareHTML(html);
        Log.d(LOG_TAG, " prepared: "+html);

        Spanned result = Html.fromHtml(html, new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
                Drawable noPicture = RunningApp.getContext().getResources().getDrawable(R.drawable.no_picture);
                noPicture.setBounds(0,0,100,100);
                return noPicture;
			}
		}, new Html.TagHandler() {
            // The position where the last strike tag opened. Only one position is kept, unlike the
            // stack used for other unknown tags.
            int lastOpenPos;
			// The stack lets nested unknown tags pair each closing tag with its own opening
			// position.
			Stack<Integer> unknownTagOpenPos = new Stack<>();

			@Override
			public void handleTag(boolean opening, String tag,
					Editable output, XMLReader xmlReader) {

                if (opening) {
                    Log.d("TagHandler", "unknown tag: " + tag);
                }
				if (tag.equalsIgnoreCase("strike") ||
                        tag.equals("s")) {
					processStrike(opening, output);
				}
				else if (tag.equals("img")) {
					// will use custom image getter
				} else {
					processUnknown(tag, opening, output);
				}
			}
			private void processUnknown(String tag, boolean opening, Editable output) {
				if (opening) {
					unknownTagOpenPos.push(output.length());
				} else {
					// The stack pop assumes the closing tag matches an earlier opening tag, and
					// the span covers the text written between the two.
					int pos = unknownTagOpenPos.pop();
					// Null attributes give an empty attribute string, so these spans write back
					// the bare tag.
					output.setSpan(new UnknownTagSpan(tag, null), pos,
							output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			private void processStrike(boolean opening, Editable output) {
				if (opening) {
					lastOpenPos = output.length();
				} else {
					output.setSpan(new StrikethroughSpan(), lastOpenPos,
							output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		});
        // Same flag widening as fromHTML, so spans parsed here also grow when text is typed at
        // their end.
        modifySpansFlags((Spannable)result);
		return result;
	}

}
