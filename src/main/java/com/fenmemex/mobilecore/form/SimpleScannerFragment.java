/*
 * Scans barcodes with the camera in a fragment. It keeps a newest-first list of distinct codes and
 * hands that list to a completion listener when the user taps done. If an attachment manager was
 * set, each new code is also uploaded in the background as a note. A bottom-sheet list marks each
 * code as uploaded or still pending. The camera starts on resume once the permission is granted
 * and stops on pause. A denied permission closes the scanner.
 */
package com.fenmemex.mobilecore.form;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.Result;
import com.fenmemex.mobilecore.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class SimpleScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    private ZXingScannerView mScannerView;
    private TextView codesTextView;
    private TextView scannedCounter;
    private ArrayAdapter<String> adapter;
    private OnScanCompletedListener listener;
    private AttachmentManager attachmentManager;
    /**
     * Shared with the adapter and passed directly to the listener, so it holds scans newest first
     * and without duplicates.
     */
    private ArrayList<String> scannedCodes = new ArrayList<>();
    /**
     * Holds the texts of codes whose note upload succeeded. The adapter looks up each row here to
     * choose a tick or a spinner.
     */
    private ArrayList<String> uploadedCodes = new ArrayList<>();
    private ImageView expandButton;
    /**
     * Lets a later resume with the permission still denied close the scanner instead of asking
     * again in a loop.
     */
    private boolean permissionAskedOnce = false;

    /**
     * Creates new instance of {@link SimpleScannerFragment} and sets {@code inputable} to contain
     * string representation of all scanned codes when user will finish scanning.
     *
     * @param inputable Inputable object to which you want to set scanned codes.
     * @return New instance of {@link SimpleScannerFragment} that will set code to
     * {@code inputable} when finish button will be pushed.
     */
    public static SimpleScannerFragment newInstance(final Inputable inputable) {
        // Joins the codes with commas, newest first; for example, scanning "A" then "B" sets
        // "B,A". An empty list leaves the inputable unchanged.
        return newInstance(list -> {
            if (!list.isEmpty()) {
                String value = TextUtils.join(",", list);
                inputable.setValue(value);
            }
        });
    }

    /**
     * Creates new instance of {@link SimpleScannerFragment} and notifies {@code listener} with list
     * of scanned codes when user will finish scanning.
     *
     * @param listener OnScanCompletedListener object that will get list of codes scanned.
     * @return New instance of {@link SimpleScannerFragment} that will notify {@code listener} when
     * finish button will be pushed.
     */
    public static SimpleScannerFragment newInstance(OnScanCompletedListener listener) {
        SimpleScannerFragment result = new SimpleScannerFragment();
        result.listener = listener;

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.code_scanner, null);

        mScannerView = view.findViewById(R.id.scanner);
        codesTextView = view.findViewById(R.id.text);
        scannedCounter = view.findViewById(R.id.scanned_counter);
        View bottomSheet = view.findViewById(R.id.bottom_sheet);
        ListView codesList = view.findViewById(R.id.codes_list);

        // The manager must be set before the view is created to get the upload-status list;
        // otherwise only the plain text view of codes is shown.
        if (getAttachmentManager() == null) {
            codesList.setVisibility(View.GONE);
        } else {
            codesTextView.setVisibility(View.GONE);
            bottomSheet.setNestedScrollingEnabled(true);
        }
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet starts hidden, and the expand button toggles it between expanded and
        // collapsed.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        expandButton = view.findViewById(R.id.expand_button);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    expandButton.setImageResource(R.drawable.ic_expand_more);
                } else {
                    expandButton.setImageResource(R.drawable.ic_expand_less);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        View done = view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back stack is popped first, then the listener gets the live scannedCodes
                // list.
                getFragmentManager().popBackStack();
                listener.onScanCompleted(scannedCodes);
            }
        });

        adapter = new ArrayAdapter<String>(getContext(), R.layout.codes_list_element, android.R.id.text1, scannedCodes) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View result = super.getView(position, convertView, parent);
                // A row counts as uploaded only when its code text is in uploadedCodes, so a
                // pending or failed upload keeps the progress indicator.
                boolean codeUploaded = uploadedCodes.contains(getItem(position));
                result.findViewById(R.id.progress).setVisibility(codeUploaded ? View.GONE : View.VISIBLE);
                result.findViewById(R.id.done).setVisibility(codeUploaded ? View.VISIBLE : View.GONE);
                return result;
            }
        };

        codesList.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera starts here only when the permission is already granted; otherwise it waits
        // for the permission callback.
        checkPermission();

        setScannedCounterText();
        setScannedCodesText();
    }

    private void setScannedCounterText() {
        // The counter text uses the format string with the current number of distinct codes.
        String text = String.format(getString(R.string.x_codes_scanned), scannedCodes.size());
        scannedCounter.setText(text);
    }

    private void setScannedCodesText() {
        codesTextView.setText(TextUtils.join("\n", scannedCodes));
    }

    protected void startCamera() {
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera
    }

    @Override
    public void handleResult(Result rawResult) {
        // Codes already in the list are ignored, but the preview is resumed either way so scanning
        // continues.
        if (!scannedCodes.contains(rawResult.getText())) {
            addScannedCode(rawResult.getText());
        }
        mScannerView.resumeCameraPreview(this);
    }

    protected void addScannedCode(String result) {
        // A result that arrives after the fragment is detached is dropped, because getString and
        // the adapter need a context.
        if (getContext() == null) {
            return;
        }
        // Inserting at index 0 keeps the newest code at the top of the list and first in the
        // joined output.
        scannedCodes.add(0, result);
        adapter.notifyDataSetChanged();
        setScannedCodesText();
        setScannedCounterText();

        if (attachmentManager != null) {
            final Note note = new Note(result);
            note.setTitle(getString(R.string.scanned_to_note_title));
            // doAttach runs on the thread pool, off the UI thread. onPostExecute runs on the main
            // thread, so it can update uploadedCodes and refresh the list.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    AttachmentManager.AttachmentInfo info = new AttachmentManager.AttachmentInfo(note);
                    return getAttachmentManager().doAttach(info);
                }

                @Override
                protected void onPostExecute(Boolean uploaded) {
                    super.onPostExecute(uploaded);
                    if (uploaded) {
                        uploadedCodes.add(note.text);
                    }
                    adapter.notifyDataSetChanged();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera while the fragment is not visible. onResume starts it again through the
        // permission check.
        mScannerView.stopCamera();
    }

    private void checkPermission() {
        //request permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            if (permissionAskedOnce) {
                // permission was already asked once, so leave the scanner
                getFragmentManager().popBackStack();
                return;
            }
            permissionAskedOnce = true;
            this.requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // An empty result array, which is possible when the request is interrupted, is handled
            // the same as a denial and closes the scanner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    public interface OnScanCompletedListener {
        void onScanCompleted(List<String> scannedCodes);
    }
}
