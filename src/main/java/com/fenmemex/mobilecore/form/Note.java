/*
 * Models a text note attached to a form or record. A note is either new, created by the current
 * user, or an existing one with a server id. It renders the author and date as a small coloured
 * header above the bold title and the body. It builds the request that creates or saves the note,
 * and it is Parcelable so it can be passed between Android components.
 */
package com.fenmemex.mobilecore.form;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.rte.RichTextParser;

import okhttp3.RequestBody;

/**
 * Class representing Note attachment to a form or record
 */
public class Note extends Attachment{
    String text;

    /**
     * A new note starts with id 0, so saving it sends CreateNote. The author name and picture are
     * taken from the signed-in user.
     */
    public Note(String text) {
        super(0);
        this.text = text;
        type = Attachment.Type.NOTE;
        author = NetInteract.getInstance().getFullUserName();
        authorPic = NetInteract.getInstance().getUserImage();
    }

    /**
     * Used for a note that already exists on the server. Author fields are not filled here, so
     * they keep whatever the superclass sets.
     */
    public Note(int id, String text) {
        super(id);
        this.text = text;
        type = Attachment.Type.NOTE;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public SpannableString getSpannableText(Context context) {
        SpannableString dateAuthorStr = new SpannableString(author + " " + getDate());
        dateAuthorStr.setSpan(new ForegroundColorSpan(getDateColor(context)), dateAuthorStr.length() - getDate().length(), dateAuthorStr.length(), 0);
        dateAuthorStr.setSpan(new AbsoluteSizeSpan(12, true), dateAuthorStr.length() - getDate().length(), dateAuthorStr.length(), 0);
        StringBuilder sb = new StringBuilder();
        if (getTitle().length() > 0){
            sb.append("<b>");
            sb.append(getTitle());
            sb.append("</b><br>");
        }
        sb.append(getText());

        Spanned noteContent = RichTextParser.getInstance().fromHTML(sb.toString());
        // If the rich-text parser returns null, Android's own Html.fromHtml parses the same markup
        // so the note still shows.
        if (noteContent == null) {
            noteContent = Html.fromHtml(sb.toString());
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(dateAuthorStr);
        spannableStringBuilder.append("\n");
        spannableStringBuilder.append(noteContent);

        return SpannableString.valueOf(spannableStringBuilder);
    }

    private Spanned fromHtml(String source) {
        RichTextParser.getInstance().fromHTML(source);
        return new SpannableString(source);
    }

    /**
     * Builds one HTML paragraph of date, author, bold title and text, with no separate colour or
     * size for the date.
     */
    public SpannableString getSpannableTextOld(Context context) {
        String dateStr = getDate();
        String authorName = author;
        String noteTitle = getTitle();
        String noteText = getText();

        return new SpannableString(Html.fromHtml("<p>" + dateStr + " - " + authorName + ":<br><b>" + noteTitle + "</b><br>" + noteText + "</p>"));
    }

    @Override
    public void onClick(View view) {
        showMenu(view);
    }

    @Override
    protected RequestBody getAddRequestBody(FormInfo formInfo, Uri attachmentFile) {
        // CurrId carries id and Id2 is always 0. An id of 0 sends CreateNote; any other value
        // sends SaveNote for that existing note.
        RequestParams params = new RequestParams()
                .setParameter("StoreType", "Notes")
                .setParameter("RecordId", formInfo.getRecordId())
                .setParameter("TableId", formInfo.getTableId())
                .setParameter("Id2", 0)
                .setParameter("ProjectId", formInfo.getProjectId())
                .setParameter("TransitionId", formInfo.getTransId())
                .setParameter("CurrId", id)
                .setParameter("Action", id == 0 ? "CreateNote" : "SaveNote")
                .setParameter("json", "true");

        // AccessType is sent only for unrestricted notes; restricted notes leave the parameter
        // out.
        if (isUnrestricted())
            params.setParameter("AccessType", "on");
        params.setParameter("Text", getText());
        params.setParameter("Title", getTitle());

        return params.toRequestBody();
    }

    @Override
    protected RequestBody getUpdateRequestBody(FormInfo formInfo, Uri attachmentFile) {
        return getAddRequestBody(formInfo, attachmentFile);
    }

    /**
     * Reads the superclass fields first and then the text, the same order writeToParcel writes
     * them; changing either order breaks unparcelling.
     */
    protected Note(Parcel in) {
        super(in);
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
    }

    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    @Override
    protected String getDeleteStoreType() {
        return "Notes";
    }

}
