/*
 * Turns server JSON answers into form model objects, and turns edited values back into JSON to
 * send. parseForm stores the metadata, item values, form logic, timeline, transitions and state
 * history in fields, then walks formdata recursively to build fields, containers, controls and
 * embedded reports, noting along the way which items must be hidden. parseLogic, getTransitions,
 * parseNotes, parseAttachments, getField and generateSearchString then read that stored state, so
 * they depend on an earlier parseForm (or addTimeline for the timeline). prepareSubmitJSON goes
 * the other way: it collects container values, converts them with valueToJson and wraps them with
 * ids taken from the request and item data. The static helpers parse standalone answers without
 * touching instance state.
 */
package com.fenmemex.mobilecore.client;

import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.AutoAssignManager;
import com.fenmemex.mobilecore.form.FieldAttachment;
import com.fenmemex.mobilecore.form.FieldSelectionsInitializer;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.JournalNote;
import com.fenmemex.mobilecore.form.Note;
import com.fenmemex.mobilecore.form.Transition;
import com.fenmemex.mobilecore.form.UnknownFormItem;
import com.fenmemex.mobilecore.form.containers.AttachmentContainer;
import com.fenmemex.mobilecore.form.containers.Container;
import com.fenmemex.mobilecore.form.containers.Expandable;
import com.fenmemex.mobilecore.form.containers.GroupBox;
import com.fenmemex.mobilecore.form.containers.HistoryContainer;
import com.fenmemex.mobilecore.form.containers.NotesContainer;
import com.fenmemex.mobilecore.form.containers.PanelContainer;
import com.fenmemex.mobilecore.form.containers.TabContainer;
import com.fenmemex.mobilecore.form.containers.TabHostContainer;
import com.fenmemex.mobilecore.form.controls.AddFileBehaviour;
import com.fenmemex.mobilecore.form.controls.AddNoteBehaviour;
import com.fenmemex.mobilecore.form.controls.AddURLBehaviour;
import com.fenmemex.mobilecore.form.controls.Behaviour;
import com.fenmemex.mobilecore.form.controls.ButtonControl;
import com.fenmemex.mobilecore.form.controls.CancelBehaviour;
import com.fenmemex.mobilecore.form.controls.ClickableControl;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.controls.EditBoxControl;
import com.fenmemex.mobilecore.form.controls.ImageControl;
import com.fenmemex.mobilecore.form.controls.LabelControl;
import com.fenmemex.mobilecore.form.controls.LinkControl;
import com.fenmemex.mobilecore.form.controls.ListBoxControl;
import com.fenmemex.mobilecore.form.controls.MultiSelectListBox;
import com.fenmemex.mobilecore.form.controls.NoBehaviour;
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour;
import com.fenmemex.mobilecore.form.controls.PerformTransitionBehaviour;
import com.fenmemex.mobilecore.form.controls.PopupHTMLBehaviour;
import com.fenmemex.mobilecore.form.controls.ScanCodesBehaviour;
import com.fenmemex.mobilecore.form.controls.SendEmailBehaviour;
import com.fenmemex.mobilecore.form.controls.SubmitBehaviour;
import com.fenmemex.mobilecore.form.controls.UnknownBehaviour;
import com.fenmemex.mobilecore.form.controls.UnknownControl;
import com.fenmemex.mobilecore.form.fields.AttachmentField;
import com.fenmemex.mobilecore.form.fields.AttachmentFieldValue;
import com.fenmemex.mobilecore.form.fields.BaseDateTimeField;
import com.fenmemex.mobilecore.form.fields.BinaryField;
import com.fenmemex.mobilecore.form.fields.DateField;
import com.fenmemex.mobilecore.form.fields.DateTimeField;
import com.fenmemex.mobilecore.form.fields.DateTimeValue;
import com.fenmemex.mobilecore.form.fields.DurationField;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.FileField;
import com.fenmemex.mobilecore.form.fields.JournalField;
import com.fenmemex.mobilecore.form.fields.MasterSelectionField;
import com.fenmemex.mobilecore.form.fields.MultiSelectionField;
import com.fenmemex.mobilecore.form.fields.MultiSelectionFieldValue;
import com.fenmemex.mobilecore.form.fields.ReadOnlyField;
import com.fenmemex.mobilecore.form.fields.SelectionField;
import com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue;
import com.fenmemex.mobilecore.form.fields.SubRelationalField;
import com.fenmemex.mobilecore.form.fields.TextField;
import com.fenmemex.mobilecore.form.fields.TimeField;
import com.fenmemex.mobilecore.form.fields.UrlField;
import com.fenmemex.mobilecore.form.fields.ValueToSearch;
import com.fenmemex.mobilecore.form.logic.ConditionalStatement;
import com.fenmemex.mobilecore.form.logic.LogicalAction;
import com.fenmemex.mobilecore.form.logic.SetDescriptionAction;
import com.fenmemex.mobilecore.form.logic.Statement;
import com.fenmemex.mobilecore.form.logic.SubstitutableValue;
import com.fenmemex.mobilecore.form.logic.UnConditionalStatment;
import com.fenmemex.mobilecore.form.logic.actions.Action;
import com.fenmemex.mobilecore.form.logic.actions.ActivateTabAction;
import com.fenmemex.mobilecore.form.logic.actions.AppendErrorAction;
import com.fenmemex.mobilecore.form.logic.actions.BackColorAction;
import com.fenmemex.mobilecore.form.logic.actions.CallAction;
import com.fenmemex.mobilecore.form.logic.actions.CancelFormAction;
import com.fenmemex.mobilecore.form.logic.actions.CancelSubmitAction;
import com.fenmemex.mobilecore.form.logic.actions.ClearErrorsAction;
import com.fenmemex.mobilecore.form.logic.actions.ClearFieldValueAction;
import com.fenmemex.mobilecore.form.logic.actions.ClickButtonAction;
import com.fenmemex.mobilecore.form.logic.actions.ControlValueAction;
import com.fenmemex.mobilecore.form.logic.actions.DisplayErrorAction;
import com.fenmemex.mobilecore.form.logic.actions.EnableAction;
import com.fenmemex.mobilecore.form.logic.actions.ExpandSection;
import com.fenmemex.mobilecore.form.logic.actions.ForeColorAction;
import com.fenmemex.mobilecore.form.logic.actions.FormItemAction;
import com.fenmemex.mobilecore.form.logic.actions.HideAction;
import com.fenmemex.mobilecore.form.logic.actions.HideTabAction;
import com.fenmemex.mobilecore.form.logic.actions.MarkFieldValidationAction;
import com.fenmemex.mobilecore.form.logic.actions.MarkRequiredAction;
import com.fenmemex.mobilecore.form.logic.actions.PopUpAction;
import com.fenmemex.mobilecore.form.logic.actions.SetFieldValueAction;
import com.fenmemex.mobilecore.form.logic.actions.SetImageAction;
import com.fenmemex.mobilecore.form.logic.actions.SetLabelAction;
import com.fenmemex.mobilecore.form.logic.actions.SubmitFormAction;
import com.fenmemex.mobilecore.form.logic.actions.UnKnownAction;
import com.fenmemex.mobilecore.form.logic.actions.UnSupportedAction;
import com.fenmemex.mobilecore.form.logic.conditions.Condition;
import com.fenmemex.mobilecore.form.logic.conditions.ConstantCondition;
import com.fenmemex.mobilecore.form.logic.conditions.ControlCompare;
import com.fenmemex.mobilecore.form.logic.conditions.FieldCompare;
import com.fenmemex.mobilecore.form.logic.conditions.FieldRuleCondition;
import com.fenmemex.mobilecore.form.logic.conditions.IsEmpty;
import com.fenmemex.mobilecore.form.logic.conditions.IsEnabled;
import com.fenmemex.mobilecore.form.logic.conditions.IsExpanded;
import com.fenmemex.mobilecore.form.logic.conditions.IsReadOnly;
import com.fenmemex.mobilecore.form.logic.conditions.IsTabActivatedCondition;
import com.fenmemex.mobilecore.form.logic.conditions.IsTabVisibleCondition;
import com.fenmemex.mobilecore.form.logic.conditions.IsVisibleCondition;
import com.fenmemex.mobilecore.form.logic.conditions.MatchRegExp;
import com.fenmemex.mobilecore.form.logic.conditions.Not;
import com.fenmemex.mobilecore.form.logic.conditions.TimePortionCompare;
import com.fenmemex.mobilecore.form.logic.conditions.TwoFieldsCompare;
import com.fenmemex.mobilecore.form.logic.conditions.UnKnownCondition;
import com.fenmemex.mobilecore.form.logic.events.LogicEvent;
import com.fenmemex.mobilecore.form.logic.events.OnCallEvent;
import com.fenmemex.mobilecore.form.logic.events.OnControlClickEvent;
import com.fenmemex.mobilecore.form.logic.events.OnExpandEvent;
import com.fenmemex.mobilecore.form.logic.events.OnFocusEvent;
import com.fenmemex.mobilecore.form.logic.events.OnPageLoad;
import com.fenmemex.mobilecore.form.logic.events.OnPageSubmit;
import com.fenmemex.mobilecore.form.logic.events.OnTabActivated;
import com.fenmemex.mobilecore.form.logic.events.OnValueChangeEvent;
import com.fenmemex.mobilecore.form.logic.events.UnKnownEvent;
import com.fenmemex.mobilecore.homescreen.ItemElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFormParser {

	/**
	 * Separator appended after every non-empty piece by appendSearchResult; generateSearchString
	 * also puts one in front of the item-value block.
	 */
	public static final String SEARCH_PARTS_DIVIDER = "\n";
	/**
	 * Keys of the generated credential values; addAuthDataIfNeeded moves them to the front of a
	 * submit, and GENERATED_FIELDS lets restoreValue rebuild them even though they have no
	 * metadata.
	 */
	private static final String AUTH_USER = "authUser";
	private static final String AUTH_PASSWORD = "authPassword";

	/**
	 * Field values of the current item keyed by dbname, taken from results.item by initItemData;
	 * null until a form is parsed.
	 */
	private JSONObject itemData;
	/**
	 * Field definitions (id, dbname, name, type, selections, flags) that every field-building and
	 * lookup method searches linearly.
	 */
	private JSONArray metadata;
	/**
	 * Raw logic entries turned into LogicalActions by parseLogic; null when the results have no
	 * formlogic.
	 */
	private JSONArray formlogic;
	/**
	 * Timeline entries (notes, files, links, items, journal entries) read by the attachment,
	 * journal and search methods; addTimeline can replace it.
	 */
	private JSONArray timeline;
	/**
	 * Transition definitions used by getTransitions and by updateTransition, which checks button
	 * transitions against this list.
	 */
	private JSONArray transitions;
	/**
	 * Raw state history used to fill a StateChangeHistory panel; it must be set before formdata is
	 * parsed.
	 */
	private JSONArray statehistory;

	/**
	 * Any form item with one of these names is added to itemNamesToHide, so the hide action built
	 * for page load hides it even when the server shows it.
	 */
	private static final List<String> NAMES_TO_IGNORE = Arrays.asList("MySideBar",
			"MyHeader", "ShadowPanel_FormEdge", "UrgencyLabel", "ImpactLabel", "PriorityLabel", "StateImage",
			"HorizontalLine", "JumpsGoHere");

	/**
	 * formdata types dispatched to getControl; every one of them is handled there.
	 */
	private static final List<String> CONTROL_TYPES = Arrays.asList("editbox", "listbox", "label", "link",
			"button", "image");

	/**
	 * formdata types dispatched to getContainer; a Panel becomes a container only when it has
	 * children, fields or a flavor, and otherwise it is dropped.
	 */
	private static final List<String> CONTAINER_TYPES = Arrays.asList("Expandable", "GroupBox", "Panel",
			"TabContainer", "TabControl", "Tab");

	/**
	 * Widget types shown as a LinkControl that opens the widget's url.
	 */
	private static final List<String> EMBEDED_REPORTS_TYPES = Arrays.asList("EmbeddedReportWidget",
			"RelationalGridWidget", "WebPageWidget");

	/**
	 * Metadata field types built by getSelectionField; binary is included so that two-choice
	 * binaries become BinaryField there.
	 */
	private static final List<String> SELECTION_TYPES = Arrays.asList("selection", "relational",
			"subrelational", "multirelational", "state", "folder", "user",
			"project", "multiselection", "multigroup", "multiusergroup", "binary");

	/**
	 * Field names that restoreValue accepts without metadata and returns as plain text values.
	 */
	private static final List<String> GENERATED_FIELDS = Arrays.asList(AUTH_USER, AUTH_PASSWORD, "!newnote");

	/**
	 * The actions object from the results; parseAllowedActions and parseAllowedActionsFromViewItem
	 * can replace it, and null means no actions are known.
	 */
	private JSONObject allowedActions = null;
	/**
	 * Decided from the first formdata entry only, at the end of parseForm.
	 */
	private boolean isMobileOptionPresent = false;
	/**
	 * The request part of the answer; it supplies projectId, tableId, transId, the recordId
	 * fallback and the supportsMobile flag, and parseNextForm writes the new transId into it.
	 */
	private JSONObject request;

	private String lastParsedString = null;

	/**
	 * Holds FormItem objects despite its name; it is cleared at the start of each parse, filled by
	 * parseFormItem and turned into a page-load hide action by parseLogic, so parseLogic must run
	 * after parseForm.
	 */
	private List<FormItem> itemNamesToHide = new ArrayList<FormItem>();

	/**
	 * Optional source of selection values that metadata does not list; when it is null,
	 * getSingleSelectionValueById logs an error and falls back to an id-only value.
	 */
	private FieldSelectionsInitializer fieldSelectionsInitializer = null;

	/**
	 * A null answer or missing results give an empty list. A malformed answer, or one without a
	 * top-level request object, is logged and rethrown as JsonAnswerException. The raw text and
	 * request are stored before the results are checked.
	 */
	public ArrayList<FormItem> parseForm(String jsonAnswer) throws JsonAnswerException {
		if (jsonAnswer == null) return new ArrayList<FormItem>();
		try {
			lastParsedString = jsonAnswer;
			request = new JSONObject(jsonAnswer).getJSONObject("request");
			JSONObject root = JsonParser.getResults(jsonAnswer);
			if (root == null) return new ArrayList<FormItem>();
			return parseForm(root);
		} catch (JSONException e) {
			Log.e("JsonParser", "parseForm", e);
			throw new JsonAnswerException("Unexpected response", "Unable to build form", e.getMessage());
		}
	}

	/**
	 * Also used by parseNextForm on a nextTransition object. metadata and formdata are required
	 * and the rest are optional. Every stored array is assigned before the formdata loop because
	 * field building reads metadata and itemData, getContainer reads statehistory and getBehaviour
	 * reads transitions.
	 */
	protected ArrayList<FormItem> parseForm(JSONObject results) throws JSONException {
		ArrayList<FormItem> items = new ArrayList<FormItem>();
		// Clearing first keeps hide entries from an earlier form out of the next hardcoded hide
		// action.
		itemNamesToHide.clear();

		metadata = results.getJSONArray("metadata");
		// Overridable hook; by default it requires an item object and throws when it is absent.
		itemData = initItemData(results);
		allowedActions = results.optJSONObject("actions");

		// optJSONArray leaves null when the key is absent, so the timeline-based parsers return
		// empty results for this form.
		timeline = results.optJSONArray("timeline");

		if (results.has("formlogic")) {
			formlogic = results.getJSONArray("formlogic");
		} else {
			formlogic = null;
			Log.e("logic", "no formlogic");
		}
		if (results.has("transitions")) {
			transitions = results.getJSONArray("transitions");
		} else {
			transitions = null;
		}
		if (results.has("statehistory")) {
			statehistory = results.getJSONArray("statehistory");
		} else {
			statehistory = null;
		}
		JSONArray formdata = results.getJSONArray("formdata");

		// Null results are skipped, for example a Panel with no content or a non-string,
		// non-object entry.
		for (int i = 0; i < formdata.length(); i++) {
			Object object = formdata.get(i);
			FormItem model = parseFormItem(object);
			if (model != null) {
				items.add(model);
			}
		}

		// Only the first entry is checked; if it is a plain string field name, the flag is false
		// even when later entries carry mobileOption.
		if (formdata.length() > 0) {
			Object object = formdata.get(0);
			isMobileOptionPresent = object instanceof JSONObject && ((JSONObject)object).has("mobileOption");
		}
		return items;
	}

	/**
	 * False when no request was parsed or when the flag is absent or false.
	 */
	public boolean supportsMobile() {
		return request != null && request.optBoolean("supportsMobile", false);
	}

	/**
	 * Unlike supportsMobile, this reports only whether the key exists; isOldSBM uses its negation.
	 */
	public boolean hasSupportsMobileFlag() {
		return request != null && request.has("supportsMobile");
	}

	/**
	 * Subclasses can take the item values from somewhere else in the results.
	 */
	protected JSONObject initItemData(JSONObject results) throws JSONException {
		return results.getJSONObject("item");
	}

	/**
	 * A string is treated as a field dbname. An object is dispatched on its type, and the type
	 * lists share no entries, so at most one builder runs. A "field" entry whose dbname is not in
	 * metadata, or any unlisted type, becomes an UnknownFormItem. A Panel that getContainer
	 * declines, and any value that is neither a string nor an object, yields null.
	 */
	private FormItem parseFormItem(Object object) throws JSONException {
		FormItem model = null;
		if (object instanceof String) {
			model = getField((String) object);
		}

		if (object instanceof JSONObject) {
			JSONObject jobject = (JSONObject) object;
			String type = jobject.getString("type");
			// optString yields an empty string when the key is absent, so the check below passes
			// and parseShowOption maps a missing option to NONE.
			String mobileOption = jobject.optString("mobileOption");

			if (type.equals("field")) {
				model = getField(jobject.getString("name"));
				if (model != null && jobject.has("customLabel")) {
					// customLabel replaces the field's display name from metadata, but only for
					// fields placed by an object entry.
					model.setDisplay(jobject.getString("customLabel"));
				}
			}

			if (CONTAINER_TYPES.contains(type)) {
				model = getContainer(jobject, type);
			}

			if (CONTROL_TYPES.contains(type)) {
				model = getControl(jobject, type);
			}

			if (EMBEDED_REPORTS_TYPES.contains(type)) {
				model = getEmbeddedReport(jobject, type);
			}

			// For example, type "Chart" named "c1" becomes UnknownFormItem("c1","Chart"), while a
			// bare Panel with no children, fields or flavor is dropped.
			if (model == null && !type.equals("Panel")) {
				model = new UnknownFormItem(jobject.getString("name"), type);
			}

			if (model != null && mobileOption != null) {
				model.setShowOption(parseShowOption(mobileOption));
			}

			// An item is collected either because of its fixed name or because the server marked
			// it AlwaysHide; getHardcodedHideAction later picks a tab or a general hide action by
			// the item's class.
			if (model != null && (NAMES_TO_IGNORE.contains(model.getName())
					|| model.getShowOption() == FormItem.ShowOption.HIDE)) {
				itemNamesToHide.add(model);
			}

			// The mask reaches only text fields and edit boxes; other item kinds ignore it.
			if (model != null && jobject.has("mask")) {
				if (model instanceof TextField) {
					((TextField) model).setInputMask(jobject.getString("mask"));

				}
				if (model instanceof EditBoxControl) {
					((EditBoxControl) model).setInputMask(jobject.getString("mask"));
				}
			}

			// uuid is copied only when present, so items without it keep whatever their
			// constructor set.
			if (model != null && jobject.has("uuid")) {
				model.setUuid(jobject.optString("uuid", null));
			}
		}
		return model;
	}

	/**
	 * Unknown or empty options, including an absent mobileOption, map to NONE.
	 */
	private static FormItem.ShowOption parseShowOption(String option) {
		if ("AlwaysShow".equals(option)) return FormItem.ShowOption.SHOW_ALWAYS;
		if ("HideInSimpleMode".equals(option)) return FormItem.ShowOption.HIDE_IN_SIMPLE_MODE;
		if ("AlwaysHide".equals(option)) return FormItem.ShowOption.HIDE;
		return FormItem.ShowOption.NONE;
	}

	/**
	 * Builds the container for the type, sets display and name, parses children recursively
	 * through parseFormItem, appends flavor sections and calls restructureItems after every item
	 * has been added.
	 */
	private Container getContainer(JSONObject object, String type) throws JSONException {

		Container container = null;

		if (type.equals("Expandable")) {
			Expandable expandable = new Expandable(type);
			// collapsedDefault defaults to false when absent.
			boolean collapsed = object.has("collapsedDefault") && object.getBoolean("collapsedDefault");
			expandable.setCollapsedDefault(collapsed);
			container = expandable;
		}

		if (type.equals("GroupBox")) {
			container = new GroupBox(type);
		}

		// A Panel with neither children nor fields nor flavor stays null here and is then dropped
		// by parseFormItem.
		if (type.equals("Panel") && (object.has("children") || object.has("fields") || object.has("flavor"))) {
			container = new PanelContainer(type);
		}

		// TabContainer and TabControl both become a tab host, while a plain Tab becomes one tab
		// page inside it.
		if (type.equals("TabContainer") || type.equals("TabControl")) {
			container = new TabHostContainer(type);
		}

		if (type.equals("Tab")) {
			container = new TabContainer(type);
		}

		if (container != null) {

			if (object.has("display")) container.setDisplay(object.getString("display"));
			if (object.has("name")) container.setName(object.getString("name"));

			JSONArray children = null;
			if (object.has("fields")) {
				children = object.getJSONArray("fields");
			}
			// When both keys exist, children is read second and replaces fields.
			if (object.has("children")) {
				children = object.getJSONArray("children");
			}
			if (children != null) {
				for (int i = 0; i < children.length(); i++) {
					Object obj = children.get(i);
					FormItem field = parseFormItem(obj);
					if (field != null) {
						container.addItem(field);
					}
				}
			}

			// Flavor sections are appended after the parsed children, so they come last in the
			// container.
			if ("Attachments".equals(object.optString("flavor"))) {
				container.addItem(new AttachmentContainer());
			}
			if ("Notes".equals(object.optString("flavor"))) {
				container.addItem(new NotesContainer());
			}

			// Without stored history the flavor adds nothing. Each entry needs state, date,
			// transition, owner.name and changer.name; a missing one throws out of parseForm.
			if ("StateChangeHistory".equals(object.optString("flavor")) && statehistory != null) {
				HistoryContainer historyContainer = new HistoryContainer();
				container.addItem(historyContainer);
				// reversed all statehistory
				for (int i = statehistory.length() - 1; i >= 0; i--) {
					JSONObject historyItemJson = statehistory.getJSONObject(i);
					HistoryContainer.HistoryItem historyItem = new HistoryContainer.HistoryItem();
					historyItem.state = historyItemJson.getString("state");
					historyItem.date = historyItemJson.getString("date");
					historyItem.transition = historyItemJson.getString("transition");
					historyItem.owner = historyItemJson.getJSONObject("owner").getString("name");
					historyItem.changer = historyItemJson.getJSONObject("changer").getString("name");
					historyContainer.add(historyItem);
				}
			}

			// Runs last so that it sees the children and any flavor sections added above.
			container.restructureItems();
		}
		return container;
	}

	/**
	 * Note entries only, in reverse timeline order.
	 */
	public List<Attachment> parseNotes() {
		return getAttachmentsFromTimeLine(Collections.singletonList("note"));
	}

	/**
	 * Walks the timeline from last to first and keeps entries whose type is listed. Notes become
	 * Note objects with content and author avatar; other entries become plain Attachments with
	 * filesize defaulting to 0. The try wraps the whole loop, so one malformed entry stops the
	 * walk and the entries collected so far are returned.
	 */
	private List<Attachment> getAttachmentsFromTimeLine(List<String> types) {
		List<Attachment> attachements = new ArrayList<>();
		if (timeline == null)
			return attachements;
		try {
			// timeline: all reversed timeline
			for (int i = timeline.length() - 1; i >= 0; i--) {
				JSONObject timelineItemJson = timeline.getJSONObject(i);
				String type = timelineItemJson.getString("type");
				if (types.contains(type)) {
					Attachment attachment;
					// id defaults to 0 when absent.
					int id = timelineItemJson.optInt("id", 0);
					if (type.equals("note")) {
						Note note = new Note(id, timelineItemJson.getString("content"));
						note.setAuthorPic(timelineItemJson.getJSONObject("author").getString("avatar"));
						attachment = note;
					} else {
						attachment = new Attachment(id);
						attachment.fileSize = timelineItemJson.optInt("filesize", 0);
					}

					attachment.title = timelineItemJson.getString("title");
					// showImage is false unless present and true.
					attachment.showImage = timelineItemJson.has("showImage") && timelineItemJson.getBoolean("showImage");
					attachment.date = timelineItemJson.getString("date");
					attachment.author = timelineItemJson.getJSONObject("author").getString("name");
					attachment.authorId = timelineItemJson.getJSONObject("author").getInt("id");
					attachment.timeStamp = timelineItemJson.getLong("timestamp");
					attachment.setUnrestricted(timelineItemJson.getBoolean("isUnrestricted"));
					attachment.setUrl(timelineItemJson.getString("url"));
					// privileges is optional, but when present it must hold both canDelete and
					// canEdit.
					if (timelineItemJson.has("privileges")) {
						attachment.setCanDelete(timelineItemJson.getJSONObject("privileges").
								getBoolean("canDelete"));
						attachment.setCanEdit(timelineItemJson.getJSONObject("privileges").
								getBoolean("canEdit"));
					}

					// Only types that passed the filter reach here, so one of these four branches
					// sets the type.
					if ("link".equals(type)) {
						attachment.setType(Attachment.Type.LINK);
					}
					if ("file".equals(type)) {
						attachment.setType(Attachment.Type.FILE);
					}
					if ("item".equals(type)) {
						attachment.setType(Attachment.Type.ITEM);
					}
					if ("note".equals(type)) {
						attachment.setType(Attachment.Type.NOTE);
					}

					attachements.add(attachment);
				}
			}
		} catch (JSONException e) {
			Log.e("JsonFormParser", "getAttachmentsFromTimeLine", e);
		}
		return attachements;
	}

	/**
	 * Groups journal entries by fieldId, in reverse timeline order, into NotesContainers named
	 * journal_notes_<fieldId>. For example, entries for fields 7, 9 and 7 give two containers,
	 * keyed 7 (two notes) and 9 (one note). As with attachments, a malformed entry stops the walk.
	 */
	public SparseArray<NotesContainer> parseJournalNotes() {
		SparseArray<NotesContainer> containers = new SparseArray<>();
		if (timeline == null)
			return containers;
		try {
			for (int i = timeline.length() - 1; i >= 0; i--) {
				JSONObject timelineItemJson = timeline.getJSONObject(i);
				String type = timelineItemJson.getString("type");
				if ("journal".equals(type)){
					JournalNote note = new JournalNote(timelineItemJson.getString("entry"));
					note.setAuthorPic(timelineItemJson.getString("avatarPath"));
					note.author =  timelineItemJson.getString("userName");
					note.authorId = timelineItemJson.getInt("userId");
					note.date =  timelineItemJson.getString("date");
					note.timeStamp = timelineItemJson.getLong("timestamp");
					note.setRenderHtml(timelineItemJson.getBoolean("renderHtml"));
					int fieldId = timelineItemJson.getInt("fieldId");
					note.setFieldId(fieldId);

					// SparseArray.get with a default returns the new container only when the key
					// is missing; the put below stores it, or stores the existing one again.
					NotesContainer container = containers.get(fieldId, new NotesContainer());
					container.setName("journal_notes_" + fieldId);
					container.add(note);
					containers.put(fieldId, container);
				}
			}
		} catch (JSONException e) {
			Log.e("JsonFormParser", "getAttachmentsFromTimeLine", e);
		}
		return containers;
	}

	/**
	 * Refreshes the allowed actions and timeline from a view-item answer. If getResults throws,
	 * the old timeline is kept; if the results lack a timeline, optJSONArray clears it to null.
	 */
	public void addTimeline(String jsonAnswer) {
		if (jsonAnswer == null)
			return;
		try {
			parseAllowedActionsFromViewItem(jsonAnswer);
			JSONObject root = JsonParser.getResults(jsonAnswer);
			if (root == null) return;
			timeline = root.optJSONArray("timeline");
		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonFormParser", "addTimeline", e);
		}
	}


	/**
	 * File, item and link entries, in reverse timeline order.
	 */
	public List<Attachment> parseAttachments() {
		return getAttachmentsFromTimeLine(Arrays.asList("file", "item", "link"));
	}

	/**
	 * Maps the id to a dbname through metadata and builds the field from the current item; an
	 * unknown id or a JSON error gives null.
	 */
	public Field getField(int id) {
		try {
			String fieldDbName = findFieldDbName(id);
			if (fieldDbName != null) return getField(fieldDbName);
		} catch (JSONException e) {
			Log.e("JsonFormParser", "fake field by id " + id, e);
		}
		return null;
	}

	/**
	 * Uses the item values from the last parseForm.
	 */
	public Field getField(String dbName) throws JSONException {
		return getFieldFromItem(dbName, itemData);
	}

	/**
	 * Prepares Field object for current form according to given field name.
	 *
	 * @param dbName database field name.
	 * @return filed object.
	 * @throws JSONException if there is an error in JSON.
	 */
	public Field getFieldFromItem(String dbName, JSONObject item) throws JSONException {

		// A dbname with no metadata entry gives null, even if the item holds a value for it.
		JSONObject metadataField = findFieldMetadata(dbName);
		Field field = null;
		if (metadataField == null)
			return null;

		field = getField(dbName, metadataField);

		// When the item lacks the key, the field is returned without a value set here.
		if (item.has(dbName)) {

			Object jsonObject = item.get(dbName);
			FieldValue fieldValue = getFieldValue(jsonObject);

			if (field != null) {

				// isSubmit is true only when the item has no transId; on other pages a journal
				// field keeps the existing text as history instead of as its editable value.
				if (field instanceof JournalField && !isSubmit()) {
					((JournalField) field).setHistoryValue(fieldValue.toString());
				} else {
					field.setValue(fieldValue);
				}

				// For any read-only field whose metadata has a format, the raw text is parsed
				// again into a DateTimeValue that replaces the value set above. Durations use the
				// duration parser and format, and other types get a format adjusted by type.
				if (field.isReadOnly() && metadataField.has("format")) {
					DateTimeValue dateTimeValue;
					String format = metadataField.getString("format");
					if (metadataField.getString("type").equals("duration")) {
						String duratioFormat = DateParser.fixDurationFormatIfNeeded(format);
						dateTimeValue = DateParser.parseDuration(fieldValue.toString(), duratioFormat);
					} else {
						String preparedFormat = DateParser.fixFormatIfNeeded(
								format, metadataField.getString("type"));
						dateTimeValue = DateParser.parse(fieldValue.toString(), preparedFormat);
					}

					field.setValue(dateTimeValue);
				}
			}
		}

		return field;
	}

	/**
	 * Collects dbnames of metadata entries marked required; no metadata gives an empty list, and a
	 * JSON error returns the names collected so far.
	 */
	public ArrayList<String> getAllRequiredFieldsNames(){
		ArrayList<String> namesWithRequireAttrs = new ArrayList<>();

		if(metadata == null){
			Log.d("JsonFormParser", "getAllRequiredFieldsNames: metadata is null");
			return namesWithRequireAttrs;
		}

		try {
			for(int i = 0; i < metadata.length(); i++) {
				JSONObject field = metadata.getJSONObject(i);
				if(field.optBoolean("required", false)) {
					namesWithRequireAttrs.add(field.getString("dbname"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return namesWithRequireAttrs;
	}

	/**
	 * Converts the item's raw value without using metadata; an absent key, no item or a JSON error
	 * gives null.
	 */
	public FieldValue getFieldValue(String dbname) {
		try {
			if(itemData != null) {
				return getFieldValue(itemData.opt(dbname));
			}
		} catch (JSONException e) {
			Log.d("JsonFormParser", "getFieldValue", e);
		}
		return null;
	}

	/**
	 * An object with none becomes an attachment value, any other object a single selection, and an
	 * array a multiselection; other non-null values become plain text. For example, 42 becomes
	 * FieldValue("42") and null stays null.
	 */
	private FieldValue getFieldValue(Object jsonObject) throws JSONException {
		FieldValue fieldValue = null;

		if (jsonObject instanceof JSONObject) {
			JSONObject value = (JSONObject) jsonObject;
			if (value.has("none")) {
				fieldValue = getAttachmentFieldValue(value);
			} else {
				fieldValue = getSingleSelectionFieldValue(value);
			}
		}
		if (jsonObject instanceof JSONArray) {
			// multiselection || multiuserselection
			fieldValue = new MultiSelectionFieldValue(getSingleSelectionFieldValues((JSONArray) jsonObject));
		}

		if (fieldValue == null && jsonObject != null) {
			fieldValue = new FieldValue(jsonObject.toString());
		}
		return fieldValue;
	}

	/**
	 * Loads the stored attachments from fileobjlist, then applies pending changes from
	 * fileobjtemplist: DELETE removes the matching entry, and any other action updates an existing
	 * entry or appends a new one. Pending entries get the current user's full name as author, a
	 * tmp flag, and edit and delete rights both taken from showeditdelete.
	 */
	private AttachmentFieldValue getAttachmentFieldValue(JSONObject value) throws JSONException {
		JSONArray fileobjlist = value.getJSONArray("fileobjlist");
		AttachmentFieldValue fieldValue = new AttachmentFieldValue();
		for (int i = 0; i < fileobjlist.length(); i++) {
			JSONObject jobj = fileobjlist.getJSONObject(i);
			FieldAttachment fieldAttachment = parseFieldAttachment(jobj);
			fieldAttachment.timeStamp = JsonParser.parseDate(jobj, "lastupdatedateInternal");
			fieldValue.add(fieldAttachment);
		}
		JSONArray addedAttachments = value.optJSONArray("fileobjtemplist");
		if(addedAttachments != null) {
			for (int i = 0; i < addedAttachments.length(); i++) {
				JSONObject jobj = addedAttachments.getJSONObject(i);
				FieldAttachment fa = parseFieldAttachment(jobj);
				fa.author = NetInteract.getInstance().getFullUserName();
				fa.setTmp(true);
				fa.setCanDelete(jobj.getBoolean("showeditdelete"));
				fa.setCanEdit(jobj.getBoolean("showeditdelete"));
				String action = jobj.optString("action");
				if ("DELETE".equals(action)) {
					fieldValue.remove(fa);
				} else {
					if (!fieldValue.updateIfExists(fa)) {
						fieldValue.add(fa);
					}
				}
			}
		}
		// none is required when the result is empty, and its text becomes the note shown instead
		// of attachments.
		if (fieldValue.isEmpty()) {
			fieldValue.setNoteText(value.getString("none"));
		}
		return fieldValue;
	}

	/**
	 * The presence of filename decides FILE versus LINK. fileobjid and label are required. adder,
	 * date, filename and sizes are optional, with size defaults of 0 bytes and an empty string.
	 */
	private FieldAttachment parseFieldAttachment(JSONObject jobj) throws JSONException {
		Attachment.Type type = jobj.has("filename") ? Attachment.Type.FILE : Attachment.Type.LINK;
		FieldAttachment fa = new FieldAttachment(jobj.getInt("fileobjid"), type);
		fa.setTitle(jobj.getString("label"));
		fa.setUrl(jobj.optString("url", ""));
		if (jobj.has("adder")) {
			JSONObject jsonObject = jobj.getJSONObject("adder");
			fa.author = jsonObject.getString("username");
			fa.authorId = jsonObject.getInt("userid");
		}
		fa.date = jobj.optString("lastupdatedate", null);
		fa.filename = jobj.optString("filename");
		fa.fileSize = jobj.optInt("filesizebytes");
		fa.setFileSizeString(jobj.optString("filesize", ""));
		return fa;
	}

	/**
	 * For every metadata field of type file whose item value is an object, parses its attachments
	 * and tags them with the field id. metadata and itemData are dereferenced directly, so a form
	 * must have been parsed first. A JSON error returns what was gathered.
	 */
	List<Attachment> getAllFileFieldAttachments() {
		List<Attachment> attachments = new ArrayList<>();
		try{
			for (int i = 0; i < metadata.length(); i++) {
				JSONObject fieldMetadata = metadata.getJSONObject(i);
				String type = fieldMetadata.optString("type");
				if ("file".equals(type)) {
					String dbName = fieldMetadata.optString("dbname");
					JSONObject fieldValueJson = itemData.optJSONObject(dbName);
					if (fieldValueJson == null) continue;
					AttachmentFieldValue attachmentFieldValue = getAttachmentFieldValue(fieldValueJson);
					attachmentFieldValue.setFieldId(fieldMetadata.optInt("id"));
					attachments.addAll(attachmentFieldValue.getAttachments());
				}
			}
		} catch (JSONException e) {
			Log.d("JsonFormParser", "getAllFiledAttachment", e);
		}

		return attachments;
	}

	/**
	 * Timeline file entries come first, followed by attachments held in file fields.
	 */
	public List<Attachment> parseAllFileTypeAttachments() {
		List<Attachment> attachments = getAttachmentsFromTimeLine(Arrays.asList("file"));
		attachments.addAll(getAllFileFieldAttachments());
		return attachments;
	}

	/**
	 * Updates a just-added attachment from the server's answer. A field attachment takes id,
	 * label, url, a non-empty filename and its size text from the first fileobjlist entry. Any
	 * other attachment takes an optional title and the path as url. If its id is still 0 and it is
	 * not a link, the id is read from the url's AttachmentID parameter, so "...?AttachmentID=15"
	 * gives id 15.
	 */
	public static void updateAddedAttachment(String jsonAnswer, Attachment attachment) {
		if (jsonAnswer == null)
			return;
		try {
			JSONObject object = new JSONObject(jsonAnswer);
			if(attachment instanceof FieldAttachment){
				JSONArray fileobjlist = object.optJSONArray("fileobjlist");
				if(fileobjlist != null && fileobjlist.length() > 0) {
					JSONObject obj = fileobjlist.getJSONObject(0);
					attachment.id = obj.getInt("fileobjid");
					attachment.title = obj.getString("label");
					attachment.setUrl(obj.getString("url"));
					String fileName = obj.optString("filename", "");
					if (!"".equals(fileName)){
						attachment.filename = fileName;
					}
					((FieldAttachment) attachment).setFileSizeString(obj.optString("filesize", ""));
				}
			} else {
				if (object.has("title")) {
					attachment.setTitle(object.optString("title"));
				}
				String url = object.optString("path");
				attachment.setUrl(url);
				if(attachment.id == 0 && url.length() > 0 && attachment.type != Attachment.Type.LINK) {
					String strId = UrlParser.getParam(attachment.getUrl(), "AttachmentID");
					if(strId != null) {
						attachment.id = Integer.parseInt(strId);
					}
				}
			}
		} catch (JSONException e) {
			Log.d("JsonFormParser", "updateAddedAttachment", e);
		}
	}

	/**
	 * Converts a raw JSON value into a field value using the field's metadata.
	 * @param field field from metadata
	 */
	private FieldValue getFieldValue(Object jsonItem, JSONObject field) throws JSONException {
		// Uses the target field's metadata to interpret a raw value. An Integer for a non-number
		// field is a selection id, an array is a list of ids, a string containing "{" is
		// substitutable, and "unknown_none," for a user field is the empty user. Other strings and
		// values become plain text, so 5 for a number field gives FieldValue("5").
		FieldValue fieldValue = null;
		if (jsonItem instanceof Integer
				&& !"number".equals(field.optString("type", ""))) {
			fieldValue = getSingleSelectionValueById((Integer) jsonItem, field);
		}
		if (jsonItem instanceof JSONArray) {
			fieldValue = getMultiSelectionValueByIds((JSONArray)jsonItem, field);
		}

		if (jsonItem instanceof String) {
			String jStr = (String) jsonItem;
			if(jStr.contains("{")) {
				fieldValue = new SubstitutableValue(jStr);
			} else if("unknown_none,".equals(jsonItem) && "user".equals(field.optString("type", ""))) {
				fieldValue = new SingleSelectionFieldValue(0, "");
			} else {
				fieldValue = new FieldValue(jStr);
			}
		} else {
			if (fieldValue == null && jsonItem != null) {
				fieldValue = new FieldValue(jsonItem.toString());
			}
		}
		return fieldValue;
	}

	/**
	 * False when no item is loaded or the flag is absent.
	 */
	public boolean getItemFlag(String flagName) {
		return itemData != null && itemData.optBoolean(flagName, false);
	}

	public void setFieldSelectionsInitializer(FieldSelectionsInitializer initializer) {
		fieldSelectionsInitializer = initializer;
	}

	/**
	 * Makes single selection from item selections which have specified id
	 * or initializes value with an id via FieldSelectionsInitializer.
	 */
	private SingleSelectionFieldValue getSingleSelectionValueById(int itemId, JSONObject field)
			throws JSONException {

		// Lookup order: the field's own selections by id, then, when that list is empty or the
		// field is searchable, the initializer, and finally an id-only value. For example, id 12
		// with selections [{id:3},{id:12,name:"High"}] gives "High"; id 99 on a non-searchable
		// field with that list gives (99,"").
		JSONArray selections = field.getJSONArray("selections");
		int len = selections.length();
		for (int i = 0; i < len; i++) {
			JSONObject selection = selections.getJSONObject(i);
			int id = selection.getInt("id");
			if (id == itemId) {
				return getSingleSelectionFieldValue(selection);
			}
		}

		if (len == 0 || field.optBoolean("isSearchable")) {
			if (fieldSelectionsInitializer != null) {
				SingleSelectionFieldValue selection =
						fieldSelectionsInitializer.findSingleSelectionValueById(itemId, field.getInt("id"));
				if (selection != null) return selection;
			} else {
				Log.e("JsonFormParser", "No FieldSelectionsInitializer in getSingleSelectionValueById");
			}
		}
		return new SingleSelectionFieldValue(itemId, "");
	}

	/**
	 * Makes multiselection from item selections which have specified ids.
	 */
	private MultiSelectionFieldValue getMultiSelectionValueByIds(JSONArray itemIds, JSONObject field)
			throws JSONException {

		// Entries that cannot be read as ints are skipped. "abc" yields -1 with default -1 but 0
		// with default 0, so it is dropped, while a real -1 yields -1 both times and is kept.
		int len = itemIds.length();
		ArrayList<FieldValue> fieldValues = new ArrayList<FieldValue>();

		for (int i = 0; i < len; i++) {
			if (itemIds.optInt(i, -1) == -1 && itemIds.optInt(i, 0) != -1) {
				Log.e("JsonFormParser", "invalid value in getMultiSelectionValueByIds: " + itemIds.opt(i));
				continue;
			}

			SingleSelectionFieldValue fieldValue = getSingleSelectionValueById(itemIds.getInt(i), field);
			fieldValues.add(fieldValue);
		}

		return new MultiSelectionFieldValue(fieldValues);
	}

	/**
	 * Null when no metadata is loaded.
	 */
	private JSONObject findFieldMetadata(String dbName) {
		return metadata == null ? null : findFieldMetadata(metadata, dbName);
	}

	/**
	 * Linear search by dbname that skips non-object entries; on duplicate dbnames the first entry
	 * wins.
	 */
	private static JSONObject findFieldMetadata(JSONArray metadata, String dbName) {
		for(int i = 0; i < metadata.length(); i++) {
			JSONObject metaItem = metadata.optJSONObject(i);
			if(metaItem != null && dbName.equals(metaItem.optString("dbname"))) {
				return metaItem;
			}
		}

		return null;
	}

	/**
	 * Null, with a log line, when no metadata entry has the id.
	 */
	private String findFieldDbName(int id) throws JSONException {
		if (metadata == null) return null;
		JSONObject field = findFieldMetadata(metadata, id);
		if (field != null) {
			return field.getString("dbname");
		} else {
			Log.e("JsonFormParser", "cant find field by id " + id);
		}

		return null;
	}

	/**
	 * Unlike the dbname search, this uses getJSONObject and getInt, so a non-object entry or one
	 * without id throws instead of being skipped.
	 */
	private static JSONObject findFieldMetadata(JSONArray metadata, int id) throws JSONException {
		for(int i = 0; i < metadata.length(); i++) {
			JSONObject metaItem = metadata.getJSONObject(i);
			if(id == metaItem.getInt("id")) {
				return metaItem;
			}
		}

		return null;
	}

	/**
	 * Creates Field object for field with given name.
	 *
	 * @param dbName name of field in database.
	 * @param field  field in JSON.
	 * @return created field for using on the form.
	 * @throws JSONException if there is an error in JSON.
	 */
	protected Field getField(String dbName, JSONObject field) throws JSONException {

		// type is required. The blocks below run in order and later matches overwrite res, so a
		// read-only date first becomes a DateField and is then replaced by a ReadOnlyField, and
		// url or file types override everything.
		String type = field.getString("type");

		Field res = null;

		if (SELECTION_TYPES.contains(type)) {
			res = getSelectionField(dbName, field, type);
		}

		if (type.equals("duration") || type.equals("date")
				|| type.equals("time") || type.equals("datetime")) {
			res = getDateTimeField(dbName, field, type);
		}

		// Besides text-like types, any field with readonly true enters here, including read-only
		// selection and date fields.
		if (type.equals("text") || type.equals("number")
				|| type.equals("summation")
				|| type.equals("journal")
				|| type.equals("memo")
				|| (field.has("readonly") && field.getBoolean("readonly"))){

			TextField tf;
			if (type.equals("journal")) {
				tf = new JournalField(dbName, field.getInt("id"),
						field.getString("name"),
						type, field.has("renderHtml") && field.getBoolean("renderHtml"))
						.setSortNewestFirst(field.optBoolean("sortNewestFirst", false));
				res = tf;
				// A journal field stays read-only unless metadata explicitly sets readonly false.
				tf.setReadOnly(field.optBoolean("readonly", true));
			} else {
				// A missing readonly key also means read-only, so only an explicit false gives an
				// editable TextField.
				if (field.optBoolean("readonly", true)) {
					tf = new ReadOnlyField(dbName,
							field.getInt("id"),
							field.getString("name"),
							type, field.has("renderHtml") && field.getBoolean("renderHtml"));
					res = tf;
				} else {
					tf = new TextField(dbName,
							field.getInt("id"),
							field.getString("name"),
							type, field.has("renderHtml") && field.getBoolean("renderHtml"));
					res = tf;
				}
			}

			if (field.has("prefix")) {
				tf.setPrefix(field.getString("prefix"));
			}
			if (field.has("suffix")) {
				tf.setSuffix(field.getString("suffix"));
			}
			if (field.has("maxLength")) {
				tf.setMaxLength(field.getInt("maxLength"));
			}
			if (field.has("password")) {
				tf.setPassword(field.getBoolean("password"));
			}

			// For numbers the length comes from precision and overrides any maxLength above:
			// absent (-2) gives 10, -1 gives 32, and any other value gives 16.
			if (type.equals("number")) {
				int precision = field.optInt("precision", -2);

				int maxLen = -2 == precision ? 10 : -1 == precision ? 32 : 16;
				tf.setMaxLength(maxLen);
			}
		}

		if (type.equals("url") || type.equals("file")) {
			res = getAttachmentField(dbName, field, type);
		}

		// An unrecognised type still gets a generic Field carrying the id, name and type.
		if (res == null) {
			res = new Field(dbName, field.getInt("id"), field.getString("name"), type);
		}

		if (field.has("helpText")) {
			res.setHelpText(field.getString("helpText"));
		}

		// required is false unless present and true.
		res.setRequired(field.has("required") && field.getBoolean("required"));

		return res;
	}

	/**
	 * Returns null for types other than url and file. readonly defaults to true here, while
	 * multi-select, append-only and require-append default to false.
	 */
	protected Field getAttachmentField(String dbName, JSONObject field, String type) throws JSONException {
		AttachmentField af = null;
		if (type.equals("url")) {
			af = new UrlField(dbName,
					field.getInt("id"),
					field.getString("name"),
					type);
		}
		if (type.equals("file")) {
			af = new FileField(dbName,
					field.getInt("id"),
					field.getString("name"),
					type);
			((FileField) af).setExtensions(field.optString("allowExt", ""),
					field.optString("disallowExt", ""));
		}

		if (af != null) {
			af.setReadOnly(field.optBoolean("readonly", true));
			af.setMultiSelect(field.optBoolean("isMultiSelect", false));
			af.setAppendOnly(field.optBoolean("appendOnly", false));
			af.setRequireAppend(field.optBoolean("requireAppend", false));
		}

		return af;
	}

	/**
	 * Missing selections only log and leave an empty list. A multiselect type wins first;
	 * otherwise a binary with exactly two items becomes BinaryField, then slaveFieldIds makes a
	 * master field, subrelational its own class, and anything else a plain SelectionField.
	 */
	private Field getSelectionField(String dbName, JSONObject field, String type) throws JSONException {
		Field res;
		ArrayList<FieldValue> items = new ArrayList<>();
		if (!field.has("selections")) {
			Log.e("JsonFormParser", "field "+field.getString("name")+" of type " + type + " has no 'selections'");
		} else {
			items = getSelections(field);
		}

		if (isMultiselectType(type, items)) {
			res = getMultiSelectionField(dbName, field, type);
		} else {
			// A binary with any other number of items falls through to the later checks and
			// usually ends as a plain SelectionField.
			if (type.equals("binary") && (items == null || items.size() == 2)) {
				res = new BinaryField(dbName,
						field.getInt("id"),
						field.getString("name"),
						type);
			} else if (field.has("slaveFieldIds")) {
				res = new MasterSelectionField(dbName,
						field.getInt("id"),
						field.getString("name"),
						type);
				// Copies the slave ids into an int array that the master field keeps for
				// dependency updates.
				JSONArray slaves = field.getJSONArray("slaveFieldIds");
				int[] slaveIds = new int[slaves.length()];
				for (int i = 0; i < slaves.length(); i++) {
					slaveIds[i] = slaves.getInt(i);
				}
				((MasterSelectionField)res).slaveIds = slaveIds;
			} else if (type.equals("subrelational")) {
				res = new SubRelationalField(dbName, field.getInt("id"), field.getString("name"), type);
			} else {
				res = new SelectionField(dbName,
						field.getInt("id"),
						field.getString("name"),
						type);
			}
		}

		((SelectionField)res).setItems(items);
		((SelectionField)res).setSearchable(field.has("isSearchable") && field.getBoolean("isSearchable"));
		((SelectionField)res).setMultiSelect(field.has("isMultiSelect") && field.getBoolean("isMultiSelect"));

		// masterFieldId is optional and marks this field as depending on another one.
		if (field.has("masterFieldId")) {
			((SelectionField)res).setMasterFieldId(field.getInt("masterFieldId"));
		}

		return res;
	}

	/**
	 * Overridable, so subclasses can return a subclass for multiselect types.
	 */
	protected MultiSelectionField getMultiSelectionField(String dbName, JSONObject field, String type) throws JSONException {
		return new MultiSelectionField(dbName,
				field.getInt("id"),
				field.getString("name"),
				type);
	}

	/**
	 * Indicates whether field data type is multiselect.
	 */
	protected boolean isMultiselectType(String fieldType, ArrayList<FieldValue> items) {
		// Decided by the type name alone; for example "multiselection" gives true and "selection"
		// false.
		return (fieldType.equals("multirelational")
				|| fieldType.equals("multiselection")
				|| fieldType.equals("multigroup")
				|| fieldType.equals("multiusergroup"));
	}

	/**
	 * Constructs date-time field object.
	 *
	 * @param dbName name of field in database.
	 * @param field  field from JSON.
	 * @param type   actual field's type.
	 * @return created date-time field.
	 * @throws JSONException if there is an error in JSON.
	 */
	private BaseDateTimeField getDateTimeField(String dbName, JSONObject field, String type) throws JSONException {
		// Any of the four types requires a format, which getString enforces.
		BaseDateTimeField res = null;
		if (type.equals("date")) {
			res = new DateField(dbName,
					field.getInt("id"),
					field.getString("name"),
					type);
		}
		if (type.equals("datetime")) {
			res = new DateTimeField(dbName,
					field.getInt("id"),
					field.getString("name"),
					type);
		}
		if (type.equals("time")) {
			res = new TimeField(dbName,
					field.getInt("id"),
					field.getString("name"),
					type);
		}
		if (type.equals("duration")) {
			res = new DurationField(dbName,
					field.getInt("id"),
					field.getString("name"),
					type);
		}

		if (res != null) {
			res.setFormat(field.getString("format"));
		}

		return res;
	}

	/**
	 * Constructs different controls according to given type and fills them with appropriate parameters.
	 *
	 * @param control JSON with control parameters.
	 * @param type    actual type of control.
	 * @return created and set-up control.
	 * @throws JSONException if there is an error in JSON.
	 */
	private Control getControl(JSONObject control, String type) throws JSONException {
		// name is required for every control type.
		String name = control.getString("name");

		Control fi = null;
		if (type.equals("editbox")) {
			EditBoxControl editBoxControl = new EditBoxControl(name, type);
			fi = editBoxControl;

			// An edit box must carry text; isPassword and isMultiline default to false.
			editBoxControl.setText(control.getString("text"));

			boolean password = control.has("isPassword") && control.getBoolean("isPassword");
			editBoxControl.setPassword(password);

			boolean multiline = control.has("isMultiline") && control.getBoolean("isMultiline");
			editBoxControl.setMultiline(multiline);
		}

		if (type.equals("label")) {
			fi = new LabelControl(name, type);
		}

		// A link whose action opens a non-empty url other than scan_codes renders as a link; any
		// other link action renders as a button.
		if (type.equals("link")) {
			Behaviour behaviour = getBehaviour(control);
			if (behaviour != null && behaviour instanceof OpenURLBehaviour) {
				fi = new LinkControl(name, type);
			} else {
				fi = new ButtonControl(name, type);
			}
		}

		if (type.equals("button")) {
			fi = new ButtonControl(name, type);
		}

		if (type.equals("listbox")) {

			// isMultiselect picks the multi-select list box; selections is an optional array of
			// strings.
			if (control.has("isMultiselect") && control.getBoolean("isMultiselect")) {
				fi = new MultiSelectListBox(name, type);
			} else {
				fi = new ListBoxControl(name, type);
			}

			if (control.has("selections")) {
				JSONArray arr = control.getJSONArray("selections");
				ArrayList<String> selections = new ArrayList<String>();
				for (int i = 0; i < arr.length(); i++) {
					selections.add(arr.getString(i));
				}
				((ListBoxControl) fi).setSelections(selections);
			}
		}

		if (type.equals("image")) {
			fi = new ImageControl(name, type);
			if (control.has("src")) {
				((ImageControl)fi).setSrc(control.getString("src"));
			}
		}

		// Every clickable control gets its behaviour from the same control JSON, including links
		// already inspected above.
		if (fi != null && fi instanceof ClickableControl) {
			((ClickableControl)fi).setBehaviour(getBehaviour(control));
		}

		// Reached only for a type none of the branches above handles.
		if (fi == null) {
			fi = new UnknownControl(name, type);
		}

		if (control.has("display")) {
			fi.setDisplay(control.getString("display"));
		}

		return fi;
	}

	/**
	 * Without an action the control does nothing. URL needs a url key: "scan_codes" scans, an
	 * empty url does nothing, and any other url opens it. Toolbar actions map AddFile, AddNote,
	 * AddURL and SendEmail. Any action not matched becomes UnknownBehaviour carrying its name.
	 */
	private Behaviour getBehaviour(JSONObject control) throws JSONException {
		Behaviour behaviour = null;
		if (control.has("action")) {
			String action = control.getString("action");
			if (action.equals("URL")) {
				String url = control.getString("url");
				if (url != null && !"".equals(url)) {
					if ("scan_codes".equals(url))
						behaviour = new ScanCodesBehaviour();
					else
					behaviour = new OpenURLBehaviour(url);
				} else {
					behaviour = new NoBehaviour();
				}
			}
			if (action.equals("PopupHTML")) {
				behaviour = new PopupHTMLBehaviour(control.optString("content", ""));
			}
			if (action.equals("CancelForm")) {
				behaviour = new CancelBehaviour();
			}
			if (action.equals("SubmitForm")) {
				behaviour = new SubmitBehaviour();
			}
			if (action.equals("PerformTransition")) {
				// transition defaults to 0 and display gives the name; the id must appear in the
				// stored transitions to become usable.
				int id = control.optInt("transition", 0);
				String name = control.optString("display");
				Transition transition = new Transition(name, id);
				if (updateTransition(transition)) {
					// Reads itemData, so a form must have been parsed; TITLE is optional.
					if (itemData.has("TITLE")) {
						transition.setFromTitle(itemData.getString("TITLE"));
					}
					behaviour = new PerformTransitionBehaviour(transition);
				} else {
					behaviour = new UnknownBehaviour(name);
					Log.e("JsonFormParser", control.optString("name")
							+ " unsupported transition behaviour: "
							+ name + "/" + id);
				}
			}
			if (action.equals("PerformToolBarAction")) {
				if ("AddFile".equals(control.optString("toolbaraction"))) {
					behaviour = new AddFileBehaviour();
				}
				if ("AddNote".equals(control.optString("toolbaraction"))) {
					behaviour = new AddNoteBehaviour();
				}
				if ("AddURL".equals(control.optString("toolbaraction"))) {
					behaviour = new AddURLBehaviour();
				}
				if ("SendEmail".equals(control.optString("toolbaraction"))) {
					// no send email on submit
					if (!isSubmit()) {
						behaviour = new SendEmailBehaviour();
					} else {
						behaviour = new NoBehaviour();
					}
				}
			}
			if (behaviour == null) {
				behaviour = new UnknownBehaviour(control.getString("action"));
			}
		} else {
			behaviour = new NoBehaviour();
		}
		return behaviour;
	}

	/**
	 * url defaults to an empty string; the display text is the caption, or the name when the
	 * caption is empty.
	 */
	private Control getEmbeddedReport(JSONObject object, String type) throws JSONException {
		String name = object.getString("name");

		LinkControl fi = new LinkControl(name, type);
		fi.setBehaviour(new OpenURLBehaviour(object.optString("url")));

		String caption = object.optString("caption");
		fi.setDisplay(!TextUtils.isEmpty(caption) ? caption : name);

		return fi;
	}

	/**
	 * Returns item's recordId.
	 *
	 * @return value of 'recordId' field.
	 */
	public int getRecordID() {
		// Prefers the item's recordId and falls back to the request's. For example, no item
		// recordId and request recordId 40 gives 40; neither gives -1 from getFromRequest.
		int recordId = (itemData != null) ? itemData.optInt("recordId", 0) : 0;
		return (recordId != 0)
				? recordId
				: getFromRequest("recordId");
	}

	/**
	 * Reads result.item.recordId; empty input or any JSON error gives 0.
	 */
	public static int getRecordID(String jsonAnswer) {
		int res = 0;
		if (TextUtils.isEmpty(jsonAnswer))
			return res;
		try {
			JSONObject json_obj = new JSONObject(jsonAnswer);
			JSONObject resultObject = json_obj.getJSONObject("result");
			JSONObject itemObject = resultObject.getJSONObject("item");
			res = itemObject.getInt("recordId");
		} catch (JSONException e) {
			Log.e("JsonParser", "parseForm", e);
		}
		return res;
	}

	/**
	 * Returns item's recLockId.
	 *
	 * @return value of 'recLockId' field.
	 */
	public int getLockID() {
		// 0 when no item is loaded or the key is absent.
		return itemData != null ? itemData.optInt("recLockId", 0) : 0;
	}

	/**
	 * Reads result.item.recLockId; a JSON error gives 0.
	 */
	public static int getLockID(String jsonAnswer) {
		int res = 0;
		try {
			JSONObject json_obj = new JSONObject(jsonAnswer);
			JSONObject resultObject = json_obj.getJSONObject("result");
			JSONObject itemObject = resultObject.getJSONObject("item");
			res = itemObject.getInt("recLockId");
		} catch (JSONException e) {
			Log.e("JsonParser", "parseForm", e);
		}
		return res;
	}

	/**
	 * True until a form is parsed, or when initItemData found nothing.
	 */
	public boolean isItemDataEmpty() {
		return itemData == null;
	}

	/**
	 * A form counts as a submit page when item data exists and has no transId; no item data gives
	 * false. This flag changes journal values, SendEmail, the hardcoded logic added and which
	 * values prepareSubmitJSON sends.
	 */
	public boolean isSubmit() {
		return itemData != null && !itemData.has("transId");
	}

	/**
	 * Replaces only the stored request; a null answer or one without request returns false.
	 */
	public boolean parseProjectAndTableIds(String jsonAnswer) {
		if(jsonAnswer == null)
			return false;

		try {
			JSONObject root = new JSONObject(jsonAnswer);
			request = root.getJSONObject("request");
		} catch (JSONException e) {
			Log.e("JsonParser", "parseForm", e);
			return false;
		}

		return true;
	}

	/**
	 * Ids of metadata entries marked required under result; no result gives an empty list, and a
	 * JSON error returns the ids so far.
	 */
	public static ArrayList<Integer> parseRequiredFiledIds(String jsonAnswer) {
		ArrayList<Integer> idWithRequireAttrs = new ArrayList<>();

		if(jsonAnswer == null)
			return idWithRequireAttrs;

		try {
			JSONObject root = new JSONObject(jsonAnswer);
			JSONObject results = root.optJSONObject("result");
			if(results != null) {
				JSONArray metadata = results.getJSONArray("metadata");
				for (int i = 0; i < metadata.length(); i++) {
					JSONObject field = metadata.getJSONObject(i);
					if (field.optBoolean("required", false)) {
						idWithRequireAttrs.add(field.getInt("id"));
					}
				}
			}
		} catch (JSONException e) {
			Log.e("JsonParser", "parseForm", e);
		}

		return idWithRequireAttrs;
	}

	/**
	 * -1 when there is no request or the key is absent or not numeric.
	 */
	private int getFromRequest(String key) {
		return request != null ? request.optInt(key, -1) : -1;
	}

	/**
	 * Tries the request's projectId, then the item's PROJECTID.id, then the first PROJECTID
	 * selection in metadata, and returns 1 unless the result is positive. For example, with no
	 * request id and no PROJECTID object the item lookup throws and is logged, res stays -1, and
	 * metadata selections [{id:8}] give 8.
	 */
	public int getProjectId() {
		int res = getFromRequest("projectId");
		if (res == -1) {
			try {
				res = itemData != null ? itemData.getJSONObject("PROJECTID").getInt("id") : -1;
			} catch (JSONException e) {
				Log.e("JsonParser", "getProjectId", e);
			}
		}

		if (res == -1) {
			res = getProjectIdFromMetadata(metadata);
		}
		return res > 0 ? res : 1;
	}

	/**
	 * The id of the first PROJECTID selection, or -1 when there is no metadata, no such field or
	 * no selections.
	 */
	private static int getProjectIdFromMetadata(JSONArray metadata) {
		int res = -1;
		try {
			if (metadata != null) {
				JSONObject field = findFieldMetadata(metadata, "PROJECTID");
				if (field != null) {
					JSONArray selections = field.getJSONArray("selections");
					if (selections != null && selections.length() > 0) {
						res = selections.getJSONObject(0).getInt("id");
					}
				}
			}
		} catch (JSONException e) {
			Log.e("JsonParser", "getProjectId", e);
		}
		return res;
	}

	/**
	 * 0 when the answer has no results, -1 on error, otherwise the metadata-derived id, which may
	 * itself be -1.
	 */
	public static int parseProjectId(String jsonAnswer) {
		try {
			JSONObject root = JsonParser.getResults(jsonAnswer);
			if (root == null) return 0;
			return getProjectIdFromMetadata(root.getJSONArray("metadata"));
		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonParser", "getProjectId", e);
		}
		return -1;
	}

	/**
	 * -1 when the request lacks tableId.
	 */
	public int getTableId() {
		return getFromRequest("tableId");
	}

	/**
	 * -1 when the request lacks transId; parseNextForm writes this key.
	 */
	public int getTransId() {
		return getFromRequest("transId");
	}

	/**
	 * Adds every metadata type to typeSet and reports whether the given type occurs, logging each
	 * match; an error stops the walk and keeps what was gathered.
	 */
	public static boolean parseTypes(String jsonAnswer, HashSet<String> typeSet, String type) {
		boolean res = false;
		try {
			JSONObject root = JsonParser.getResults(jsonAnswer);
			if (root == null) return res;
			JSONArray metadata = root.getJSONArray("metadata");
			for (int i = 0; i < metadata.length(); i++) {
				JSONObject field = metadata.getJSONObject(i);
				typeSet.add(field.getString("type"));
				if (field.getString("type").equals(type)) {
					Log.d("TheType", "name: " + field.getString("name") + " dbname: " + field.getString("dbname"));
					res = true;
				}
			}
		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonParser", "parseForm", e);
		}
		return res;
	}

	/**
	 * Maps each metadata field id to its selections; every entry must have selections, or the walk
	 * stops and returns the fields parsed so far.
	 */
	public static SparseArray<ArrayList<FieldValue>> parseSearchResults(String jsonAnswer) {
		SparseArray<ArrayList<FieldValue>> res = new SparseArray<>();
		if (jsonAnswer == null)
			return res;
		try {
			JSONObject root = JsonParser.getResults(jsonAnswer);
			if (root == null) return res;
			JSONArray metadata = root.getJSONArray("metadata");

			for (int i = 0; i < metadata.length(); i++) {
				JSONObject field = metadata.getJSONObject(i);
				int id = field.getInt("id");
				ArrayList<FieldValue> items = getSelections(field);
				res.put(id, items);
			}
		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonParser", "parseSearchResults", e);
		}
		return res;
	}

	/**
	 * request.values as an int; a missing request, missing or non-numeric values, or bad JSON all
	 * give 0, since optString yields "" and valueOf then throws NumberFormatException.
	 */
	public static int parseRequestValue(String jsonAnswer) {
		if (jsonAnswer == null)
			return 0;
		try {
			JSONObject json_obj = new JSONObject(jsonAnswer);
			JSONObject requestObj = json_obj.optJSONObject("request");
			if (requestObj == null) return 0;
			return Integer.valueOf(requestObj.optString("values"));
		} catch (JSONException | NumberFormatException e) {
			Log.e("JsonFormParser", "parseRequestValue", e);
		}
		return 0;
	}

	/**
	 * Extracts selections of given field.
	 *
	 * @param field json object from metadata with type equal to one of SELECTION_TYPES
	 * @return list of possible selections.
	 * @throws JSONException
	 */
	private static ArrayList<FieldValue> getSelections(JSONObject field) throws JSONException {
		// selections is required, so callers check for it first.
		JSONArray arr = field.getJSONArray("selections");
		// file and url subtypes use the attachment form of selections.
		String subtype = field.optString("subtype");
		if ("file".equals(subtype) || "url".equals(subtype)) {
			return getFileUrlSelectionFieldValues(arr, subtype);
		}
		return getSingleSelectionFieldValues(arr);
	}

	private static ArrayList<FieldValue> getSingleSelectionFieldValues(JSONArray arr) throws JSONException {
		ArrayList<FieldValue> items = new ArrayList<FieldValue>();

		for (int i = 0; i < arr.length(); i++) {
			JSONObject selection = arr.getJSONObject(i);
			SingleSelectionFieldValue item = getSingleSelectionFieldValue(selection);
			items.add(item);
		}
		return items;
	}

	/**
	 * A single entry without fileobjid is read as an ordinary selection. Otherwise the returned
	 * list holds exactly one AttachmentFieldValue that collects every entry. For example, two link
	 * entries give a list of size one whose value holds two LINK attachments. fileobjid defaults
	 * to 0, while url and name are required.
	 */
	private static ArrayList<FieldValue> getFileUrlSelectionFieldValues(JSONArray arr, String subtype) throws JSONException {
		// [ {"id": 20, "name": "all users"}, {"id": 21, "name": "qa team"}, ... ]
		if (arr.length() == 1 && !arr.getJSONObject(0).has("fileobjid")) {
			return getSingleSelectionFieldValues(arr);
		}

		// [ {"name": "Test File.txt", "fileobjid": "2", "url": "http://..."} ]
		// [ {"url":"112212","name":"link 1","fileobjid":"0"}, {...} ]

		ArrayList<FieldValue> items = new ArrayList<FieldValue>();
		AttachmentFieldValue afv = new AttachmentFieldValue();
		items.add(afv);
		Attachment.Type type = subtype.equals("file") ? Attachment.Type.FILE : Attachment.Type.LINK;

		for (int i = 0; i < arr.length(); i++) {
			JSONObject jsonObject = arr.getJSONObject(i);
			FieldAttachment fa = new FieldAttachment(jsonObject.optInt("fileobjid"), type);
			fa.setUrl(jsonObject.getString("url"));
			fa.setTitle(jsonObject.getString("name"));
			afv.add(fa);
		}

		return items;
	}

	private static SingleSelectionFieldValue getSingleSelectionFieldValue(JSONObject selection) throws JSONException {
		// id is required, but only an Integer value is used: "id":"7" is read by get as a String
		// and gives 0.
		int id = selection.get("id") instanceof Integer ? selection.getInt("id") : 0;
		String name = selection.has("name") ? selection.getString("name") : "";
		// pendingSearch marks a value that still needs a search and produces a ValueToSearch;
		// valueToJson writes the flag back.
		SingleSelectionFieldValue obj = selection.optBoolean("pendingSearch", false)
				? new ValueToSearch(id, name) : new SingleSelectionFieldValue(id, name);

		// isDefault, uuid and isGroup are optional; the default flag is false when absent.
		obj.setDefault(selection.has("isDefault") && selection.getBoolean("isDefault"));

		if (selection.has("uuid")) {
			obj.setUuid(selection.getString("uuid"));
		}
		if (selection.has("isGroup")) {
			obj.setGroup(selection.optBoolean("isGroup"));
		}
		return obj;
	}

	/**
	 * Builds the logic in order: the page-load hide action for collected items, then the
	 * navigation helper's hardcoded logic on submit pages, then each formlogic entry. A malformed
	 * entry is logged and skipped while the rest are still parsed.
	 */
	public List<LogicalAction> parseLogic() {
		List<LogicalAction> res = new ArrayList<LogicalAction>();

		if (hasItemsToHide()) {
			res.add(getHardcodedHideAction());
		}

		// Hard coded logic for Submit Page
		if (isSubmit()) {
			res.addAll(RunningApp.getNavigationHelper().getHardcodedLogic());
		}

		//full logic
		if (formlogic != null) {

			for (int i = 0; i < formlogic.length(); i++) {
				try {
					JSONObject action = formlogic.getJSONObject(i);

					Statement[] statements = getStatements(action);

					LogicalAction logicalAction;

					// Hard coded description for set description action

					if ("Submit: Set Description".equals(action.optString("name"))) {
						logicalAction = new SetDescriptionAction(action.getString("name"), getEvents(action),
								statements, this.itemData.getJSONObject("PROJECTID").getString("name"));
					} else {
						logicalAction = new LogicalAction(action.getString("name"), getEvents(action), statements);
					}

					res.add(logicalAction);
				} catch (JSONException e) {
					Log.e("JsonParser", "parseLogic", e);
				}
			}
		}
		return res;
	}

	/**
	 * True when the last parseFormItem pass collected any item to hide.
	 */
	private boolean hasItemsToHide() {
		return !this.itemNamesToHide.isEmpty();
	}

	/**
	 * One unconditional statement with a hide action per collected item, fired on page load. Tabs
	 * get HideTabAction because they are hidden differently from other items.
	 */
	private LogicalAction getHardcodedHideAction() {
		Action[] hideActions = new Action[this.itemNamesToHide.size()];
		for (int i = 0; i < this.itemNamesToHide.size(); i++) {
			FormItem itemToHide = this.itemNamesToHide.get(i);

			FormItemAction action;

			if (itemToHide instanceof TabContainer) {
				action = new HideTabAction(true);
			} else {
				action = new HideAction(true);
			}
			action.setFormItemName(itemToHide.getName());

			hideActions[i] = action;
		}

		Statement statement = new UnConditionalStatment();
		statement.setActions(hideActions);

		return new LogicalAction("Hide ignored items", new LogicEvent[] {new OnPageLoad()}
				, new Statement[] {statement});
	}

	/**
	 * One event per entry, in order. Field and control names share the same event classes, and
	 * focused and blurred differ only by the flag. Unrecognised names become UnKnownEvent, so no
	 * slot stays null.
	 */
	private LogicEvent[] getEvents(JSONObject action) throws JSONException {
		LogicEvent[] res;
		JSONArray events = action.getJSONArray("events");
		res = new LogicEvent[events.length()];
		for (int j = 0; j < events.length(); j++) {
			JSONObject event = events.getJSONObject(j);
			String eventName = event.getString("event");
			if ("pageload".equals(eventName)) {
				res[j] = new OnPageLoad();
			}
			if ("pagesubmit".equals(eventName)) {
				res[j] = new OnPageSubmit();
			}
			if ("fieldchanged".equals(eventName) || "controlchanged".equals(eventName)) {
				res[j] = new OnValueChangeEvent(getFormItemName(event));
			}
			if ("fieldfocused".equals(eventName) || "controlfocused".equals(eventName)) {
				res[j] = new OnFocusEvent(getFormItemName(event), true);
			}
			if ("fieldblurred".equals(eventName) || "controlblurred".equals(eventName)) {
				res[j] = new OnFocusEvent(getFormItemName(event), false);
			}
			if ("actionclicked".equals(eventName)) {
				res[j] = new OnControlClickEvent(event.getString("control"));
			}
			if ("tabactivated".equals(eventName)) {
				res[j] = new OnTabActivated(event.getString("tab"), true);
			}
			if ("tabdeactivated".equals(eventName)) {
				res[j] = new OnTabActivated(event.getString("tab"), false);
			}
			if ("whencalled".equals(eventName)) {
				res[j] = new OnCallEvent();
			}
			if ("sectionexpanded".equals(eventName)) {
				res[j] = new OnExpandEvent(event.getString("section"), true);
			}
			if ("sectioncollapsed".equals(eventName)) {
				res[j] = new OnExpandEvent(event.getString("section"), false);
			}
			if (res[j] == null) {
				res[j] = new UnKnownEvent(eventName);
			}
		}
		return res;
	}

	/**
	 * then and else become unconditional statements; if and else if become conditional ones with
	 * their operator. Any other type gets an anonymous statement whose checkConditions reports
	 * false. Every statement receives its actions.
	 */
	private Statement[] getStatements(JSONObject action) throws JSONException {
		JSONArray statementsJson = action.getJSONArray("statements");
		Statement[] statements = new Statement[statementsJson.length()];
		for (int j = 0; j < statementsJson.length(); j++) {
			JSONObject statementJson = statementsJson.getJSONObject(j);
			String type = statementJson.getString("type");
			if ("then".equals(type) || "else".equals(type)) {
				statements[j] = new UnConditionalStatment();
			}
			if ("if".equals(type) || "else if".equals(type)) {
				statements[j] = new ConditionalStatement(getConditions(statementJson), getOperator(statementJson));
			}
			if (statements[j] == null) {
				statements[j] = new UnConditionalStatment() {
					@Override
					public boolean checkConditions() {
						return false;
					}
				};
			}
			statements[j].setActions(getActions(statementJson));
		}
		return statements;
	}

	/**
	 * Maps each action name to its action class. Section, control and field variants share one
	 * class with a flag. A slot still null after all checks becomes UnKnownAction, including
	 * setFieldValue when the target field has no metadata.
	 */
	private Action[] getActions(JSONObject statementJson) throws JSONException {
		JSONArray actionsJson = statementJson.getJSONArray("actions");
		Action[] actions = new Action[actionsJson.length()];
		for (int k = 0; k < actions.length; k++) {
			JSONObject jsonAction = actionsJson.getJSONObject(k);
			String actionName = jsonAction.getString("action");

			if ("hideSection".equals(actionName) || "hideControl".equals(actionName) || "hideField".equals(actionName)) {
				FormItemAction action = new HideAction(true);
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("showSection".equals(actionName) || "showControl".equals(actionName) || "showField".equals(actionName)) {
				FormItemAction action = new HideAction(false);
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("hideTab".equals(actionName)) {
				FormItemAction action = new HideTabAction(true);
				action.setFormItemName(jsonAction.getString("tab"));
				actions[k] = action;
			}
			if ("showTab".equals(actionName)) {
				FormItemAction action = new HideTabAction(false);
				action.setFormItemName(jsonAction.getString("tab"));
				actions[k] = action;
			}
			if ("activateTab".equals(actionName)) {
				FormItemAction action = new ActivateTabAction();
				action.setFormItemName(jsonAction.getString("tab"));
				actions[k] = action;
			}
			if ("setfieldbackcolor".equals(actionName) || "setcontrolbackcolor".equals(actionName)) {
				FormItemAction action = new BackColorAction(jsonAction.getString("color"));
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("setfieldforecolor".equals(actionName) || "setcontrolforecolor".equals(actionName)) {
				FormItemAction action = new ForeColorAction(jsonAction.getString("color"));
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("enableControl".equals(actionName) || "enableField".equals(actionName)) {
				FormItemAction action = new EnableAction(true);
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("disableControl".equals(actionName) || "disableField".equals(actionName)) {
				FormItemAction action = new EnableAction(false);
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("setFieldValue".equals(actionName)) {
				// value is required and can be any JSON type; it is converted with the target
				// field's metadata, as when the form loads.
				Object value = jsonAction.get("value");
				String fieldName = jsonAction.getString("field");
				JSONObject metadata = findFieldMetadata(fieldName);
				if(metadata != null) {
					FieldValue fieldValue = getFieldValue(value, metadata);
					FormItemAction action = new SetFieldValueAction(fieldValue);
					action.setFormItemName(fieldName);

					actions[k] = action;
				}
			}
			if ("clearFieldValue".equals(actionName)) {
				FormItemAction action = new ClearFieldValueAction();
				action.setFormItemName(jsonAction.getString("field"));
				actions[k] = action;
			}
			if ("markfieldrequired".equals(actionName) || "markcontrolrequired".equals(actionName)) {
				MarkRequiredAction action = new MarkRequiredAction(true);
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("markfieldoptional".equals(actionName) || "markcontroloptional".equals(actionName)) {
				MarkRequiredAction action = new MarkRequiredAction(false);
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("markfieldinvalid".equals(actionName) || "markcontrolinvalid".equals(actionName)) {
				actions[k] = new MarkFieldValidationAction(getFormItemName(jsonAction),
						jsonAction.getString("message"));
			}
			if ("markfieldvalid".equals(actionName) || "markcontrolvalid".equals(actionName)) {
				actions[k] = new MarkFieldValidationAction(getFormItemName(jsonAction));
			}
			if ("appendError".equals(actionName)) {
				actions[k] = new AppendErrorAction(jsonAction.getString("value"));
			}
			if ("displayError".equals(actionName)) {
				actions[k] = new DisplayErrorAction(jsonAction.getString("value"));
			}
			if ("clearError".equals(actionName)) {
				actions[k] = new ClearErrorsAction();
			}
			if ("cancelSubmit".equals(actionName)) {
				actions[k] = new CancelSubmitAction();
			}
			if ("cancelForm".equals(actionName)) {
				actions[k] = new CancelFormAction();
			}
			if ("submitForm".equals(actionName)) {
				actions[k] = new SubmitFormAction();
			}
			if ("popupMessage".equals(actionName)) {
				actions[k] = new PopUpAction(jsonAction.getString("value"));
			}
			if ("setControlValue".equals(actionName)) {
				actions[k] = new ControlValueAction(jsonAction.getString("control"),
						jsonAction.getString("value"));
			}
			if ("expandSection".equals(actionName)) {
				FormItemAction action = new ExpandSection(true);
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("collapseSection".equals(actionName)) {
				FormItemAction action = new ExpandSection(false);
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("setControlImage".equals(actionName)) {
				FormItemAction action = new SetImageAction(jsonAction.getString("src"));
				action.setFormItemName(jsonAction.getString("control"));
				actions[k] = action;
			}
			if ("setFieldLabel".equals(actionName) || "setControlLabel".equals(actionName)) {
				FormItemAction action = new SetLabelAction(
						jsonAction.getString("value"),
						jsonAction.getBoolean("appendColon"));
				action.setFormItemName(getFormItemName(jsonAction));
				actions[k] = action;
			}
			if ("clickButton".equals(actionName)) {
				FormItemAction action = new ClickButtonAction();
				action.setFormItemName(jsonAction.getString("button"));
				actions[k] = action;
			}
			if ("callAction".equals(actionName)) {
				actions[k] = new CallAction(jsonAction.getString("value"));
			}
			// Checked after the exact names, so any name starting with unsupported, such as
			// "unsupportedFoo", becomes UnSupportedAction.
			if (actionName.startsWith("unsupported")) {
				actions[k] = new UnSupportedAction(actionName);
			}
			if (actions[k] == null) {
				actions[k] = new UnKnownAction(actionName);
			}
		}
		return actions;
	}

	/**
	 * Precedence is section, then field, then control, so {"field":"A","control":"B"} gives "A".
	 * With none of them it logs the action or condition name and returns an empty string.
	 */
	private String getFormItemName(JSONObject jsonAction) throws JSONException {
		if (jsonAction.has("section")) {
			return jsonAction.getString("section");
		}
		if (jsonAction.has("field")) {
			return jsonAction.getString("field");
		}
		if (jsonAction.has("control")) {
			return jsonAction.getString("control");
		}
		if (jsonAction.has("action")) {
			Log.e("logic", "no form item name for action " + jsonAction.getString("action"));
		}
		if (jsonAction.has("condition")) {
			Log.e("logic", "no form item name for action " + jsonAction.getString("condition"));
		}
		return "";
	}

	/**
	 * Builds one condition per entry, recursing for nested rule groups. Negated forms wrap the
	 * positive condition in Not. Unrecognised names become UnKnownCondition.
	 */
	private Condition[] getConditions(JSONObject jsonStatement) throws JSONException {
		JSONArray conditions = jsonStatement.getJSONArray("conditions");
		Condition[] conditionss = new Condition[conditions.length()];
		for (int k = 0; k < conditionss.length; k++) {
			JSONObject jsonCondition = conditions.getJSONObject(k);
			String conditionName = jsonCondition.optString("condition");

			// An absent condition key also gives "", so an entry without it is treated as a nested
			// rule group with its own conditions and operator; expectedresult false negates the
			// group.
			if ("fieldrulecompare".equals(conditionName) || "".equals(conditionName)) {
				ConditionalStatement statement = new ConditionalStatement(
						getConditions(jsonCondition), getOperator(jsonCondition));
				statement.setActions(new Action[0]);
				conditionss[k] = new FieldRuleCondition(statement);
				if (!jsonCondition.optBoolean("expectedresult", true)) {
					conditionss[k] = new Not(conditionss[k]);
				}
			}
			if ("fieldcompare".equals(conditionName)) {
				Object obj = jsonCondition.opt("value");
				String fieldName = jsonCondition.getString("field");
				String operator = jsonCondition.getString("operator");

				// Without value, the field is compared to the field named by valuefield. A string
				// value is compared as text, and a number by its text form. An array is compared
				// as a list of int ids.
				if(obj == null) {
					String valueFieldName = jsonCondition.optString("valuefield");
					conditionss[k] = new TwoFieldsCompare(
							fieldName,
							operator,
							valueFieldName);
				} else if(obj instanceof String) {
					conditionss[k] = new FieldCompare(
							fieldName,
							operator,
							(String)obj);
				} else if(obj instanceof Number) {
					conditionss[k] = new FieldCompare(
							fieldName,
							operator,
							obj.toString());
				} else {
					List<Integer> values;
					if(obj instanceof JSONArray) {
						JSONArray array = jsonCondition.getJSONArray("value");
						values = new ArrayList<Integer>(array.length());
						for(int i = 0; i < array.length(); i++) {
							values.add(array.getInt(i));
						}
					} else {
						values = new ArrayList<Integer>(1);
						values.add(jsonCondition.getInt("value"));
					}
					conditionss[k] = new FieldCompare(
							fieldName,
							operator,
							values);
				}
			}
			if ("fieldtimecompare".equals(conditionName)) {
				conditionss[k] = new TimePortionCompare(
						jsonCondition.getString("field"),
						jsonCondition.getString("operator"),
						jsonCondition.getString("value"));
			}
			if ("controlcompare".equals(conditionName)) {
				conditionss[k] = new ControlCompare(
						jsonCondition.getString("control"),
						jsonCondition.getString("operator"),
						jsonCondition.getString("value"));
			}
			if ("controlisvisible".equals(conditionName) || "fieldisvisible".equals(conditionName) || "sectionisvisible".equals(conditionName)) {
				conditionss[k] = new IsVisibleCondition(getFormItemName(jsonCondition));
			}
			if ("controlishidden".equals(conditionName) || "fieldishidden".equals(conditionName) || "sectionishidden".equals(conditionName)) {
				conditionss[k] = new Not(new IsVisibleCondition(getFormItemName(jsonCondition)));
			}
			if ("controlisempty".equals(conditionName) || "fieldisempty".equals(conditionName)) {
				conditionss[k] = new IsEmpty(getFormItemName(jsonCondition));
			}
			if ("controlisnotempty".equals(conditionName) || "fieldisnotempty".equals(conditionName)) {
				conditionss[k] = new Not(new IsEmpty(getFormItemName(jsonCondition)));
			}
			if ("fieldregex".equals(conditionName)) {
				conditionss[k] = new MatchRegExp(getFormItemName(jsonCondition),
						jsonCondition.getString("expression"));
			}
			if ("controlregex".equals(conditionName)) {
				conditionss[k] = new MatchRegExp(getFormItemName(jsonCondition),
						jsonCondition.getString("expression"));
			}
			if ("sectionisexpanded".equals(conditionName)) {
				conditionss[k] = new IsExpanded(jsonCondition.getString("section"));
			}
			if ("sectioniscollapsed".equals(conditionName)) {
				conditionss[k] = new Not(new IsExpanded(jsonCondition.getString("section")));
			}
			if ("tabisvisible".equals(conditionName)) {
				conditionss[k] = new IsTabVisibleCondition(jsonCondition.getString("tab"));
			}
			if ("tabishidden".equals(conditionName)) {
				conditionss[k] = new Not(new IsTabVisibleCondition(jsonCondition.getString("tab")));
			}
			if ("tabisactivated".equals(conditionName)) {
				conditionss[k] = new IsTabActivatedCondition(jsonCondition.getString("tab"));
			}
			if ("tabisdeactivated".equals(conditionName)) {
				conditionss[k] = new Not(new IsTabActivatedCondition(jsonCondition.getString("tab")));
			}
			// transitionMatch, isMobileForm and isNotMobileForm become constants: the stored
			// boolean, true and false.
			if ("transitionMatch".equals(conditionName)) {
				conditionss[k] = new ConstantCondition(jsonCondition.getBoolean("value"));
			}
			if ("fieldisreadonly".equals(conditionName)) {
				conditionss[k] = new IsReadOnly();
				((IsReadOnly) conditionss[k]).setFormItemName(jsonCondition.getString("field"));
			}
			// writable and disabled reuse IsReadOnly and IsEnabled, wrapped in Not.
			if ("fieldiswritable".equals(conditionName)) {
				conditionss[k] = new IsReadOnly();
				((IsReadOnly) conditionss[k]).setFormItemName(jsonCondition.getString("field"));
				conditionss[k] = new Not(conditionss[k]);
			}
			if ("fieldisenabled".equals(conditionName) || "controlisenabled".equals(conditionName)) {
				conditionss[k] = new IsEnabled();
				((IsEnabled) conditionss[k]).setFormItemName(getFormItemName(jsonCondition));
			}
			if ("fieldisdisabled".equals(conditionName) || "controlisdisabled".equals(conditionName)) {
				conditionss[k] = new IsEnabled();
				((IsEnabled) conditionss[k]).setFormItemName(getFormItemName(jsonCondition));
				conditionss[k] = new Not(conditionss[k]);
			}
			if ("isMobileForm".equals(conditionName)) {
				conditionss[k] = new ConstantCondition(true);
			}
			if ("isNotMobileForm".equals(conditionName)) {
				conditionss[k] = new ConstantCondition(false);
			}

			if (conditionss[k] == null) {
				conditionss[k] = new UnKnownCondition(conditionName);
			}
		}
		return conditionss;
	}

	/**
	 * Extracts ConditionalStatement.operator from JSONObject.
	 */
	private ConditionalStatement.Operator getOperator(JSONObject jsonStatement) throws JSONException {
		ConditionalStatement.Operator operator;
		// Only the exact text "and" gives And; a missing or different conditionoperator gives Or.
		if ("and".equals(jsonStatement.optString("conditionoperator"))) {
			operator = new ConditionalStatement.And();
		} else {
			operator = new ConditionalStatement.Or();
		}
		return operator;
	}

	/**
	 * Parses state of the form. Return all available transitions.
	 */
	public List<Transition> getTransitions() {
		// Empty when no transitions were parsed. mobileOption defaults to AlwaysShow, and the loop
		// reads itemData for TITLE. A JSON error stops the loop and returns what was built.
		List<Transition> res = new ArrayList<Transition>();
		try {
			int size = transitions != null ? transitions.length() : 0;

			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = transitions.getJSONObject(i);
				Transition transition = new Transition(jsonObject.getString("name"),
						jsonObject.getInt("id"),
						jsonObject.optBoolean("isQuick", false));
				transition.setShowOption(
						parseShowOption(jsonObject.optString("mobileOption", "AlwaysShow")));
				transition.setType(jsonObject.optString("type"));
				if (itemData.has("TITLE")) {
					transition.setFromTitle(itemData.getString("TITLE"));
				}
				res.add(transition);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Finds the transition by id in the stored list and copies its quick flag and type; false when
	 * no list is loaded or the id is absent.
	 */
	private boolean updateTransition(Transition transition) throws JSONException {
		int size = transitions != null ? transitions.length() : 0;

		for (int i = 0; i < size; i++) {
			JSONObject jsonObject = transitions.getJSONObject(i);
			int id = jsonObject.getInt("id");
			if (id == transition.getId()) {
				transition.setQuick(jsonObject.optBoolean("isQuick", false));
				transition.setType(jsonObject.optString("type"));
				return true;
			}
		}

		return false;
	}

	/**
	 * Prepares JSON object to be sent to server for deleting attachment item from timeline.
	 */
	public static String prepareDeleteAttachmentJSON(int id) {
		// For example, id 5 gives {"ids":[5]}.
		JSONObject jSubmit = new JSONObject();
		try {
			JSONArray itemsArray = new JSONArray();
			itemsArray.put(id);
			jSubmit.put("ids", itemsArray);
		} catch (JSONException e) {
			Log.e("JsonFormParser", "prepareSubmitJSON", e);
		}
		return jSubmit.toString();
	}

	/**
	 * A null answer gives false. Server-reported errors propagate from checkForErrors as
	 * JsonAnswerException. Otherwise the result is true only when Status equals "OK".
	 */
	public static boolean parseDeleteAttachmentAnswer(String jsonAnswer) throws JsonAnswerException {
		if (jsonAnswer == null)
			return false;
		boolean res = false;

		try {
			JSONObject jax = new JSONObject(jsonAnswer);
			JsonParser.checkForErrors(jax);
			res = "OK".equals(jax.optString("Status"));
		} catch (JSONException e) {
			Log.e("JsonFormParser", "parseDeleteAttachmentAnswer", e);
		}
		return res;
	}

	/**
	 * Gathers data from fields and constructs JSON object to be sent to server in a Submit form.
	 * <p/>
	 * field Container which holds all values of fields of the form.
	 *
	 * @return fulfilled JSON object in JSON format.
	 */
	public String prepareSubmitJSON(Container field) {
		// isUpdate false means selections are sent as bare ids.
		return prepareSubmitJSON(field, false);
	}

	/**
	 * Gathers data from fields and constructs JSON object to be sent to server in a Submit form.
	 * <p/>
	 * field Container which holds all values of fields of the form.
	 *
	 * @return fulfilled JSON object in JSON format.
	 */
	public String prepareSubmitJSON(Container field, boolean isUpdate) {

		// Header keys go into an OrderedJSONObject in this fixed order. Credentials come next,
		// then each collected value converted by valueToJson, with isUpdate choosing full
		// selection objects over bare ids. Submit pages send every value; other pages send only
		// values that differ from the loaded item.
		OrderedJSONObject jSubmit = new OrderedJSONObject()
				.put("projectId", getProjectId())
				.put("tableId", getTableId())
				.put("recordId", getRecordID())
				.put("isSubmit", isSubmit())
				.put("recLockId", getLockID())
				.put("transId", getTransId());

		if (serverSupportsSubsequentTransitions()) {
			jSubmit.put("isGridTrans", false);
		}

		if (field != null) {
			// addAuthDataIfNeeded removes the credentials from this map, so the loop below does
			// not emit them a second time.
			Map<String, FieldValue> values = field.collectValues();
			boolean isSubmit = isSubmit();
			addAuthDataIfNeeded(jSubmit, values, isUpdate);
			for (Map.Entry<String, FieldValue> entry : values.entrySet()) {
				String fieldName = entry.getKey();
				FieldValue value = entry.getValue();
				Object jvalue = valueToJson(value, isUpdate);
				if (isSubmit || valueWasChanged(fieldName, value)) {
					jSubmit.put(fieldName, jvalue);
				}
			}
		}

		// Overload resolution picks the OrderedJSONObject version, because that parameter type is
		// more specific than Object, so key order is kept.
		return wrapJsonItem(jSubmit);
	}

	/**
	 * Compares the stored server_version preference, empty when never saved, with "11.04" using
	 * StringUtil.isSupportedVersion.
	 */
	protected boolean serverSupportsSubsequentTransitions() {
		String serverVersion = PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext())
				.getString("server_version", "");
		return StringUtil.isSupportedVersion(serverVersion, "11.04");
	}

	private void addAuthDataIfNeeded(OrderedJSONObject jSubmit, Map<String, FieldValue> values, boolean isUpdate) {
		// Only a complete pair is moved; a lone credential stays in the map and is sent like any
		// other value.
		if (values.containsKey(AUTH_USER) && values.containsKey(AUTH_PASSWORD)) {
			jSubmit.put(AUTH_USER, valueToJson(values.get(AUTH_USER),isUpdate));
			jSubmit.put(AUTH_PASSWORD, valueToJson(values.get(AUTH_PASSWORD),isUpdate));
			values.remove(AUTH_USER);
			values.remove(AUTH_PASSWORD);
		}
	}

	/**
	 * A field missing from the loaded item counts as changed, so its value is sent.
	 */
	private boolean valueWasChanged(String fieldName, FieldValue value) {
		FieldValue itemValue = getOriginalValue(fieldName);
		return itemValue == null || !value.equals(itemValue);
	}

	protected FieldValue getOriginalValue(String fieldName) {
		return getOriginalValueFromItem(fieldName, itemData);
	}

	/**
	 * Rebuilds the original through getFieldFromItem, so the comparison uses the same value class
	 * as the edited field, including re-parsed dates.
	 */
	protected FieldValue getOriginalValueFromItem(String fieldName, JSONObject item) {
		try {
			if (item.has(fieldName)) {
				return getFieldFromItem(fieldName, item).getValue();
			}
		} catch (JSONException e) {
			Log.d("JsonFormParser", "no original field " + fieldName);
		}
		return null;
	}

	/**
	 * Indicates whether two values are equal.
	 */
	protected boolean sameVal(Object obj1, Object obj2) {
		// True when both are non-null and are equal, have the same text, the first is an object
		// whose id equals the second, or both are arrays with the same ids. For example,
		// {"id":3,"name":"X"} and Integer 3 match through the id.
		return obj1 != null
				&& obj2 != null
				&& (obj1.equals(obj2)
					|| obj1.toString().equals(obj2.toString())
					|| (obj1 instanceof JSONObject && obj2.equals(((JSONObject)obj1).opt("id")))
					|| (obj1 instanceof JSONArray && obj2 instanceof JSONArray
						&& sameJsonArrayVal((JSONArray) obj1, (JSONArray) obj2)));
	}

	/**
	 * Same length, and each object's id in the first array must appear as a plain element of the
	 * second; [{"id":1},{"id":2}] and [2,1] match.
	 */
	private boolean sameJsonArrayVal(JSONArray obj1, JSONArray obj2) {
		if (obj1.length() != obj2.length()) return false;
		for (int i = 0; i < obj1.length(); i++) {
			JSONObject first = obj1.optJSONObject(i);
			Object id1 = first.opt("id");
			if (id1 == null || !contains(obj2, id1)) return false;
		}
		return true;
	}

	/**
	 * Compares with equals, so Integer 1 and Long 1 do not match.
	 */
	private boolean contains(JSONArray arr, Object id1) {
		for (int i = 0; i < arr.length(); i++) {
			if (id1.equals(arr.opt(i))) return true;
		}
		return false;
	}

	/**
	 * Returns [projectId, tableId, recordId, transId] from items[0]; absent keys give 0, and a
	 * parse error leaves the slots not yet filled at 0.
	 */
	public static int[] parseProjectTableAndRecordIds(String jsonAnswer) {
		int[] res = new int[] {0, 0, 0, 0};
		try {
			JSONObject json_obj = new JSONObject(jsonAnswer);
			JSONObject obj = json_obj.getJSONArray("items").getJSONObject(0);
			res[0] = obj.optInt("projectId");
			res[1] = obj.optInt("tableId");
			res[2] = obj.optInt("recordId");
			res[3] = obj.optInt("transId");
		} catch (JSONException e) {
			Log.d("JsonFormParser", "parseProjectTableAndRecordIds", e);
		}
		return res;
	}

	/**
	 * isSubmit of items[0]; empty input, missing keys or errors give false.
	 */
	public static boolean parseIsSubmit(String jsonAnswer) {
		if (TextUtils.isEmpty(jsonAnswer))
			return false;
		try {
			JSONObject json_obj = new JSONObject(jsonAnswer);
			JSONObject obj = json_obj.getJSONArray("items").getJSONObject(0);
			return obj.optBoolean("isSubmit", false);
		} catch (JSONException e) {
			Log.d("JsonFormParser", "parseProjectTableAndRecordIds", e);
			return false;
		}
	}

	/**
	 * recLockId of items[0]; empty input or errors give 0.
	 */
	public static int parseLockId(String jsonAnswer) {
		if (TextUtils.isEmpty(jsonAnswer))
			return 0;
		try {
			JSONObject json_obj = new JSONObject(jsonAnswer);
			JSONObject obj = json_obj.getJSONArray("items").getJSONObject(0);
			return obj.optInt("recLockId");
		} catch (JSONException e) {
			Log.d("JsonFormParser", "parseProjectTableAndRecordIds", e);
			return 0;
		}
	}

	/**
	 * transId of items[0]; a missing key or a parse error gives 0.
	 */
	public static int parseTransId(String jsonAnswer) {
		try {
			JSONObject json_obj = new JSONObject(jsonAnswer);
			JSONObject obj = json_obj.getJSONArray("items").getJSONObject(0);
			return obj.optInt("transId");
		} catch (JSONException e) {
			Log.d("JsonFormParser", "parseProjectTableAndRecordIds", e);
			return 0;
		}
	}

	public String prepareUnlockJSON() {
		// Uses the same id sources and fallbacks as a submit.
		return prepareUnlockJSON(
				getProjectId(), getTableId(), getRecordID(), getLockID());
	}

	public static String prepareUnlockJSON(
			int projectID, int tableID, int recordID, int recordLockID) {
		// Fixed key order, with isGridTrans always false for unlocking.
		OrderedJSONObject jSubmit = new OrderedJSONObject()
				.put("projectId", projectID)
				.put("tableId", tableID)
				.put("recordId", recordID)
				.put("recLockId", recordLockID)
				.put("isGridTrans", false);
		return wrapJsonItem(jSubmit);
	}

	protected static String wrapJsonItem(Object item) {
		// Produces {"items":[item]}.
		JSONArray itemsArray = new JSONArray();
		itemsArray.put(item);
		JSONObject wrapper = new JSONObject();
		try {
			wrapper.put("items", itemsArray);
		} catch (JSONException e) {
			Log.e("JsonFormParser", "wrapJsonItem", e);
		}
		return wrapper.toString();
	}

	/** Wraps a placeholder string, then swaps it for the ordered object's own text to keep its key order. */
	protected static String wrapJsonItem(OrderedJSONObject item) {
		// For example, hash code 123 gives the placeholder OrderedJSONObject123. The wrapper text
		// becomes {"items":["OrderedJSONObject123"]}, and replacing the quoted placeholder yields
		// {"items":[{...}]} with the item's key order.
		String replacement = "OrderedJSONObject" + item.hashCode();
		return wrapJsonItem(replacement).replace("\"" + replacement + "\"", item.toString());
	}

	/**
	 * Reports the outcome as a value instead of throwing. It returns the server error from
	 * checkForErrors, a OneMoreFormException holding the raw answer when nextTransition is
	 * present, and null when the answer is clean, null or malformed.
	 */
	public JsonAnswerException parseSubmitAnswer(String jsonAnswer) {
		if (jsonAnswer == null)
			return null;
		JsonAnswerException result = null;
		try {
			JSONObject json_obj = new JSONObject(jsonAnswer);
			JSONObject item = json_obj.getJSONArray("results").getJSONObject(0);
			JsonParser.checkForErrors(item);
			if (item.has("nextTransition")) {
				return new OneMoreFormException(jsonAnswer);
			}
		} catch (JSONException e) {
			Log.e("JsonFormParser", "parseSubmitAnswer", e);
		} catch (JsonAnswerException e) {
			Log.e("JsonFormParser", "parseSubmitAnswer", e);
			return e;
		}
		return result;
	}

	/**
	 * Reads the lower-case projectid, tableid and recordid of results[0] into an ItemElement with
	 * an empty name; the element is created only after all three are read, so any error returns
	 * null.
	 */
	public ItemElement parseSubmittedItem(String jsonAnswer) {
		ItemElement item = null;
		if (jsonAnswer == null)
			return null;
		try {
			JSONObject json_obj = new JSONObject(jsonAnswer);
			JSONObject itemDate = json_obj.getJSONArray("results").getJSONObject(0);
			int projectId = itemDate.getInt("projectid");
			int tableId = itemDate.getInt("tableid");
			int recordId = itemDate.getInt("recordid");
			item = new ItemElement("", 0);
			item.setProjectId(projectId);
			item.setTableId(tableId);
			item.setRecordId(recordId);
		} catch (JSONException e) {
			Log.e("JsonFormParser", "parseSubmitAnswer", e);
		}
		return item;
	}


	/**
	 * Converts FieldValue object to its original JSON representation.
	 * @param jsonify flag to get a jsonString
	 * @param value field's value which is to be converted.
	 */
	public Object valueToJson(FieldValue value, boolean jsonify) {
		Object res;

		// A single selection becomes {id,name}, plus pendingSearch for a ValueToSearch, when
		// jsonify is set, and the bare id otherwise. A multiselection becomes an array of its
		// selected values converted the same way. Anything else becomes its submit text.
		if (value instanceof SingleSelectionFieldValue) {
			SingleSelectionFieldValue ssfv = (SingleSelectionFieldValue) value;
			if (jsonify) {
				JSONObject json = new JSONObject();
				try {
					json.put("id", ssfv.getId());
					json.put("name", ssfv.toString());

					//ValueToSearch case
					if(ssfv instanceof ValueToSearch) {
						json.put("pendingSearch", true);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				res = json;
			} else {
				res = ssfv.getId();
			}
		} else if (value instanceof MultiSelectionFieldValue) {
			// multiselection|multiuserselection
			MultiSelectionFieldValue msfv = (MultiSelectionFieldValue) value;
			ArrayList<FieldValue> values = msfv.getSelectedValues();
			JSONArray array = new JSONArray();
			for (FieldValue fValue : values) {
				Object jValue = valueToJson(fValue, jsonify);
				array.put(jValue);
			}
			res = array;
		} else {
			String jStr = value.submitString();

			// isOldSBM is true when the request has no supportsMobile key; those servers get the
			// displayed text for date-only values.
			if (value instanceof DateTimeValue && ((DateTimeValue) value).isDateOnly() && isOldSBM()) {
				// old servers get the displayed text for date-only values
				jStr = value.toString();
			}

			// Replacing \r\n first keeps it from becoming \r\r, so "a\r\nb\nc" becomes "a\rb\rc".
			res = jStr.replace("\r\n", "\r").replace("\n", "\r");
		}

		return res;
	}

	/**
	 * True also when no request has been parsed.
	 */
	private boolean isOldSBM() {
		return !hasSupportsMobileFlag();
	}

	/**
	 * putOpt skips a null value, so without allowed actions the result is "{}".
	 */
	public String getAllowedActionsString() {
		String jsonAnswer;
		try {
			JSONObject wrapper = new JSONObject();
			wrapper.putOpt("result", allowedActions);
			jsonAnswer = wrapper.toString();
		} catch (JSONException e) {
			jsonAnswer = "";
			Log.e("JsonFormParser", "getAllowedActionsString", e);
		}
		return jsonAnswer;
	}

	public boolean hasAllowedActions() {
		return allowedActions != null;
	}

	/**
	 * The whole results object becomes the allowed actions, which can be null when getResults
	 * finds no results.
	 */
	public void parseAllowedActions(String jsonAnswer) {
		if (jsonAnswer == null)
			return;
		try {
			allowedActions = JsonParser.getResults(jsonAnswer);
		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonFormParser", "parseAllowedActions", e);
		}
	}

	/**
	 * Unlike parseAllowedActions, this takes the actions child and requires it; a missing child is
	 * logged and the old value kept.
	 */
	public void parseAllowedActionsFromViewItem(String jsonAnswer){
		if (jsonAnswer == null)
			return;
		try {
			JSONObject result = JsonParser.getResults(jsonAnswer);
			if (result == null) return;
			allowedActions = result.getJSONObject("actions");
		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonFormParser", "parseAllowedActions", e);
		}
	}

	/**
	 * False when no actions are loaded or the flag is absent.
	 */
	public boolean getAlowedFlag(String flagName) {
		return allowedActions != null
				&& allowedActions.optBoolean(flagName, false);
	}

	public boolean isMobileOptionPresent() {
		return isMobileOptionPresent;
	}

	public void setLastParsedString(String lastParsedString) {
		this.lastParsedString = lastParsedString;
	}

	public String getLastParsedString() {
		return lastParsedString;
	}

	/**
	 * LASTMODIFIEDDATE of the results item, defaulting to 0; the item object is required.
	 */
	public static long parseLastModified(String jsonAnswer) throws JSONException, JsonAnswerException {
		return JsonParser.getResults(jsonAnswer)
				.getJSONObject("item")
				.optLong("LASTMODIFIEDDATE");
	}

	/**
	 * Equal timestamps count only when non-zero, so two answers both lacking the date give false.
	 */
	public static boolean isSameLastModified(String jsonAnswer1, String jsonAnswer2) {
		if (TextUtils.isEmpty(jsonAnswer1) || TextUtils.isEmpty(jsonAnswer2))
			return false;
		boolean res = false;
		try {
			long timestamp1 = parseLastModified(jsonAnswer1);
			long timestamp2 = parseLastModified(jsonAnswer2);
			res = timestamp1 == timestamp2 && timestamp1 != 0;
		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonFormParser", "isSameLastModified", e);
		}
		return res;
	}

	/**
	 * Builds text for searching. Item values come first: strings (HTML stripped when metadata sets
	 * renderHtml), an object's name, or an array's names joined by spaces. Each non-empty piece is
	 * followed by the divider and the block gets a leading divider. For example,
	 * {A:"x",B:{"name":"y"}} gives "\nx\ny\n". Numbers and booleans add nothing. Timeline titles
	 * and stripped contents follow in array order.
	 */
	public String generateSearchString() {
		String res = "";
		if (this.itemData != null) {
			Iterator<String> i = this.itemData.keys();
			String sres = "";
			while (i.hasNext()) {
				String key = i.next();
				Object value = itemData.opt(key);
				String str = "";
				if (value instanceof String) {
					str = (String)value;
					if (this.metadata != null) {
						JSONObject json = findFieldMetadata(key);
						if (json != null && json.optBoolean("renderHtml", false)) {
							str = removeHtml(str);
						}
					}
				}
				if (value instanceof JSONObject) {
					str = ((JSONObject)value).optString("name");
				}
				if (value instanceof JSONArray) {
					String strs = "";
					for (int j = 0; j < ((JSONArray) value).length(); j++) {
						JSONObject obj = ((JSONArray) value).optJSONObject(j);
						if (obj != null) {
							strs += obj.optString("name", "") + " ";
						}
					}
					str = strs;
				}
				sres = appendSearchResult(sres, str);
			}
			if (!TextUtils.isEmpty(sres)) {
				res += SEARCH_PARTS_DIVIDER + sres;
			} else {
				res += sres;
			}
		}
		if (this.timeline != null) {
			for (int i = 0; i < timeline.length(); i++) {
				JSONObject obj = timeline.optJSONObject(i);
				if (obj != null) {
					res = appendSearchResult(res, obj.optString("title"));
					res = appendSearchResult(res, removeHtml(obj.optString("content")));
				}
			}
		}
		return res;
	}

	/**
	 * Empty pieces add nothing, not even a divider.
	 */
	private String appendSearchResult(String res, String str) {
		return !TextUtils.isEmpty(str) ? res + str + SEARCH_PARTS_DIVIDER : res;
	}

	/**
	 * Renders the markup with Html.fromHtml and keeps only the visible text.
	 */
	protected static String removeHtml(String str) {
		return Html.fromHtml(str).toString();
	}

	/**
	 * The selections of masterfld; missing keys or errors give an empty list.
	 */
	public static ArrayList<FieldValue> parsePossibleMasterSelections(String jsonAnswer) {
		ArrayList<FieldValue> res = new ArrayList<>();
		try {
			if (TextUtils.isEmpty(jsonAnswer))
				return res;
			JSONObject root = new JSONObject(jsonAnswer);
			JSONObject master = root.getJSONObject("masterfld");
			JSONArray selections = master.getJSONArray("selections");
			res = getSingleSelectionFieldValues(selections);
		} catch (JSONException e) {
			Log.e("JsonParser", "parsePossibleMasterSelections", e);
		}
		return res;
	}

	/**
	 * Maps each dependent field id to the values it allows for the given master value; an error
	 * keeps the fields already mapped.
	 */
	public static SparseArray<ArrayList<FieldValue>> parsePossibleSlavesSelections(
			String jsonAnswer, int masterId) {
		SparseArray<ArrayList<FieldValue>> res = new SparseArray<>();
		try {
			if (TextUtils.isEmpty(jsonAnswer))
				return res;
			JSONObject root = new JSONObject(jsonAnswer);
			JSONObject dependencies = root.getJSONObject("dependencies");
			JSONArray fields = dependencies.getJSONArray("fields");
			for (int i = 0; i < fields.length(); i++) {
				JSONObject possibleSelections = fields.getJSONObject(i);
				int valId = possibleSelections.getInt("id");
				ArrayList<FieldValue> values = getSlaveFieldValues(masterId, possibleSelections);
				res.put(valId, values);
			}
		} catch (JSONException e) {
			Log.e("JsonParser", "parsePossibleMasterSelections", e);
		}

		return res;
	}

	/**
	 * Uses the first msselections entry whose msid equals masterId: dpids lists the allowed values
	 * and dfids the defaults. The entry for id 0 is added first, then each non-zero allowed id
	 * found in selections, each flagged as default when dfids contains it. With no matching entry,
	 * every selection is returned and none is a default.
	 */
	protected static ArrayList<FieldValue> getSlaveFieldValues(int masterId, JSONObject possibleSelections)
			throws JSONException {

		JSONArray selections = possibleSelections.getJSONArray("selections");
		JSONArray masterFldSelecions = possibleSelections.getJSONArray("msselections");

		ArrayList<FieldValue> values = new ArrayList<>();

		boolean set = false;
		for (int j = 0; j < masterFldSelecions.length(); j++) {
			JSONObject possibleValues = masterFldSelecions.getJSONObject(j);
			if (possibleValues.getInt("msid") != masterId)
				continue;

			JSONArray dependentValues = possibleValues.getJSONArray("dpids");
			JSONArray dependentFields = possibleValues.getJSONArray("dfids");

			// dfids == [-1] clears the defaults, dfids == [-2] takes the first dependent value

			boolean isUSMSelection =
					"multiusergroup".equals(possibleSelections.optString("fldtypelabel"));

			// The markers are rewritten except for multiusergroup fields without dfspecialid. For
			// example, dpids [11,12] with dfids [-2] turns dfids into [11], so 11 is a default and
			// 12 is not.
			if (!isUSMSelection || possibleValues.optBoolean("dfspecialid", false)) {
				if (dependentFields.length() == 1 && dependentFields.getInt(0) == -1) {
					dependentFields = new JSONArray();
				}
				// put at index 0 overwrites the -2 marker with the first allowed id.
				if (dependentFields.length() == 1 && dependentFields.getInt(0) == -2 && dependentValues.length() > 0) {
					dependentFields.put(0, dependentValues.get(0));
				}
			}

			// default item
			addValueById(values, 0, selections, dependentFields);

			for (int i = 0; i < dependentValues.length(); i++) {
				int dependentId = dependentValues.getInt(i);
				if (dependentId == 0) {
					continue;
				}
				addValueById(values, dependentId, selections, dependentFields);
			}
			set = true;
			// Only the first matching master entry is used.
			break;
		}

		if (!set) {
			for (int i = 0; i < selections.length(); i++) {
				JSONObject selection = selections.getJSONObject(i);
				int id = selection.getInt("id");
				String val = selection.getString("name");

				values.add(new SingleSelectionFieldValue(id, val));
			}
		}

		return values;
	}

	/**
	 * Ids not found in selections are skipped, except id 0 when the defaults are exactly [0],
	 * which gets an empty value so the blank choice can be the default.
	 */
	protected static void addValueById(ArrayList<FieldValue> values, int id, JSONArray selections, JSONArray defaults)
			throws JSONException {
		SingleSelectionFieldValue val = getValueById(selections, id);
		if (val == null && id == 0 && defaults.length() == 1 && defaults.getInt(0) == 0) {
			// empty default value
			val = new SingleSelectionFieldValue(0, "");
		}
		if (val != null) {
			val.setDefault(contains(defaults, id));
			values.add(val);
		}
	}

	/**
	 * Returns a new instance each time, so the caller's default flag does not leak into other
	 * values; null when the id is absent.
	 */
	private static SingleSelectionFieldValue getValueById(JSONArray selections, int dependentId)
			throws JSONException {
		for (int i = 0; i < selections.length(); i++) {
			JSONObject selection = selections.getJSONObject(i);
			int id = selection.getInt("id");
			if (id == dependentId) {
				String name = selection.getString("name");
				return new SingleSelectionFieldValue(id, name);
			}
		}

		return null;
	}

	/**
	 * getInt throws on a non-numeric entry instead of skipping it.
	 */
	private static boolean contains(JSONArray defaults, int id) throws JSONException {
		for (int i = 0; i < defaults.length(); i++) {
			if (defaults.getInt(i) == id) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Maps each control name to its current value. Every item is cast to Control, so the list must
	 * hold controls only. putOpt omits null values, and a multi-select value "a, b" is stored as
	 * "a,b".
	 */
	public static String saveControls(List<FormItem> items) {
		JSONObject json = new JSONObject();
		try {
			for (FormItem item : items) {
				String name = item.getName();
				String value = ((Control) item).getValue();
				if (value != null && item instanceof MultiSelectListBox) {
					// store multiselect values without spaces after commas
					value = value.replace(", ", ",");
				}
				json.putOpt(name, value);
			}
		} catch (JSONException e) {
			Log.e("JsonFormParser", "saveControls", e);
		}
		return json.toString();
	}

	/**
	 * Restores values saved by saveControls; every stored value is read as a string and given to
	 * the control found by that name.
	 */
	public static void setControlValues(String json, Container form) {
		if (!TextUtils.isEmpty(json) && form != null) {
			try {
				JSONObject all = new JSONObject(json);
				JSONArray names = all.names();
				if (names != null) {
					for (int i = 0; i < names.length(); i++) {
						String dbName = names.getString(i);
						String value = all.getString(dbName);
						Control control = form.findControl(dbName);
						control.setValue(value);
					}
				}
			} catch (JSONException e) {
				Log.e("JsonFormParser", "setControlValues", e);
			}
		}
	}

	/**
	 * Builds the follow-up transition from results[0].nextTransition; name and id are required,
	 * the quick flag defaults to false, and errors give null.
	 */
	public static Transition nextTransition(String jsonAnswer) {
		Transition res = null;
		try {
			JSONObject root = new JSONObject(jsonAnswer);
			JSONArray results = root.optJSONArray("results");
			JSONObject result = results.optJSONObject(0);
			JSONObject nextTransition = result.getJSONObject("nextTransition");

			res = new Transition(nextTransition.getString("nextTransName"),
					nextTransition.getInt("nextTransId"),
					nextTransition.optBoolean("nextTransIsQuick", false));
			res.setType(nextTransition.optString("nextTransType"));
		} catch (JSONException e) {
			Log.e("JsonFormParser", "hasNextForm", e);
		}
		return res;
	}

	/**
	 * A missing first result gives an empty list. Otherwise the hook runs, the nextTransition
	 * object is parsed like ordinary results (it needs metadata, item and formdata), and the
	 * request's transId is set to nextTransId so later submits target the new transition.
	 */
	public ArrayList<FormItem> parseNextForm(String jsonAnswer) throws JsonAnswerException {
		if (jsonAnswer == null)
			return new ArrayList<FormItem>();
		ArrayList<FormItem> items = null;
		try {
			JSONObject root = new JSONObject(jsonAnswer);
			JSONArray results = root.getJSONArray("results");
			JSONObject result = results.optJSONObject(0);
			if (result == null) {
				return new ArrayList<FormItem>();
			}
			clearDataBeforeNextForm();
			JSONObject nextTransition = result.getJSONObject("nextTransition");
			items = parseForm(nextTransition);
			//request data changed
			if (request == null) {
				// parseForm(JSONObject) does not touch the request, so one is created here when
				// none exists to hold the new transId.
				request = new JSONObject();
			}
			request.put("transId", nextTransition.getInt("nextTransId"));
		} catch (JSONException e) {
			Log.e("JsonParser", "parseNextForm", e);
			throw new JsonAnswerException("Unexpected response", "Unable to build form", e.getMessage());
		}
		return items;
	}

	/**
	 * Runs just before a follow-up form is parsed; it does nothing here, and subclasses can clear
	 * their own state.
	 */
	protected void clearDataBeforeNextForm() {
	}

	/**
	 * With metadata, the value is converted as when loading, and a JSON error gives null. Without
	 * metadata, only the generated names are rebuilt as plain text, for example authUser; others
	 * give null.
	 */
	public FieldValue restoreValue(String fieldName, Object jsonValue) {
		JSONObject metadata = findFieldMetadata(fieldName);
		if (metadata != null) {
			try {
				return getFieldValue(jsonValue, metadata);
			} catch (JSONException e) {
				Log.e("JsonParser", "restoreValue", e);
			}
			return null;
		}
		if (GENERATED_FIELDS.contains(fieldName)) {
			// generated fields have no metadata
			return new FieldValue(jsonValue.toString());
		}
		return null;
	}

	/**
	 * Root ids come from results.root.children. Every key made only of digits is a field id whose
	 * object holds predicted values (selection, override flag, parent value ids) and child field
	 * ids, so key "12" fills map entry 12 while "root" is skipped. Errors leave the data gathered
	 * so far.
	 */
	public static AutoAssignManager.PredictData getAutoAssignValues(String jsonAnswer) {
		SparseArray<AutoAssignManager.FieldPrediction> map = new SparseArray<>();
		List<Integer> roots = new ArrayList<>();
		try {
			JSONObject results = JsonParser.getResults(jsonAnswer);
			if (results != null) {
				JSONObject root = results.optJSONObject("root");
				if (root != null) {
					JSONArray jRoots = root.optJSONArray("children");
					roots = getIntList(jRoots);
				}
				Iterator<String> names = results.keys();
				while (names.hasNext()) {
					String name = names.next();
					if (name.matches("\\d+")) {
						JSONObject prediction = results.optJSONObject(name);
						if (prediction != null) {
							JSONArray jValues = prediction.optJSONArray("values");
							ArrayList<AutoAssignManager.PredictedValue> values = new ArrayList<>();
							if (jValues != null) {
								for (int i = 0; i < jValues.length(); i++) {
									JSONObject val = jValues.getJSONObject(i);
									AutoAssignManager.PredictedValue predictedValue = new AutoAssignManager.PredictedValue(
											getSingleSelectionFieldValue(val),
											val.optBoolean("override"),
											getIntList(val.optJSONArray("parentValues")));
									values.add(predictedValue);

								}
							}
							JSONArray jChildren = prediction.optJSONArray("children");
							AutoAssignManager.FieldPrediction fieldPrediction = new AutoAssignManager.FieldPrediction(values,
									getIntList(jChildren));
							// SparseArray.append is fastest for increasing keys but also accepts
							// keys in any order.
							map.append(Integer.parseInt(name), fieldPrediction);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (JsonAnswerException e) {
			e.printStackTrace();
		}
		return new AutoAssignManager.PredictData(roots, map);

	}

	/**
	 * A null array gives an empty list; a non-int entry throws.
	 */
	private static List<Integer> getIntList(JSONArray array) throws JSONException {
		ArrayList<Integer> roots = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				roots.add(array.getInt(i));
			}
		}
		return roots;
	}

}
