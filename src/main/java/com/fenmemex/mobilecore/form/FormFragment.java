/*
 * Hosts a form screen. NetAT works out the form URL from the fragment arguments, loads and parses
 * the form JSON into FormItems in the background, and initUI then builds a Container view tree
 * inside linearLayout, runs the logical actions and fills the attachment and note lists. One
 * JsonFormParser, created lazily by getJsonFormParser, is shared by the id getters, menu-state
 * checks, attachments and notes, so most of them only return real values after a load has filled
 * it. Camera, file pickers and dialogs add attachments and notes; their results come back through
 * onActivityResult and are uploaded by AttachAT. A simplified view moves fields into a separate
 * layout, and close requests made while the fragment is not started wait until onResume.
 */
package com.fenmemex.mobilecore.form;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.fenmemex.mobilecore.OfflineAttachmentManager;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.WebRTEFragment;
import com.fenmemex.mobilecore.client.DownloadFileService;
import com.fenmemex.mobilecore.client.FieldsException;
import com.fenmemex.mobilecore.client.FileDownloader;
import com.fenmemex.mobilecore.client.JsonAnswerException;
import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.client.JsonStateFormParser;
import com.fenmemex.mobilecore.client.JsonStoredFormParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RetryableAsyncTask;
import com.fenmemex.mobilecore.client.StringUtil;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.form.containers.AttachmentContainer;
import com.fenmemex.mobilecore.form.containers.Container;
import com.fenmemex.mobilecore.form.containers.NotesContainer;
import com.fenmemex.mobilecore.form.containers.TabHostContainer;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour;
import com.fenmemex.mobilecore.form.dialogs.AttachDialog;
import com.fenmemex.mobilecore.form.dialogs.BreakLockDialog;
import com.fenmemex.mobilecore.form.dialogs.NoteDialog;
import com.fenmemex.mobilecore.form.dialogs.UrlDialog;
import com.fenmemex.mobilecore.form.fields.AttachmentField;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.FileField;
import com.fenmemex.mobilecore.form.fields.TextField;
import com.fenmemex.mobilecore.form.fields.UrlField;
import com.fenmemex.mobilecore.form.logic.ActionSeries;
import com.fenmemex.mobilecore.form.logic.LogicalAction;
import com.fenmemex.mobilecore.form.signature.DrawSignatureFragment;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;
import com.fenmemex.mobilecore.kotlinextensions.ViewUtilsKt;
import com.fenmemex.mobilecore.linkfolders.LinkFormDataParserKt;
import com.fenmemex.mobilecore.linkfolders.QuickLinksAPI;
import com.fenmemex.mobilecore.ocr.MultiTextScannerFragment;
import com.fenmemex.mobilecore.ocr.SingleTextScannerFragment;
import com.fenmemex.mobilecore.offline.DelayedSubmitReceiver;
import com.fenmemex.mobilecore.offline.StoredNetInteract;
import com.fenmemex.mobilecore.themes.SWCTheme;
import com.squareup.picasso.Callback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;

/**
 * Abstract base for form screens. Subclasses can override createJsonFormParser, getFormTitle,
 * onFABPressed, createAttachmentManager and createDependenciesManager to change parsing, titles,
 * the floating button and the offline/online helpers, while the loading, layout and attachment
 * flow stays here.
 */
public abstract class FormFragment extends Fragment {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only forwards results
     * carrying this code to the stored permissionsRequester.
     */
    private static final int USE_PERMISSIONS_REQUESTER = 1;

    /**
     * Activity request codes are built as fieldId * 10 and turned back into a field id by integer
     * division. For example field 37 sends request code 370 and 370 / 10 gives 37 again; field 0,
     * the form-level attachment list, sends code 0.
     */
    private static final int FIELD_ATTACHMENT_REQUEST_CODE_MULTIPLIER = 10;

    /**
     * Value of deletedRecordId meaning no record is marked deleted; it differs from
     * RECORD_ID_NOT_SET so the two states never mix.
     */
    private static final int NO_DELETED_RECORD = -2;
    /**
     * recordId starts at -1; getFormItems, NetAT.doInBackground and getRecordId replace it from
     * the parser while it still holds this value.
     */
    private static final int RECORD_ID_NOT_SET = -1;

    /**
     * Request code that onActivityResult keeps as it is instead of dividing it by
     * FIELD_ATTACHMENT_REQUEST_CODE_MULTIPLIER.
     */
    private static final int PLACE_PICKER_REQUEST = 2;

    /**
     * Callback for the permission request in flight; set by requestPermission and set back to null
     * once its results are delivered, so only one request is tracked at a time.
     */
    PermissionsRequester permissionsRequester;

    /**
     * Name of the inline note form item; after a note is saved, or local notes exist, this item is
     * looked up and its required flag is cleared.
     */
    protected static final String INLINE_NOTE_NAME = "!newnote";

    /**
     * Root container built by initUI; null until the first successful load. findControlByName,
     * findFormItemByDisplay, findTabHostByTab and scanText need it to be set.
     */
    protected Container container = null;
    /**
     * True from loadForm until NetAT ends, fails or is cancelled; menu handlers, resetContainer
     * and initAddMenu check it so they don't act on a form that is still being built.
     */
    boolean formIsLoading = false;
    /**
     * Parser holding the loaded form state; getUrl may preset a stored or offline-state parser,
     * otherwise getJsonFormParser creates one on first use.
     */
    protected JsonFormParser jsonFormParser;

    private LinearLayout linearLayout;
    private LinearLayout errorsLayout;

    /**
     * projectId, tableId and transId start at 0 and recordId at -1; getUrl fills them from the
     * arguments or from fetched data, and the getters below fill any still-unset value from the
     * parser.
     */
    int projectId;
    int tableId;
    int recordId = RECORD_ID_NOT_SET;
    int transId;
    protected MenuItem addMenuItem;
    protected Toolbar toolbar;
    protected ProgressBar progressBar;
    protected ProgressBar attachProgressBar;

    protected ImageView fabButton;

    /**
     * Actions run once at the end of initUI; cleared together with onCallActions before the
     * logical actions are initialised again.
     */
    protected ActionSeries onFormLoadActions = new ActionSeries();
    /**
     * Named actions registered through addCallableAction; HashMap.put means a later action with
     * the same name replaces the earlier one.
     */
    HashMap<String, LogicalAction> onCallActions = new HashMap<>();

    FormLoader formLoader = new FormLoader();
    private LinearLayout simplifiedLayout;
    /**
     * viewToFocus and scrollOffsetToFocus hold a pending focus request set by
     * scrollToViewAndFocus; the scroll listener gives the view focus once the scroll position
     * equals the offset.
     */
    private View viewToFocus = null;
    private int scrollOffsetToFocus = 0;

    /**
     * Temporary file the camera writes to. wrapPhotoIntent sets it; onActivityResult either hands
     * it on (setting the field back to null) or deletes it.
     */
    File imageFile = null;

    /**
     * Actions parsed in NetAT.doInBackground and initialised in initUI; restoreFavorites may
     * append one more, so it must run after parseLogic has set this list.
     */
    private List<LogicalAction> logicalActions;

    /**
     * Created lazily by getAttachmentManager, offline or online depending on the arguments.
     */
    AttachmentManager attachmentManager = null;
    /**
     * attachmentContainer and notesContainer cache the containers found in the loaded items;
     * getFormItems resets them to null first so a reload doesn't keep the previous form's
     * containers.
     */
    AttachmentContainer attachmentContainer = null;
    NotesContainer notesContainer = null;

    /**
     * Toolbar item that switches simplified mode; updateSimplifiedModeIcon sets its icon.
     */
    private MenuItem simplifiedViewMenuItem;

    /**
     * Set by scanCodes so that onActivityCreated reloads the notes when the fragment comes back
     * from the scanner; refreshNotes clears it.
     */
    protected boolean shouldRefreshNotes = false;
    /**
     * True once initUI has finished building the form; NetAT.onStop sets it back to false.
     */
    private boolean ready = false;

    DependenciesManager dependenciesManager;
    /**
     * Attachment to clone when the picker returns, so a chosen file replaces that attachment's
     * content instead of creating a new one.
     */
    private Attachment pendingAttachment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment receives onOptionsItemSelected for its toolbar actions, including
        // the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.form, null);
        linearLayout = (LinearLayout) view.findViewById(R.id.linear);
        attachProgressBar = (ProgressBar) view.findViewById(R.id.attach_progress);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // The errors and simplified layouts are looked up inside linearLayout; addError looks
        // errorsLayout up again later in the same place.
        errorsLayout = (LinearLayout) linearLayout.findViewById(R.id.errors);
        simplifiedLayout = (LinearLayout) linearLayout.findViewById(R.id.simplified_content);
        fabButton = (ImageView) view.findViewById(R.id.fab_button);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets up the toolbar before the title is set from the "title" argument.
        ExtensionsKt.setUpToolbar(this, false);

        getActivity().setTitle(getArguments().getString("title"));
        // A load starts only on a fresh creation with no container. A retained instance that
        // already has a container skips the load and reattaches the existing form instead.
        if (savedInstanceState == null && container == null) {
            loadForm();
        }
        if (container != null) {
            // The container view is rebuilt only when it has none; an existing view is moved into
            // the new layout later by resetContainer in onResume.
            if (container.getView() == null) {
                linearLayout.addView(container.createView(getActivity()));
            }
            progressBar.setVisibility(View.GONE);
            initFAB();
        }

        // Notes refresh requested while the scanner was open (see scanCodes) runs once the form is
        // shown again.
        if (shouldRefreshNotes) refreshNotes();
    }

    /**
     * Moves the existing container view out of its old parent and into the current linearLayout,
     * which onCreateView may have replaced, then reapplies simplified mode from the saved
     * preference. Skipped while loading because the container is not built yet.
     */
    protected void resetContainer() {
        if (container != null && !formIsLoading) {
            ((LinearLayout) container.getView().getParent()).removeView(container.getView());
            linearLayout.addView(container.getView());
            if (isSimplifiedPrefEnabled())
                moveAllRequired();
        }
    }

    protected void removeFormView() {
        if (container != null )
            linearLayout.removeView(container.getView());
        // Child 0 of simplifiedLayout stays; only fields moved in later are removed. For example 4
        // children give removeViews(1, 3).
        int childCount = simplifiedLayout.getChildCount();
        if (childCount > 1)
            simplifiedLayout.removeViews(1, childCount-1);
    }

    public void loadForm(){
        // The flag is set before the task starts so menu handlers ignore form actions during the
        // load; NetAT clears it when it finishes or is cancelled.
        formIsLoading = true;
        new NetAT().retryableExecute();
    }

    protected void reLoadForm() {
        removeFormView();
        loadForm();
    }

    /**
     * Works out the form URL in priority order: an explicit "url" argument, then a
     * "ProjectPageUrl" page whose text holds the ids, then "checkoutsubmit" by project name and
     * table UUID, and last a metadata request that fills the parser's ids. It also stores
     * projectId, tableId, transId and recordId as side effects and calls NetInteract.requestText
     * in two branches.
     */
    public String getUrl() {
        Bundle arguments = getArguments();
        // The parser type is chosen here, before any getJsonFormParser call: stored item JSON gets
        // a stored-form parser, and an offline form with transId 0 gets a state parser; otherwise
        // the default one is created lazily.
        if (arguments.containsKey("item"))
            jsonFormParser = new JsonStoredFormParser(arguments.getString("item"));
        else if (arguments.getBoolean("offline", false) && arguments.getInt("transId", -1) == 0) // new form offline
            jsonFormParser = new JsonStateFormParser();
        if (arguments.containsKey("url")) {
            projectId = arguments.getInt("projectId");
            tableId = arguments.getInt("tableId");
            // The current field values are the defaults, so a missing "transId" or "recordId"
            // argument leaves them unchanged.
            transId = arguments.getInt("transId", transId);
            recordId = arguments.getInt("recordId", recordId);

            String url = arguments.getString("url");
            // An empty URL is built from the ids: a submit-form URL when the parser reports a
            // submit form, otherwise a transition URL for the record and transition.
            if (TextUtils.isEmpty(url)){
                if (getJsonFormParser().isSubmit()) {
                    url = UrlConstructor.getSubmitFormUrl(projectId, tableId);
                } else {
                    url = UrlConstructor.getTransitionFormUrl(projectId, tableId, recordId, transId);
                }
            }
            // The "appendURL" suffix, empty by default, is added to both an explicit and a built
            // URL.
            return url + arguments.getString("appendURL", "");
        } else if (arguments.containsKey("ProjectPageUrl")) {
            String iObj = arguments.getString("IObj");
            String projectPageUrl = arguments.getString("ProjectPageUrl");
            String projectPage = NetInteract.getInstance().requestText(projectPageUrl, NetInteract.AuthType.SSO);
            // The ids are cut from the page text between "&ProjectId=" or "&TableId=" and the next
            // single quote. If either is missing, the method falls through to the project name
            // path below.
            String projectIdFound = StringUtil.subStringOrNull(projectPage, "&ProjectId=", "'");
            String tableIdFound = StringUtil.subStringOrNull(projectPage, "&TableId=", "'");
            if (tableIdFound != null && projectIdFound != null) {
                projectId = Integer.parseInt(projectIdFound);
                tableId = Integer.parseInt(tableIdFound);
                return UrlConstructor.getSubmitFormUrl(projectId, tableId, iObj);
            }
        }
        String projectName = arguments.getString("projectName");
        String tableUUID = arguments.getString("tableUUID");
        String iObj = arguments.getString("IObj", null);

        // For "checkoutsubmit" the URL is built from project name, table UUID and IObj without a
        // metadata request.
        if (arguments.getBoolean("checkoutsubmit", false)) {
            return UrlConstructor.getSubmitFormUrl(projectName, tableUUID, iObj);
        }

        String metaDataUrl = UrlConstructor.getMetaDataUrl(projectName, tableUUID);

        JsonFormParser jsonFormParser = getJsonFormParser();
        // The metadata response fills the parser's project, table and transition ids, which are
        // then copied into this fragment's fields.
        jsonFormParser.parseProjectAndTableIds(NetInteract.getInstance().requestText(metaDataUrl, NetInteract.AuthType.SSO));
        projectId = jsonFormParser.getProjectId();
        tableId = jsonFormParser.getTableId();
        transId = jsonFormParser.getTransId();

        return UrlConstructor.getSubmitFormUrl(projectId, tableId, iObj);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Home, attach photo, attach file and add URL run even while loading; every other action
        // returns true without doing anything until formIsLoading is false.
        if (i == android.R.id.home) {
            closeFormFragment();
            return true;
        } else if (i == R.id.attach) {
            startAttachPhoto();
            return true;
        } else if (i == R.id.attach_file) {
            startAttachFile();
            return true;
        } else if (i == R.id.add_url) {
            startUrlDialog();
            return true;
        } else if (i == R.id.hide) {
            if (!formIsLoading) {
                toggleSimpleView();
            }
            return true;
        } else if (i == R.id.add_note) {
            if (!formIsLoading) {
                startNoteDialog();
            }
            return true;
        } else if (i == R.id.add_email) {
            if (!formIsLoading) {
                sendEmail();
            }
            return true;
        } else if (i == R.id.add_codes) {
            if (!formIsLoading) {
                scanCodes();
            }
            return true;
        } else if (i == R.id.add_text) {
            if (!formIsLoading) {
                scanText();
            }
            return true;
        } else if (i == R.id.add_recording) {
            if (!formIsLoading) {
                FormUtilsKt.openRecorderDialog(FormFragment.this);
            }
            return true;
        } else if (i == R.id.open_chat) {
            if (!formIsLoading) {
                getAttachmentManager().openChat(getContext());
            }
            return true;
        } else if (i == R.id.add_to_quick_links) {
            if (!formIsLoading) {
                FormUtilsKt.openAddToQuickLinksDialog(FormFragment.this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public int getProjectId() {
        // 0 and -1 both count as unset; the parser's value is then cached in the field, so the
        // parser is only asked while the field stays unset.
        if (this.projectId == 0 || this.projectId == -1) this.projectId = getJsonFormParser().getProjectId();
        return this.projectId;
    }

    public int getTableId() {
        // Only 0 counts as unset for tableId.
        if (this.tableId == 0 ) this.tableId = getJsonFormParser().getTableId();
        return this.tableId;
    }

    public int getRecordId() {
        // 0 and RECORD_ID_NOT_SET both cause a lookup in the parser; a looked-up value other than
        // those two is then kept.
        if (this.recordId == 0 || this.recordId == RECORD_ID_NOT_SET ) this.recordId = getJsonFormParser().getRecordID();
        return this.recordId;
    }

    public int getTransId() {
        if (this.transId == 0 || this.transId == RECORD_ID_NOT_SET) this.transId = getJsonFormParser().getTransId();
        return this.transId;
    }

    public int getLockId() {
        return getJsonFormParser().getLockID();
    }

    public Field findFieldById(int fieldId) {
        // Searches the built container first. If the field is not there, the parser's field
        // definition is used and bound to this form with setForm; null when neither has it.
        Field found = null;
        if (container != null) {
            found = container.findField(fieldId);
        }
        if (found == null) {
            found = getJsonFormParser().getField(fieldId);
            if (found != null) {
                found.setForm(this);
            }
        }

        return found;
    }

    public Control findControlByName(String name) {
        return container.findControl(name);
    }

    /**
     * Returns null before any container exists. If the container lacks the item, a field from the
     * parser is bound to this form and gets a view created, so callers can still use its view; a
     * JSONException is logged and null is returned.
     */
    public FormItem findFormItem(String name) {
        if (container== null)
            return null;
        FormItem radio = container.findFormItem(name);
        if (radio == null){
            try {
                radio = getJsonFormParser().getField(name);
                if (radio != null) {
                    radio.setForm(this);
                    radio.createView(getContext());
                }
            } catch (JSONException e) {
                Log.e("FormFragment", "fake field", e);
            }
        }
        return radio;
    }

    public <T extends FormItem> T findFormItem(String name, Class<T> clazz) {
        if (container == null)
            return null;
        return container.findFormItem(name, clazz);
    }

    public FormItem findFormItemAndOpen(String name) {
        if (container== null)
            return null;
        return container.findFormItemAndOpen(name);
    }

    public FormItem findFormItemByDisplay(String match) {
        return container.findFormItemByDisplay(match);
    }

    public TabHostContainer findTabHostByTab(String info) {
        return container.findTabsContainerHasTab(info);
    }

    public ActionSeries getOnFormLoadActions() {
        return onFormLoadActions;
    }

    protected void clearFormSpecificActions() {
        onFormLoadActions.clear();
        onCallActions.clear();
    }

    public void addCallableAction(LogicalAction action) {
        // Keyed by the action's name, so findCallableAction returns the last action registered
        // under a name.
        onCallActions.put(action.getName(), action);
    }

    public LogicalAction findCallableAction(String name) {
        return onCallActions.get(name);
    }

    /**
     * Loads the form JSON through formLoader and parses it with the shared parser. The attachment
     * and notes containers are found in the new items before Container.setForm binds the items to
     * this fragment. Parse errors are logged and rethrown so NetAT can report them.
     */
    protected ArrayList<FormItem> getFormItems() throws JsonAnswerException {
        notesContainer = null;
        attachmentContainer = null;
        String formJson = formLoader.load(this);
        ArrayList<FormItem> items;
        try {
            items = formLoader.parseForm(formJson, getJsonFormParser());
            // Fills recordId from the parsed form only while it is still unset.
            if (recordId == RECORD_ID_NOT_SET) {
                recordId = getJsonFormParser().getRecordID();
            }
        } catch (JsonAnswerException e) {
            Log.d("FromFragment", "parseForm", e);
            throw e;
        }

        setAttachments(items);
        setNotes(items);

        Container.setForm(items, this);
        return items;
    }

    String getStoredFormString(String url) {
        // A "form" argument holds the stored form JSON directly; otherwise it is requested from
        // StoredNetInteract by URL.
        return getArguments().containsKey("form")? getArguments().getString("form") : StoredNetInteract.getInstance().requestText(url);
    }

    public boolean isOffline() {
        return getArguments().getBoolean("offline", false);
    }

    private void showOfflineWarning() {
        // The offline label is shown only when the fragment is offline and the layout exists, and
        // only if the label is in the layout.
        if (isOffline() && linearLayout != null) {
            View viewById = linearLayout.findViewById(R.id.offline_mode_label);
            if (viewById != null) {
                viewById.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Enables each item of the add submenu from the parser's flags; it does nothing before the
     * menu item exists. The code scanner uses the "canAddNote" flag, and photo, file and recording
     * all use "canAttachFile".
     */
    protected void updateAddMenuState() {
        if (addMenuItem == null) {
            return;
        }
        SubMenu submenu = addMenuItem.getSubMenu();
        MenuItem menu_item = submenu.findItem(R.id.add_note);
        if (menu_item != null)
            menu_item.setEnabled(canAddNote());

        menu_item = submenu.findItem(R.id.add_codes);
        if (menu_item != null)
            menu_item.setEnabled(getJsonFormParser().getAlowedFlag("canAddNote"));
        menu_item = submenu.findItem(R.id.attach);
        if (menu_item != null)
            menu_item.setEnabled(getJsonFormParser().getAlowedFlag("canAttachFile"));
        menu_item = submenu.findItem(R.id.attach_file);
        if (menu_item != null)
            menu_item.setEnabled(getJsonFormParser().getAlowedFlag("canAttachFile"));
        menu_item = submenu.findItem(R.id.add_recording);
        if (menu_item != null)
            menu_item.setEnabled(getJsonFormParser().getAlowedFlag("canAttachFile"));
        menu_item = submenu.findItem(R.id.add_url);
        if (menu_item != null)
            menu_item.setEnabled(getJsonFormParser().getAlowedFlag("canAttachUrl"));
        menu_item = submenu.findItem(R.id.add_email);
        if (menu_item != null) {
            boolean allowedFlag = getJsonFormParser().getAlowedFlag("canEmail");
            menu_item.setEnabled(allowedFlag);

            // Also sets Attachment's static email switch, which is false whenever the form is
            // offline, even when "canEmail" is set.
            Attachment.setCanEmail(allowedFlag && !isOffline());
        }
        menu_item = submenu.findItem(R.id.open_chat);
        if (menu_item != null) {
            boolean shouldShowChatOption = getJsonFormParser().getAlowedFlag("canOpenChat");
            // Chat is shown only when allowed and the form is not a submit form; it is hidden
            // rather than disabled.
            shouldShowChatOption &= !getJsonFormParser().isSubmit();
            menu_item.setVisible(shouldShowChatOption);
        }
    }

    protected JsonFormParser getJsonFormParser() {
        // Created on first use through createJsonFormParser, which subclasses can override, unless
        // getUrl already set a parser.
        if (jsonFormParser == null)
            jsonFormParser = createJsonFormParser();
        return jsonFormParser;
    }

    public boolean canAddNote() {
        return getJsonFormParser().getAlowedFlag("canAddNote");
    }

    protected JsonFormParser createJsonFormParser() {
        return new JsonFormParser();
    }

    /**
     * Builds the form from the loaded items. Preference-based FormItem options are set first, then
     * the container tree is added to linearLayout, logical actions are initialised, the title is
     * filled, the menu is enabled, attachment and note lists are refreshed, and last the on-load
     * actions run on the finished form.
     */
    protected void initUI(ArrayList<FormItem> items) {
        FormItem.setSingleColumnLayout(isSingleColumnLayout());
        FormItem.setEnableBarCode(isEnableBarCode());
        FormItem.setEnableTextScanner(isEnableTextScanner());
        FormItem.setMinimalLabelsColor(isMinimalLabelsColor());

        container = new Container("base");
        container.items = items;

        container.restructureItems();
        // Descendant focus is blocked while the tree is added, so no field takes focus (and
        // scrolls the form) during insertion; it is allowed again right after.
        lockSubviewsFocusability();
        linearLayout.addView(container.createView(getActivity()));
        unlockSubviewsFocusability();

        // Old actions are cleared before init so a reload doesn't register them twice.
        clearFormSpecificActions();
        for(LogicalAction action : logicalActions) {
            action.init(this);
        }
        String title = getArguments().getString("title");
        // A missing or empty title argument is replaced by the form's own title and saved back
        // into the arguments, so it is reused when the view is rebuilt.
        if (title == null || "".equals(title)) {
            title = getFormTitle();
            getArguments().putString("title", title);
            getActivity().setTitle(title);
        }

        checkMobileSupport();
        showOfflineWarning();
        initFAB();

        if (toolbar != null)
            addMenuItem = toolbar.getMenu().findItem(R.id.add);
        if (addMenuItem != null)
            addMenuItem.setEnabled(true);
        // Marked ready before the lists are refreshed and the on-load actions run.
        ready = true;

        if (getAttachments() != null) getAttachments().refresh();
        if (getNotes() != null) getNotes().refresh();

        // Each attachment field gets its value from the attachment manager's data for that field.
        for(FormItem attachmentField : Container.findFormItems(container.items, item -> item instanceof AttachmentField)) {
            ((AttachmentField)attachmentField).setValue(getAttachmentManager().getAttachmentFieldValue(getJsonFormParser(), (AttachmentField) attachmentField));
        }

        // Runs after the whole form, lists and field values are in place so actions see the final
        // state.
        onFormLoadActions.perform();
        if (toolbar != null) {
            Menu menu  = toolbar.getMenu();
            // Tinting comes last, after the menu items were enabled.
            if (menu != null)
                SWCTheme.tintMenu(menu, getActivity());
        }

    }

    protected void lockSubviewsFocusability() {
        // FOCUS_BLOCK_DESCENDANTS stops any child from taking focus; unlockSubviewsFocusability
        // switches back to FOCUS_AFTER_DESCENDANTS.
        linearLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    protected void unlockSubviewsFocusability() {
        linearLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    protected void checkMobileSupport() {
        if (!getJsonFormParser().supportsMobile()) {
            showUnsupportedWarning();
        }
    }

    protected void showUnsupportedWarning() {
        if (getActivity() != null) {
            // Adds a tappable error line that opens a help page, then shows the error area at
            // once.
            addError(getActivity().getResources().getString(R.string.unsupported_app_warning), view -> new OpenURLBehaviour("http://help.example/doc_center/mobile_forms.html").performAction(view.getContext()));
            showErrors(true);
        }
    }

    protected String getFormTitle() {
        return getTitleValue();
    }

    String getTitleValue() {
        FieldValue fv = getJsonFormParser().getFieldValue("TITLE");
        if (fv != null)
            return fv.toString();
        return "";
    }

    /**
     * Prefixes the line with the ISSUEID value unless that value is "(Auto)". For example ISSUEID
     * 42 and "Edit" give "42: Edit"; a missing ISSUEID gives the line unchanged.
     */
    String getItemTitle(String line) {
        String litPrefix = "";
        FieldValue fv = getJsonFormParser().getFieldValue("ISSUEID");
        if (fv != null) {
            if (!"(Auto)".equals(fv.toString())) {
                litPrefix = fv + ": ";
            }
        }
        return litPrefix + line;
    }

    public void addError(String text) {
        addError(text, null);
    }

    /**
     * errorsLayout is looked up again because the view may have been rebuilt since onCreateView.
     * Each error is a TextView in the required-label colour, clickable only when a listener is
     * given, and briefly highlighted when added.
     */
    public void addError(String text, View.OnClickListener listener) {
        errorsLayout = (LinearLayout) linearLayout.findViewById(R.id.errors);
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.empty_required_label));
        if (listener != null)
            tv.setOnClickListener(listener);
        errorsLayout.addView(tv);

        highlightView(tv);
    }

    public void addError(FieldsException.FieldProblem problem) {
        // The click opens the field's enclosing section or tab with focus blocked, then scrolls to
        // the field and highlights it; nothing happens if the field can't be found.
        addError(problem.msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockSubviewsFocusability();
                FormItem field = findFormItemAndOpen(problem.dbname);
                unlockSubviewsFocusability();

                if (field != null) {
                    scrollToViewAndFocus(field.getWrappedView());
                    highlightView(field.getWrappedView());
                }
            }
        });
    }

    /**
     * Compares the view's on-screen top with the scroll view's bottom bound. If it is below, a
     * posted runnable adds up getTop of the view and each parent up to linearLayout, stores that
     * offset as pending focus and smooth-scrolls to it; otherwise the view is focused at once. The
     * view must be inside linearLayout. For example a view at top 40 in a section at top 900 gives
     * offset 940.
     */
    protected void scrollToViewAndFocus(View view) {
        final NestedScrollView scrollView = getScrollView();

        final int[] viewPos = new int[2];
        final Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);

        view.getLocationOnScreen(viewPos);

        if (viewPos[1] >= scrollBounds.bottom) {
            // Posting lets a just-opened section finish layout, so the getTop values are measured
            // after it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int offset = view.getTop();
                    ViewParent parent = view.getParent();
                    while ( ! linearLayout.equals(parent)) {
                        offset += ((View)parent).getTop() ;
                        parent = parent.getParent();
                    }
                    setViewToFocusOnScroll(view, offset);
                    scrollView.smoothScrollTo(0, offset);
                }
            });
        } else {
            view.requestFocus();
        }
    }

    private void setViewToFocusOnScroll(View view, int offset) {
        // The scroll listener gives focus only when the scroll reaches this offset.
        viewToFocus = view;
        scrollOffsetToFocus = offset;
    }

    private void focusViewOnScroll(int offset) {
        // Matches only an exact scroll position; once it matches, the view gets focus and the
        // pending state is cleared.
        if (viewToFocus != null && scrollOffsetToFocus == offset) {
            viewToFocus.requestFocus();
            viewToFocus = null;
            scrollOffsetToFocus = 0;
        }
    }

    protected NestedScrollView getScrollView() {
        // Requires linearLayout's parent in the layout to be a NestedScrollView.
        return (NestedScrollView) linearLayout.getParent();
    }

    protected void highlightView(View view) {
        ViewUtilsKt.animateBackgroundColor(view, R.color.cyanea_accent_reference, R.color.transparent);
    }

    public void clearErrors() {
        errorsLayout.removeAllViews();
    }

    public void scrollToErrors() {
        getScrollView().scrollTo(0, 0);
    }

    public void showErrors(boolean show) {
        errorsLayout.setVisibility(show? View.VISIBLE : View.GONE);
    }

    public String findInitialFieldValue(String name) {
        FieldValue fieldValue = getJsonFormParser().getFieldValue(name);
        return fieldValue != null ? fieldValue.toString() : null;
    }

    public void hideSoftKeyboard() {
        if(getActivity()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard using the fragment view's window token; does nothing without an
            // activity or view.
            if (inputMethodManager!=null && getView() != null)
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    public void startAttachPhoto() {
        // Opens the camera with a plain capture intent; FileChooser handles the permission check.
        FileChooser chooser = new FileChooser(this);
        chooser.openCameraWithPermissionCheck(preparePhotoIntent());
    }

    public void startAttachChooser() {
        startAttachChooser(0, null);
    }

    /**
     * fieldId 0 with no attachment adds to the form-level list; a field id and attachment ask for
     * a replacement file for that field.
     */
    public void startAttachChooser(int fieldId, Attachment attachment) {
        FileChooser chooser = new FileChooser(this, fieldId, attachment);
        chooser.openMediaSelector(true);
    }

    /**
     * Same as the form-level chooser with false passed to openMediaSelector.
     */
    public void startAttachFile() {
        FileChooser chooser = new FileChooser(this, 0, null);
        chooser.openMediaSelector(false);
    }

    void startAttachActivityForResult(Intent intent, int fieldId /* or 0 */, Attachment pendingAttachment) {
        // Image capture intents get an output file first, so the photo is written to imageFile.
        if (intent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()))
            intent = wrapPhotoIntent(intent);
        this.pendingAttachment = pendingAttachment;
        // Stores the attachment to clone and encodes the field in the request code, for example
        // field 5 gives request code 50.
        startActivityForResult(intent, fieldId * FIELD_ATTACHMENT_REQUEST_CODE_MULTIPLIER);
    }

    /**
     * Creates a temporary JPEG in the public Pictures directory, creating the directory if needed;
     * createTempFile adds random characters after the timestamp prefix. The file's content URI
     * from the file provider becomes EXTRA_OUTPUT. On IOException the intent is returned without
     * an output extra.
     */
    protected Intent wrapPhotoIntent(Intent intent) {
        // Save image to external storage
        String fileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        try {
            imageFile = File.createTempFile(
                    fileName,  /* prefix */
                    ".jpg",         /* suffix */
                    mediaStorageDir      /* directory */
            );
            Uri uri = getContentUriForFile(imageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } catch (IOException e) {
            Log.e("PrepareImage", "Attachment", e);
        }
        return intent;
    }

    private Uri getContentUriForFile(File file) {
        return FileDownloader.getFileProviderUri(getContext(), file);
    }

    protected Intent preparePhotoIntent() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    protected Intent prepareFileIntent() {
        Intent openIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openIntent.setType("*/*");
        return openIntent;
    }

    protected Intent prepareFileIntentSamsung() {
        // Builds a pick intent with a custom file-manager action and a CONTENT_TYPE extra that
        // accepts any type.
        Intent pickIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        pickIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pickIntent.putExtra("CONTENT_TYPE", "*/*");
        return pickIntent;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Except for PLACE_PICKER_REQUEST, the field id is recovered by division, for example 370
        // / 10 = 37.
        int fieldRequestCode = requestCode == PLACE_PICKER_REQUEST? requestCode :
                requestCode / FIELD_ATTACHMENT_REQUEST_CODE_MULTIPLIER;
        if (resultCode == Activity.RESULT_CANCELED) {
            deletePreparedImageFile();
        }
        if( resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = null;
            final AttachmentField field = null;

            if( data != null) {
                // When a storage permission request is started, this handling stops;
                // askReadStorageIfNeeded replays the result after the permission is granted.
                if (askReadStorageIfNeeded(requestCode, resultCode, data)) return;

                selectedImageUri = data.getData();
            }
            if (imageFile != null) {
                if (selectedImageUri != null && ! selectedImageUri.equals(getContentUriForFile(imageFile))) {
                    deletePreparedImageFile();
                } else {
                    selectedImageUri = DownloadFileService.broadcastScanMedia(getActivity(), imageFile);
                    imageFile = null;
                }
            }

            if (selectedImageUri != null) {
                Attachment attachment;
                // A pending attachment is cloned so its details are kept; form-level results (code
                // 0) make a new editable FILE attachment, and field results make a
                // FieldAttachment.
                if (pendingAttachment != null ) {
                    attachment = pendingAttachment.cloneParcelable();
                } else if (fieldRequestCode == 0) {
                    attachment = new Attachment(0, Attachment.Type.FILE);
                    attachment.canEdit = true;
                } else {
                    attachment = new FieldAttachment(0, Attachment.Type.FILE);
                }
                attachment.filename = getFileName(selectedImageUri);
                // For request code 0 no field is passed to the dialog; otherwise the field is
                // looked up by the recovered id.
                attachmentDialog(attachment, fieldRequestCode == 0? field : (AttachmentField) findFieldById(fieldRequestCode), selectedImageUri);
            }
        }
    }

    /**
     * Returns true when it started a permission request. The storage permission is needed only
     * when the result lacks FLAG_GRANT_READ_URI_PERMISSION and the permission is currently denied;
     * after a grant the same result is passed to onActivityResult again, and on denial it is
     * dropped.
     */
    private boolean askReadStorageIfNeeded(final int requestCode, final int resultCode, final Intent data) {
        // Without a granted read-URI flag the storage permission is needed to read the result
        boolean shouldAsk = ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (shouldAsk) {
            if (ContextCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {
                requestPermission(new PermissionsRequester() {
                    @Override
                    public String[] permissionsList() {
                        return new String[] {READ_EXTERNAL_STORAGE};
                    }

                    @Override
                    public void onPermissionResult(String permission, boolean granted) {
                        if (granted)
                            onActivityResult(requestCode, resultCode, data);
                    }
                });
                return true;
            }
        }
        return false;
    }

    public void attachmentDialog(Attachment attachment) {
        attachmentDialog(attachment, null, null);
    }

    /**
     * A FileField whose extensions don't match the file name gets an error dialog whose button
     * reopens the chooser for the same field and attachment. Otherwise the attachment dialog is
     * shown under the "dialog" tag, which popForm looks for and dismisses.
     */
    public void attachmentDialog(Attachment attachment, AttachmentField attachmentField, Uri uri) {
        if (attachmentField != null && attachmentField instanceof FileField) {
            FileField fileField = (FileField) attachmentField;
            if (!fileField.matchExtensions(attachment.filename)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error)
                        .setMessage(fileField.getExtensionsErrorMsg(getResources()))
                        .setPositiveButton(R.string.change_file, (dialog, which) ->
                                startAttachChooser(attachmentField.getFieldId(), attachment))
                        .create()
                        .show();
                return;
            }
        }
        AttachDialog dialog = AttachDialog.Companion.newInstance(attachment, attachmentField, uri);
        if (getFragmentManager() != null)
            dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * For content URIs the display name is read from the content resolver and the cursor is always
     * closed. Any other scheme, or a missing name, falls back to the last path segment, for
     * example "photo.jpg" from ".../pictures/photo.jpg".
     */
    protected String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    private void deletePreparedImageFile() {
        // Removes the unused camera file and forgets it, so a later result doesn't treat it as the
        // photo.
        if (imageFile != null) {
            imageFile.delete();
            imageFile = null;
        }
    }


    public FormInfo getFormInfo() {
        // The getters may fill unset ids from the parser while building this snapshot.
        return new FormInfo(getProjectId(), getTableId(), getRecordId(), getTransId(), getLockId(), getJsonFormParser().isSubmit());
    }

    public AttachmentManager getAttachmentManager() {
        if (attachmentManager == null) {
            attachmentManager = createAttachmentManager();
        }
        return attachmentManager;
    }

    protected AttachmentManager createAttachmentManager() {
        // Offline forms get a manager tied to the "pendingFormId" argument, -1 when absent.
        return isOffline()?
                new OfflineAttachmentManager(getFormInfo(), getArguments().getLong("pendingFormId", -1)) :
                new AttachmentManager(getFormInfo());
    }

    void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setAttachments(ArrayList<FormItem> items) {
        // Searches the raw items by the name "!Attachments" before they are bound to a container.
        attachmentContainer = Container.findFormItem("!Attachments", items, AttachmentContainer.class);
    }

    public AttachmentContainer getAttachments() {
        // Falls back to searching the built container when the items had no attachment container;
        // stays null when neither has one.
        if (attachmentContainer == null) {
            attachmentContainer = findFormItem("!Attachments", AttachmentContainer.class);
        }
        return attachmentContainer;
    }

    private void setNotes(ArrayList<FormItem> items) {
        notesContainer = Container.findFormItem("!Notes_container", items, NotesContainer.class);
    }

    public NotesContainer getNotes() {
        if (notesContainer == null) {
            notesContainer = findFormItem("!Notes_container", NotesContainer.class);
        }
        return notesContainer;
    }

    /**
     * Static, so the value is shared by every FormFragment instance; resetDeletedRecordId sets it
     * back to NO_DELETED_RECORD.
     */
    static protected int deletedRecordId = NO_DELETED_RECORD;
    protected void resetDeletedRecordId() {
        deletedRecordId = NO_DELETED_RECORD;
    }

    public void onBackPressed() {
        // Back first closes a full-screen image if one is shown; only otherwise is the form
        // closed.
        if (FormFragment.this.hideImage()) {
            return;
        }

        closeFormFragment();
    }

    public void closeFormFragment() {
        // Offline forms clean up their pending attachments through DelayedSubmitReceiver before
        // the form is popped.
        if (isOffline())
            DelayedSubmitReceiver.cleanUpPendingAttachments(getAttachmentManager());
        popForm();
    }

    protected void showFAB() {
        if (fabButton != null) {
            showView(fabButton, R.anim.slide_and_fade_in_from_bottom);
        }
    }

    protected void hideFAB() {
        if (fabButton != null) {
            hideView(fabButton, R.anim.slide_and_fade_out_to_bottom);
        }
    }

    protected void initFAB() {
        // Shows the floating button and sets up its click and the scroll listener;
        // onActivityCreated and initUI both call this, and each call replaces the scroll listener.
        fabButton.setVisibility(View.VISIBLE);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFABPressed();

            }
        });

        // Scrolling down hides the toolbar and floating button, scrolling up shows them again, and
        // every scroll change checks for a pending focus at the new scrollY.
        getScrollView().setOnScrollChangeListener(new OnScrollDirectionChangedListener() {
            @Override
            public void onStartScrollingDown() {
                hideToolbar();
                hideFAB();
            }

            @Override
            public void onStartScrollingUp() {
                showToolbar();
                showFAB();
            }

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                super.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY);
                focusViewOnScroll(scrollY);
            }
        });
    }

    /**
     * Empty hook for subclasses that give the floating button an action.
     */
    protected void onFABPressed(){

    }

    public View.OnClickListener getScannerOnClickListener(final Inputable target) {
        return FormUtilsKt.prepareScannerOnClickListener(this, target);
    }

    public void scanCodes() {
        // The scanner gets an empty barcode callback and the attachment manager;
        // shouldRefreshNotes makes onActivityCreated reload notes after returning.
        SimpleScannerFragment simpleScannerFragment = SimpleScannerFragment.newInstance(barcode -> { });
        simpleScannerFragment.setAttachmentManager(getAttachmentManager());
        openCodeScanner(simpleScannerFragment);
        shouldRefreshNotes = true;
    }

    public void scanText() {
        // Collects the fields that can take scanned text from the container and passes them with
        // the title and ids to the multi-field scanner.
        List<Inputable> fieldsForTextScanner = FormUtilsKt.findFieldsForTextScanner(container);
        Fragment textScannerFragment = MultiTextScannerFragment.newInstance(fieldsForTextScanner, getFormTitle(), getProjectId(), getTransId());
        openScanner(textScannerFragment);
    }

    public void openTextScanner(Inputable target) {
        Fragment textScanner = SingleTextScannerFragment.newInstance(target);
        openScanner(textScanner);
    }

    public void openScanner(Inputable target) {
        SimpleScannerFragment simpleScannerFragment = SimpleScannerFragment.newInstance(target);
        openCodeScanner(simpleScannerFragment);
    }

    public void openCodeScanner(SimpleScannerFragment scanner) {
        // setRetainInstance keeps the scanner instance across activity recreation.
        scanner.setRetainInstance(true);
        openScanner(scanner);
    }

    public void openScanner(Fragment fragment) {
        // Replaces the content fragment and adds a back stack entry, so back returns to the form.
        // commitAllowingStateLoss lets this commit even after the activity has saved its state.
        hideSoftKeyboard();
        getFragmentManager().beginTransaction()
                .replace(R.id.content_fragment, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void openWebRTE(String text, TextField target) {
        WebRTEFragment webRTE = WebRTEFragment.newInstance(text, target);
        // Retained like the scanners, and opened the same way with a back stack entry.
        webRTE.setRetainInstance(true);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_fragment, webRTE)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public boolean isSimpleView() {
        // The simplified layout's visibility is the only record of whether simplified mode is on.
        return simplifiedLayout != null && simplifiedLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Puts the required fields back into the form, hides the simplified layout and shows the full
     * form again.
     */
    protected void moveRequiredsBackToTheirPlaces() {
        container.restoreRequiredFields();
        showSimplifiedView(false);
        container.getWrappedView().setVisibility(View.VISIBLE);
    }

    protected void moveAllRequired() {
        // Does nothing before a container exists; otherwise moves every always-shown field into
        // the simplified layout and hides the full form.
        if (container == null) {
            return;
        }

        moveAllRequiredFromSection(container);

        showSimplifiedView(true);
        container.getWrappedView().setVisibility(View.GONE);
    }

    /**
     * Returns true when the section had at least one always-shown field to move.
     */
    protected boolean moveAllRequiredFromSection(Container section) {
        List<FormItem> allRequired = section.findAllShowAlwaysFields();
        for(FormItem item : allRequired) {
            moveToRequiredList(item);
        }
        return allRequired.size() > 0;
    }

    protected void showSimplifiedView(boolean show) {
        if (show) {
            simplifiedLayout.setVisibility(View.VISIBLE);
        } else {
            simplifiedLayout.setVisibility(View.GONE);
        }
    }

    protected void moveToRequiredList(FormItem item) {
        moveFormItemToViewGroup(item, simplifiedLayout);
    }

    private void moveFormItemToViewGroup(FormItem item, ViewGroup group) {
        // Moves the item only when its wrapped view is not already in the group; the item's
        // detached view is added at the end of the group.
        View owner = item.getWrappedView();
        if ( ! owner.getParent().equals(group)) {
            group.addView(item.detachView());
            Log.d("SimpleView", "moved " + item.getName());
        }
    }

    /**
     * Switches mode based on the layout's visibility, updates the icon and saves the new state in
     * "simplified_transition_forms", which resetContainer and initSimplifiedModeMenu read later.
     */
    public void toggleSimpleView() {
        boolean isSimpleView = isSimpleView();
        if (isSimpleView) {
            moveRequiredsBackToTheirPlaces();
        } else {
            moveAllRequired();
        }

        boolean simpleViewEnabled = !isSimpleView;
        updateSimplifiedModeIcon(simpleViewEnabled);

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit().putBoolean("simplified_transition_forms", simpleViewEnabled).apply();
    }

    protected void updateSimplifiedModeIcon(boolean showAll) {
        if (toolbar != null) {
            // Prefers the toolbar's current item over the cached one, since the toolbar menu may
            // have been rebuilt.
            MenuItem hideItem = toolbar.getMenu().findItem(R.id.hide);
            if (hideItem != null)
                simplifiedViewMenuItem = hideItem;
        }
        // true shows the web icon and false the receipt icon; the menu is tinted again after the
        // change.
        if (showAll)
            simplifiedViewMenuItem.setIcon(R.drawable.ic_web_24px);
        else
            simplifiedViewMenuItem.setIcon(R.drawable.ic_receipt_24px);
        if (toolbar != null)
            SWCTheme.tintMenu(toolbar.getMenu(), getActivity());
    }

    protected void initSimplifiedModeMenu(Menu menu) {
        simplifiedViewMenuItem = menu.findItem(R.id.hide);
        updateSimplifiedModeIcon(isSimplifiedPrefEnabled());
    }

    protected void initAddMenu(Menu menu) {
        // The add submenu stays disabled while loading; its per-item states are set by
        // updateAddMenuState only once loading has ended.
        addMenuItem = menu.findItem(R.id.add);
        addMenuItem.setEnabled(!formIsLoading);
        if (!formIsLoading) {
            updateAddMenuState();
        }
        MenuItem menu_item = menu.findItem(R.id.add_codes);
        // Scanner, text scanner and recording items are shown only when their preferences are on,
        // and the quick links item only when available and online.
        if (menu_item!=null)menu_item.setVisible(isEnableBarCode());

        menu_item = menu.findItem(R.id.add_text);
        if (menu_item!=null)menu_item.setVisible(isEnableTextScanner());

        menu_item = menu.findItem(R.id.add_recording);
        if (menu_item!=null)menu_item.setVisible(isEnableRecording());

        menu_item = menu.findItem(R.id.add_to_quick_links);
        if (menu_item!=null)menu_item.setVisible(isAddToQuickLinksAwailable());
    }

    protected void hideSimplifiedModeIcon() {
        // Takes the item from the toolbar when there is one, else uses the cached item, and hides
        // it when found.
        if (toolbar != null)
            simplifiedViewMenuItem = toolbar.getMenu().findItem(R.id.hide);
        if (simplifiedViewMenuItem != null) {
            simplifiedViewMenuItem.setVisible(false);
        }
    }

    public boolean isSimplifiedPrefEnabled() {
        // The preference readers below all default to false when unset.
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("simplified_transition_forms", false);
    }

    private boolean isSingleColumnLayout() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("single_column_view", false);
    }

    private boolean isMinimalLabelsColor() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("minimal_titles_coloring", false);
    }

    private boolean isEnableBarCode() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("use_bar_code_scanner", false);
    }

    private boolean isEnableTextScanner() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("use_text_scanner", false);
    }

    private boolean isEnableRecording() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("use_audio_recorder", false);
    }

    private boolean isAddToQuickLinksAwailable() {
        // Offline forms never offer quick links, whatever the API says.
        return new QuickLinksAPI().shouldShowAddToQuickLinks() && !isOffline();
    }

    public void startNoteDialog() {
        // A null attachment opens the note dialog for a new note.
        startNoteDialog(null);
    }

    public void startNoteDialog(Attachment attachment) {
        NoteDialog dialog = NoteDialog.Companion.newInstance(attachment);
        // Shown under the "dialog" tag so popForm can dismiss it.
        if (getFragmentManager() != null)
            dialog.show(getFragmentManager(), "dialog");
    }

    public void addNoteExecute(Note note) {
        // Saves the note on the thread pool executor, so it does not wait behind tasks started
        // with execute().
        new AttachAT(note) {
            @Override
            protected void onSuccess(AttachmentManager.AttachmentInfo attachmentInfo) {
                // When the saved note's id is zero or below, the inline note field stops being
                // required.
                if (attachmentInfo.attachment.id <= 0) {
                    Field newNote = (Field) findFormItem(INLINE_NOTE_NAME);
                    if (newNote != null) newNote.setRequired(false);
                }
                if (getNotes() != null) getNotes().refresh();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reloads notes on the thread pool. In the background the manager reloads for non-submit forms
     * and the note list is replaced; the result says whether local notes exist. On the UI thread,
     * local notes clear the inline note's required flag and refresh the list. UI steps are skipped
     * once the fragment has no activity.
     */
    protected void refreshNotes() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                if (getActivity() != null) attachProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                if (!getJsonFormParser().isSubmit()) getAttachmentManager().reload(getJsonFormParser());
                if (getNotes() != null) {
                    List<Attachment> notes = getAttachmentManager().getNotes(getJsonFormParser());
                    getNotes().removeAll();
                    getNotes().add(notes);
                }
                // Cleared in the background, so a later onActivityCreated won't start another
                // refresh for the same request.
                shouldRefreshNotes = false;
                return  getAttachmentManager().hasLocalNotes();
            }

            @Override
            protected void onPostExecute(Boolean hasLocalNotes) {
                if (getActivity() != null) {
                    attachProgressBar.setVisibility(View.GONE);
                    if (hasLocalNotes) {
                        Field newNote = (Field) findFormItem(INLINE_NOTE_NAME);
                        if (newNote != null) newNote.setRequired(false);
                        if (getNotes() != null) getNotes().refresh();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void sendEmail() {
        // Zeros mean no particular note or field.
        sendEmail(0, 0);
    }

    public void sendEmail(int noteId, int fieldId) {
        getAttachmentManager().sendEmail(getContext(), noteId, fieldId);
    }

    public boolean isReady() {
        return ready;
    }

    public void startUrlDialog() {
        startUrlDialog(null, null);
    }

    public void startUrlDialog(Attachment attachment, AttachmentField field) {
        // Offers the clipboard's URL as the dialog's starting value.
        UrlDialog dialog = UrlDialog.Companion.newInstance(attachment, field, UrlField.getUrlFromClipBoard(getContext()));
        if (getFragmentManager() != null)
            dialog.show(getFragmentManager(), "dialog");
    }

    public void attachExecute(Attachment attachment, AttachmentField attachmentField, Uri selectedImageUri) {
        attachExecute(new AttachmentManager.AttachmentInfo(attachment, attachmentField, selectedImageUri));
    }

    public void attachExecute(AttachmentManager.AttachmentInfo attachmentInfo) {
        // execute() runs on AsyncTask's default serial executor, unlike the note saves, which use
        // the thread pool.
        new AttachAT(attachmentInfo)
                .execute();
    }

    public void deleteAttachExecute(Attachment attachment, AttachmentField field) {
        // Same task as an upload, but with the DELETE action, so onSuccess skips adding and the
        // toast reports the deletion.
        final AttachmentManager.AttachmentInfo attachmentInfo = new AttachmentManager.AttachmentInfo(attachment, field, Attachment.MenuAction.DELETE, null);
        new AttachAT(attachmentInfo)
                .execute();
    }

    public void requestPermission(PermissionsRequester requester) {
        // A new request replaces any earlier requester, so only the latest callback receives
        // results.
        permissionsRequester = requester;
        requestPermissions(requester.permissionsList(), USE_PERMISSIONS_REQUESTER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == USE_PERMISSIONS_REQUESTER && permissionsRequester != null) {
            // Each permission is reported to the requester separately; the requester is then
            // dropped, so a later result with this code has no callback unless a new request is
            // made.
            for (int i =0; i< grantResults.length; i++) {
                permissionsRequester.onPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            permissionsRequester = null;
        }
    }

    public DependenciesManager getDependenciesManager() {
        // Created on first use; offline forms get the offline variant.
        if (dependenciesManager == null) {
            dependenciesManager = createDependenciesManager();
        }
        return dependenciesManager;
    }

    protected DependenciesManager createDependenciesManager() {
        return isOffline() ? new OfflineDependenciesManager(this) : new DependenciesManager(this);
    }

    protected void hideToolbar() {
        hideView(toolbar, R.anim.slide_and_fade_out_to_top);
    }

    protected void showToolbar() {
        showView(toolbar, R.anim.slide_and_fade_in_from_top);
    }

    /**
     * hideView and showView wrap the animation helpers used for the toolbar and floating button.
     */
    protected void hideView(View view, int animationId) {
        ViewUtilsKt.hideAnimated(view, animationId);
    }

    protected void showView(View view, int animationId) {
        ViewUtilsKt.showAnimated(view, animationId);
    }

    /**
     * closeFormOnResume and showBreakLockOnResume hold actions that popForm and NetAT could not do
     * while the fragment was not started.
     */
    private boolean closeFormOnResume = false;
    private JsonAnswerException showBreakLockOnResume = null;

    @Override
    public void onResume() {
        super.onResume();
        // Pending close goes first, then a pending break-lock dialog; only when neither is pending
        // is the container reattached.
        if (closeFormOnResume) {
            closeFormOnResume = false;
            popForm();
        } else if (showBreakLockOnResume != null) {
            BreakLockDialog.show(showBreakLockOnResume, getFragmentManager());
            showBreakLockOnResume = null;
        } else {
            resetContainer();
        }
    }

    /**
     * Fragment transactions are not run before STARTED, so the close is saved for onResume.
     * Otherwise the keyboard is hidden, the back stack popped and any DialogFragment tagged
     * "dialog" is dismissed.
     */
    protected void popForm() {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            closeFormOnResume = true;
            return;
        }
        hideSoftKeyboard();
        ExtensionsKt.popBackStack(this);
        if (getFragmentManager() == null) return;
        Fragment dialog = getFragmentManager().findFragmentByTag("dialog");
        if (dialog != null && dialog instanceof  DialogFragment)
            ((DialogFragment) dialog).dismiss();

    }

    /**
     * Shows the image overlay, tapping it hides it, and Picasso loads the prepared URL into it;
     * the progress bar is hidden on success and on error.
     */
    public void showImage(String url) {
        final ImageView imageView = (ImageView) getView().findViewById(R.id.selected_image);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(v -> hideImage(imageView));

        progressBar.setVisibility(View.VISIBLE);
        NetInteract.getInstance().getPicasso(getContext()).load(Attachment.prepareUrl(url)).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns true only when an image was visible and is now hidden, so back is used up by closing
     * it.
     */
    private boolean hideImage() {
        final ImageView imageView = (ImageView) getView().findViewById(R.id.selected_image);
        if (imageView.getVisibility() == View.VISIBLE) {
            hideImage(imageView);
            return true;
        }
        return false;
    }

    private void hideImage(ImageView imageView) {
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Asks for fine location and continues only after it is granted.
     */
    public void pickLocation(Inputable inputable) {
        new SimplePermissionRequester(ACCESS_FINE_LOCATION, () -> {
            pickLocationWithPermission(inputable);
            return Unit.INSTANCE;
        }).request(this);
    }

    /**
     * Uses the last known location; a null location, meaning none is cached, shows nothing.
     * Otherwise a popup is anchored to the input's form item view.
     */
    private void pickLocationWithPermission(Inputable inputable) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), location -> {
                    if (location != null) {
                        showPopupMenu(FormUtilsKt.createPopupMenu(location, findFormItem(inputable.getName()).getView(), inputable));
                    }
                });
    }

    public void addSignature(AttachmentField field) {
        // Opens the signature screen over the form with slide animations and a back stack entry.
        DrawSignatureFragment signatureFragment = DrawSignatureFragment.newInstance(field, this);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_fragment, signatureFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Kept so onStop can dismiss the popup instead of leaving it over a stopped screen.
     */
    private PopupMenu lastPopupMenu = null;
    public void showPopupMenu(PopupMenu popupMenu) {
        lastPopupMenu = popupMenu;
        popupMenu.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lastPopupMenu != null) {
            lastPopupMenu.dismiss();
            lastPopupMenu = null;
        }
    }

    /**
     * Empty hook called after a form-level attachment is added with the ADD action.
     */
    public void onNewAttachmentWasAdded(Attachment attachment) {
    }


    /**
     * Runs one attachment action in the background, then refreshes the affected list and reports
     * the outcome. The value doAttach returns is treated as success by onPostExecute.
     */
    class AttachAT extends AsyncTask<Void, Void, Boolean> {

        private AttachmentManager.AttachmentInfo attachmentInfo;

        AttachAT(Attachment attachment) {
            this(new AttachmentManager.AttachmentInfo(attachment));
        }

        AttachAT(AttachmentManager.AttachmentInfo attachmentInfo) {
            this.attachmentInfo = attachmentInfo;
        }

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) attachProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The manager reloads its data for non-submit forms before the lists are read again.
            boolean notDone = getAttachmentManager().doAttach(attachmentInfo);
            if (notDone) {
                if (!getJsonFormParser().isSubmit()) getAttachmentManager().reload(getJsonFormParser());
                // Notes replace the notes list; other attachments replace the form-level list only
                // when they belong to no field (field id 0). Field attachments are updated in
                // onSuccess.
                if (attachmentInfo.attachment instanceof Note && getNotes() != null) {
                    List<Attachment> notes = getAttachmentManager().getNotes(getJsonFormParser());
                    getNotes().removeAll();
                    getNotes().add(notes);
                } else if (!(attachmentInfo.attachment instanceof Note) && getAttachments() != null && attachmentInfo.getFieldId() == 0) {
                    List<Attachment> attachments = getAttachmentManager().getAttachments(getJsonFormParser());
                    getAttachments().removeAll();
                    getAttachments().add(attachments);
                }
            }
            return notDone;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing is shown once the fragment has lost its activity.
            if (getActivity() != null) {
                attachProgressBar.setVisibility(View.GONE);
                if (result) {
                    onSuccess(attachmentInfo);
                    if (attachmentInfo.getAction() == Attachment.MenuAction.DELETE) {
                        // Delete success names the attachment's title; other successes show the
                        // generic uploaded text.
                        Toast.makeText(RunningApp.getContext(), getActivity().getString(R.string.deleted, attachmentInfo.attachment.title), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.uploaded, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Looks up the field when the attachment has a field id. For actions other than DELETE the
         * attachment is shown in the field, or, with no field and the ADD action, passed to
         * onNewAttachmentWasAdded. A field's value is always recomputed, and form-level lists are
         * refreshed by type.
         */
        protected void onSuccess(AttachmentManager.AttachmentInfo attachmentInfo) {
            Attachment attachment = attachmentInfo.attachment;
            AttachmentField field = null;
            if (attachmentInfo.getFieldId() != 0)
                field = (AttachmentField)findFieldById(attachmentInfo.getFieldId());
            if( attachmentInfo.getAction() != Attachment.MenuAction.DELETE) {
                if (field != null)
                    field.addAndShow(attachment);
                else
                if (attachmentInfo.getAction() == Attachment.MenuAction.ADD)
                    onNewAttachmentWasAdded(attachment);
            }
            if (field != null)
                field.setValue(getAttachmentManager().getAttachmentFieldValue(getJsonFormParser(), field));

            if (field == null && !(attachment instanceof Note) && getAttachments() != null) getAttachments().refresh();
            if (field == null && attachment instanceof Note && getNotes() != null) getNotes().refresh();
        }
    }


    /**
     * Loads the form in the background with retry support from RetryableAsyncTask. Errors are kept
     * in jsonAnswerException instead of being thrown, so isSuccess, onPostErrorChecked and
     * handleException can decide between showing the form, the break-lock dialog or an error.
     */
    class NetAT extends RetryableAsyncTask<Void, Void, ArrayList<FormItem>> {
        private long time;
        JsonAnswerException jsonAnswerException = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Start time in nanoseconds; onPostErrorChecked turns it into the elapsed time.
            time = System.nanoTime();
        }

        @Override
        protected ArrayList<FormItem> doInBackground(Void... voids) {
            // fieldNames starts as an empty list, so the rest of this method still runs after a
            // load error. The returned list is never null, so isSuccess looks at the error.
            ArrayList<FormItem> fieldNames = new ArrayList<>();
            try {
                fieldNames = getFormItems();
            } catch (JsonAnswerException jsonError) {
                this.jsonAnswerException = jsonError;
                // A "request" error with an empty message gets a localised "unable to open"
                // message, and the original message is passed as the third argument.
                if ("request".equals(jsonError.getCode()) && TextUtils.isEmpty(jsonAnswerException.getMessage())) {
                    this.jsonAnswerException = new JsonAnswerException(jsonAnswerException.getCode(), RunningApp.getContext().getString(R.string.error_unable_to_open_item), jsonError.getMessage());
                }
                // Also reports the error to NetInteract as its last exception.
                NetInteract.getInstance().setLastException(this.jsonAnswerException);
            }
            // The lists are filled from the attachment manager even after a load error.
            if (getAttachments() != null)
                getAttachments().add(getAttachmentManager().getAttachments(getJsonFormParser()));
            if (getNotes() != null)
                getNotes().add(getAttachmentManager().getNotes(getJsonFormParser()));

            formLoader.parseJournalNotes(fieldNames, getJsonFormParser());

            JsonFormParser jsonParser = getJsonFormParser();
            if (recordId == RECORD_ID_NOT_SET) {
                recordId = jsonParser.getRecordID();
            }

            // The parser gets the loaded items and dependency manager before parseLogic, then the
            // favourites action is appended to the parsed actions.
            jsonParser.setFieldSelectionsInitializer(new FieldSelectionsInitializer(fieldNames, getDependenciesManager()));
            logicalActions = jsonParser.parseLogic();
            restoreFavorites(fieldNames, jsonParser);
            return fieldNames;
        }

        @Override
        protected void retryDenied() {
            closeFormFragment();
        }

        @Override
        protected RetryableAsyncTask<Void, Void, ArrayList<FormItem>> createNewInstance() {
            return new NetAT();
        }

        @Override
        protected void onStop() {
            formIsLoading = false;
            ready = false;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected boolean isSuccess(ArrayList<FormItem> items) {
            return (!exceptionOccured() || isLocked()) && !isReLoginException();
        }

        private boolean isReLoginException() {
            // Compares the message with the localised re-login text; false when there is no error,
            // message or context.
            Context context = getContext();
            return jsonAnswerException != null && jsonAnswerException.getMessage() != null
                    && context != null
                    && jsonAnswerException.getMessage().equals(context.getString(R.string.please_relogin));
        }

        @Override
        protected Context getContext() {
            // The fragment's activity is used as context, so the value is null once the fragment
            // is detached.
            return FormFragment.this.getActivity();
        }

        @Override
        protected void onPostErrorChecked(ArrayList<FormItem> items) {
            formIsLoading = false;
            time = System.nanoTime() - time;
            if (getActivity() != null) {
                progressBar.setVisibility(View.GONE);
                updateAddMenuState();
                if (exceptionOccured()) {
                    handleException();
                } else {
                    initUI(items);
                }
            }
        }

        @Override
        protected void onCancelled() {
            formIsLoading = false;
            super.onCancelled();
        }

        private boolean exceptionOccured() {
            return jsonAnswerException != null;
        }

        private void handleException() {
            // A lock error shows the break-lock dialog now when started, otherwise it waits for
            // onResume. Any other error shows an alert with the message and closes the form.
            if (isLocked()) {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    BreakLockDialog.show(jsonAnswerException, getFragmentManager());
                } else {
                    showBreakLockOnResume = jsonAnswerException;
                }
            } else {
                new AlertDialog.Builder(FormFragment.this.getActivity())
                        .setTitle(FormFragment.this.getActivity().getTitle())
                        .setMessage(jsonAnswerException.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                popForm();
            }
        }

        private boolean isLocked() {
            // A lock is reported by the error code "lockedbyuser".
            return jsonAnswerException != null && "lockedbyuser".equals(jsonAnswerException.getCode());
        }
    }

    /**
     * Appends the restore-favourites action only when the parser provides one; logicalActions must
     * already be set by parseLogic.
     */
    private void restoreFavorites(ArrayList<FormItem> items, JsonFormParser jsonParser) {
        LogicalAction restoreFavoriteAction = LinkFormDataParserKt.parseRestoreFavoritesAction(this, items, jsonParser);
        if (restoreFavoriteAction != null) {
            logicalActions.add(restoreFavoriteAction);
        }
    }
}
