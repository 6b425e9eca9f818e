/*
 * Saves forms and items for offline use. It loads each form through a FormFragment and writes the
 * results to the local Cupboard database: the item, its transition forms, the dependency lists of
 * master fields, the selection lists of searchable fields, and file attachments. saveItem is the
 * main path; it writes the OfflineItem, saves each transition through saveForm, refreshes
 * attachments, and tracks progress in the item's sync state. A SavedDependencies set passed down
 * through these calls makes each table, project and field key trigger at most one network fetch,
 * even across parallel tasks. saveItems runs one background task per item and reports shared
 * progress in a single notification.
 */
package com.fenmemex.mobilecore.form;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.NotificationUtils;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.JsonAnswerException;
import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.client.JsonStateFormParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.client.RetryableAsyncTask;
import com.fenmemex.mobilecore.client.StringUtil;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.client.UrlParser;
import com.fenmemex.mobilecore.form.containers.Container;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.SelectionField;
import com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue;
import com.fenmemex.mobilecore.homescreen.ItemElement;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineItem;
import com.fenmemex.mobilecore.offline.db.OfflineTransition;
import com.fenmemex.mobilecore.offline.db.PendingForm;
import com.fenmemex.mobilecore.offline.db.PossibleDependency;
import com.fenmemex.mobilecore.offline.db.SavedAttachmentFile;
import com.fenmemex.mobilecore.offline.db.SearchableSelections;
import com.fenmemex.mobilecore.offline.sync.SyncUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Static methods do the saving; an instance only holds the progress counters of one saveItems run.
 */
public class FormSaver {

    public static final String TAG = "FormSaver";

    /**
     * Key of a fetched dependency or selection list. Equality needs all three ids to match, while
     * the hash only sums them, so (1,2,3) and (3,2,1) share a hash but are still unequal.
     */
    private static class Dependency {
        final long tableId;
        final long projectId;
        final long fieldId;

        public Dependency(long tableId, long projectId, long fieldId) {
            this.tableId = tableId;
            this.projectId = projectId;
            this.fieldId = fieldId;
        }

        @Override
        public int hashCode() {
            return (int) (tableId + projectId + fieldId);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Dependency) {
                Dependency other = (Dependency) o;
                return other.tableId == tableId &&
                        other.projectId == projectId &&
                        other.fieldId == fieldId;
            } else {
                return false;
            }
        }
    }

    /**
     * Record of the keys already fetched during one run, shared by saveForm, saveItem and the
     * parallel saveItems tasks; each lookup scans the whole list.
     */
    public static class SavedDependencies {
        List<Dependency> list = Collections.synchronizedList(new ArrayList<Dependency>());

        public void add(long tableId, long projectId, long fieldId) {
            list.add(new Dependency(tableId, projectId, fieldId));
        }

        public boolean contains(long tableId, long projectId, long fieldId) {
            return list.contains(new Dependency(tableId, projectId, fieldId));
        }

        /**
         * Records the key and tells whether it was new. Check and add are one step, since parallel
         * saveItems tasks share one set.
         */
        public synchronized boolean addIfAbsent(long tableId, long projectId, long fieldId) {
            if (contains(tableId, projectId, fieldId)) return false;
            add(tableId, projectId, fieldId);
            return true;
        }
    }


    /**
     * Stores a transition form for offline use.
     *
     * @param fragment Form fragment holding the form to save
     * @param json list json stored with the transition
     * @param offlineItem item the transition belongs to, or null
     * @return true if the form was saved
     */
    public static boolean saveForm(FormFragment fragment, String json, OfflineItem offlineItem) {
        // A fresh set means every dependency and searchable list of this form is fetched again.
        return saveForm(fragment, json, offlineItem, new SavedDependencies());
    }

    /**
     * Stores a transition form for offline use.
     *
     * @param fragment Form fragment holding the form to save
     * @param json list json stored with the transition
     * @param offlineItem item the transition belongs to, or null
     * @param savedDependencies set of saved dependencies and searchables
     * @return true if the form was saved
     */
    public static boolean saveForm(FormFragment fragment, String json, OfflineItem offlineItem, SavedDependencies savedDependencies) {
        Bundle bundle = fragment.getArguments();
        boolean saved = false;
        // Forces an online load tagged with &mobileOffline=1; storedUrl removes the marker again
        // so the lookup key does not contain it.
        bundle.putBoolean("offline", false);
        bundle.putString("appendURL", "&mobileOffline=1");
        fragment.setArguments(bundle);
        long time = System.nanoTime();
        String url = fragment.getUrl();
        NetInteract netInteract = NetInteract.getInstance();
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        try {
            // attachments are not reloaded while the form is being saved
            fragment.setAttachmentManager(new AttachmentManager(fragment.getFormInfo()){
                @Override
                public void reload(JsonFormParser fromParser) {}
            });

            ArrayList<FormItem> items = fragment.getFormItems();
            String storedForm = fragment.getJsonFormParser().getLastParsedString();
            // An oversized form is only logged and is still stored.
            if (storedForm.length() > 1024*1024) {
                Log.d(TAG, "storedForm is larger then 1 Mb (length is " + storedForm.length() + ")");
            }
            // storing both form's url and json
            String storedUrl = url.replace("&mobileOffline=1", "");
            // Replaces a zero project id with the fragment's project id, e.g.
            // "...&projectId=0&tableId=5" with projectId 12 becomes "...&projectId=12&tableId=5".
            storedUrl = storedUrl.replace("&projectId=0&", "&projectId=" + fragment.projectId + "&");
            // the quick link id is kept as part of the stored url
            int quickLinkId = bundle.getInt("quickLinkId");
            if (quickLinkId != 0) {
                // e.g. quickLinkId 7 gives "...#quickLinkId=7", so the same form reached through
                // different quick links gets separate rows.
                storedUrl += "#quickLinkId=" + quickLinkId;
            }
            // An existing row keeps its id and only gets the new form JSON; a new row is bound to
            // offlineItem, which is null for standalone saves, and to the transition id.
            OfflineTransition offlineTransition = OfflineTransition.findByUrlWithoutFormJson(db, storedUrl);
            if (offlineTransition == null) {
                offlineTransition = new OfflineTransition(storedUrl, storedForm, offlineItem, fragment.getTransId());
            } else {
                offlineTransition.storedFormJson = storedForm;
            }
            offlineTransition.listJson = json;
            // Allowed actions are written only for submit forms that have them; on a reused row,
            // values from an earlier save otherwise remain.
            if (fragment.getJsonFormParser().isSubmit() && fragment.getJsonFormParser().hasAllowedActions()) {
                offlineTransition.allowedActionsUrl = UrlConstructor.getActionsUrl(fragment.getProjectId(), fragment.getTableId(), fragment.getRecordId());
                offlineTransition.allowedActions = fragment.getJsonFormParser().getAllowedActionsString();
            }
            // The transition row is written before dependencies and selections; neither of those
            // methods declares JsonAnswerException, so once this put succeeds the method reports
            // success unless an unchecked exception escapes.
            CupboardFactory.cupboard().withDatabase(db).put(offlineTransition);
            saveDependencies(fragment, savedDependencies, netInteract, db, items);
            saveSelections(fragment, savedDependencies, netInteract, db, items);
            saved = true;
        } catch (JsonAnswerException e) {
            Log.e(TAG, "saveForm", e);
        }
        time = System.nanoTime() - time;
        // Conversion truncates, so 1.9 s is logged as 1 s.
        long seconds = TimeUnit.SECONDS.convert(time, TimeUnit.NANOSECONDS);
        Log.i(TAG, "Saved form " + seconds + " s");
        return saved;
    }

    /**
     * Fetches possible dependencies for each master field of the form. The key is recorded before
     * the fetch, so a master shared by several transitions or items is fetched once per set.
     */
    protected static void saveDependencies(FormFragment fragment, SavedDependencies savedDependencies, NetInteract netInteract, SQLiteDatabase db, ArrayList<FormItem> items) {
        long tableId = fragment.getTableId();
        long projectId = fragment.getProjectId();
        ArrayList<FormItem> masters = findMastersToSave(fragment, items);
        for (FormItem FormItem : masters) {
            Field master = (Field) FormItem;
            int masterFieldId = master.getFieldId();
            if (savedDependencies.addIfAbsent(tableId, projectId, masterFieldId)) {
                Log.d("master", "name " + FormItem.getName());
                storePossibleDependencies(fragment, netInteract, db, masterFieldId);
            }
        }
    }

    /**
     * Stores full selection lists for searchable fields, but only when
     * StringUtil.isSupportedVersion accepts the stored server version against "11.04"; a missing
     * preference is passed as an empty string.
     */
    protected static void saveSelections(FormFragment fragment, SavedDependencies savedDependencies, NetInteract netInteract, SQLiteDatabase db, ArrayList<FormItem> items) {
        String serverVersion = PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext()).getString("server_version", "");
        boolean supportedVersion = StringUtil.isSupportedVersion(serverVersion, "11.04");
        if (supportedVersion) {
            long tableId = fragment.getTableId();
            long projectId = fragment.getProjectId();
            ArrayList<FormItem> searchables = findSearchableToSave(items);
            for (FormItem formItem : searchables) {
                int selectionFieldId = ((Field) formItem).getFieldId();
                // Uses the same key set as saveDependencies, which runs first in saveForm, so a
                // field already recorded there is not stored again here.
                if (savedDependencies.addIfAbsent(tableId, projectId, selectionFieldId)) {
                    Log.d("searchable", "name " + formItem.getName());
                    storeSearchable(fragment, netInteract, db, (SelectionField) formItem);
                }
            }
        }
    }

    protected static ArrayList<FormItem> findSearchableToSave(ArrayList<FormItem> items) {
        return Container.findSearchableNonMasterFields(items);
    }

    /**
     * Returns the form's master fields plus the masters of searchable selection fields that have
     * one, without duplicates. Example: master A and searchable B whose master is C give [A, C];
     * if B's master were A, the result stays [A].
     */
    protected static ArrayList<FormItem> findMastersToSave(final FormFragment fragment, ArrayList<FormItem> items) {
        ArrayList<FormItem> masterFields = Container.findMasterFields(items);
        ArrayList<FormItem> searchableFields = Container.findFormItems(items, new Container.SearchCondition() {
            public boolean match(FormItem formItem) {
                if (formItem instanceof SelectionField) {
                    SelectionField selectionField = (SelectionField) formItem;
                    return selectionField.isSearchable() && selectionField.hasMaster();
                }
                return false;
            }
        });
        for (FormItem formItem : searchableFields) {
            Field masterField = fragment.findFieldById(((SelectionField) formItem).getMasterFieldId());
            if (!masterFields.contains(masterField)) {
                masterFields.add(masterField);
            }
        }
        return masterFields;
    }

    /**
     * Requests getallpossibledependencies for one field of this table and project, using SSO
     * authentication, and stores the raw response text. The existing row is looked up first and
     * its _id reused, so the put replaces that row instead of adding a second one. The request
     * runs on the calling thread.
     */
    private static void storePossibleDependencies(FormFragment fragment, NetInteract netInteract, SQLiteDatabase db, int fId) {
        RequestParams params = NetInteract.getInitialJsonPageParams()
                .setParameter("command", "getallpossibledependencies")
                .setParameter("fieldid", fId)
                .setParameter("tableid", fragment.getTableId())
                .setParameter("projectid", fragment.getProjectId());

        PossibleDependency possibleDependency = PossibleDependency.find(fId, fragment.getTableId(), fragment.getProjectId());
        String response = netInteract.requestTmtrackText(params, NetInteract.AuthType.SSO);
        PossibleDependency nextPossibleDependency = new PossibleDependency(fId, fragment.getTableId(), fragment.getProjectId(), response);
        if (possibleDependency != null) {
            nextPossibleDependency._id = possibleDependency._id;
        }
        CupboardFactory.cupboard().withDatabase(db).put(nextPossibleDependency);
    }

    private static void storeSearchable(FormFragment fragment, NetInteract netInteract, SQLiteDatabase db, SelectionField selectionField) {
        // Requests the first page (0) of the field's selections with up to 10000 items, then
        // stores the raw response over any earlier row for the same field, table and project by
        // reusing its _id.
        RequestParams params = selectionField.getSelectionsParams(fragment, 0)
                        .setParameter("maxitems", 10000);
        SearchableSelections searchableSelections = SearchableSelections.find(selectionField.getFieldId(), fragment.getTableId(), fragment.getProjectId());
        String response = netInteract.requestTmtrackText(params, NetInteract.AuthType.SSO);
        SearchableSelections nextSearchableSelections = new SearchableSelections(selectionField.getFieldId(), fragment.getTableId(), fragment.getProjectId(), response);
        if (searchableSelections != null) {
            nextSearchableSelections._id = searchableSelections._id;
        }
        CupboardFactory.cupboard().withDatabase(db).put(nextSearchableSelections);
    }

    /**
     * Refreshes an item based on the given item's ids.
     *
     * @param offlineItem item to refresh
     */
    public static void refreshItem(final OfflineItem offlineItem) {
        // Uses a fresh set, so all dependencies and searchables of the item are fetched again.
        refreshItem(offlineItem, new SavedDependencies());
    }

    /**
     * Refreshes an item based on the given item's ids.
     *
     * @param offlineItem item to refresh
     * @param savedDependencies set of saved dependencies and searchables
     */
    public static void refreshItem(final OfflineItem offlineItem, final SavedDependencies savedDependencies) {
        // The ids are narrowed from long to int for the ItemElement.
        final ItemElement itemElement = new ItemElement(offlineItem.title, 0);
        itemElement.setProjectId((int) offlineItem.projectId);
        itemElement.setTableId((int) offlineItem.tableId);
        itemElement.setRecordId((int) offlineItem.recId);

        // On the main thread the save is queued in the background and this method returns before
        // it finishes; on any other thread it runs inline.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // keep network work off the main thread
            RetryableAsyncTask.safeParallelExecute(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    saveItem(itemElement, savedDependencies);
                    return null;
                }
            });
        } else {
            saveItem(itemElement, savedDependencies);
        }
    }

    private static FieldValue findFieldValue(String inputName, ArrayList<FormItem> formItems) {
        // Returns null when no item has that name or the item is not a Field.
        FormItem formItem = Container.getFormItem(inputName, formItems);
        if (formItem != null && formItem instanceof Field) {
            Field idField = (Field) formItem;
            return idField.getValue();
        }
        return null;
    }

    /**
     * Refresh an item based on the given url.
     *
     * @param strUrl url to refresh
     * @param title item's title
     * @return true if the item was saved, false if something went wrong
     */
    public static boolean saveItem(String strUrl, String title) {
        // Resolves the URL to a fragment; a null or non-form fragment returns false without
        // touching the database.
        UrlParser urlParser = UrlParser.process( strUrl );
        Fragment fragment = urlParser.getFragment();
        if (fragment != null && fragment instanceof FormFragment) {
            return saveItem((FormFragment) fragment, title, new SavedDependencies());
        }
        return false;
    }

    /**
     * Refresh an item based on the given item element.
     *
     * @param itemElement item to refresh
     * @param savedDependencies set of saved dependencies and searchables
     * @return true if the item was saved, false if something went wrong
     */
    public static boolean saveItem(ItemElement itemElement, SavedDependencies savedDependencies) {
        // The cast throws ClassCastException if prepareFragment does not return a FormFragment.
        FormFragment formFragment = (FormFragment) itemElement.prepareFragment();
        return saveItem(formFragment, itemElement.getName(), savedDependencies);
    }

    /**
     * Refresh an item based on the given form.
     *
     * @param fragment form to refresh
     * @param title item's title
     * @param savedDependencies set of saved dependencies and searchables
     * @return true if the item was saved, false if something went wrong
     */
    public static boolean saveItem(FormFragment fragment, String title, SavedDependencies savedDependencies) {
        // The title only feeds log lines; the stored title comes from the fragment.
        if(title == null) {
            title = "";
        }
        Log.d(TAG, "Saving item " + title);

        long time = System.nanoTime();
        Bundle bundle = fragment.getArguments();
        // Forces an online load so the stored copy is refreshed from the server.
        bundle.putBoolean("offline", false);
        fragment.setArguments(bundle);
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        String url = fragment.getUrl();
        // Items are identified by the fragment's URL; with no stored row, the previous state is
        // taken as WAITING.
        OfflineItem storedItem = CupboardFactory.cupboard().withDatabase(db).query(OfflineItem.class).withSelection("url = ?",url).get();
        PendingForm.SyncState previousSyncState = PendingForm.SyncState.WAITING;
        if (storedItem != null) {
            previousSyncState = storedItem.syncState;
            // Marked IN_PROGRESS before loading, so the item shows as busy during the network
            // work.
            storedItem.updateSyncState(PendingForm.SyncState.IN_PROGRESS);
        }

        try {
            ArrayList<FormItem> items = getFormItems(fragment);
            FieldValue activeValue = findFieldValue("ACTIVEINACTIVE", items);
            boolean active = true;
            // The item is active only when the ACTIVEINACTIVE selection id is 0; e.g. id 1 marks
            // it inactive, and a missing field leaves it active.
            if (activeValue != null && activeValue instanceof SingleSelectionFieldValue) {
                SingleSelectionFieldValue singleSelectionFieldValue = (SingleSelectionFieldValue) activeValue;
                int id = singleSelectionFieldValue.getId();
                active = id == 0;
            }

            String formJson = fragment.getJsonFormParser().getLastParsedString();
            // True only for a stored item whose saved JSON has the same last-modified value as the
            // newly loaded form.
            boolean lastModifiedSame = storedItem != null && JsonFormParser.isSameLastModified(storedItem.storedFormJson, formJson);
            // A new item keeps 0 here, which the attachment check compares against.
            long storedLastUpdated = 0;
            if (storedItem != null) {
                storedLastUpdated = storedItem.lastUpdated.getTime();
            }
            if (storedItem == null) {
                storedItem = new OfflineItem(url, formJson);
            }
            storedItem.active = active;
            storedItem.title = fragment.getItemTitle(fragment.getTitleValue());
            storedItem.lastUpdated = new Date();
            storedItem.storedFormJson = formJson;

            storedItem.searchableText = fragment.getJsonFormParser().generateSearchString();
            storedItem.tableId = fragment.getTableId();
            storedItem.recId = fragment.getRecordId();
            storedItem.projectId = fragment.getProjectId();
            // The item is written before its transitions so saveForm can link them to this row.
            CupboardFactory.cupboard().withDatabase(db).put(storedItem);

            // Transitions are rebuilt when the form changed or the previous sync ended in ERROR.
            // For example, an unchanged form whose last sync failed still has its transitions
            // removed and saved again.
            if (!lastModifiedSame || previousSyncState == PendingForm.SyncState.ERROR) {
                storedItem.mailto = fragment.getAttachmentManager().getMailToString(0, 0);
                storedItem.removeTransitions(db);
                List<Transition> transitions = fragment.getJsonFormParser().getTransitions();
                for (Transition transition : transitions) {
                    // Each transition is stored with empty list JSON and this item. The first
                    // failure throws, which skips the remaining transitions and sets the item to
                    // ERROR.
                    if (!saveForm((TransitionFormFragment) transition.prepareTransition(fragment), "", storedItem, savedDependencies)){
                        throw new JsonAnswerException("", "Unable to save transition", "");
                    }
                }
            }

            boolean storeAllAttachments = PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext()).getBoolean("sync_store_all_attachments", false);
            boolean shouldUpdateAttachments = shouldUpdateAttachments(storedLastUpdated);
            // attachments are saved again only if the item changed or storing all attachments was turned on since the last update
            if (!lastModifiedSame || shouldUpdateAttachments) {
                saveAttachments(storedItem, fragment.getJsonFormParser(), storeAllAttachments);
            }
            // WAITING is restored only after every step succeeds.
            storedItem.updateSyncState( PendingForm.SyncState.WAITING );
        } catch (JsonAnswerException e) {
            Log.e("store", "refreshItem", e);
            // storedItem is null here only when loading failed for an item that was never stored.
            if (storedItem != null) {
                storedItem.updateSyncState( PendingForm.SyncState.ERROR );
            }
            return false;
        }
        time = System.nanoTime() - time;
        long seconds = TimeUnit.SECONDS.convert(time, TimeUnit.NANOSECONDS);
        long minutes = TimeUnit.MINUTES.convert(time, TimeUnit.NANOSECONDS);
        Log.d(TAG, "Saved item " + title + " " + seconds + " s (" + minutes + " minutes)");
        // The sync account is created only after a successful save.
        SyncUtils.createSyncAccount(RunningApp.getContext());
        return true;
    }

    /**
     * Checks if attachments should be saved for this item.
     * If not, then item was not changed since sync setting is set to store attachments.
     * @param storedLastUpdated timestamp of item
     * @return true if attachment should be saved
     */
    private static boolean shouldUpdateAttachments(long storedLastUpdated) {
        // True only when store-all is on and it was turned on no earlier than the item's last
        // update. Example: turned on at 1000 with the item updated at 900 gives true; with the
        // item updated at 1100 it gives false, because that update already ran with the setting
        // on.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext());
        boolean storeAllAttachments = sharedPrefs.getBoolean("sync_store_all_attachments", false);
        long storeAttachmentsTurnedOn = sharedPrefs.getLong("sync_store_attachments_turned_on", 0);
        return storeAllAttachments && storeAttachmentsTurnedOn >= storedLastUpdated;
    }

    /**
     * If required stores all item file attachments
     *
     * @param offlineItem item with attachments
     */
    public static void saveAllAttachmentsIfNeeded(OfflineItem offlineItem) {
        // A parse failure is only logged; the parser is then used with whatever state it has.
        JsonFormParser jsonFormParser = new JsonStateFormParser();
        try {
            jsonFormParser.parseForm(offlineItem.storedFormJson);
        } catch (JsonAnswerException e) {
            Log.e(TAG, "saveAllAttachmentsIfNeeded", e);
        }
        if (shouldUpdateAttachments(offlineItem.lastUpdated.getTime())) {
            // The item is marked IN_PROGRESS before all its file attachments are stored.
            offlineItem.updateSyncState(PendingForm.SyncState.IN_PROGRESS);
            saveAttachments(offlineItem, jsonFormParser, true);
        }
    }

    /**
     * Stores all required attachments
     *
     * @param jsonFormParser to parse and find attachments
     * @param item to store attachments for
     * @param storeAll all file attachments should be stored, not only already saved ones
     */
    private static void saveAttachments(OfflineItem item, JsonFormParser jsonFormParser, boolean storeAll) {
        // Saves the file attachments parsed from the form, then hands the ids saved in this pass
        // to SavedAttachmentFile.removeOutdated.
        List<? extends Attachment> attachments = jsonFormParser.parseAllFileTypeAttachments();
        List<Long> ids = saveAttachments(item, attachments, storeAll);
        SavedAttachmentFile.removeOutdated(item, ids);
    }

    /**
     * Saves attachment files
     *
     * @param item to store attachments for
     * @param attachments attachment files found for the item
     * @param storeAll all should be stored or only already exists
     * @return ids of stored attachments
     */
    private static List<Long> saveAttachments(OfflineItem item, List<? extends Attachment> attachments, boolean storeAll) {
        // Only FILE attachments are handled. Without storeAll, only attachments that already have
        // a saved record are refreshed; a null id from save is left out of the result.
        List<Long> ids = new ArrayList<>();
        for (Attachment attachment : attachments) {
            if (attachment.type == Attachment.Type.FILE && (storeAll || SavedAttachmentFile.find(attachment) != null)) {
                Long id = SavedAttachmentFile.save(item, attachment);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public static ArrayList<FormItem> getFormItems(FormFragment fragment) throws JsonAnswerException {
        return fragment.getFormItems();
    }

    /**
     * Determines if task has a pending transition or not
     *
     * @param fragment to specify the task
     * @return {@link PendingForm} of the task
     */
    public static PendingForm getPendingTransition( FormFragment fragment ) {
        // Reads the task's ids from the fragment and looks them up in the pending forms.
        int projectId = fragment.getProjectId();
        int tableId = fragment.getTableId();
        int recordId = fragment.getRecordId();
        return getPendingTransition(projectId, tableId, recordId);
    }

    public static PendingForm getPendingTransition( int projectId, int tableId, int recordId ) {
        // Ids are passed as string arguments. Only rows with a non-null body count, and get
        // returns the first match or null.
        SQLiteDatabase db = CupboardDBHelper.getReadableDBInstance();
        return CupboardFactory.cupboard().withDatabase(db)
                .query(PendingForm.class)
                .withSelection("projectId = ? AND tableId = ? AND recordId = ? AND body IS NOT NULL", "" + projectId, "" + tableId, "" + recordId)
                .get();
    }

    public static OfflineTransition getOfflineTransition(long projectId, long tableId, long recordId) {
        return OfflineTransition.find(projectId, tableId, recordId);
    }

    /**
     * Progress state of the current saveItems run; its tasks read and change these fields inside
     * the builder lock.
     */
    private int size = 0;
    private int storedQuantity = 0;
    /**
     * Start time of the run; the last finishing task replaces it with the elapsed time.
     */
    private long time = 0;
    private int notificationId;

    public void saveItems(ArrayList<ItemElement> items) {
        // Counters are reset at the start of each run, so an instance should not start a new run
        // while tasks from the previous one are still working.
        this.time = System.nanoTime();
        this.size = items.size();
        this.storedQuantity = 0;
        // a distinct id per run keeps notifications from overwriting each other
        this.notificationId = (int) TimeUnit.MILLISECONDS.convert(this.time, TimeUnit.NANOSECONDS);
        final NotificationManager notificationManager = NotificationUtils.getManager(RunningApp.getContext());
        final NotificationCompat.Builder builder = NotificationUtils.builder(RunningApp.getContext(), "channel_offline");
        builder.setContentTitle(RunningApp.getContext().getString(R.string.offline_saving_items))
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                .setProgress(size, 0, false);
        notificationManager.notify(notificationId, builder.build());

        // One set for the whole run, so a dependency shared by several items is fetched only once.
        final SavedDependencies savedDependencies = new SavedDependencies();
        for (ItemElement item : items) {
            storeItemAsync(item, builder, savedDependencies);
        }
    }

    /**
     * Runs one item save in parallel with the others. Each finished save, successful or not,
     * increments the shared counter, and the last one switches the notification to its done state.
     */
    void storeItemAsync(final ItemElement item, final NotificationCompat.Builder builder, final SavedDependencies savedDependencies) {
        RetryableAsyncTask.safeParallelExecute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = FormSaver.saveItem(item, savedDependencies);
                // The counter and the builder are shared by all tasks of the run, so the update
                // and notify happen under one lock and no count is lost.
                synchronized (builder) {
                    storedQuantity++;
                    Log.d(TAG, storedQuantity + "/" + size + " items saved");
                    builder.setProgress(size, storedQuantity, false);
                    // Only the task that brings the count up to size gets here; it turns the
                    // progress into elapsed time and marks the notification as done.
                    if (storedQuantity >= size) {
                        time = System.nanoTime() - time;
                        long seconds = TimeUnit.SECONDS.convert(time, TimeUnit.NANOSECONDS);
                        long minutes = TimeUnit.MINUTES.convert(time, TimeUnit.NANOSECONDS);
                        Log.d(TAG, "DONE " + seconds + " s(" + minutes + " minutes)");
                        builder.setContentTitle("Done saving items").setSmallIcon(R.drawable.ic_check).setProgress(0, 0, false);
                    }
                    NotificationManager notificationManager = (NotificationManager) RunningApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, builder.build());
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // Runs on the main thread after the background save, with a success or failure
                // message per item.
                Toast.makeText(RunningApp.getContext(), (saved ? "Saved " : "Failed ") + item.getName(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores current fragment
     *
     * @param fragment for the form
     * @param originalJson list json stored with a transition form
     * @param name item name shown in the messages
     */
    public static void saveFormAsync(final FormFragment fragment, final String originalJson, final String name) {
        // Transition forms are saved by themselves with no owning item; state forms are saved as
        // whole items with a fresh set; any other fragment fails. The item name is formatted into
        // the saved or failed message.
        RetryableAsyncTask.safeParallelExecute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                Toast.makeText(RunningApp.getContext(), R.string.offline_submit_storing, Toast.LENGTH_LONG).show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                if (fragment instanceof TransitionFormFragment) {
                    return saveForm(fragment, originalJson, null);
                } else if (fragment instanceof StateFormFragment) {
                    return saveItem(fragment, name, new SavedDependencies());
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                Context context = RunningApp.getContext();
                Resources resources = context.getResources();
                String saveMessage = saved
                        ? String.format(resources.getString(R.string.offline_submit_saved), name)
                        : String.format(resources.getString(R.string.offline_submit_failed_to_save), name);
                Toast.makeText(context, saveMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
