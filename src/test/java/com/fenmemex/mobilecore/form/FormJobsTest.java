/*
 * Drives the app's form screens end to end under Robolectric. Each test logs in against a
 * StandInServer, reaches a view or submit form through a link, the drawer, a report row or a quick
 * link, and acts on it as a user would. It then checks both the screen and the server's stored
 * items and request log. The private steps at the bottom hold the shared moves: currentForm reads
 * the fragment in the content container, openItem and openSubmitForm reach a form, beginTransition
 * runs a toolbar transition, submit taps the floating button, and item or storedItemTitled read
 * the server store. After each tap or network step the tests call AppDriver's idle or settle
 * methods, so queued main-thread work and server answers land before the next assertion reads
 * anything.
 */
package com.fenmemex.mobilecore.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.fenmemex.sbmmobile.AppDriver.find;
import static com.fenmemex.sbmmobile.AppDriver.findContaining;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.WebRTEFragment;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.SelectionField;
import com.fenmemex.mobilecore.form.fields.TextField;
import com.fenmemex.sbmmobile.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * Each form job from the program's start, logged in against the stand-in server: view a
 * record from a link, submit a new item from the submit menu, transitions (check-out form, quick,
 * delete with confirm), cancel with unlock, break lock, chained next form, form logic, rich text.
 */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {

    /**
     * Started anew before each test; its store and its request log are what the assertions read
     * for stored values, locks and which endpoints the app called.
     */
    private StandInServer server;
    /**
     * Driver for the logged-in app; its main controller yields the MainActivity that activity()
     * returns.
     */
    private AppDriver app;

    /**
     * Runs before each test, so every test starts logged in with its own server and no item, lock
     * or request from an earlier test carries over.
     */
    @Before
    public void logIn() {
        // Port argument 0 is passed to start; the tests never use a fixed port and build every
        // link from server.url().
        server = StandInServer.start(0);
        app = new AppDriver(server).logInAs("user1", "1");
    }

    /**
     * Stops the server started in logIn after each test, whether it passed or failed.
     */
    @After
    public void stop() {
        server.stop();
    }

    // ------------------------------------------------------------------------------ jobs

    @Test
    public void viewRecordFromALinkShowsItsFieldsHistoryNotesAndTransitions() {
        // Record 1 of table 1000 opens as a view, so the fragment must be the state form, not a
        // transition form.
        FormFragment form = openItem(1000, 1);
        assertTrue(form instanceof StateFormFragment);
        View root = activity().getWindow().getDecorView();
        // find matches whole text and findContaining only a part, so the title and priority must
        // show exactly while the note and the history rows only need to contain their text.
        assertNotNull(find(root, "Laptop does not start"));
        assertNotNull(find(root, "High"));
        assertNotNull("note", findContaining(root, "Battery is fine"));
        assertNotNull("state history", findContaining(root, "Start Work"));
        assertTrue(form.findFormItem("TITLE") instanceof Field);
        // The Resolve title comes from the toolbar's transitions submenu, read by
        // transitionTitles.
        assertTrue(transitionTitles().contains("Resolve"));
        // field help of a read-only field
        findContaining(form.findFormItem("PRIORITY").getWrappedView(), "Priority").performClick();
        // Idling lets the click's queued work show the help dialog before getLatestDialog reads
        // it.
        AppDriver.idle();
        assertNotNull(findContaining(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "only for outages(readonly)"));
        ShadowDialog.getLatestDialog().dismiss();
        // simple view toggle from the toolbar
        Toolbar toolbar = activity().findViewById(R.id.toolbar);
        // The starting mode is read rather than assumed, so the check holds whichever view the
        // form opens in; one toggle must flip it.
        boolean simple = form.isSimpleView();
        form.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.hide));
        assertEquals(!simple, form.isSimpleView());
        // After the toggle, the title's wrapped view must sit directly inside the
        // simplified_content container; assertSame compares that parent by identity.
        assertSame("the required title moves to the simple view", activity().findViewById(R.id.simplified_content),
                form.findFormItem("TITLE").getWrappedView().getParent());
    }

    @Test
    public void aRecordThatFailsToLoadShowsTheErrorAndClosesOnceItIsTakenIn() {
        // Record 999 of table 1000 must not load, so the app shows an error dialog, which
        // getLatestDialog then returns.
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=view&RecordId=999&TableId=1000");
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(findContaining(error.getWindow().getDecorView(), "Item not found"));
        // Before the user answers, the failed form still fills the content container.
        assertNotNull("the failed load waits for the user's answer", currentForm());
        // The positive button is what closes the form; currentForm then finds no FormFragment and
        // returns null.
        clickButton(error, DialogInterface.BUTTON_POSITIVE);
        assertNull(currentForm());
    }

    @Test
    public void tabsOfARecordSwitchTheirFieldsWhenTapped() {
        FormFragment form = openItem(1001, 6);
        // Record 6 of table 1001 has a tab host reached through its Plan_Tab tab; its strip holds
        // two tabs, and the second is labelled Details.
        android.widget.TabHost host = (android.widget.TabHost) form.findTabHostByTab("Plan_Tab").getView();
        android.widget.TabWidget strip = host.getTabWidget();
        assertEquals(2, strip.getTabCount());
        assertNotNull(find(strip.getChildTabViewAt(1), "Details"));
        View risk = form.findFormItem("RISK").getWrappedView();
        // isShown needs the view and all its ancestors visible, so it tells which tab's content is
        // on screen: RISK sits on the first tab and DESCRIPTION on the second.
        assertTrue("the first tab shows its fields", risk.isShown());
        assertFalse(form.findFormItem("DESCRIPTION").getWrappedView().isShown());
        // Tapping the second tab's view, then idling, moves the host's current tab from 0 to 1 and
        // swaps which field is shown.
        strip.getChildTabViewAt(1).performClick();
        AppDriver.idle();
        assertEquals(1, host.getCurrentTab());
        assertTrue("the tapped tab shows its fields", form.findFormItem("DESCRIPTION").getWrappedView().isShown());
        assertFalse(risk.isShown());
    }

    @Test
    public void viewRecordFromAReportRow() {
        // Opens the reports page from the drawer by finding the row whose view holds the reports
        // label, then waits for the server's list.
        AdapterView<?> drawer = activity().findViewById(R.id.drawer_list);
        drawer.performItemClick(null, position(drawer, activity().getString(R.string.reports)), 0);
        app.settleNetwork(8000);
        // Two taps in turn: first the report, then the item's row; tapRow settles the network
        // after each.
        tapRow("All Issues");
        tapRow("Laptop does not start");
        FormFragment form = currentForm();
        assertTrue(form instanceof StateFormFragment);
        // The tapped row opens record 1, the same record the link test opens.
        assertEquals(1, form.getRecordId());
        assertNotNull(find(activity().getWindow().getDecorView(), "Laptop does not start"));
    }

    /**
     * Taps the list row or clickable view that holds the given text, walking up from that view
     * through its parents until one of them can take the tap.
     */
    private void tapRow(String text) {
        View row = findContaining(activity().getWindow().getDecorView(), text);
        assertNotNull(text, row);
        // The walk ends when a parent is not a View, as at the window's root, and the test then
        // fails with the AssertionError below.
        for (View v = row; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // The AdapterView check comes first at each level, so a list row is clicked through
            // performItemClick with its position, which is what item-click listeners receive.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
                app.settleNetwork(8000);
                return;
            }
            // Outside lists, the nearest ancestor with a click listener takes a plain click.
            if (v.hasOnClickListeners()) {
                v.performClick();
                app.settleNetwork(8000);
                return;
            }
        }
        throw new AssertionError("no row to tap for " + text);
    }

    @Test
    public void submitFromTheSubmitMenuStoresTheItemAndOpensIt() {
        // Reaches the submit form through the drawer's submit page and the project row with this
        // exact text.
        TransitionFormFragment form = openSubmitForm("IT Support: Service Desk");
        input(form, "TITLE").setValue("Monitor flickers");
        input(form, "DESCRIPTION").setValue("Since this morning");
        // Choosing a category changes the subcategory list; the settle waits for the server's
        // answer with the new choices.
        SelectionField category = form.findFormItem("CATEGORY", SelectionField.class);
        selectByName(category, "Software");
        app.settleNetwork(5000);
        // After Software is picked, the dependent SUBCATEGORY spinner must hold E-mail and no
        // longer hold Laptop.
        assertTrue("the slave got the master's choices", names(form.findFormItem("SUBCATEGORY", SelectionField.class)).contains("E-mail"));
        assertFalse(names(form.findFormItem("SUBCATEGORY", SelectionField.class)).contains("Laptop"));
        // The new item is looked up in the store by its title rather than by id, since the server
        // assigns the id.
        submit();

        JSONObject stored = storedItemTitled("Monitor flickers");
        assertNotNull(stored);
        assertEquals("Since this morning", stored.optJSONObject("values").optString("DESCRIPTION"));
        // CATEGORY is stored as the id of the chosen choice, 42 here, not as its label.
        assertEquals(42, stored.optJSONObject("values").optInt("CATEGORY"));
        FormFragment opened = currentForm();
        assertTrue("the new item opens", opened instanceof StateFormFragment);
        // The opened state form must show the record the server stored, compared by id.
        assertEquals(stored.optInt("id"), opened.getRecordId());
        assertNotNull(find(activity().getWindow().getDecorView(), "Monitor flickers"));
    }

    @Test
    public void submitFormFromALinkBuildsEveryFieldKindAndControlAndStoresTheirValues() {
        // Table 1002 of project 30 gives the submit form that carries one item of each field and
        // control kind checked below.
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002");
        FormFragment form = currentForm();
        assertTrue(form instanceof TransitionFormFragment);
        // Each pair names a form item and the simple class name it must be built as; the loop
        // checks that it is present, of that exact class, and has a view.
        String[][] kinds = {{"SAMPLES", "TextField"}, {"SERIAL", "TextField"}, {"LOG", "JournalField"},
                {"TAGS", "MultiSelectionField"}, {"HAZARD", "BinaryField"}, {"PICKUP", "DateTimeField"},
                {"SLOT", "TimeField"}, {"EFFORT", "DurationField"}, {"OWNER", "SelectionField"}, {"LINKS", "UrlField"},
                {"Note_Box", "EditBoxControl"}, {"Lab_List", "ListBoxControl"}, {"Info_Label", "LabelControl"},
                {"Help_Link", "LinkControl"}, {"Lab_Image", "ImageControl"}, {"Cancel_Button", "ButtonControl"}};
        for (String[] kind : kinds) {
            FormItem item = form.findFormItem(kind[0]);
            assertNotNull(kind[0], item);
            assertEquals(kind[0], kind[1], item.getClass().getSimpleName());
            assertNotNull(kind[0] + " has a view", item.getWrappedView());
        }
        // field help from the title
        Field samples = form.findFormItem("SAMPLES", Field.class);
        // The title is found by its exact text, star included, and tapping it must open a help
        // dialog with the field's help text.
        find(samples.getWrappedView(), "*Samples:").performClick();
        AppDriver.idle();
        assertNotNull(findContaining(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "How many samples"));
        ShadowDialog.getLatestDialog().dismiss();
        // the mask puts its literal in while typing
        EditText serial = (EditText) find(form.findFormItem("SERIAL").getWrappedView(), "", EditText.class);
        // Worked example: the four typed characters 12ab become the five characters 12-ab, and the
        // same text is stored for SERIAL after the submit.
        serial.setText("12ab");
        assertEquals("12-ab", serial.getText().toString());

        input(form, "TITLE").setValue("Blood samples");
        input(form, "SAMPLES").setValue("3.5");
        input(form, "LOG").setValue("received at the desk");
        // Date and time fields take text here through Inputable; for PICKUP only a positive stored
        // number is checked.
        input(form, "PICKUP").setValue("2027-01-05 09:30");
        input(form, "SLOT").setValue("14:15");
        // Selection fields take value objects holding a choice id and label: id 82 for HAZARD, and
        // ids 71 and 73 for TAGS, which the store later holds as ids.
        form.findFormItem("HAZARD", Field.class).setValue(new com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue(82, "Checked"));
        java.util.ArrayList<com.fenmemex.mobilecore.form.fields.FieldValue> tags = new java.util.ArrayList<>();
        tags.add(new com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue(71, "Urgent"));
        tags.add(new com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue(73, "Cold"));
        form.findFormItem("TAGS", Field.class).setValue(new com.fenmemex.mobilecore.form.fields.MultiSelectionFieldValue(tags));
        submit();

        JSONObject stored = storedItemTitled("Blood samples");
        // The latest toast's text is the failure message, so a refused submit shows its reason.
        assertNotNull(String.valueOf(ShadowToast.getTextOfLatestToast()), stored);
        JSONObject v = stored.optJSONObject("values");
        assertEquals("3.5", v.optString("SAMPLES"));
        assertEquals("12-ab", v.optString("SERIAL"));
        assertTrue(v.optString("LOG").contains("received at the desk"));
        assertEquals(82, v.optInt("HAZARD"));
        // The multi-selection is stored as a JSON array of ids in the order they were added,
        // printed as [71,73].
        assertEquals("[71,73]", String.valueOf(v.optJSONArray("TAGS")));
        // SLOT is stored as seconds from midnight: 14:15 gives 14 × 3600 + 15 × 60 = 51300.
        assertEquals(14 * 3600 + 15 * 60, v.optLong("SLOT"));
        assertTrue(v.optLong("PICKUP") > 0);
        // After a stored submit, the state form of the new item replaces the submit form.
        assertTrue(currentForm() instanceof StateFormFragment);
    }

    @Test
    public void cancelButtonOfTheFormAsksAndCloses() {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002");
        FormFragment form = currentForm();
        // a device clock is far past the buttons' click debounce; Robolectric's starts near zero
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        // The Cancel_Button control's view is clicked; it asks first, and the positive answer
        // closes the form.
        form.findFormItem("Cancel_Button").getWrappedView().performClick();
        AppDriver.idle();
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        app.settleNetwork(5000);
        // The form is gone, and the request log is searched to show no unlockitem was sent, since
        // a submit form never checked an item out.
        assertNull(currentForm());
        assertFalse("a submit form has nothing to unlock", server.requests().stream().anyMatch(r -> r.contains("unlockitem")));
    }

    @Test
    public void requiredFieldLeftEmptyStopsTheSubmitOnTheForm() {
        TransitionFormFragment form = openSubmitForm("IT Support: Service Desk");
        // The item count is taken first, so the check after the submit can show no item was added.
        int before = server.store().items.size();
        // With no title the submit is refused on the device: the same fragment stays, the count is
        // unchanged, and no checkinitem request leaves.
        submit();
        assertSame(form, currentForm());
        assertEquals(before, server.store().items.size());
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("checkinitem")));
    }

    @Test
    public void fieldErrorsOfTheCheckInAnswerAreShownOnTheForm() {
        TransitionFormFragment form = openSubmitForm("IT Support: Service Desk");
        // Three spaces get past the device's required check, since the request is sent; the server
        // refuses it and its field errors come back.
        input(form, "TITLE").setValue("   ");
        submit();
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("checkinitem")));
        assertSame("the form stays", form, currentForm());
        // Both the general message and the field's own error must appear in the form's errors
        // area.
        View errors = activity().findViewById(R.id.errors);
        assertNotNull(findContaining(errors, "Please fill in the required fields"));
        assertNotNull(findContaining(errors, "Title is required"));
    }

    @Test
    public void checkInOfAnItemLockedByAnotherUserShowsTheError() throws Exception {
        openItem(1000, 2);
        beginTransition("Resolve");
        input(currentForm(), "RESOLUTION").setValue("done");
        // The lock for user 3 is put on the item after the checkout and before the submit, so the
        // check-in meets another user's lock.
        item(2).put("lock", new JSONObject().put("user", 3).put("lockId", 999).put("since", 0));
        submit();
        // The dialog names the locking user, STATE stays 1, and the transition form stays open for
        // another try.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findContaining(dialog.getWindow().getDecorView(), "Carol White"));
        assertEquals("not resolved", 1, item(2).optJSONObject("values").optInt("STATE"));
        assertTrue(currentForm() instanceof TransitionFormFragment);
    }

    @Test
    public void transitionFormFromTheStateFormChangesTheItem() {
        // Beginning Resolve checks the item out; the submit then moves STATE to 3, stores
        // RESOLUTION and removes the lock from the stored item.
        openItem(1000, 2);
        beginTransition("Resolve");
        FormFragment form = currentForm();
        assertTrue(form instanceof TransitionFormFragment);
        assertEquals("the item is locked for the form", 1, item(2).optJSONObject("lock").optInt("user"));
        input(form, "RESOLUTION").setValue("Mailbox rights granted");
        submit();
        assertEquals(3, item(2).optJSONObject("values").optInt("STATE"));
        assertEquals("Mailbox rights granted", item(2).optJSONObject("values").optString("RESOLUTION"));
        assertNull(item(2).optJSONObject("lock"));
    }

    @Test
    public void quickTransitionSubmitsWithoutAForm() {
        // Start Work on record 4 opens no form: the settle waits for the check-in, after which
        // STATE is 2 and the state form shows again.
        openItem(1000, 4);
        beginTransition("Start Work");
        app.settleNetwork(8000);
        assertEquals(2, item(4).optJSONObject("values").optInt("STATE"));
        assertTrue(currentForm() instanceof StateFormFragment);
    }

    @Test
    public void quickTransitionNeedingAnAttachmentIsRefusedWithItsError() {
        // Sign Off on record 7 of table 1001 needs an attachment, so the app shows its attach
        // error on a transition form and sends no check-in; STATE stays 12.
        openItem(1001, 7);
        beginTransition("Sign Off");
        assertTrue(currentForm() instanceof TransitionFormFragment);
        assertNotNull(findContaining(activity().findViewById(R.id.errors), activity().getString(R.string.attach_required_error)));
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("checkinitem")));
        assertEquals(12, item(7).optJSONObject("values").optInt("STATE"));
    }

    @Test
    public void deleteTransitionAsksAndDeletesTheItem() {
        openItem(1000, 2);
        // Delete asks first; the item stays in the store until the positive answer, after which
        // item(2) returns null.
        beginTransition("Delete");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete this item?", String.valueOf(((TextView) confirm.findViewById(android.R.id.message)).getText()));
        assertNotNull("nothing deleted before the answer", item(2));
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        app.settleNetwork(8000);
        assertNull(item(2));
    }

    @Test
    public void cancelAsksBeforeLeavingAndUnlocksTheItem() {
        // The back key asks before leaving: the negative button keeps the transition form, and a
        // second back answered with the positive button sends unlockitem, clears the lock and
        // returns to the state form.
        openItem(1000, 2);
        beginTransition("Resolve");
        assertNotNull(item(2).optJSONObject("lock"));
        activity().onBackPressed();
        AppDriver.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        clickButton(ask, DialogInterface.BUTTON_NEGATIVE); // stay
        AppDriver.idle();
        assertTrue(currentForm() instanceof TransitionFormFragment);
        activity().onBackPressed();
        AppDriver.idle();
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // leave
        app.settleNetwork(8000);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("unlockitem")));
        assertNull(item(2).optJSONObject("lock"));
        assertTrue(currentForm() instanceof StateFormFragment);
    }

    @Test
    public void lockHeldByAnotherUserCanBeBroken() throws Exception {
        openItem(1000, 2);
        // The lock for user 2 is put on the item before the transition begins, so the checkout
        // meets it and the break-lock dialog shows first.
        item(2).put("lock", new JSONObject().put("user", 2).put("lockId", 777).put("since", 0));
        beginTransition("Resolve");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("break-lock dialog", dialog);
        assertNotNull(findContaining(dialog.getWindow().getDecorView(), "Bob"));
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        app.settleNetwork(8000);
        // Breaking is a checkoutitem request carrying breaklock=1; afterwards the lock belongs to
        // user 1 and the Resolve form is open with its RESOLUTION field.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("checkoutitem") && r.contains("breaklock=1")));
        assertEquals(1, item(2).optJSONObject("lock").optInt("user"));
        assertNotNull(currentForm().findFormItem("RESOLUTION"));
        // the dialog does not come back when the form resumes
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Shown dialogs are counted across a pause and resume of the activity, because
        // getLatestDialog would still return the old dialog; the count must not grow.
        app.main.pause().resume();
        AppDriver.idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void signedTransitionAsksForThePasswordAndSendsIt() {
        // Reject is a signed transition: its form starts with the !AuthGroupBox item and its
        // authPassword field.
        openItem(1001, 6);
        beginTransition("Reject");
        FormFragment form = currentForm();
        assertNotNull("the authentication box comes first", form.findFormItem("!AuthGroupBox"));
        input(form, "authPassword").setValue("wrong");
        // A wrong password is refused with a dialog and STATE stays 11; after that dialog is
        // dismissed, the login password moves STATE to 13.
        submit();
        assertNotNull(findContaining(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Wrong user name or password"));
        assertEquals(11, item(6).optJSONObject("values").optInt("STATE"));
        ShadowDialog.getLatestDialog().dismiss();
        input(form, "authPassword").setValue("1");
        submit();
        assertEquals(13, item(6).optJSONObject("values").optInt("STATE"));
    }

    @Test
    public void checkInAnswerWithANextTransitionOpensTheChainedForm() {
        openItem(1001, 6);
        // Approve is checked in without a form, moving STATE to 12, and the answer names a next
        // transition whose form then opens with a title starting Complete; submitting that form
        // moves STATE to 14.
        beginTransition("Approve");
        app.settleNetwork(8000);
        assertEquals("the quick approve was checked in", 12, item(6).optJSONObject("values").optInt("STATE"));
        FormFragment next = currentForm();
        assertTrue(next instanceof TransitionFormFragment);
        assertTrue(String.valueOf(activity().getTitle()).startsWith("Complete"));
        submit();
        assertEquals(14, item(6).optJSONObject("values").optInt("STATE"));
    }

    @Test
    public void formLogicMarksRequiredOnAChangeAndSetsTheDescriptionOnSubmit() {
        // On the Change Management submit form a rule ties DESCRIPTION's required flag to RISK:
        // High sets it and Low clears it again.
        TransitionFormFragment form = openSubmitForm("Change Management: Changes");
        Field description = form.findFormItem("DESCRIPTION", Field.class);
        assertFalse(description.isRequired());
        selectByName(form.findFormItem("RISK", SelectionField.class), "High");
        assertTrue("if RISK = High then required", description.isRequired());
        selectByName(form.findFormItem("RISK", SelectionField.class), "Low");
        assertFalse("else optional", description.isRequired());

        input(form, "TITLE").setValue("Patch the firewall");
        // TITLE and PLANNEDSTART are filled so the submit can pass; a submit-time rule writes the
        // title into DESCRIPTION, which the store then shows.
        input(form, "PLANNEDSTART").setValue("2027-01-05 10:00");
        submit();
        JSONObject stored = storedItemTitled("Patch the firewall");
        assertNotNull(stored);
        assertTrue(stored.optJSONObject("values").optString("DESCRIPTION").contains("Title: Patch the firewall"));
    }

    @Test
    public void formLogicOfAButtonRunsEachConditionAndActionFamily() {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002");
        FormFragment form = currentForm();
        input(form, "TITLE").setValue("Logic");
        input(form, "SAMPLES").setValue("2");
        input(form, "SLOT").setValue("14:15");
        // The clock moves past the button debounce before each button click in these logic tests,
        // as in the cancel test.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        // Shown dialogs are counted, so the first click can prove no else-branch popup appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // With TITLE, SAMPLES and SLOT set, every condition of the button's rule holds: SERIAL is
        // hidden, SAMPLES disabled, TITLE relabelled, the called logic writes checked into
        // Note_Box, and a message joins the errors area.
        form.findFormItem("Check_Button").getWrappedView().performClick();
        AppDriver.idle();
        assertEquals("every condition held: no else popup", dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(form.findFormItem("SERIAL").isVisible());
        assertFalse(form.findFormItem("SAMPLES").isEnabled());
        assertNotNull(findContaining(form.findFormItem("TITLE").getWrappedView(), "Sample title:"));
        assertEquals("the called logic ran", "checked",
                form.findFormItem("Note_Box", com.fenmemex.mobilecore.form.controls.EditBoxControl.class).getValue());
        assertNotNull(findContaining(activity().findViewById(R.id.errors), "Sample checked"));
        // The rule also marked a field invalid, so this submit sends no checkinitem and shows its
        // message instead.
        submit();
        assertFalse("the field marked invalid stops the submit", server.requests().stream().anyMatch(r -> r.contains("checkinitem")));
        assertNotNull(findContaining(activity().findViewById(R.id.errors), "Count them again"));

        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        // The second click finds Note_Box changed, so the else branch runs: its popup shows,
        // SERIAL shows again, SAMPLES is enabled and TITLE is emptied.
        form.findFormItem("Check_Button").getWrappedView().performClick();
        AppDriver.idle();
        assertNotNull("now the note differs: the else branch", findContaining(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Check failed"));
        assertTrue(form.findFormItem("SERIAL").isVisible());
        assertTrue(form.findFormItem("SAMPLES").isEnabled());
        assertTrue(form.findFormItem("TITLE", Field.class).isEmpty());
        // TITLE is filled again because the else branch emptied it; the stored item then proves
        // SAMPLES no longer blocks the submit.
        input(form, "TITLE").setValue("Logic");
        submit();
        assertNotNull("SAMPLES was marked valid again", storedItemTitled("Logic"));
    }

    @Test
    public void formLogicCollapsesAndExpandsASectionAndRunsTheirEvents() {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002");
        FormFragment form = currentForm();
        // Lab_More is the section the More_Button rule toggles; each click flips isExpanded and
        // runs the collapsed or expanded rule, which relabels LOG.
        com.fenmemex.mobilecore.form.containers.PanelContainer more =
                form.findFormItem("Lab_More", com.fenmemex.mobilecore.form.containers.PanelContainer.class);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        form.findFormItem("More_Button").getWrappedView().performClick();
        AppDriver.idle();
        assertFalse(more.isExpanded());
        assertNotNull("the section-collapsed rule ran", findContaining(form.findFormItem("LOG").getWrappedView(), "Log (more closed)"));
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        form.findFormItem("More_Button").getWrappedView().performClick();
        AppDriver.idle();
        assertTrue(more.isExpanded());
        assertNotNull("the section-expanded rule ran", findContaining(form.findFormItem("LOG").getWrappedView(), "Log (more open)"));
    }

    @Test
    public void formLogicHidesShowsAndActivatesTabsAndRunsTheirEvents() {
        // Review_Tab is the second tab of its host; each Review_Button click takes the next branch
        // of the rule, as the notes on the clicks say, and Review_Box records which tab event ran.
        TransitionFormFragment form = openSubmitForm("Change Management: Changes");
        com.fenmemex.mobilecore.form.containers.TabHostContainer tabs = form.findTabHostByTab("Review_Tab");
        android.widget.TabHost host = (android.widget.TabHost) tabs.getView();
        com.fenmemex.mobilecore.form.controls.EditBoxControl review =
                form.findFormItem("Review_Box", com.fenmemex.mobilecore.form.controls.EditBoxControl.class);
        View button = form.findFormItem("Review_Button").getWrappedView();
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        button.performClick(); // Review visible and Window active: hide Review
        AppDriver.idle();
        // The hidden tab's view in the strip is GONE and the host sits on tab 0; no tab event has
        // set Review_Box yet, so it is empty.
        assertEquals(View.GONE, host.getTabWidget().getChildTabViewAt(1).getVisibility());
        assertEquals(0, host.getCurrentTab());
        assertEquals("no tab event yet", "", review.getValue());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        button.performClick(); // Review hidden: show and activate it
        AppDriver.idle();
        assertTrue(tabs.isTabVisible("Review_Tab"));
        assertEquals(1, host.getCurrentTab());
        assertTrue(review.getWrappedView().isShown());
        assertEquals("the tab-activated rule ran", "opened", review.getValue());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        button.performClick(); // Window deactivated: activate Window
        AppDriver.idle();
        assertEquals(0, host.getCurrentTab());
        assertEquals("the tab-deactivated rule ran", "left", review.getValue());
        assertTrue(tabs.isTabVisible("Review_Tab"));
    }

    @Test
    public void formLogicOfControlFocusBlurAndChangeColoursSetsAnImageRequiresAndCancels() {
        // The focus, change and blur rules of Approver_Box are driven by moving focus into it,
        // typing, and then moving focus to TITLE.
        TransitionFormFragment form = openSubmitForm("Change Management: Changes");
        EditText approver = (EditText) find(form.findFormItem("Approver_Box").getWrappedView(), "", EditText.class);
        EditText title = (EditText) find(form.findFormItem("TITLE").getWrappedView(), "", EditText.class);
        com.fenmemex.mobilecore.form.controls.EditBoxControl review =
                form.findFormItem("Review_Box", com.fenmemex.mobilecore.form.controls.EditBoxControl.class);
        assertFalse(review.isRequired());
        approver.requestFocus();
        AppDriver.idle();
        // Focus alone turns TITLE's text red and must not yet mark Review_Box required.
        assertEquals("the focus rule coloured the title", android.graphics.Color.RED, title.getCurrentTextColor());
        assertFalse("no change yet", review.isRequired());
        approver.setText("bob");
        title.requestFocus();
        // settle waits until the log holds the request for images/plan-bob.png, whose name comes
        // from the text typed into the box.
        AppDriver.settle(8000, () -> server.requests().stream().anyMatch(r -> r.contains("images/plan-bob.png")));
        assertTrue("the change rule marked the control required", review.isRequired());
        // Only a request line starting with GET counts, so a line of another method that merely
        // names the path would not pass.
        assertTrue("the blur rule loads the image named by the box", server.requests().stream()
                .anyMatch(r -> r.startsWith("GET ") && r.contains("images/plan-bob.png")));

        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        // Drop_Button's cancel-form action asks first; the positive answer closes the form, so
        // currentForm returns null.
        form.findFormItem("Drop_Button").getWrappedView().performClick();
        AppDriver.idle();
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        app.settleNetwork(5000);
        assertNull("the cancel-form action closed the form", currentForm());
    }

    @Test
    public void formLogicClicksAnotherButtonOrSubmitsTheForm() {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002");
        FormFragment form = currentForm();
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        // Without a title, Send_Button's rule clicks the Cancel button, whose confirm dialog
        // appears; the negative answer keeps the same form.
        form.findFormItem("Send_Button").getWrappedView().performClick();
        AppDriver.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull("no title: the Cancel button was clicked, it asks", ask);
        clickButton(ask, DialogInterface.BUTTON_NEGATIVE);
        assertSame(form, currentForm());
        input(form, "TITLE").setValue("Sent by logic");
        input(form, "SAMPLES").setValue("1");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        // With TITLE and SAMPLES filled, the same rule submits the form, so the settle is what
        // waits for the stored item.
        form.findFormItem("Send_Button").getWrappedView().performClick();
        app.settleNetwork(8000);
        assertNotNull("with a title the form is submitted", storedItemTitled("Sent by logic"));
    }

    @Test
    public void formLogicOnSubmitShowsItsErrorAndCancelsTheSubmit() {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002");
        FormFragment form = currentForm();
        input(form, "TITLE").setValue("South samples");
        input(form, "SAMPLES").setValue("1");
        // South on Lab_List makes the submit rule show its error and cancel, so no checkinitem is
        // sent; North lets the next submit store the item.
        form.findFormItem("Lab_List", com.fenmemex.mobilecore.form.controls.ListBoxControl.class).setValue("South");
        AppDriver.idle();
        submit();
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("checkinitem")));
        assertNotNull(findContaining(activity().findViewById(R.id.errors), "The south lab is closed"));
        form.findFormItem("Lab_List", com.fenmemex.mobilecore.form.controls.ListBoxControl.class).setValue("North");
        AppDriver.idle();
        submit();
        assertNotNull(storedItemTitled("South samples"));
    }

    @Test
    public void richTextRoundTripsAndTheFullScreenEditorReturnsItsText() throws InterruptedException {
        TransitionFormFragment form = openSubmitForm("Change Management: Changes");
        TextField description = form.findFormItem("DESCRIPTION", TextField.class);
        // The value is rich text markup; the editor shows it as plain bold it, with one StyleSpan
        // for the bold part and one for the italic part, two in all.
        description.setValue(new com.fenmemex.mobilecore.form.fields.FieldValue("plain <b>bold</b> <i>it</i>"));
        EditText editor = (EditText) find(description.getWrappedView(), "plain bold it", EditText.class);
        assertNotNull(editor);
        StyleSpan[] spans = editor.getText().getSpans(0, editor.length(), StyleSpan.class);
        assertEquals(2, spans.length);
        // the underline button on a selection
        editor.setSelection(0, 5);
        // The selection from 0 to 5 covers plain, five letters, so underline wraps just that word
        // while the b tags stay on bold.
        description.getWrappedView().findViewById(R.id.format_underline).performClick();
        assertTrue(description.getValue().toString(), description.getValue().toString().matches("(?s).*<u>plain</u>.*<b>bold</b>.*"));

        // The full-screen button replaces the form in content_fragment with a WebRTEFragment.
        description.getWrappedView().findViewById(R.id.edit_fullscreen).performClick();
        AppDriver.idle();
        Fragment shown = activity().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(shown instanceof WebRTEFragment);
        // The page's script calls in on a WebView thread, not the main one.
        Thread page = new Thread(() -> ((WebRTEFragment) shown).new MobileInterface().done("<u>underlined</u> text"));
        page.start();
        // join waits until done has returned on that thread; idling then runs what it posted to
        // the main thread, after which the same form is back with the new text.
        page.join();
        AppDriver.idle();
        assertSame(form, currentForm());
        assertTrue(description.getValue().toString().contains("<u>underlined</u>"));

        // The form needs TITLE and PLANNEDSTART to submit; the stored DESCRIPTION keeps the u tags
        // from the full-screen editor.
        input(form, "TITLE").setValue("Rich text");
        input(form, "PLANNEDSTART").setValue("2027-01-05 10:00");
        submit();
        assertTrue(storedItemTitled("Rich text").optJSONObject("values").optString("DESCRIPTION").contains("<u>underlined</u>"));
    }

    @Test
    public void favouriteValuesOfASubmitLinkAreRestoredOnTheForm() {
        // FormData holds entries split by the <~e~> and <~:~> markers; the link carries it
        // URI-encoded, and the form must open with TITLE, SAMPLES, TAGS and Note_Box taken from
        // it, the ids 71 and 73 showing as Urgent, Cold.
        String saved = "<~e~>F202<~:~>From a favourite<~e~>SAMPLES<~:~>4<~e~>SELECT_F210_LEFT<~:~>multi,71,73"
                + "<~e~>Note_Box<~:~>kept cold<~e~>";
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002&FormData="
                + android.net.Uri.encode(saved));
        FormFragment form = currentForm();
        assertTrue(form instanceof TransitionFormFragment);
        assertEquals("From a favourite", form.findFormItem("TITLE", Field.class).getValue().toString());
        assertEquals("4", form.findFormItem("SAMPLES", Field.class).getValue().toString());
        assertEquals("Urgent, Cold", form.findFormItem("TAGS", Field.class).getValue().toString());
        assertEquals("kept cold", form.findFormItem("Note_Box", com.fenmemex.mobilecore.form.controls.EditBoxControl.class).getValue());
    }

    @Test
    public void quickLinkWithSavedValuesOpensTheFormWithThem() throws Exception {
        // A URL link 956 in folder 900 is put into the store before the drawer opens, so the quick
        // links page lists it; its URL carries percent-encoded FormData.
        server.store().links.put(956, new JSONObject().put("id", 956).put("folderId", 900).put("type", "URL")
                .put("title", "Lab request (saved values)").put("url", "tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002"
                        + "&FormData=%3C~e~%3EF202%3C~%3A~%3ECold%20chain%20check%3C~e~%3ESAMPLES%3C~%3A~%3E6%3C~e~%3E"));
        AdapterView<?> drawer = activity().findViewById(R.id.drawer_list);
        drawer.performItemClick(null, position(drawer, activity().getString(R.string.quick_links)), 0);
        app.settleNetwork(8000);
        tapRow("Lab request (saved values)");
        FormFragment form = currentForm();
        // The fragment's string is the failure message, so a wrong screen is named.
        assertTrue(String.valueOf(form), form instanceof TransitionFormFragment);
        assertEquals("Cold chain check", form.findFormItem("TITLE", Field.class).getValue().toString());
        assertEquals("6", form.findFormItem("SAMPLES", Field.class).getValue().toString());
    }

    @Test
    public void autoAssignPredictsTheCategoryFromTheTitle() {
        TransitionFormFragment form = openSubmitForm("IT Support: Service Desk");
        // The auto-assign floating button must be visible on this form before it can be tapped.
        View fab = activity().findViewById(R.id.fab_aa_fields);
        assertEquals("the server (11.8) names CATEGORY for auto-assign", View.VISIBLE, fab.getVisibility());
        input(form, "TITLE").setValue("Mail quota is full");
        // Tapping it sends an aapredict request; the answer sets CATEGORY to the choice with id
        // 42, labelled Software.
        fab.performClick();
        app.settleNetwork(8000);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("aapredict")));
        assertEquals(42, ((com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue)
                form.findFormItem("CATEGORY", Field.class).getValue()).getId());
        assertEquals("Software", form.findFormItem("CATEGORY", Field.class).getValue().toString());
    }

    @Test
    public void selectionDialogSearchesTheServerAndTheChoiceIsTaken() {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002");
        FormFragment form = currentForm();
        SelectionField owner = form.findFormItem("OWNER", SelectionField.class);
        // The OWNER field's search button opens a dialog fragment that the fragment manager finds
        // by the tag dialog.
        View search = owner.getWrappedView().findViewById(R.id.search);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        app.settleNetwork(5000);
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                activity().getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        View content = dialog.getDialog().getWindow().getDecorView();
        ((androidx.appcompat.widget.SearchView) content.findViewById(R.id.search)).setQuery("caro", false);
        // Setting the query without submitting it still sends getselections with keywords=caro;
        // the answer holds one match, and tapping it sets OWNER and removes the dialog.
        app.settleNetwork(5000);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("getselections") && r.contains("keywords=caro")));
        android.widget.ListView list = content.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carol White", String.valueOf(list.getAdapter().getItem(0)));
        list.performItemClick(null, 0, 0);
        AppDriver.idle();
        assertEquals("Carol White", owner.getValue().toString());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void contextSearchOfSelectedTextOpensTheSearchWithIt() {
        FormFragment form = openItem(1000, 1);
        TextView description = (TextView) findContaining(form.findFormItem("DESCRIPTION").getWrappedView(), "black screen");
        // Characters 19 to 31 of the description span twelve characters, the length of black
        // screen, which the search request carries as black%20screen.
        android.text.Selection.setSelection((android.text.Spannable) description.getText(), 19, 31);
        // The field's custom selection callback is driven by hand with a MenuBuilder; its create
        // step puts the context search item last.
        android.view.ActionMode.Callback callback = description.getCustomSelectionActionModeCallback();
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(activity());
        callback.onCreateActionMode(null, menu);
        MenuItem item = menu.getItem(menu.size() - 1);
        assertEquals(activity().getString(R.string.context_search), String.valueOf(item.getTitle()));
        // Clicking that item returns true and shows the tabbed search fragment, whose request
        // carries the selected text as searchQuery.
        assertTrue(callback.onActionItemClicked(null, item));
        app.settleNetwork(8000);
        Fragment shown = activity().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(String.valueOf(shown), shown instanceof com.fenmemex.sbmmobile.search.TabbedSearchFragment);
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.contains("searchQuery=black%20screen")));
    }

    @Test
    public void transitionNeedingARelatedItemSaysItIsNotAvailableAndUnlocks() {
        openItem(1001, 7);
        // Link Release needs a related item; the app says so in a dialog, and after the positive
        // answer it sends unlockitem, so the lock is gone and STATE stays 12.
        beginTransition("Link Release");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findContaining(dialog.getWindow().getDecorView(), activity().getString(R.string.item_is_required_error)));
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        app.settleNetwork(8000);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("unlockitem")));
        assertNull(item(7).optJSONObject("lock"));
        assertEquals(12, item(7).optJSONObject("values").optInt("STATE"));
        assertTrue(currentForm() instanceof StateFormFragment);
    }

    // ------------------------------------------------------------------------------ steps

    private MainActivity activity() {
        // main is the driver's activity controller; get returns its MainActivity.
        return app.main.get();
    }

    /**
     * Returns null when the content container holds no FormFragment, which is how the tests tell
     * that a form closed.
     */
    private FormFragment currentForm() {
        Fragment f = activity().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        return f instanceof FormFragment ? (FormFragment) f : null;
    }

    /**
     * Opens a record through a view link and fails the test if no form fills the content
     * container; it does not check which form class opened.
     */
    private FormFragment openItem(int tableId, int recordId) {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=view&RecordId=" + recordId + "&TableId=" + tableId);
        FormFragment form = currentForm();
        assertNotNull("a form opens", form);
        return form;
    }

    /**
     * Opens the submit page from the drawer, finds the project row by its exact text, walks up to
     * the list holding it and clicks that row by position.
     */
    private TransitionFormFragment openSubmitForm(String row) {
        AdapterView<?> drawer = activity().findViewById(R.id.drawer_list);
        drawer.performItemClick(null, position(drawer, activity().getString(R.string.submit_item)), 0);
        app.settleNetwork(8000);
        View rowView = find(activity().getWindow().getDecorView(), row);
        AdapterView<?> list = null;
        // The walk stops at the first AdapterView ancestor, which is the list to click.
        for (View v = rowView; v != null && list == null; v = (View) v.getParent()) if (v instanceof AdapterView) list = (AdapterView<?>) v;
        assertNotNull(row, list);
        list.performItemClick(null, position(list, row), 0);
        app.settleNetwork(8000);
        // The check comes before the cast, so a wrong screen fails as an assertion and not as a
        // ClassCastException.
        assertTrue(currentForm() instanceof TransitionFormFragment);
        return (TransitionFormFragment) currentForm();
    }

    /**
     * Collects the titles of the transitions submenu in menu order, for checks and for
     * beginTransition's failure message.
     */
    private java.util.List<String> transitionTitles() {
        java.util.List<String> out = new java.util.ArrayList<>();
        Menu sub = transitionsMenu();
        for (int i = 0; i < sub.size(); i++) out.add(String.valueOf(sub.getItem(i).getTitle()));
        return out;
    }

    /**
     * The transitions submenu hangs off the toolbar item with the transitions id.
     */
    private Menu transitionsMenu() {
        Toolbar toolbar = activity().findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.transitions).getSubMenu();
    }

    private void beginTransition(String name) {
        // Runs the submenu item whose title equals name exactly through MenuItemImpl.invoke, the
        // same path a tap takes, then settles the network.
        Menu sub = transitionsMenu();
        for (int i = 0; i < sub.size(); i++) {
            MenuItem item = sub.getItem(i);
            if (name.equals(String.valueOf(item.getTitle()))) {
                ((MenuItemImpl) item).invoke();
                app.settleNetwork(8000);
                return;
            }
        }
        throw new AssertionError("no transition " + name + " in " + transitionTitles());
    }

    /**
     * Submits through the activity's floating button and waits for the check-in and whatever
     * screen follows.
     */
    private void submit() {
        activity().findViewById(R.id.fab_button).performClick();
        app.settleNetwork(8000);
    }

    /**
     * Items that take typed values are reached through Inputable; a name whose item does not
     * implement it fails with ClassCastException.
     */
    private static Inputable input(FormFragment form, String name) {
        return (Inputable) form.findFormItem(name);
    }

    /**
     * Picks the spinner entry whose label equals name and idles, so the selection's listeners run
     * before the caller goes on; a missing label fails with the field's name.
     */
    private static void selectByName(SelectionField field, String name) {
        android.widget.Spinner spinner = field.getWrappedView().findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no " + name + " in " + field.getName());
    }

    /**
     * Lists every spinner label in order, so tests can check which choices a selection holds.
     */
    private static java.util.List<String> names(SelectionField field) {
        android.widget.Spinner spinner = field.getWrappedView().findViewById(R.id.spinner);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) out.add(String.valueOf(spinner.getItemAtPosition(i)));
        return out;
    }

    /**
     * Dialogs may be AppCompat or platform AlertDialogs, each with its own getButton, so both
     * casts are handled; which is a DialogInterface button constant.
     */
    private static void clickButton(Dialog dialog, int which) {
        assertNotNull(dialog);
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        // Idling after the click lets the dialog's handler finish before the caller reads the
        // screen.
        AppDriver.idle();
    }

    /**
     * Reads an item of the server store by id; null when it was deleted or never stored.
     */
    private JSONObject item(int id) {
        return server.store().items.get(id);
    }

    /**
     * Scans the stored items for the first one whose values hold a TITLE equal to title; null when
     * none match.
     */
    private JSONObject storedItemTitled(String title) {
        for (JSONObject it : server.store().items.values()) {
            if (title.equals(it.optJSONObject("values").optString("TITLE"))) return it;
        }
        return null;
    }

    /**
     * Returns the first position whose row view, built by getView with no recycled view, holds a
     * view with exactly this text; package-visible, unlike the other steps.
     */
    static int position(AdapterView<?> list, String text) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (find(a.getView(i, null, list), text) != null) return i;
        }
        throw new AssertionError("no row " + text);
    }
}
