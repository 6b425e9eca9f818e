/*
 * An attachment bound to one form field. It supplies the field-specific store types and table id
 * that the base class uses when building requests, a file size label with a trailing space, and a
 * tmp flag for unsaved entries. equals and hashCode go by id and field id, which is how
 * AttachmentManager's log finds an existing entry. Parcel support writes the three extra fields
 * after the base class data.
 */
package com.fenmemex.mobilecore.form;

import android.os.Parcel;
import android.os.Parcelable;

public class FieldAttachment extends Attachment {
    private int fieldId;
    private String fileSizeString = "";
    private boolean tmp = false;

    public FieldAttachment(int id, Type type) {
        super(id, type);
    }

    public FieldAttachment(int id, Type type, int fieldId) {
        super(id, type);
        this.fieldId = fieldId;
        // Only this constructor sets tmp, which is true for a not-yet-stored attachment (id of
        // 0).
        this.tmp = id == 0;
    }

    @Override
    public int getFieldId() {
        return fieldId;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public void setFileSizeString(String fileSizeString) {
        // Links have no file size, so calls for them are ignored.
        if (type == Type.LINK) return;
        // A trailing space is added when missing: "12 KB" becomes "12 KB ", while "12 KB " and an
        // empty string are kept as they are.
        if (fileSizeString.length() > 0 && fileSizeString.charAt(fileSizeString.length() - 1) != ' ') {
            this.fileSizeString = fileSizeString + " ";
        } else {
            this.fileSizeString = fileSizeString;
        }
    }

    public boolean isTmp() {
        return tmp;
    }

    public void setTmp(boolean tmp) {
        this.tmp = tmp;
    }

    @Override
    protected String getFileSizeString() {
        return fileSizeString;
    }

    @Override
    public boolean getCanEdit() {
        return canEdit;
    }

    @Override
    protected int getTransId(FormInfo formInfo) {
        // A base value of -1 becomes 0; every other transition id passes through unchanged.
        int result = super.getTransId(formInfo);
        return result != -1 ? result : 0;
    }

    @Override
    protected String getAddFileStoreType() {
        return "FileObject.Add";
    }

    @Override
    protected String getDeleteStoreType() {
        return "FileObject.Delete";
    }

    @Override
    protected String getTableId2Param() {
        return "239";
    }

    @Override
    protected String getUpdateFileStoreType() {
        return "FileObject.Replace";
    }

    @Override
    protected String getUrlStoreType() {
        return "URLObject";
    }

    @Override
    public boolean getCanEmail() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Stored attachments (id not 0) are equal when id and field id match. Unsaved ones
        // must also share pendingId, so two new attachments on one field stay distinct. hashCode
        // leaves pendingId out, which keeps it consistent with this.
        return o instanceof FieldAttachment && id == ((FieldAttachment) o).id && fieldId == ((FieldAttachment) o).getFieldId() &&
            (pendingId == ((Attachment) o).pendingId || id != 0);
    }

    @Override
    public int hashCode() {
        // Built from id and field id only; id 7 on field 3 hashes the text "fieldAttachment7 3".
        return ("fieldAttachment" + id + " " + fieldId).hashCode();
    }

    /**
     * Reads in the same order that writeToParcel writes: the base data, then fieldId,
     * fileSizeString and the tmp byte.
     */
    protected FieldAttachment(Parcel in) {
        super(in);
        fieldId = in.readInt();
        fileSizeString = in.readString();
        tmp = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(fieldId);
        dest.writeString(fileSizeString);
        // tmp is stored as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (tmp ? 1 : 0));
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FieldAttachment> CREATOR = new Parcelable.Creator<FieldAttachment>() {
        @Override
        public FieldAttachment createFromParcel(Parcel in) {
            return new FieldAttachment(in);
        }

        @Override
        public FieldAttachment[] newArray(int size) {
            return new FieldAttachment[size];
        }
    };
}
