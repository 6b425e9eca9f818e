/*
 * Keeps a form's attachments in a list and shows them as rows under an "Attach" button, inside the
 * vertical layout built by Container. Callers add, replace or remove attachments. The ...AndShow
 * and remove methods also patch the shown rows when a view exists, and refresh rebuilds every row
 * after list-only changes. The list and the rows share one ordering: child 0 is the button row,
 * and the attachment at list index i sits at child i+1. That is why rows are always built from the
 * sorted list. Menu actions first check membership, then hand the attachment to the form or its
 * AttachmentManager.
 */
package com.fenmemex.mobilecore.form.containers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.AttachmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * As a Comparator, it orders attachments by timeStamp, oldest first, for display.
 */
public class AttachmentContainer extends Container implements Comparator<Attachment> {
    /**
     * The name of the item's own attachment list; createView compares getName() against it to
     * decide whether the Attach button is shown.
     */
    public static final String NAME = "!Attachments";
    /**
     * Guarded by this object's lock in the synchronized methods, and sorted in place when rows are
     * built, so list indexes line up with child indexes.
     */
    private ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    public AttachmentContainer() {
        super(NAME);
        setName(NAME);
    }

    /**
     * Only updates the list; addAndShow also adds the matching row.
     */
    public synchronized void add(Attachment attachment) {
        attachments.add(attachment);
        attachment.setAttachmentContainer(this);
    }

    /**
     * Not synchronized as a whole, so another thread's calls may interleave between the single
     * adds.
     */
    public void add(List<Attachment> list) {
        for (Attachment attachment : list) {
            add(attachment);
        }
    }

    public synchronized boolean contains(Attachment attachment) {
        return attachments.contains(attachment);
    }

    /**
     * Found by equals, so the new object takes the slot of an equal old one and keeps its
     * position; an attachment that is not present is ignored, not added.
     */
    public synchronized void replace(Attachment attachment) {
        int i = attachments.indexOf(attachment);
        if (i != -1) {
            attachments.remove(i);
            attachments.add(i, attachment);
            attachment.setAttachmentContainer(this);
        }
    }

    /**
     * Appends the row at the end without re-sorting, which keeps list index i at child i+1 because
     * list and rows both grew at the end.
     */
    public void addAndShow(Attachment attachment) {
        add(attachment);

        if (linearLayout != null) {
            addAttachmentView(linearLayout.getContext(), attachment);
        }
    }

    /**
     * Example: with list [A, B, C], updating B keeps it at index 1, removeView drops child 2 but
     * leaves the list entry, and the new row goes back in at child 2; an absent B changes nothing.
     */
    public void updateAndShow(Attachment attachment) {
        replace(attachment);

        if (linearLayout != null) {
            int i = removeView(attachment, true);
            if (i != -1) {
                addAttachmentView(linearLayout.getContext(), attachment, i);
            }
        }
    }

    public void deleteAttach(Attachment attachment) {
        // Each action below ignores attachments this container does not hold.
        if (!contains(attachment)) return;
        getForm().deleteAttachExecute(attachment, null);
    }

    public void editAttach(Attachment attachment) {
        if (!contains(attachment)) return;

        if (attachment.type == Attachment.Type.LINK) {
            getForm().startUrlDialog(attachment, null);
        } else {
            getForm().attachmentDialog(attachment);
        }
    }

    public void cancelAttach(Attachment attachment) {
        if (!contains(attachment)) return;
        // Cancelling goes through the same attachExecute path as other menu actions, carrying the
        // attachment's field id.
        getForm().attachExecute(new AttachmentManager.AttachmentInfo(attachment, attachment.getFieldId(), Attachment.MenuAction.CANCEL, null));
    }

    public void open(Attachment attachment) {
        if (!contains(attachment)) return;
        AttachmentManager attachmentManager = getForm().getAttachmentManager();
        attachmentManager.open(attachment, getForm().getContext());
    }

    public void playAudio(Attachment attachment) {
        if (!contains(attachment)) return;
        AttachmentManager attachmentManager = getForm().getAttachmentManager();
        attachmentManager.play(attachment, getForm().getFragmentManager(), getForm().getContext());
    }

    /**
     * Returns false for an attachment held elsewhere; otherwise asks the manager whether an
     * offline copy exists.
     */
    public boolean removeOfflineCopyAvailable(Attachment attachment) {
        if (!contains(attachment)) return false;
        AttachmentManager attachmentManager = getForm().getAttachmentManager();
        return attachmentManager.hasOfflineCopy(attachment, getForm().getContext());
    }

    public void removeOfflineCopy(Attachment attachment) {
        if (!contains(attachment)) return;
        AttachmentManager attachmentManager = getForm().getAttachmentManager();
        attachmentManager.removeOfflineCopy(attachment, getForm().getContext());
    }

    public void saveOfflineCopy(Attachment attachment) {
        if (!contains(attachment)) return;
        AttachmentManager attachmentManager = getForm().getAttachmentManager();
        attachmentManager.saveOfflineCopy(attachment, getForm().getContext());
    }

    public void sendEmail(Attachment attachment) {
        if (!contains(attachment)) return;
        getForm().sendEmail(attachment.id, attachment.authorId);
    }

    @Override
    public View createView(Context context) {
        // The base layout already holds views for any form items; the button row is added next and
        // the attachment rows after it.
        linearLayout = (LinearLayout) super.createView(context);
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        linearLayout.setDividerDrawable(context.getResources().getDrawable(R.drawable.attachments_divider));
        // Divider padding is in pixels.
        linearLayout.setDividerPadding(10);
        // Add 'Attach' button
        View iv = getLayoutInflater(context).inflate(R.layout.attach_button, linearLayout, false);
        linearLayout.addView(iv);
        // Only the item's own list shows its "Attach" button, which opens the attach chooser like
        // the toolbar's Attach file; fields have their own add button, notes their menu.
        if (NAME.equals(getName())) {
            View attachButton = iv.findViewById(R.id.add_attachment);
            attachButton.setVisibility(View.VISIBLE);
            attachButton.setOnClickListener(v -> getForm().startAttachChooser());
        }
        addAttachmentViews(context);
        return linearLayout;
    }

    protected synchronized void addAttachmentViews(Context context) {
        // Sorts the stored list itself, not a copy, so the indexes removeView uses later match the
        // row order; Collections.sort is stable, so equal timestamps keep their existing order.
        Collections.sort(attachments, this);
        for (Attachment attachment : attachments) {
            addAttachmentView(context, attachment);
        }
    }

    @Override
    public int compare(Attachment a1, Attachment a2) {
        // Long.compare avoids the overflow that subtracting two long timestamps and narrowing to
        // int could cause.
        return Long.compare(a1.timeStamp, a2.timeStamp);
    }

    protected void addAttachmentView(Context context, Attachment attachment) {
        // An index of -1 means append at the end.
        addAttachmentView(context, attachment, -1);
    }

    protected void addAttachmentView(Context context, Attachment attachment, int i) {
        // Inflated against the outer layout for its layout params but not attached yet; this local
        // name shadows the field, so this.linearLayout is the container's own layout.
        RelativeLayout linearLayout = (RelativeLayout) getLayoutInflater(context).inflate(R.layout.attachment, this.linearLayout, false);
        TextView tv = (TextView) linearLayout.findViewById(R.id.text);
        tv.setText(attachment.getSpannableText(context));
        tv.setTextColor(context.getResources().getColor(R.color.values_text));
        // The attachment itself handles clicks on both the text and the image.
        tv.setOnClickListener(attachment);
        ImageView image = (ImageView) linearLayout.findViewById(R.id.image);
        image.setOnClickListener(attachment);
        // Preview images are loaded by URL; other types get a fixed icon tinted with the selector
        // colour.
        if (attachment.showImage)
            loadImage(image, getUrlForPicasso(attachment), R.drawable.no_picture);
        else {
            image.setImageResource(attachment.getImageResourceId());
            image.setColorFilter(context.getResources().getColor(R.color.selector_search), PorterDuff.Mode.SRC_IN);
        }
        ImageView moreButton = (ImageView) linearLayout.findViewById(R.id.more);
        moreButton.setColorFilter(context.getResources().getColor(R.color.selector_search), PorterDuff.Mode.SRC_IN);
        attachment.setUpMenuButton(moreButton);

        if (i != -1) {
            this.linearLayout.addView(linearLayout, i);
        } else {
            this.linearLayout.addView(linearLayout);
        }
    }

    private String getUrlForPicasso(Attachment a) {
        String url = a.getImageUrl();
        if (TextUtils.isEmpty(url) || url.startsWith("content://") || url.startsWith("file://"))
            return url;
        else
            return url + "&timestamp=" + a.timeStamp;
    }

    /**
     * An empty URL leaves the ImageView as it is; if loading fails Picasso shows the default
     * resource, and fit() scales the image to the view's bounds.
     */
    protected void loadImage(ImageView imageView, String imageUrl, int defaultImageResourceId) {
        if (!TextUtils.isEmpty(imageUrl)) {
            NetInteract.getInstance().getPicasso(RunningApp.getContext())
                    .load(imageUrl)
                    .error(defaultImageResourceId)
                    .fit()
                    .into(imageView);
        }
    }

    /**
     * Removes both the list entry and its row, and returns the removed child index, or -1 if
     * absent.
     */
    public int removeAttach(Attachment attachment) {
        return removeView(attachment, false);
    }

    /**
     * With keep=true only the row goes and the list entry stays, so updateAndShow can reinsert at
     * the same slot; the +1 skips the button row at child 0.
     */
    private synchronized int removeView(Attachment attachment, boolean keep) {
        int i = attachments.indexOf(attachment);
        if (i != -1) {
            if (!keep) {
                attachments.remove(i);
            }
            linearLayout.removeViewAt(i + 1);
            return i + 1;
        }
        return -1;
    }

    /**
     * Clears only the list; the rows on screen stay until refresh.
     */
    public synchronized void removeAll() {
        attachments.clear();
    }

    public void refresh() {
        if (linearLayout != null) {
            removeAllAttachmentViews();

            // The rebuild re-sorts the list, so rows appended out of order by addAndShow end up in
            // timestamp order.
            addAttachmentViews(linearLayout.getContext());
        }
    }

    private void removeAllAttachmentViews() {
        // It doesn't remove "Attach" button which should be at View==0
        while (linearLayout.getChildCount() > 1) {
            // Removing from the end means the loop's remaining indexes never shift.
            linearLayout.removeViewAt(linearLayout.getChildCount() - 1);
        }
    }
}
