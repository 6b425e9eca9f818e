/*
 * Builds one note row per attachment from the note layout: text with rich-text images, clickable
 * links and a custom selection menu, the author picture linked to the author id, and a tinted menu
 * button set up by the attachment. Rows are appended to linearLayout in the order
 * addAttachmentView is called. compare keeps the parent ordering or reverses it when newestFirst
 * is set. Editing opens the form's note dialog, but only for attachments this container holds.
 */
package com.fenmemex.mobilecore.form.containers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.MyLinkMovementMethod;
import com.fenmemex.mobilecore.form.TextSelectionCallback;
import com.fenmemex.mobilecore.form.usercard.ClickableUserSpan;
import com.fenmemex.mobilecore.rte.RichTextParser;

/**
 * Notes container.
 * <p/>
 */
public class NotesContainer extends AttachmentContainer {

    /**
     * Every instance takes this fixed name in its constructor.
     */
    public static final String NOTES_NAME = "!Notes_container";

    /**
     * False keeps the parent's ordering in compare; true reverses it.
     */
    private boolean newestFirst = false;

    public NotesContainer() {
        super();
        setName(NOTES_NAME);
    }

    @Override
    protected void addAttachmentView(Context context, Attachment newAttachment) {
        View attachView = inflateAttachmentView(context, newAttachment);
        linearLayout.addView(attachView);
    }

    protected View inflateAttachmentView(Context context, Attachment newAttachment) {
        // The parent is passed only so layout params resolve; attachToRoot is false because
        // addAttachmentView adds the row itself.
        RelativeLayout rl = (RelativeLayout) getLayoutInflater(context).inflate(R.layout.note, linearLayout, false);

        TextView t = (TextView) rl.findViewById(R.id.text);
        SpannableString ss = newAttachment.getSpannableText(context);
        t.setText(ss);
        t.setTextColor(context.getResources().getColor(R.color.values_text));

        // Image loading runs only when the attachment produced spannable text; a null text is
        // still set, leaving the view empty.
        if (ss != null) {
            RichTextParser.getInstance().loadImagesAndRefreshTextView(ss, t);
        }

        // The movement method is what makes link spans in the note react to taps.
        t.setMovementMethod(MyLinkMovementMethod.getInstance());
        t.setCustomSelectionActionModeCallback(new TextSelectionCallback(t));

        ImageView img = (ImageView) rl.findViewById(R.id.image);
        loadImage(img, newAttachment.getAuthorPic(), R.drawable.profile_icon);
        ClickableUserSpan.attachToView(img, newAttachment.authorId);
        ImageView moreView = (ImageView) rl.findViewById(R.id.more);

        // SRC_IN recolours the menu icon's opaque pixels with the selector colour and keeps its
        // shape.
        moreView.setColorFilter(context.getResources().getColor(R.color.selector_search), PorterDuff.Mode.SRC_IN);
        newAttachment.setUpMenuButton(moreView);
        return rl;
    }

    @Override
    public void editAttach(Attachment a) {
        // Attachments not held by this container are ignored, so no dialog opens for them.
        if (contains(a)) {
            getForm().startNoteDialog(a);
        }
    }

    /**
     * Forces latest note on the top.
     *
     * @param newestFirst
     */
    public void setNewestFirst(boolean newestFirst) {
        this.newestFirst = newestFirst;
    }

    @Override
    public int compare(Attachment lhs, Attachment rhs) {
        // Swapping the arguments flips the sign of the parent's result, e.g. if super.compare(a,
        // b) is negative, newestFirst makes a sort after b.
        return newestFirst ? super.compare(rhs, lhs) : super.compare(lhs, rhs);
    }
}
