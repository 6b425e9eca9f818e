/*
 * Lists every app that can handle the form's photo and file intents in a dialog, then starts the
 * one the user picks for the given field and attachment. openMediaSelector resolves each candidate
 * intent into two index-aligned lists: one of intents pinned to a component, and one of
 * ResolveInfo rows for the dialog adapter. Picking an image-capture intent first checks camera and
 * storage permissions. If any are missing, the intent and the requested permissions are kept in
 * fields while the form fragment asks for them, and onPermissionResult launches the intent. Other
 * picks start at once.
 */
package com.fenmemex.mobilecore.form;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenmemex.mobilecore.R;

import java.util.ArrayList;
import java.util.List;

public class FileChooser implements PermissionsRequester {
    private int fieldId;
    private Attachment attachment;
    private String[] permissions;
    private int grantedCount;
    private FormFragment formFragment;
    private Intent pendingIntent;
    private PackageManager packageManager;

    /**
     * Used when no field is targeted: the field id is 0 and the attachment is null.
     */
    FileChooser(FormFragment formFragment) {
        this(formFragment, 0, null);
    }

    FileChooser(FormFragment formFragment, int fieldId, Attachment attachment) {
        this.fieldId = fieldId;
        this.attachment = attachment;
        this.formFragment = formFragment;
        // The package manager is read once here and reused to query intents and to load row icons
        // and labels, so the fragment must already have a context.
        packageManager = formFragment.getContext().getPackageManager();
    }

    void openMediaSelector(boolean forCamera) {
        List<ResolveInfo> resInfoList = new ArrayList<>();
        List<Intent> intentList = new ArrayList<>();
        // The photo intent is resolved first so camera apps head the list; the two file intents
        // follow in order.
        if (forCamera) {
            resolveIntent(resInfoList, intentList, formFragment.preparePhotoIntent());
        }
        resolveIntent(resInfoList, intentList, formFragment.prepareFileIntent());
        resolveIntent(resInfoList, intentList, formFragment.prepareFileIntentSamsung());
        showDialog(intentList, resInfoList);
    }

    /**
     * Adds one copy of the target intent for each resolving activity, with its component set so
     * the choice launches that app directly. Both lists grow together, so an index in one matches
     * the other. An intent with no match adds nothing, and if nothing resolves at all the dialog
     * is empty.
     */
    private void resolveIntent(List<ResolveInfo> resInfoList, List<Intent> intentList, Intent targetIntent) {
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(targetIntent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            Intent intent = new Intent(targetIntent);
            intent.setComponent(new ComponentName(
                    resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name
            ));
            intentList.add(intent);
            resInfoList.add(resolveInfo);
        }

    }

    private void showDialog(final List<Intent> intentList, List<ResolveInfo> resInfoList) {
        DialogInterface.OnClickListener listener = prepareOnClickListener(intentList);
        ArrayAdapter<ResolveInfo> adapter = prepareAdapter(resInfoList);
        new AlertDialog.Builder(formFragment.getActivity())
                .setTitle(R.string.attach_from)
                .setAdapter(adapter, listener)
                .show();
    }

    @NonNull
    private ArrayAdapter<ResolveInfo> prepareAdapter(List<ResolveInfo> resInfoList) {
        // R.id.title is the text view the base adapter fills with the item's toString; getView
        // then replaces that text with the app's label.
        return new ArrayAdapter<ResolveInfo>(formFragment.getContext(), R.layout.file_chooser_item, R.id.title, resInfoList) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ResolveInfo dataItem = getItem(position);
                ImageView icon = view.findViewById(R.id.icon);
                icon.setImageDrawable(dataItem.loadIcon(packageManager));
                TextView title = view.findViewById(R.id.title);
                title.setText(dataItem.loadLabel(packageManager).toString());
                return view;
            }
        };
    }

    private DialogInterface.OnClickListener prepareOnClickListener(final List<Intent> intentList) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, and it is valid for intentList because the
                // adapter was built from the index-aligned resInfoList.
                Intent intent = intentList.get(which);
                String action = intent.getAction();
                // Only image-capture intents go through the runtime permission check.
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
                    openCameraWithPermissionCheck(intent);
                } else {
                    formFragment.startAttachActivityForResult(intent, fieldId, attachment);
                }
            }
        };
    }

    void openCameraWithPermissionCheck(Intent intent) {
        String[] permissions = needsPermissions();
        if (permissions.length > 0) {
            requestPermissionForIntent(intent, permissions);
        } else {
            formFragment.startAttachActivityForResult(intent, fieldId, attachment);
        }
    }

    /**
     * Returns the subset of the camera and external-storage write permissions that are currently
     * denied; an empty array means both are granted.
     */
    @NonNull
    private String[] needsPermissions() {
        List<String> permissions = new ArrayList<>();
        Context context = formFragment.getContext();
        String[] all = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String st : all) {
            if (ContextCompat.checkSelfPermission(context, st) == PackageManager.PERMISSION_DENIED) {
                permissions.add(st);
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    private void requestPermissionForIntent(Intent intent, String[] permissions) {
        // State is stored before asking the fragment, which reads permissionsList and reports back
        // through onPermissionResult. Resetting the count keeps grants from an earlier request
        // from counting.
        this.permissions = permissions;
        grantedCount = 0;
        pendingIntent = intent;
        formFragment.requestPermission(this);
    }

    @Override
    public String[] permissionsList() {
        return permissions;
    }

    @Override
    public void onPermissionResult(String permission, boolean granted) {
        if (granted) {
            grantedCount++;
        }
        // Launches only once grants equal the number requested. For example, with two requested
        // and both granted it fires on the second callback; a denial keeps the count short, so the
        // pending intent is not started.
        if (grantedCount == permissions.length) {
            formFragment.startAttachActivityForResult(pendingIntent, fieldId, attachment);
        }
    }
}
