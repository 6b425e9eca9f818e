/*
 * Shows a user's contact card in a bottom sheet and offers actions on it. newInstance stores the
 * user id in the fragment arguments, and show(View) opens the sheet from the form that hosts a
 * view. onCreateView reads the id back and wires the rows, and onActivityCreated subscribes to
 * UserProfileViewModel so each delivered card reaches updateUI. The contactCard field is shared
 * between updateUI and the click handlers, and it is set only once a non-empty card arrives.
 */
package com.fenmemex.mobilecore.form.usercard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenmemex.mobilecore.OfflineAttachmentManager;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.AttachmentManager;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.controls.FormBehaviour;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserProfileBottomDialog extends BottomSheetDialogFragment {

    private int userId;
    private TextView nameView;
    private TextView titleView;
    private View emailView;
    private View workView;
    private View mobileView;
    private View timeView;
    private View locationView;
    private ContactCard contactCard;
    private ImageView userPic;
    private View progress;
    private View cardLayout;
    private View fab;

    /**
     * Passing the id through the arguments Bundle lets it survive the fragment being recreated;
     * onCreateView reads it back under the same "userId" key.
     */
    public static UserProfileBottomDialog newInstance(int userId) {
        UserProfileBottomDialog f = new UserProfileBottomDialog();

        Bundle args = new Bundle();
        args.putInt("userId", userId);
        f.setArguments(args);
        return f;
    }


    /**
     * Shows the dialog in the form hosting the given view.
     * When the form works offline, a toast is shown instead.
     *
     * @param view
     */
    public void show(View view) {
        // With no fragment tagged "form" in the hosting activity, nothing is shown and no message
        // appears.
        FormFragment formFrgt = getForm(view);
        if (formFrgt != null) {
            // An OfflineAttachmentManager means the form works offline, so only the toast appears
            // and the sheet is never shown.
            if (formFrgt.getAttachmentManager() instanceof OfflineAttachmentManager) {
                Toast.makeText(view.getContext(), R.string.not_available_offline, Toast.LENGTH_SHORT).show();
            } else {
                final FragmentManager fragmentManager = formFrgt.getFragmentManager();
                if (fragmentManager == null) {
                    Log.e("UserProfileBottomDialog", "show: fragmentManager is null");
                    return;
                }
                show(fragmentManager, null);
            }
        }
    }

    private FormFragment getForm(View view) {
        AppCompatActivity activity = (AppCompatActivity) FormBehaviour.getActivityContext(view.getContext());
        return (FormFragment) activity.getSupportFragmentManager().findFragmentByTag("form");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Runs before onActivityCreated, which relies on userId being set here.
        userId = arguments.getInt("userId");

        View v = View.inflate(getContext(), R.layout.user_profile_dialog, null);
        cardLayout = v.findViewById(R.id.card_layout);
        fab = v.findViewById(R.id.fab_button);
        progress = v.findViewById(R.id.progress);
        this.nameView = v.findViewById(R.id.name);
        this.titleView = v.findViewById(R.id.title);
        this.emailView = v.findViewById(R.id.row_email);
        this.workView = v.findViewById(R.id.row_work);
        this.mobileView = v.findViewById(R.id.row_mobile);
        this.timeView = v.findViewById(R.id.row_time);
        this.locationView = v.findViewById(R.id.row_location);
        this.userPic = v.findViewById(R.id.userpic);

        emailView.setOnClickListener(click -> {
            FormFragment formFrgt = getForm(click);
            if (formFrgt != null && formFrgt.getAttachmentManager() != null) {
                formFrgt.getAttachmentManager().sendEmail(this.getContext(), 0, userId);
            } else {
                AttachmentManager.sendEmailIntent(this.getContext(), "mailto:" + contactCard.email.value + "?");
            }
        });


        workView.setOnClickListener(click -> dial(contactCard.work.value));

        mobileView.setOnClickListener(click -> dial(contactCard.mobile.value));

        locationView.setOnClickListener(click -> openMaps(contactCard.location.value));

        fab.setOnClickListener(click -> {
            // Tapping before a card has loaded does nothing.
            if (contactCard == null) return;
            Intent intentAddContact = new Intent(Intent.ACTION_INSERT_OR_EDIT)
                    .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intentAddContact.putExtra(ContactsContract.Intents.Insert.NAME, contactCard.name)
                    .putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contactCard.title);
            // Only non-empty values are added: the email is stored as a work address, the work
            // phone as the primary phone and the mobile number as the secondary phone.
            if (contactCard.email != null && !TextUtils.isEmpty(contactCard.email.value)) {
                intentAddContact.putExtra(ContactsContract.Intents.Insert.EMAIL, contactCard.email.value)
                        .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }
            if (contactCard.work != null && !TextUtils.isEmpty(contactCard.work.value)) {
                intentAddContact.putExtra(ContactsContract.Intents.Insert.PHONE, contactCard.work.value)
                        .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            }
            if (contactCard.mobile != null && !TextUtils.isEmpty(contactCard.mobile.value)) {
                intentAddContact.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contactCard.mobile.value)
                        .putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            }

            startActivity(intentAddContact);
        });

        return v;
    }

    public void openMaps(String location) {
        // The location is percent-encoded into a geo query, so "Main St 5" becomes
        // "geo:0,0?q=Main%20St%205".
        Uri gmmIntentUri = Uri.parse("geo:0,0?q="+Uri.encode(location));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    public void dial(String number) {
        // The number is used as given, without encoding, in a tel URI that opens the dialer rather
        // than placing the call.
        Uri gmmIntentUri = Uri.parse("tel:"+number);
        Intent mapIntent = new Intent(Intent.ACTION_DIAL, gmmIntentUri);
        startActivity(mapIntent);
    }

    @Override
    public void startActivity(Intent intent) {
        // Overrides the fragment's startActivity so every intent built here is launched from the
        // context only when some activity can handle it; otherwise the tap is silently ignored
        // instead of throwing.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback may receive an empty card, which updateUI turns into a toast and a
        // dismissal.
        UserProfileViewModel.observe(this, userId, (response) -> {
            updateUI(response);
        });
    }

    private void updateUI(ContactCard response) {
        // An empty card (no name) means the load failed; the toast is skipped when the fragment is
        // already detached, but dismiss still runs.
        if (response.isEmpty()) {
            if(getContext() != null) {
                Toast.makeText(getContext(), R.string.failed_to_load_data, Toast.LENGTH_SHORT).show();
            }
            this.dismiss();
            return;
        }
        // Must be stored before the updateView calls, because preferredSuffix reads
        // this.contactCard.preferred while building the row labels.
        contactCard = response;
        loadImage(userPic, response.imageUrl);
        // The border color reflects the card's active flag, which comes from the last-activity
        // row.
        if (userPic instanceof CircleImageView) {
            ((CircleImageView)userPic).setBorderColorResource(response.active ? R.color.filled_required_label: R.color.empty_required_label );
        }
        nameView.setText(response.name);
        titleView.setText(response.title);
        updateView(emailView, response.email, R.drawable.ic_mail_outline_black_24dp);
        updateView(workView, response.work, R.drawable.ic_work_black_24dp);
        updateView(mobileView, response.mobile, R.drawable.ic_local_phone_black_24dp);
        updateView(timeView, response.localTime, R.drawable.ic_access_time_black_24dp);
        updateView(locationView, response.location, R.drawable.ic_location_on_black_24dp);

        // The progress view is hidden and the card and add-contact button are shown only after a
        // successful load.
        progress.setVisibility(View.GONE);
        cardLayout.setVisibility(View.VISIBLE);
        fab.setVisibility(View.VISIBLE);
    }

    private void updateView(View emailView, ContactCard.RowInfo rowInfo, int drawable) {
        // Rows that are absent or have an empty value are hidden, so a card lacking a mobile
        // number shows no mobile row.
        if (rowInfo == null || TextUtils.isEmpty(rowInfo.value)) {
            emailView.setVisibility(View.GONE);
            return;
        }


        ((TextView) emailView.findViewById(R.id.row_value)).setText(rowInfo.value);
        ((TextView) emailView.findViewById(R.id.row_name)).setText(rowInfo.name + preferredSuffix(rowInfo.name));
        ((ImageView) emailView.findViewById(R.id.row_icon)).setImageResource(drawable);
        emailView.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the row whose label equals the preferred-contact value, ignoring case. With preferred
     * value "mobile" and preferred name "Preferred", a row named "Mobile" is labelled "Mobile
     * (Preferred)", and every other row gets no suffix.
     */
    private String preferredSuffix(String name) {
        if (this.contactCard.preferred != null && !TextUtils.isEmpty(this.contactCard.preferred.value) && this.contactCard.preferred.value.equalsIgnoreCase(name)) {
            return " (" + this.contactCard.preferred.name + ")";
        }
        return "";
    }


    protected void loadImage(ImageView imageView, String src) {
        // When the prepared URL is null or empty, nothing is loaded and the view keeps whatever
        // image it already has. Otherwise Picasso shows profile_icon while loading and on failure,
        // and scales the image to the view's bounds.
        String imageUrl = Attachment.prepareUserPicUrl(src);
        if (imageUrl != null && !"".equals(imageUrl)) {
            NetInteract.getInstance().getPicasso(RunningApp.getContext())
                    .load(imageUrl).placeholder(R.drawable.profile_icon)
                    .error(R.drawable.profile_icon)
                    .fit()
                    .into(imageView);
        }
    }
}
