/*
 * An attachment field that accepts or rejects files by extension and can add signature and
 * audio-recording buttons next to its add button. setExtensions stores the allow and deny lists,
 * and matchExtensions checks a file name against both. wrapView uses matchExtensions with probe
 * names to decide whether each extra button is wired. updateAddButtonVisibility keeps any wired
 * buttons shown or hidden together with the add button.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.recording.RecorderDialog;

import java.util.Arrays;

public class FileField extends AttachmentField implements View.OnClickListener {

    /**
     * An empty list means no restriction: matchExtensions skips an empty allow list and an empty
     * deny list.
     */
    private String allowedExtensions = "";
    private String disallowedExtensions = "";

    private View signatureButton;
    private View audioButton;

    public FileField(String dbname, int id, String title, String reasonTxt) {
        super(dbname, id, title, reasonTxt);
    }

    /**
     * Both arguments must be non-null because replace is called on them directly. Spaces are
     * stripped so that "pdf, doc" splits into "pdf" and "doc" and matches exactly.
     */
    public void setExtensions(String allowed, String disallowed) {
        //Remove any spaces if present
        allowedExtensions = allowed.replace(" ", "");
        disallowedExtensions = disallowed.replace(" ", "");
    }

    /**
     * The allow list is checked first, then the deny list. With allowed "pdf,png" and nothing
     * denied, "scan.png" yields "png", which is listed, so the result is true. "notes.doc" returns
     * false at the first check.
     */
    public boolean matchExtensions(String f) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(f);
        if (!"".equals(allowedExtensions) && !contains(allowedExtensions, extension)) {
            return false;
        }
        return "".equals(disallowedExtensions) || !contains(disallowedExtensions, extension);
    }

    /**
     * The allow-list message takes precedence whenever that list is set. Otherwise the deny-list
     * message is returned, even if that list is empty too.
     */
    public String getExtensionsErrorMsg(Resources res) {
        if (!"".equals(allowedExtensions)) {
            return res.getString(R.string.allowed_extensions_error, allowedExtensions);
        }
        return res.getString(R.string.disallowed_extensions_error, disallowedExtensions);
    }

    private boolean contains(String extensions, String fileExtension) {
        // Entries may be separated by ',', '|' or ';', so "jpg|png;gif" becomes [jpg, png, gif].
        // Each entry is compared to the extension by exact, case-sensitive string equality.
        return Arrays.asList(extensions.split("[,|;]")).contains(fileExtension);
    }

    @Override
    protected int getAddButtonTitle() {
        return R.string.attach_file;
    }

    @Override
    protected void add() {
        getForm().startAttachChooser(getFieldId(), null);
    }

    @Override
    protected void edit(Attachment value) {
        getForm().attachmentDialog(value, this, null);
    }

    @Override
    protected LinearLayout wrapView(View view) {
        // The signature button is wired only when the preference is on and a ".png" name passes
        // the extension filter. Otherwise signatureButton stays null, and
        // updateAddButtonVisibility relies on that.
        if (PreferenceManager
                .getDefaultSharedPreferences(view.getContext())
                .getBoolean("show_add_signature_button", false)
                && matchExtensions("signature.png")) {
            signatureButton = view.findViewById(R.id.sign_button);
            signatureButton.setOnClickListener(v -> getForm().addSignature(FileField.this));
        }
        if (PreferenceManager
                .getDefaultSharedPreferences(view.getContext())
                .getBoolean("use_audio_recorder", false)
                && matchExtensions("audio.m4a")) {
            // The audio button follows the same rule, using the preference flag and an ".m4a"
            // probe name.
            audioButton = view.findViewById(R.id.audio_button);
            audioButton.setOnClickListener(v -> {
                RecorderDialog.newInstance(FileField.this).show(getForm().getFragmentManager(), "dialog");
            });
        }
        return super.wrapView(view);
    }

    @Override
    protected void updateAddButtonVisibility() {
        // Buttons that were never wired are null here and are left alone.
        super.updateAddButtonVisibility();
        if (signatureButton != null) {
            signatureButton.setVisibility(shouldShowAddButton() ? View.VISIBLE : View.GONE);
        }
        if (audioButton != null) {
            audioButton.setVisibility(shouldShowAddButton() ? View.VISIBLE : View.GONE);
        }
    }

}
