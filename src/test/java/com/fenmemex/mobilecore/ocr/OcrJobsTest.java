/*
 * Drives the whole app through AppDriver against a local test server that each test starts fresh.
 * logIn opens the app, signs in, switches the text scanner on and points the language list at the
 * server. The language tests tap, swipe or undo rows of the languages list. They check the file in
 * the app's ocr directory and the text_scanner_languages preference. The scanner tests open a
 * submit form, open a scanner and feed it synthetic NV21 frames through showToCamera. They then
 * check the form fields and, for templates, the ocr_templates preference.
 */
package com.fenmemex.mobilecore.ocr;

import static com.fenmemex.sbmmobile.AppDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.sbmmobile.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import standin.server.StandInServer;

import static com.fenmemex.mobilecore.ocr.JsonParserKt.parseTemplates;

/**
 * The OCR jobs from the program's start, logged in against the stand-in server: manage the
 * recognition languages from Settings (the stand-in lists and serves Debian's English trained data), scan text
 * into one field and into several fields with templates (camera frames through Robolectric's camera, the engine
 * through Debian's tesseract).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImageJpeg.class)
public class OcrJobsTest {

    /**
     * The failed-download test replaces this with a restarted server, and stop ends whichever
     * instance is current.
     */
    private StandInServer server;
    private AppDriver app;

    @Before
    public void logIn() {
        // the language loader lives as long as the process and holds its app: each test has its own app
        LanguagesViewModel.Companion.setLoader(null);
        // server.port() reports the port taken here, which the failed-download test reuses to
        // bring a server back on the same port.
        server = StandInServer.start(0);
        app = new AppDriver(server);
        app.startMain();
        app.followToLogin();
        // Every test starts signed in as user1, and a failed login stops the test here.
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        // commit writes synchronously, so the scanner switch and the language list URL are in
        // place before any screen reads them.
        prefs().edit().putBoolean("use_text_scanner", true)
                .putString("ocr_languages_url", server.url() + "/ocr/languages").commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    // ------------------------------------------------------------------------------ jobs

    @Test
    public void downloadSelectAndDeleteALanguage() {
        RecyclerView list = openLanguages();
        // A tap on an English row without a checkbox starts its download. The row gains a checkbox
        // once the file is in place, which the wait of up to 20000 ms watches for.
        row(list, "English").performClick();
        AppDriver.settle(20000, () -> row(list, "English").findViewById(R.id.checkbox) != null);
        File stored = new File(main().getDir("ocr", Context.MODE_PRIVATE), "tessdata/eng.traineddata");
        // The size is compared with the file the server serves, so a partial download fails here.
        assertTrue("the trained data is stored", stored.length() > 0 && stored.length() == served().length());
        assertEquals("a downloaded language is selected", Collections.singleton("eng"), selected());
        assertTrue(((CheckBox) row(list, "English").findViewById(R.id.checkbox)).isChecked());
        // The summary names the selected language by its display name, not by its code eng.
        assertEquals("English", summary());

        // On a downloaded row a tap only toggles the selection: first unchecked, then checked
        // again.
        row(list, "English").performClick();
        AppDriver.idle();
        assertEquals(Collections.emptySet(), selected());
        assertFalse(((CheckBox) row(list, "English").findViewById(R.id.checkbox)).isChecked());
        row(list, "English").performClick();
        AppDriver.idle();
        assertEquals(Collections.singleton("eng"), selected());

        // The two-argument swipe lets the undo bar time out, so the deletion goes through.
        swipeLeft(list, row(list, "English"));
        assertFalse("the deleted file is gone", stored.exists());
        assertEquals(Collections.emptySet(), selected());
        // After deletion the row comes back as a download offer, without a checkbox.
        assertNotNull("English is offered again", row(list, "English"));
        assertTrue(row(list, "English").findViewById(R.id.checkbox) == null);
    }

    @Test
    public void aFailedLanguageDownloadLeavesTheLanguageOfferedForAnotherTry() {
        RecyclerView list = openLanguages();
        // Kept so that the server can come back on the same port the language URL points to.
        int port = server.port();
        server.stop();   // the server is gone when the download starts
        row(list, "English").performClick();
        // The condition never holds, so this only lets 3000 ms pass while the download fails.
        AppDriver.settle(3000, () -> false);
        File stored = new File(main().getDir("ocr", Context.MODE_PRIVATE), "tessdata/eng.traineddata");
        assertFalse(stored.exists());
        assertEquals(Collections.emptySet(), selected());
        // A failed download leaves no file and no selection, and the row stays offered.
        assertTrue("English is still offered for download", row(list, "English").findViewById(R.id.checkbox) == null);
        // with the server back the same tap downloads it
        server = StandInServer.start(port);
        row(list, "English").performClick();
        AppDriver.settle(20000, () -> row(list, "English").findViewById(R.id.checkbox) != null);
        // The same tap now downloads the whole file.
        assertEquals(served().length(), stored.length());
        assertEquals(Collections.singleton("eng"), selected());
    }

    @Test
    public void aDeleteUndoneFromTheBarKeepsTheLanguage() throws Exception {
        // Copies the trained data into place and selects it, skipping the download.
        installEnglish();
        RecyclerView list = openLanguages();
        // Only 1000 ms pass, so the undo bar is still up when the test looks for its action.
        swipeLeft(list, row(list, "English"), 1000);
        assertTrue("the row is taken out at once", row(list, "English") == null);
        // snackbar_action is the Material Snackbar's action button, searched from the window's
        // root view.
        View undo = main().getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull("the bar offers to undo", undo);
        undo.performClick();
        idleFor(3000);
        // The file is still there after the undo, and the selection and the checked row come back.
        assertTrue(new File(main().getDir("ocr", Context.MODE_PRIVATE), "tessdata/eng.traineddata").exists());
        assertEquals(Collections.singleton("eng"), selected());
        assertNotNull("English is listed again", row(list, "English"));
        assertNotNull(row(list, "English").findViewById(R.id.checkbox));
    }

    @Test
    public void scanTextIntoAField() throws Exception {
        installEnglish();
        FormFragment form = openSubmitForm();
        Field title = form.findFormItem("TITLE", Field.class);
        // On TITLE, the button with id calendar_button opens the single-text scanner.
        title.getWrappedView().findViewById(R.id.calendar_button).performClick();
        SingleTextScannerFragment scanner = (SingleTextScannerFragment) openedScanner();
        // the camera frame shows the text inside the square the scanner marks in the middle
        showToCamera(scanner, "LOT 42");
        // The first press captures the frame and starts recognition, which may take up to 60000
        // ms.
        scanner.getView().findViewById(R.id.floatingActionButton).performClick();
        TextView result = scanner.getView().findViewById(R.id.resultText);
        AppDriver.settle(60000, () -> result.getText().length() > 0);
        assertEquals("LOT 42", result.getText().toString().trim());
        // A second press of the same button takes the text back into the form, and the form
        // becomes the current fragment again.
        scanner.getView().findViewById(R.id.floatingActionButton).performClick();
        AppDriver.idle();
        assertSame(form, main().getSupportFragmentManager().findFragmentById(R.id.content_fragment));
        assertEquals("LOT 42", text(title));
    }

    @Test
    public void aRetakeReplacesTheFirstCapture() throws Exception {
        installEnglish();
        FormFragment form = openSubmitForm();
        Field title = form.findFormItem("TITLE", Field.class);
        title.getWrappedView().findViewById(R.id.calendar_button).performClick();
        SingleTextScannerFragment scanner = (SingleTextScannerFragment) openedScanner();
        showToCamera(scanner, "LOT 24");
        scanner.getView().findViewById(R.id.floatingActionButton).performClick();
        TextView result = scanner.getView().findViewById(R.id.resultText);
        AppDriver.settle(60000, () -> result.getText().length() > 0);
        // floatingCancel drops the capture: the camera runs again and the result is hidden.
        scanner.getView().findViewById(R.id.floatingCancel).performClick();
        AppDriver.idle();
        assertFalse("the camera runs again", scanner.getCameraSource().isStopped());
        assertEquals(View.GONE, result.getVisibility());
        showToCamera(scanner, "LOT 42");
        scanner.getView().findViewById(R.id.floatingActionButton).performClick();
        // The wait is for 42 rather than for any text, since LOT 24 from the first capture would
        // already pass a non-empty check.
        AppDriver.settle(60000, () -> result.getText().toString().contains("42"));
        scanner.getView().findViewById(R.id.floatingActionButton).performClick();
        AppDriver.idle();
        assertEquals("LOT 42", text(title));
    }

    @Test
    public void scanningWithoutALanguageLeadsToTheLanguageList() {
        // No language is installed in this test, so the scanner opens with a warning instead of
        // scanning.
        FormFragment form = openSubmitForm();
        form.findFormItem("TITLE", Field.class).getWrappedView().findViewById(R.id.calendar_button).performClick();
        openedScanner();
        android.app.Dialog warning = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("the scanner warns that no language is selected", warning != null && warning.isShowing());
        assertNotNull(find(warning.getWindow().getDecorView(), main().getString(R.string.ocr_no_languages_warning_title)));
        ((androidx.appcompat.app.AlertDialog) warning).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The positive button opens the languages list in the activity's root content, just as
        // Settings does.
        Fragment languages = main().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(String.valueOf(languages), languages instanceof LanguagesFragment);
        RecyclerView list = languages.getView().findViewById(R.id.recyclerView);
        AppDriver.settle(10000, () -> row(list, "English") != null);
        assertNotNull("English is offered", row(list, "English"));
    }

    @Test
    public void scanSeveralFieldsSaveTheTemplateScanWithItAndDeleteIt() throws Exception {
        installEnglish();
        FormFragment form = openSubmitForm();
        // Opened from the toolbar's add_text item, not from a field.
        MultiTextScannerFragment first = openMultiScanner();
        // With two lines, they fall at one third and two thirds of the frame height.
        showToCamera(first, "BLOOD TEST", "BOB STONE");
        first.getView().findViewById(R.id.floatingActionButton).performClick();
        AppDriver.idle();
        // a rectangle round each line, each assigned to a field
        drawRectangle(first, 0.05f, 0.22f, 0.95f, 0.44f);
        pickField("Title");
        AppDriver.settle(60000, () -> resultRows(first).equals(Collections.singletonList("BLOOD TEST")));
        // drawn from its lower right corner, away from the first one's handles
        drawRectangle(first, 0.95f, 0.78f, 0.05f, 0.56f);
        pickField("Owner");
        // Two filled rows mean the second rectangle has been read too.
        AppDriver.settle(60000, () -> resultRows(first).size() == 2 && !resultRows(first).contains(""));
        // Owner shows Bob Stone, the matching user's name, while Title keeps the recognised
        // capitals.
        assertEquals(String.valueOf(first.viewModel.getData().getValue()), java.util.Arrays.asList("BLOOD TEST", "Bob Stone"), resultRows(first));
        // Accepting copies both values into the form and, since the template is new, opens the
        // save dialog.
        first.getView().findViewById(R.id.floatingActionButton).performClick();
        AppDriver.idle();
        // the form has the values (the owner is the user of that name), the new template is offered for saving under the form's name
        assertEquals("BLOOD TEST", text(form.findFormItem("TITLE", Field.class)));
        assertEquals("Bob Stone", String.valueOf(form.findFormItem("OWNER", Field.class).getValue()));
        androidx.appcompat.app.AlertDialog save = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The typed name replaces the one offered.
        AppDriver.find(save.getWindow().getDecorView(), EditText.class).setText("Lab sheet");
        save.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Templates are kept as text in the ocr_templates preference and read back with
        // parseTemplates.
        java.util.List<Template> saved = parseTemplates(prefs().getString("ocr_templates", null));
        assertEquals(1, saved.size());
        assertEquals("Lab sheet", saved.get(0).getName());
        // The field names follow the order in which the rectangles were drawn.
        assertEquals(java.util.Arrays.asList("TITLE", "OWNER"), fieldNames(saved.get(0)));

        // the next scan of this form starts from the template: its rectangles are read at once
        MultiTextScannerFragment second = openMultiScanner();
        showToCamera(second, "URINE TEST", "CAROL WHITE");
        second.getView().findViewById(R.id.floatingActionButton).performClick();
        // No rectangle is drawn: the capture reads the saved template's rectangles straight away.
        AppDriver.settle(60000, () -> java.util.Arrays.asList("URINE TEST", "Carol White").equals(resultRows(second)));
        assertEquals(String.valueOf(second.viewModel.getData().getValue()),
                java.util.Arrays.asList("URINE TEST", "Carol White"), resultRows(second));
        second.getView().findViewById(R.id.floatingActionButton).performClick();
        AppDriver.idle();
        // Fails if the earlier save dialog is showing again or if any newer dialog has become the
        // latest one.
        assertFalse("an unchanged template is not offered for saving", save.isShowing() || save != org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals("URINE TEST", text(form.findFormItem("TITLE", Field.class)));
        assertEquals("Carol White", String.valueOf(form.findFormItem("OWNER", Field.class).getValue()));

        // the templates list: a long press deletes one
        MultiTextScannerFragment third = openMultiScanner();
        // floatingTemplates opens the saved-template list, a dialog fragment tagged dialog.
        third.getView().findViewById(R.id.floatingTemplates).performClick();
        AppDriver.settle(5000, () -> main().getSupportFragmentManager().findFragmentByTag("dialog") != null);
        TemplateSelectorDialogFragment templates = (TemplateSelectorDialogFragment) main().getSupportFragmentManager().findFragmentByTag("dialog");
        AppDriver.idle();
        // The row is found by its text, and the long press goes to its parent, the list row.
        View row = find(templates.getDialog().getWindow().getDecorView(), "Lab sheet");
        ((View) row.getParent()).performLongClick();
        AppDriver.idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Confirming the prompt removes the only template from the preference.
        assertEquals(0, parseTemplates(prefs().getString("ocr_templates", null)).size());
    }

    // ------------------------------------------------------------------------------ helpers

    private MultiTextScannerFragment openMultiScanner() {
        // The multi-field scanner is opened from the toolbar menu, whose add_text item must be
        // visible.
        androidx.appcompat.widget.Toolbar toolbar = main().findViewById(R.id.toolbar);
        android.view.MenuItem item = toolbar.getMenu().findItem(R.id.add_text);
        assertTrue("Scan text is offered", item.isVisible());
        ((androidx.appcompat.view.menu.MenuItemImpl) item).invoke();
        return (MultiTextScannerFragment) openedScanner();
    }

    /** The user drags a rectangle on the captured frame, from one corner to the other (as fractions of it). */
    private static void drawRectangle(BaseOCRFragment scanner, float x1, float y1, float x2, float y2) {
        // Touches go to the preview's second child, and the corners are fractions of its size. For
        // example, 0.05 and 0.22 on a 1000 by 1600 view land at 50, 352.
        CameraPreview preview = scanner.getView().findViewById(R.id.cameraPreview);
        View overlay = preview.getChildAt(1);
        float w = overlay.getWidth();
        float h = overlay.getHeight();
        long t = android.os.SystemClock.uptimeMillis();
        // Down at the first corner, one move to the midpoint, then up at the second corner, 100 ms
        // in all.
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, (x1 + x2) / 2 * w, (y1 + y2) / 2 * h, 0));
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x2 * w, y2 * h, 0));
        AppDriver.idle();
    }

    /** Picks a field in the chooser that opens for a new rectangle. */
    private void pickField(String display) {
        // The chooser is a dialog fragment tagged dialog, and the wait ends once it is attached.
        AppDriver.settle(5000, () -> main().getSupportFragmentManager().findFragmentByTag("dialog") != null);
        FieldSelectorDialogFragment chooser = (FieldSelectorDialogFragment) main().getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull("the field chooser opens", chooser);
        AppDriver.idle();
        View row = find(chooser.getDialog().getWindow().getDecorView(), display);
        // On failure the message carries the whole view tree.
        assertNotNull(display + " is offered\n" + AppDriver.viewTree(main()), row);
        row.performClick();
        // Waits until the chooser is gone, so the next step works on the scanner again.
        AppDriver.settle(5000, () -> main().getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    /** The recognised texts the scanner lists, top to bottom. */
    private static java.util.List<String> resultRows(MultiTextScannerFragment scanner) {
        // Only rows attached to the RecyclerView are read, which covers these two-line tests.
        RecyclerView list = scanner.getView().findViewById(R.id.list);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.value_text)).getText().toString().trim());
        }
        return out;
    }

    private static java.util.List<String> fieldNames(Template t) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (TemplateRect r : t.getList()) out.add(r.getFieldName());
        return out;
    }

    private static String text(Field field) {
        // Reads the EditText inside the field's view, trimmed.
        return ((TextView) AppDriver.find(field.getWrappedView(), EditText.class)).getText().toString().trim();
    }


    private MainActivity main() {
        return app.main.get();
    }

    private SharedPreferences prefs() {
        // The default preferences, which hold the scanner switch, the language selection and the
        // templates.
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(main());
    }

    private Set<String> selected() {
        // An unset preference reads as the empty set.
        return prefs().getStringSet("text_scanner_languages", Collections.emptySet());
    }

    private String summary() {
        return LanguagesViewModel.getCheckedLanguages(prefs());
    }

    /** Debian's English trained data, which the stand-in serves. */
    private static File served() {
        // Each subfolder of the system tesseract folder is tried in turn, and the first that holds
        // eng.traineddata wins. listFiles gives null when the folder is missing.
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        if (versions != null) {
            for (File v : versions) {
                File f = new File(v, "tessdata/eng.traineddata");
                if (f.isFile()) return f;
            }
        }
        // Without the system's English data the OCR tests cannot run, and they fail here.
        throw new AssertionError("tesseract-ocr-eng is not installed");
    }

    /** The English trained data in the app's OCR folder, selected (as after downloading it). */
    private void installEnglish() throws Exception {
        File tessdata = new File(main().getDir("ocr", Context.MODE_PRIVATE), "tessdata");
        tessdata.mkdirs();
        // Files.copy throws when the target already exists, so this can run only once per app.
        java.nio.file.Files.copy(served().toPath(), new File(tessdata, "eng.traineddata").toPath());
        // Selected, as a finished download would be.
        prefs().edit().putStringSet("text_scanner_languages", Collections.singleton("eng")).commit();
    }

    /** A new Lab Request: its submit form, opened from a link. */
    private FormFragment openSubmitForm() {
        // Opening the submit link makes the app show the form in its content_fragment container.
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002");
        Fragment f = main().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(String.valueOf(f), f instanceof FormFragment);
        return (FormFragment) f;
    }

    /**
     * The scanner the form opened, with the camera allowed; the device then lays the screen out and creates the
     * preview surfaces, at once as on a phone, where they are ready before the engine has loaded its trained data.
     */
    private BaseOCRFragment openedScanner() {
        // Granted before the pending transactions run, so the scanner finds the camera allowed as
        // it starts.
        shadowOf(main().getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        main().getSupportFragmentManager().executePendingTransactions();
        BaseOCRFragment scanner = (BaseOCRFragment) main().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        View root = main().getWindow().getDecorView();
        // Measured exactly at the window's current size and then laid out, so the preview gets
        // real dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        CameraPreview preview = scanner.getView().findViewById(R.id.cameraPreview);
        for (int i = 0; i < preview.getChildCount(); i++) {
            android.view.SurfaceView surface = (android.view.SurfaceView) preview.getChildAt(i);
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            // The callback list is copied first, since a callback may change the holder's list
            // while it runs.
            for (android.view.SurfaceHolder.Callback c : new java.util.ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        }
        // Ready means the camera source exists and runs and the recogniser is loaded, within 10000
        // ms.
        AppDriver.settle(10000, () -> scanner.getCameraSource() != null && !scanner.getCameraSource().isStopped()
                && scanner.viewModel.getTextRecogniserLiveData().getValue() != null);
        assertTrue("the camera runs", !scanner.getCameraSource().isStopped());
        return scanner;
    }

    /**
     * The camera delivers a preview frame (NV21) of big black capitals on white, one line at each third (or the middle)
     * of the frame, then the scanner has it. The letters are drawn from a 5x7 dot font: no system font is needed.
     */
    private static void showToCamera(BaseOCRFragment scanner, String... lines) throws Exception {
        CameraSource source = scanner.getCameraSource();
        Size size = source.getPreviewSize();
        int w = size.getWidth();
        int h = size.getHeight();
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes, hence 3/2 bytes
        // per pixel.
        byte[] nv21 = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 255);                      // white
        // Chroma 128 is neutral, so the frame stays grey-scale.
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);  // no colour
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Each glyph takes 6 dots across, 5 for ink and 1 for the gap. The dot size fits the
            // line into 90% of the width but never exceeds 4 pixels. For a 640-pixel width and the
            // 10 characters of BLOOD TEST, 0.9*640/60 = 9.6 gives 9, capped to 4.
            int dot = Math.min(4, (int) (0.9 * w / (6 * line.length())));
            // Centres the line without its last gap: (6*10-1)*4 = 236 pixels, so x0 = (640-236)/2
            // = 202.
            int x0 = (w - (6 * line.length() - 1) * dot) / 2;
            // Line i is centred at (i+1)/(n+1) of the height, with half a glyph of 7 dots above
            // that centre.
            int y0 = (int) (h * (i + 1f) / (lines.length + 1)) - 7 * dot / 2;
            for (int c = 0; c < line.length(); c++) {
                // Lines may use only characters that FONT holds.
                String[] glyph = FONT.get(line.charAt(c));
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 5; col++) {
                        if (glyph[row].charAt(col) != '#') continue;
                        for (int dy = 0; dy < dot; dy++) {
                            int y = y0 + row * dot + dy;
                            // Sets one dot-wide run of luma to 0, which is black, on pixel row y.
                            // x advances 6 dots per character and 1 dot per column.
                            java.util.Arrays.fill(nv21, y * w + x0 + (c * 6 + col) * dot, y * w + x0 + (c * 6 + col + 1) * dot, (byte) 0);
                        }
                    }
                }
            }
        }
        // CameraSource keeps its Camera in a private field named camera. Reflection reaches it so
        // that the Robolectric shadow can deliver the frame.
        java.lang.reflect.Field camera = CameraSource.class.getDeclaredField("camera");
        camera.setAccessible(true);
        TextRecogniser recogniser = scanner.viewModel.getTextRecogniserLiveData().getValue();
        // The previous bitmap, compared by identity, shows when the recogniser has taken a new
        // frame.
        android.graphics.Bitmap before = recogniser.getLatestBitmap();
        shadowOf((android.hardware.Camera) camera.get(source)).invokePreviewCallback(nv21);
        AppDriver.settle(10000, () -> recogniser.getLatestBitmap() != before);
        assertTrue("the frame reached the recogniser", recogniser.getLatestBitmap() != before);
    }

    /**
     * Maps each character to 7 rows of 5 columns, where # is a black dot and . is white.
     */
    private static final java.util.Map<Character, String[]> FONT = new java.util.HashMap<>();

    static {
        FONT.put('A', new String[]{".###.", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"});
        FONT.put('B', new String[]{"####.", "#...#", "#...#", "####.", "#...#", "#...#", "####."});
        FONT.put('C', new String[]{".###.", "#...#", "#....", "#....", "#....", "#...#", ".###."});
        FONT.put('D', new String[]{"####.", "#...#", "#...#", "#...#", "#...#", "#...#", "####."});
        FONT.put('E', new String[]{"#####", "#....", "#....", "####.", "#....", "#....", "#####"});
        FONT.put('H', new String[]{"#...#", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"});
        FONT.put('I', new String[]{"#####", "..#..", "..#..", "..#..", "..#..", "..#..", "#####"});
        FONT.put('L', new String[]{"#....", "#....", "#....", "#....", "#....", "#....", "#####"});
        FONT.put('N', new String[]{"#...#", "##..#", "#.#.#", "#..##", "#...#", "#...#", "#...#"});
        FONT.put('O', new String[]{".###.", "#...#", "#...#", "#...#", "#...#", "#...#", ".###."});
        FONT.put('R', new String[]{"####.", "#...#", "#...#", "####.", "#.#..", "#..#.", "#...#"});
        FONT.put('S', new String[]{".####", "#....", "#....", ".###.", "....#", "....#", "####."});
        FONT.put('T', new String[]{"#####", "..#..", "..#..", "..#..", "..#..", "..#..", "..#.."});
        FONT.put('U', new String[]{"#...#", "#...#", "#...#", "#...#", "#...#", "#...#", ".###."});
        FONT.put('W', new String[]{"#...#", "#...#", "#...#", "#.#.#", "#.#.#", "##.##", "#...#"});
        FONT.put('2', new String[]{".###.", "#...#", "....#", "...#.", "..#..", ".#...", "#####"});
        FONT.put('4', new String[]{"...#.", "..##.", ".#.#.", "#..#.", "#####", "...#.", "...#."});
        // The space glyph has no ink, so a space only advances the line.
        FONT.put(' ', new String[]{".....", ".....", ".....", ".....", ".....", ".....", "....."});
    }

    /** Settings → "OCR languages": the list the stand-in serves. */
    private RecyclerView openLanguages() {
        // Settings is found by its text among the drawer rows, each row built through the adapter
        // with no view to reuse.
        ListView drawer = main().findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (find(row, main().getString(R.string.settings)) != null) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                break;
            }
        }
        AppDriver.idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) main().getSupportFragmentManager()
                .findFragmentById(R.id.content_fragment);
        // The text_scanner_languages preference opens LanguagesFragment in the activity's root
        // content rather than in content_fragment.
        settings.findPreference("text_scanner_languages").performClick();
        AppDriver.idle();
        Fragment languages = main().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(String.valueOf(languages), languages instanceof LanguagesFragment);
        RecyclerView list = languages.getView().findViewById(R.id.recyclerView);
        // The list comes from the server, so the wait lasts until its English row is attached.
        AppDriver.settle(10000, () -> row(list, "English") != null);
        assertNotNull("English is offered\n" + AppDriver.viewTree(main()), row(list, "English"));
        return list;
    }

    /** The list row showing the text. */
    private static View row(RecyclerView list, String text) {
        // Only attached rows are searched, and the result is null when none shows the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) return row;
        }
        return null;
    }

    /** A swipe to the left across the row, then the undo bar times out. */
    private static void swipeLeft(RecyclerView list, View row) {
        // 10000 ms lets the undo bar time out, so the deletion is carried out.
        swipeLeft(list, row, 10000);
    }

    private static void idleFor(long ms) {
        // Advances the main looper in 250 ms steps so delayed work runs in time order: 3000 ms
        // takes 12 steps.
        for (long t = 0; t < ms; t += 250) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        }
    }

    /** A swipe to the left across the row, then the given time passes. */
    private static void swipeLeft(RecyclerView list, View row, long thenMs) {
        // Starts 10 px inside the right edge, at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() - 10;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves follow, each a tenth of the row width further left and 10 ms apart. The finger
        // then lifts near the left edge at 110 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    x - i * row.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP,
                10, y, 0));
        idleFor(thenMs);
    }
}
