/*
 * Turns JSON text returned by the server into the home-screen models the app shows: dashboards,
 * calendars menu data, server apps, submit projects, reports, notifications and search results.
 * Side-menu parsers go through getResultsArray, which accepts "results" either as an array or as
 * an object holding "sideMenuItemList", and then pick entries by their numeric "type" with
 * getObjectByType or a backward scan. Other parsers read the object returned by the inherited
 * getResults. The public methods are static and keep no state; a null input gives an empty list, a
 * default value or null without parsing. Visibility of apps and submit projects depends on the
 * "supportsMobile" field together with RunningApp.hideUnsupportedApps, read on each check.
 */
package com.fenmemex.sbmmobile.client;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.JsonAnswerException;
import com.fenmemex.mobilecore.client.JsonParser;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.NavElement;
import com.fenmemex.mobilecore.homescreen.ReportElement;
import com.fenmemex.mobilecore.homescreen.SubmitNavElement;
import com.fenmemex.mobilecore.homescreen.WidgetElement;
import com.fenmemex.sbmmobile.AppsListData;
import com.fenmemex.sbmmobile.ServerApp;
import com.fenmemex.sbmmobile.calendars.CalendarsMenuData;
import com.fenmemex.sbmmobile.dashboard.DashboardCreatorFragment;
import com.fenmemex.sbmmobile.dashboard.DashboardElement;
import com.fenmemex.sbmmobile.notifications.NotificationElement;
import com.fenmemex.sbmmobile.search.SearchElement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; getResults, used unqualified by several parsers, comes from the
 * JsonParser superclass.
 */
public class JsonNavigationParser extends JsonParser {

	private static final String TAG = "JsonNavigationParser";

	/**
	 * Values compared against each side-menu entry's "type" field to locate the dashboards group,
	 * the calendars entry and the reports entry.
	 */
	private static final int GROUP_DASHBOARDS_TYPE = 14;
	private static final int CALENDARS_TYPE = 15;
	private static final int REPORTCENTER_TYPE = 22;

	/**
	 * Builds one DashboardElement per entry in the "subMenu" of the dashboards group, using the
	 * entry's name and id; the nested "view" object, when present, supplies the view id, the
	 * system flag and whether "shareOptions" exists. A parse error part way keeps the elements
	 * already added, so the caller can get a shorter list rather than none.
	 */
	public static ArrayList<DashboardElement> parseDashboardsList(String jsonToParse) {
		ArrayList<DashboardElement> dashboards = new ArrayList<>();
		if (jsonToParse == null) {
			return dashboards;
		}

		try {
			JSONArray array = getResultsArray(jsonToParse);
			if (null == array || array.length() <= 0) {
				return dashboards;
			}

			JSONObject dashboardsObject = getDashboardsObject(array);
			if (dashboardsObject == null) {
				return dashboards;
			}

			JSONArray subMenu = dashboardsObject.getJSONArray("subMenu");
			if (subMenu.length() > 0) {
				for (int i = 0; i < subMenu.length(); ++i) {
					JSONObject dashboard = subMenu.getJSONObject(i);
					String name = dashboard.getString("name");
					int id = dashboard.getInt("id");
					DashboardElement dashboardElement = new DashboardElement(name, id);
					// optJSONObject returns null when "view" is missing or not an object, so such
					// dashboards are kept with their default view fields.
					JSONObject viewObj = dashboard.optJSONObject("view");
					if (viewObj != null) {
						dashboardElement.setSystem(viewObj.getBoolean("isSystem"));
						dashboardElement.setHasShareOptions(viewObj.has("shareOptions"));
						dashboardElement.setViewId(viewObj.getInt("id"));
					}
					dashboards.add(dashboardElement);
				}
			}

		} catch (JSONException e) {
			Log.e(TAG, "parseDashboardsList", e);
		}
		return dashboards;
	}

	private static JSONObject getDashboardsObject(JSONArray array) throws JSONException {
		return getObjectByType(array, GROUP_DASHBOARDS_TYPE);
	}

	/**
	 * Linear scan returning the first entry whose "type" equals the requested value; optInt yields
	 * 0 for a missing or unreadable type, so such entries never match the positive constants used
	 * here. getJSONObject throws if an entry before the match is not an object.
	 */
	private static JSONObject getObjectByType(JSONArray array, int type) throws JSONException {
		for (int i = 0; i < array.length(); ++i) {
			JSONObject json = array.getJSONObject(i);
			int currentType = json.optInt("type");
			if (currentType == type) {
				return json;
			}
		}
		return null;
	}

	/**
	 * True only when the side menu parses and contains an entry of the dashboards type; any parse
	 * failure counts as no dashboards.
	 */
	public static boolean hasDashboards(String jsonToParse) {
		if (jsonToParse != null) {
			try {
				JSONArray array = getResultsArray(jsonToParse);
				if (null == array || array.length() <= 0) {
					return false;
				}

				JSONObject dashboardsObject = getDashboardsObject(array);
				if (dashboardsObject != null) {
					return true;
				}
			} catch (JSONException e) {
				Log.e(TAG, "hasDashboards", e);
			}
		}

		return false;
	}

	/**
	 * Is "My calendars" exits in side bar menu and if so get its id and parent
	 * id in the side menu
	 *
	 * @param jsonToParse json of side bar menu
	 */
	public static CalendarsMenuData getCalendars(String jsonToParse) {
		if (jsonToParse != null) {
			try {
				JSONArray array = getResultsArray(jsonToParse);
				if (null == array || array.length() <= 0) {
					return new CalendarsMenuData(false, 0, 0);
				}

				// When found, a missing "id" or "parentId" becomes 0 through optInt; when not
				// found, control falls through to the same not-present result returned for null
				// input.
				JSONObject json = getObjectByType(array, CALENDARS_TYPE);
				if (null != json)
					return new CalendarsMenuData(true, json.optInt("id"), json.optInt("parentId"));
			} catch (JSONException e) {
				Log.e(TAG, "hasDashboards", e);
			}
		}
		return new CalendarsMenuData(false, 0, 0);
	}

	/**
	 * Returns the dashboards group's own id and how many dashboards its "subMenu" holds; if
	 * "subMenu" is missing the id is already set but length keeps the default from ParentInfo.
	 */
	public static DashboardCreatorFragment.ParentInfo parseDashboardsParent(String jsonToParse) {
		DashboardCreatorFragment.ParentInfo parent = new DashboardCreatorFragment.ParentInfo();
		if (jsonToParse == null) {
			return parent;
		}

		try {
			JSONArray array = getResultsArray(jsonToParse);
			if (array.length() <= 0) {
				return parent;
			}
			JSONObject obj = getDashboardsObject(array);
			if (obj == null) {
				return parent;
			}
			parent.id = obj.getInt("id");
			JSONArray subMenu = obj.getJSONArray("subMenu");
			parent.length = subMenu.length();

		} catch (JSONException e) {
			Log.e(TAG, "parseDashboardsParent", e);
		}
		return parent;
	}

	/**
	 * Reads the answer to a dashboard creation, where "results" is a single object: its "targetId"
	 * becomes the element id and its own "id" the view id, whereas parseDashboardsList takes the
	 * view id from a nested "view". Without "results" the list is empty.
	 */
	public static ArrayList<BaseElement> parseCreatedDashboard(String jsonToParse) {
		ArrayList<BaseElement> dashboards = new ArrayList<>();
		if (jsonToParse == null) {
			return dashboards;
		}

		try {
			JSONObject json = new JSONObject(jsonToParse);
			if (json.has("results")) {
				JSONObject results = json.getJSONObject("results");

				String name = results.getString("name");
				int targetId = results.getInt("targetId");
				DashboardElement elem = new DashboardElement(name, targetId);
				elem.setViewId(results.getInt("id"));
				dashboards.add(elem);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseCreatedDashboard", e);
		}
		return dashboards;
	}

	/**
	 * Returns null for null input or when "results" is absent. If a field read after construction
	 * fails, such as "isSystem" in the view, the exception is logged and the partly filled element
	 * is still returned; a missing "view" only logs and leaves view id and flags unset.
	 */
	public static DashboardElement parseDashboardElement(String jsonToParse) {
		DashboardElement dashboard = null;

		if (jsonToParse == null) {
			return null;
		}

		try {
			JSONObject json = new JSONObject(jsonToParse);
			String name;
			int id;
			int viewId = -1;
			boolean hasShareOptions = false;
			if (json.has("results")) {
				JSONObject results = json.getJSONObject("results");
				name = results.getString("name");
				id = results.getInt("id");
				dashboard = new DashboardElement(name, id);
				JSONObject viewJson = results.optJSONObject("view");
				if (viewJson == null) {
					Log.e(TAG, "no view for dashboard " + name);
				} else {
					viewId = viewJson.getInt("id");
					dashboard.setViewId(viewId);
					dashboard.setSystem(viewJson.getBoolean("isSystem"));
					hasShareOptions = viewJson.has("shareOptions");
					dashboard.setHasShareOptions(hasShareOptions);
				}
			}

		} catch (JSONException e) {
			Log.e(TAG, "parseDashboardElement", e);
		}
		return dashboard;
	}

	/**
	 * Returns the JSONArray of the 'results' key. If 'results' is an object,
	 * its 'sideMenuItemList' array is returned; otherwise an empty array.
	 *
	 * @param dataObj the JSON to parse
	 * @throws JSONException
	 */
	protected static JSONArray getResultsArray(String dataObj) throws JSONException {
		JSONObject resultsObj = new JSONObject(dataObj);

		// get throws JSONException when "results" is absent, and getJSONArray below throws when
		// the object lacks "sideMenuItemList"; any other value type, such as a number or string,
		// yields an empty array.
		Object resultObj = resultsObj.get("results");
		if (resultObj instanceof JSONArray) {
			return (JSONArray) resultObj;
		} else if (resultObj instanceof JSONObject) {
			JSONObject obj = (JSONObject) resultObj;
			return obj.getJSONArray("sideMenuItemList");
		} else {
			return new JSONArray();
		}
	}

	/**
	 * Turns every side-menu entry into a ServerApp with application-group id and type defaulting
	 * to -1 and image URL to null. Entries rejected by shouldShowServerApp are left out but set
	 * hasAppsToHide, so the result tells the caller that some apps were hidden. A bad entry stops
	 * the loop and keeps the apps added before it.
	 */
	public static AppsListData getServerApps(String jsonToParse) {

		ArrayList<ServerApp> apps = new ArrayList<>();
		boolean hasAppsToHide = false;
		if (jsonToParse != null) {
			try {
				JSONArray array = getResultsArray(jsonToParse);
				for (int i = 0; i < array.length(); i++) {
					JSONObject subMenu = array.getJSONObject(i);
					ServerApp serverApp = new ServerApp(subMenu.getString("name"), subMenu.getInt("id"));
					serverApp.setAppGroupId(subMenu.optInt("applicationGroupId", -1));
					serverApp.setAppGroupType(subMenu.optInt("applicationGroupType", -1));
					serverApp.setImageUrl(subMenu.optString("imageUrl", null));
					if (shouldShowServerApp(subMenu, serverApp)) {
						apps.add(serverApp);
					} else {
						hasAppsToHide = true;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "getServerApps", e);
			}
		}

		return new AppsListData(apps, hasAppsToHide);
	}

	/**
	 * Each entry becomes a ReportElement when its "reference" carries a nonzero "reportType",
	 * otherwise a WidgetElement; for example a reference with reportId 7 and reportType 3 yields a
	 * ReportElement with report id 7 and type 3. The link stays null without "reference", while a
	 * reference lacking "url" gives the empty string from optString.
	 */
	public static ArrayList<BaseElement> parseDashboard(String jsonToParse) {
		ArrayList<BaseElement> dashboardElements = new ArrayList<>();
		if (jsonToParse == null) {
			return dashboardElements;
		}

		try {
			JSONArray array = getResultsArray(jsonToParse);
			if (array.length() <= 0) {
				return dashboardElements;
			}

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String name = obj.getString("name");
				int id = obj.getInt("id");
				int reportId = 0;
				int type = 0;
				String url = null;
				if (obj.has("reference")) {
					url = obj.getJSONObject("reference").optString("url");
					reportId = obj.getJSONObject("reference").optInt("reportId", 0);
					type = obj.getJSONObject("reference").optInt("reportType", 0);
				}
				NavElement elem;

				if (type != 0) {
					elem = new ReportElement(name, id);
					((ReportElement) elem).setReportId(reportId);
					((ReportElement) elem).setType(type);
				} else {
					elem = new WidgetElement(name, id);
				}
				elem.setLink(url);
				dashboardElements.add(elem);
			}

		} catch (JSONException e) {
			Log.e(TAG, "parseDashboard", e);
		}
		return dashboardElements;
	}

	/**
	 * Returns the "results" value as an int, 0 when it is missing or cannot be read as a number,
	 * and -1 for null input or text that is not a JSON object, so -1 separates a failed read from
	 * a zero count.
	 */
	public static int notificationsCount(String jsonToParse) {
		if (jsonToParse != null) {
			try {
				JSONObject json = new JSONObject(jsonToParse);
				return json.optInt("results", 0);

			} catch (JSONException e) {
				Log.e(TAG, "notificationsCount", e);
			}
		}
		return -1;
	}

	/**
	 * Each entry under "notifications" becomes a NotificationElement titled "itemDisplayId
	 * notificationTitle", with a three-line description: project in application with the item
	 * title, submitted state and owner, then the timestamp. Fields read with get* are required; a
	 * missing one ends the loop with earlier notifications kept.
	 */
	public static ArrayList<BaseElement> parseNotifications(String jsonToParse) {
		ArrayList<BaseElement> notifications = new ArrayList<>();
		if (jsonToParse != null) {
			try {
				JSONObject resultsJson = getResults(jsonToParse);
				JSONArray array = resultsJson.getJSONArray("notifications");
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						// Both title parts default to the empty string, so an entry with neither
						// yields a single space.
						String notificationColumn = "";
						String notificationId = obj.optString("itemDisplayId", "");
						notificationColumn += notificationId;
						notificationColumn += " " + obj.optString("notificationTitle", "");
						int id = obj.getInt("id");

						// Description columns
						String itemTitle = obj.optString("itemTitle");
						String description = "";
						description += obj.getString("projectName") + " in " + obj.getString("applicationName") + " - "
								+ itemTitle;
						description += "\nSubmitted: " + obj.getString("stateName");
						description += " by " + obj.getString("ownerName");
						description += "\nLast Update on: " + obj.getString("timestamp");

						int recordID = obj.getInt("itemId");
						int tableID = obj.getInt("tableId");
						boolean isActive = obj.getBoolean("active");

						// set all data
						NotificationElement elem = new NotificationElement(notificationColumn, id);
						elem.setRecordId(recordID);
						elem.setTableId(tableID);
						elem.setIsActive(isActive);
						elem.setDescription(description);
						notifications.add(elem);
					}
				}

			} catch (JSONException | JsonAnswerException e) {
				Log.e(TAG, "parseNotifications", e);
			}
		}
		return notifications;
	}

	/**
	 * Projects come from "data" when present, else from "projectList", as one flat level without
	 * children. With hiding enabled an entry is kept only if "supportsMobile" is exactly 1; a
	 * missing field counts as 0 here, whereas parseProjects counts it as 1.
	 */
	public static ArrayList<BaseElement> parseSubmitList(String jsonToParse) {
		ArrayList<BaseElement> submitList = new ArrayList<>();
		if (jsonToParse != null) {
			try {
				JSONObject resultsJSON = getResults(jsonToParse);
				JSONArray array;
				if (resultsJSON.has("data")) {
					array = resultsJSON.getJSONArray("data");
				} else {
					array = resultsJSON.getJSONArray("projectList");
				}
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						SubmitNavElement navElement = getSubmitNavElement(obj);
						boolean addToList = !skipUnsupported() || obj.optInt("supportsMobile", 0) == 1;
						if (addToList) {
							submitList.add(navElement);
						}
					}
				}
			} catch (JSONException | JsonAnswerException e) {
				Log.e(TAG, "parseSubmitList", e);
			}
		}
		return submitList;
	}


	/**
	 * Flattens the whole "projectList" tree into one list in depth-first order through the nested
	 * form of parseProjects.
	 */
	public static ArrayList<BaseElement> parseSubmitTree(String data) {

		ArrayList<BaseElement> submitTree = new ArrayList<>();
		if (data != null) {
			try {
				JSONObject resultsJson = getResults(data);
				JSONArray jsonArray = resultsJson.getJSONArray("projectList");
				parseProjects(submitTree, jsonArray);
			} catch ( JSONException | JsonAnswerException e) {
				Log.e(TAG, "parseSubmitList", e);
			}
		}
		return submitTree;
	}

	/*
	 * Parse the first level of menu and attach each element's projects as its children.
	 */
	public static ArrayList<BaseElement> parseSubmitExpandableList(String data) {

		ArrayList<BaseElement> submitList = new ArrayList<>();
		if (data != null) {
			try {
				JSONArray array = getResults(data).getJSONArray("projectList");
				// Top-level elements are parsed without nesting first, so submitList holds the
				// kept top-level entries in order. The loop below walks the raw array again with
				// the same supportsMobile test and the same default of 1, and listIndex advances
				// only on kept entries, so each JSON object lines up with its element; changing
				// one filter without the other would pair children with the wrong parent or run
				// past the list.
				parseProjects(submitList, array,false);
				int listIndex=0;
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					if (!skipUnsupported() || obj.optInt("supportsMobile", 1) == 1) {
						SubmitNavElement submitNavElement = (SubmitNavElement) submitList.get(listIndex++);

						if (obj.has("projects")) {
							ArrayList<BaseElement> children = new ArrayList<>();
							// Children are parsed with nesting, so grandchildren appear flattened
							// inside the child list right after their parent.
							parseProjects(children, obj.getJSONArray("projects"));
							submitNavElement.setChildren(children);
							// Runs after parseProjects has set canSubmit from the JSON, so any
							// top-level entry with a "projects" key, even an empty one, ends up
							// marked as a non-submittable group.
							submitNavElement.setCanSubmit(false);//Mark as group
						}
					}
				}
			} catch (JSONException | JsonAnswerException e) {
				Log.e(TAG, "parseSubmitList", e);
			}
		}
		return submitList;
	}

	/**
	 * Defaults to nested parsing so each parent is followed directly by its descendants.
	 */
	private static void parseProjects(ArrayList<BaseElement> list, JSONArray array) throws JSONException {
		parseProjects(list,array,true);
	}

	/*
	Parse the project list and add the elements in top to bottom level order
	 */
	private static void parseProjects(ArrayList<BaseElement> list, JSONArray array, boolean nestedLists) throws
			JSONException {

		// Pre-order walk: each kept entry is added before its "projects" children are parsed
		// recursively, so for A with children B and C, where B has child D, the list is A, B, D,
		// C. Missing name, id, image, type and UUID get defaults instead of throwing, and the raw
		// JSON is kept on the element.
		if (array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String name = obj.optString("name", "");
				int id = obj.optInt("id", 0);
				SubmitNavElement submitNavElement = new SubmitNavElement(name, id);
				submitNavElement.setLink(obj.optString("actionUrl"));
				submitNavElement.setImageUrl(obj.optString("imageURL"));
				submitNavElement.setType(obj.optString("type", null));
				submitNavElement.setTableUUID(obj.optString("tableUUID", null));
				submitNavElement.setOriginalJson(obj.toString());
				// A missing "supportsMobile" counts as 1, so an entry hides only when hiding is on
				// and the field holds another value; a hidden parent drops its whole subtree
				// because children are parsed only for added entries.
				boolean addToList = !skipUnsupported() || obj.optInt("supportsMobile", 1) == 1;
				if (addToList) {
					list.add(submitNavElement); // add parent item
					if (nestedLists && obj.has("projects")) {
						JSONArray childrenArray = obj.getJSONArray("projects");
						parseProjects(list, childrenArray);
						// An entry whose "hasChildren" is true but whose "projects" array is empty
						// is marked as drill-down; this check runs only on the nested path.
						if(obj.optBoolean("hasChildren", false) && childrenArray.length() == 0){
							submitNavElement.setIsDrillDown(true);
						}
					}
					// Applied whether or not nesting is on; an absent "canSubmit" means the
					// element can be submitted.
					submitNavElement.setCanSubmit(obj.optBoolean("canSubmit", true));
				}
			}
		}
	}

	/**
	 * Each "results" entry is a table whose "rows" become ReportElements, with the row title
	 * falling back to the table's "singularname" and then to the empty string. Unlike the
	 * side-menu parsers, any JSONException discards rows already built and returns an empty list;
	 * empty input returns an empty list without parsing.
	 */
	public static ArrayList<BaseElement> parseReportCenter(String jsonToParse) {
		if (jsonToParse == null || "".equals(jsonToParse)) {
			return new ArrayList<>();
		}
		try {
			JSONObject buildInJsonObj = new JSONObject(jsonToParse);
			JSONArray resultsJsonArray = buildInJsonObj.getJSONArray("results");

			int resultsJsonArrayLength = resultsJsonArray.length();

			int maxElements = 0;

			// First pass totals the rows of all tables to size the list once, e.g. tables with 3
			// and 5 rows give capacity 8; it also throws before any element is built if a table
			// lacks "rows".
			for (int i = 0; i < resultsJsonArrayLength; i++) {
				maxElements += resultsJsonArray.getJSONObject(i).getJSONArray("rows").length();
			}

			ArrayList<BaseElement> reports = new ArrayList<>(maxElements);

			for (int i = 0; i < resultsJsonArrayLength; i++) {
				// Build-In Reports:
				JSONObject tableJsonObj = resultsJsonArray.getJSONObject(i);
				int projectId = tableJsonObj.optInt("projectid",0);
				int tableId = tableJsonObj.optInt("tableid", 0);
				JSONArray rows = tableJsonObj.getJSONArray("rows");
				int rowsLength = rows.length();
				for (int j = 0; j < rowsLength; j++) {
					JSONObject rowsJsonObj = rows.getJSONObject(j);
					if (projectId == 0) {
						projectId = rowsJsonObj.optInt("projectid");
					}
					if (tableId == 0) {
						tableId = rowsJsonObj.optInt("tableid");
					}
					String reportTitle = rowsJsonObj.optString("title", tableJsonObj.optString("singularname", ""));
					int reportID = rowsJsonObj.getInt("id");
					ReportElement reportListElement = new ReportElement(reportTitle, reportID);

					if (rowsJsonObj.has("url"))
						reportListElement.setLink(rowsJsonObj.optString("url"));

					// The QAR flag is set only when the row has "isQAR"; "type" defaults to 0 and
					// the row id also serves as the report id.
					if (rowsJsonObj.has("isQAR")) {
						reportListElement.setQAR(rowsJsonObj.getBoolean("isQAR"));
					}

					reportListElement.setType(rowsJsonObj.optInt("type", 0));
					reportListElement.setReportId(reportID);
					reports.add(reportListElement);
				}
			}
			return reports;
		} catch (JSONException e) {
			Log.e("JsonParser", "parseReportCenter", e);
			return new ArrayList<>();
		}
	}

	/**
	 * This method return list of all the reports in favorite category.
	 *
	 * @param jsonToParse json of side bar menu
	 */
	public static ArrayList<BaseElement> parseFavoriteReports(String jsonToParse) {
		ArrayList<BaseElement> favoriteReports = new ArrayList<>();
		if (jsonToParse == null) {
			return favoriteReports;
		}
		try {
			JSONArray array = getResultsArray(jsonToParse);
			// Scans backward from the last side-menu entry for the reports group, checking index 0
			// last; with three entries where only index 1 has REPORTCENTER_TYPE, it checks index 2
			// and stops at 1. If none matches, it logs and returns the empty list.
			if (array.length() > 0) {
				int lastIndex = array.length() - 1;
				JSONObject favoritesObject = array.getJSONObject(lastIndex);
				while (REPORTCENTER_TYPE != favoritesObject.optInt("type")) {
					if (lastIndex > 0) {
						favoritesObject = array.getJSONObject(--lastIndex);
					} else {
						Log.e("parseFavoriteReports", "Could not find \"Reports\" in side bar");
						return favoriteReports;
					}
				}
				JSONArray subMenu = favoritesObject.getJSONArray("subMenu");
				if (subMenu.length() > 0) {
					for (int i = 0; i < subMenu.length(); ++i) {
						JSONObject report = subMenu.getJSONObject(i);
						String name = report.getString("name");
						int id = report.getInt("id");
						ReportElement elem = new ReportElement(name, id);
						JSONObject refObj = report.optJSONObject("reference");
						// Only reports with a "reference" are listed; its "reportType",
						// "reportUrl" and "reportId" are all required, so one missing field ends
						// the loop with earlier reports kept.
						if (refObj != null) {
							int type = refObj.getInt("reportType");
							elem.setType(type);
							String link = refObj.getString("reportUrl");
							elem.setLink(link);
							elem.setReportId(refObj.getInt("reportId"));

							favoriteReports.add(elem);
						} else {
							Log.d("parseFavoriteReports", "no reference for " + name);
						}

					}
				}
			}

		} catch (JSONException e) {
			Log.e(TAG, "parseFavoriteReports", e);
		}
		return favoriteReports;
	}

	/**
	 * This method return list of all the build-in reports.
	 *
	 * @param jsonToParse the JSON with the reports
	 */
	public static ArrayList<BaseElement> parseBuildInReports(String jsonToParse) {
		if (jsonToParse == null || "".equals(jsonToParse)) {
			return new ArrayList<>();
		}
		try {
			// Reads "reports" from the inherited getResults object; title, id, type and url are
			// required per report, and any failure discards everything and returns an empty list.
			JSONObject dataObj = getResults(jsonToParse);
			JSONArray reportsJsonArray = dataObj.getJSONArray("reports");

			int reportsJsonArrayLength = reportsJsonArray.length();
			ArrayList<BaseElement> reports = new ArrayList<>();

			for (int i = 0; i < reportsJsonArrayLength; ++i) {
				JSONObject reportJsonObj = reportsJsonArray.getJSONObject(i);
				String name = reportJsonObj.getString("title");

				int id = reportJsonObj.getInt("id");
				ReportElement elem = new ReportElement(name, id);

				int type = reportJsonObj.getInt("type");
				elem.setType(type);
				String link = reportJsonObj.getString("url");
				elem.setLink(link);

				reports.add(elem);
			}
			return reports;

		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonParser", "parseBuildInReports", e);
			return new ArrayList<>();
		}
	}

	/**
	 * parse the resulting JSON and return a List of SearchElements
	 *
	 * @param searchResultsJSON the JSON with the results
	 * @return List with the search elements
	 */
	public static ArrayList<BaseElement> parseSearchResults(String searchResultsJSON) {

		if (searchResultsJSON == null || "".equals(searchResultsJSON)) {
			return new ArrayList<>();
		}
		try {
			JSONObject jsonObj = (new JSONObject(searchResultsJSON)).getJSONObject("data");

			JSONArray resultsList = jsonObj.getJSONArray("searchResult");
			int resultsListLength = resultsList.length();
			ArrayList<BaseElement> searchResults = new ArrayList<>();
			for (int i = 0; i < resultsListLength; ++i) {
				JSONObject itemJsonObj = resultsList.getJSONObject(i);

				// handle title - " is displayed in Json as &quot; so we need to change it to "
				String title = (itemJsonObj.getString("title")).replaceAll("&quot;", "\"");
				String titleColumn = escapeHtml(itemJsonObj.getString("issueId") + " " + title);

				// Description columns
				String descriptionColumn = "";
				// isNull is true both for an absent key and a JSON null, so either leaves the
				// description empty before the statistics lines are appended.
				if (!itemJsonObj.isNull("description")) {
					// check if the description is a String or another Json containing a value
					Object desc = itemJsonObj.get("description");
					String descString;
					if (desc instanceof JSONObject)
						descString = ((JSONObject) desc).optString("value");
					else
						descString = itemJsonObj.getString("description");

					descriptionColumn = escapeHtml(descString);
				}

				// The score is scaled by 100 and the int cast truncates toward zero, e.g. 0.876
				// becomes 87%.
				descriptionColumn += "\nRelevance: " + ((int) (itemJsonObj.getDouble("relevanceScore") * 100)) + "%";
				descriptionColumn += "\nProject: " + itemJsonObj.getString("project");
				descriptionColumn += "\nItem State: " + itemJsonObj.getString("state");
				descriptionColumn += "\nSubmitted by:  " + itemJsonObj.getString("submitter");
				descriptionColumn += " on " + itemJsonObj.getString("createDate");

				// set all data
				int id = itemJsonObj.getInt("id");
				SearchElement elem = new SearchElement(titleColumn, id);
				elem.setTableId(itemJsonObj.getInt("tableId"));
				elem.setProjectId(itemJsonObj.getInt("projectId"));
				elem.setRecordId(id);
				elem.setDescription(descriptionColumn);
				// An item counts as active when "activeInactive" is 0.
				elem.setIsActive(itemJsonObj.getInt("activeInactive") == 0);

				searchResults.add(elem);
			}
			return searchResults;

		} catch (JSONException e) {
			Log.e("JsonParser", "parseSearchResults", e);
			return new ArrayList<>();
		}
	}

	/**
	 * Returns the next page number as a string only when the pages up to and including the current
	 * one do not yet cover the total, otherwise null. With pageNum 0, rowsperpage 20 and
	 * totalCount 45, 20*1 < 45 gives "1"; at pageNum 2, 60 is not below 45, so null. A missing
	 * "data" or count field also gives null.
	 */
	public static String parseNextPageNumInSearch(String searchResultsJSON) {
		if (searchResultsJSON != null && !("".equals(searchResultsJSON))) {
			try {
				JSONObject jsonObj = (new JSONObject(searchResultsJSON)).optJSONObject("data");
				if (jsonObj == null)
					return null;
				String nextPageNum = null;
				int currentPageNum = jsonObj.getInt("pageNum");
				int numItemsPerPage = jsonObj.getInt("rowsperpage");
				int totalItemNum = jsonObj.getInt("totalCount");

				if (numItemsPerPage * (currentPageNum + 1) < totalItemNum)
					nextPageNum = (currentPageNum + 1) + "";
				return nextPageNum;

			} catch (JSONException e) {
				Log.e("JsonParser", "parseLoadMoreUrl", e);
			}
		}
		return null;
	}

	/**
	 * Reads results.searchStatistics.count; null, empty or malformed input, or any missing level,
	 * gives 0.
	 */
	public static int parseTotalNotificationsCount(String searchResultsJSON) {
		if (searchResultsJSON != null && !("".equals(searchResultsJSON))) {
			try {
				JSONObject jsonObj = new JSONObject(searchResultsJSON);

				return jsonObj.getJSONObject("results").getJSONObject("searchStatistics").getInt("count");
			} catch (JSONException e) {
				Log.e("JsonParser", "parseLoadMoreUrl", e);
			}
		}
		return 0;
	}

	protected static String escapeHtml(String htmString) {
		// Html.fromHtml parses the string as HTML and toString keeps only the text, so tags are
		// dropped and entities such as &amp; become characters.
		Spanned spanned = Html.fromHtml(htmString);
		return spanned.toString();
	}

	/**
	 * parse the resulting JSON and return a List of ServerApp elements
	 *
	 * @param jsonToParse the JSON with the results
	 * @return List with ServerApps
	 */
	public static AppsListData parseMoreApps(String jsonToParse) {
		ArrayList<ServerApp> apps = new ArrayList<>();
		boolean hasAppsToHide = false;

		if (jsonToParse != null) {
			try {
				// Each entry of the "list" array in the getResults object becomes a ServerApp
				// named by "shortName", with "name" as its full name.
				JSONObject resultsJson = getResults(jsonToParse);
				JSONArray array = resultsJson.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					ServerApp serverApp = new ServerApp(obj.getString("shortName"), obj.getInt("id"));
					JSONArray appGroupListArray = obj.getJSONArray("applicationSelectionList");
					// The group id comes only from the first selection entry and stays unset when
					// the list is empty, while additionalInfo joins every entry's name with a
					// trailing space, e.g. "Alpha Beta " for two entries.
					if (appGroupListArray.length() > 0) {
						serverApp.setAppGroupId(appGroupListArray.getJSONObject(0).optInt("applicationGroupId", -1));
					}

					// Additional Info:
					String additionalInfo = "";
					for (int j = 0; j < appGroupListArray.length(); ++j) {
						JSONObject appGroupListElement = appGroupListArray.getJSONObject(j);
						additionalInfo += appGroupListElement.optString("name") + " ";
					}
					serverApp.setAdditionalInfo(additionalInfo);

					serverApp.setAppGroupType(obj.optInt("type", -1));
					serverApp.setImageUrl(obj.optString("imageUrl", null));

					serverApp.setFullName(obj.getString("name"));

					// Same visibility rule as getServerApps; hidden apps only raise hasAppsToHide.
					if (shouldShowServerApp(obj, serverApp)) {
						apps.add(serverApp);
					} else {
						hasAppsToHide = true;
					}
				}
			} catch (JSONException | JsonAnswerException e) {
				Log.e(TAG, "getServerApps", e);
			}
		}

		return new AppsListData(apps, hasAppsToHide);
	}

	/**
	 * With hiding off every app shows. With hiding on, an app needs "supportsMobile" equal to 1, a
	 * missing field counting as 0, unless isAppGroup is true, in which case it stays visible for
	 * any value but -1; e.g. a group with no field shows, a non-group with 0 hides.
	 */
	private static boolean shouldShowServerApp(JSONObject serverAppJsonObject, ServerApp serverApp) {
		int supportsMobile = serverAppJsonObject.optInt("supportsMobile", 0);
		boolean shouldShowApp = !skipUnsupported() || supportsMobile == 1;
		// group apps are hidden only when supportsMobile equals -1
		return shouldShowApp || (serverApp.isAppGroup() && supportsMobile != -1);
	}

	/**
	 * No value is cached here; each visibility check calls RunningApp.hideUnsupportedApps again.
	 */
	private static boolean skipUnsupported() {
		return RunningApp.hideUnsupportedApps();
	}
}
