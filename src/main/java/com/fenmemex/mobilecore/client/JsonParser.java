/*
 * Converts JSON answer strings from the server into app objects: login results, shell and branding
 * info, report URLs, listing and summary report elements, sort settings, version text, paging URLs
 * and user-info flags. Several parsers go through getResults, which selects the "result" or
 * "results" object and uses checkForErrors to turn an error payload into a JsonAnswerException, or
 * into a FieldsException that lists problems per field. Most public parsers catch JSON failures,
 * log them and return a fallback instead: null, an empty or partly filled list, a default object,
 * or false. getOfflineSubmitList reads stored offline transitions from the local database and
 * rebuilds each one with getSubmitNavElement. Every member is static, and no mutable state is
 * shared between calls.
 */
package com.fenmemex.mobilecore.client;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.fenmemex.mobilecore.SummaryRow;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.ItemElement;
import com.fenmemex.mobilecore.homescreen.NavElement;
import com.fenmemex.mobilecore.homescreen.SortColumn;
import com.fenmemex.mobilecore.homescreen.SortModifier;
import com.fenmemex.mobilecore.homescreen.SubmitNavElement;
import com.fenmemex.mobilecore.homescreen.qar.QARStateKt;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineTransition;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Builds a LoginResult from the "token" and "user" parts of the result object. If either is
	 * missing, its fields stay null and startOfWeek stays 0. A null answer gives a LoginResult
	 * that wraps a "no answer" JsonAnswerException.
	 */
	public static LoginResult parseToken(String jsonStr) {

		if (jsonStr == null) {
			return new LoginResult(new JsonAnswerException("", "no answer", "no answer"));
		}

		try {
			JSONObject ansJson = getResults(jsonStr);

			String token = null;
			String userName = null;
			String userEmail = null;
			String userLocale = null;
			String userTimezone = null;
			int startOfWeek = 0;
			String tmtrackPrefix = null;
			String version = null;
			// Boxed Booleans let a setting the server did not send stay null, which keeps it apart
			// from an explicit false.
			Boolean showRTMonitoringSetting = null;
			Boolean showRTStatisticsSetting = null;

			if (ansJson.has("token")) {
				token = ansJson.getString("token");
			}

			if (ansJson.has("user")) {
				JSONObject user = ansJson.getJSONObject("user");
				// Once "user" exists, name, login and avatar are required, and a missing one
				// throws into the catch below. The login value fills the tmtrackPrefix slot and
				// avatar fills the userEmail slot.
				userName = user.getString("name");
				tmtrackPrefix = user.getString("login");
				userEmail = user.getString("avatar");
				userLocale = user.optString("locale", null);
				userTimezone = user.optString("timezone", null);
				startOfWeek = user.optInt("startofweek", 0);
				version = user.optString("version", null);
				if (user.has("showRTMonitoring")) {
					showRTMonitoringSetting = user.optBoolean("showRTMonitoring");
				}
				if (user.has("showRTStatistics")) {
					showRTStatisticsSetting = user.optBoolean("showRTStatistics");
				}
			}

			return new LoginResult(token, userName, userEmail, userLocale, userTimezone, startOfWeek, tmtrackPrefix,
					version, showRTMonitoringSetting, showRTStatisticsSetting);

		} catch (JSONException | JsonAnswerException e) {

			Log.e("JsonParser", "parseToken", e);

			// The raw text is checked because the answer may not be JSON at all. An answer
			// containing "Access Denied" maps to a distinct error, and anything else becomes a
			// generic "Failed to login" exception.
			if (jsonStr.contains("Access Denied")) {
				return new LoginResult(new JsonAnswerException("", "Access Denied", ""));
			} else {
				return new LoginResult(new Exception("Failed to login"));
			}

		}

	}

	/**
	 * Parses ANSWER to get Apollo Properties of a shell
	 */
	public static ShellInfo getShellInfo(String jsonStr) {
		// Returns a ShellInfo even for null or failing input. Fields are assigned in order, so a
		// missing "id" leaves logoImageURL set and the rest at their defaults.
		ShellInfo shell = new ShellInfo();
		if (jsonStr == null) {
			return shell;
		}

		try {
			JSONObject ansJson = getResults(jsonStr);

			// A default image path is used when the answer has no "image".
			shell.logoImageURL = ansJson.optString("image", "images/shell/srp/SRC_Logo.png");
			shell.id = ansJson.getInt("id");
			JSONObject logoJson = ansJson.getJSONObject("properties");
			if (logoJson != null) {
				// The whole properties object is kept as a JSON string alongside the title and
				// link read from it.
				shell.apolloProperties = logoJson.toString();
				shell.logoTitle = logoJson.optString("title");
				shell.logoLinkURL = logoJson.optString("link");
			}

		} catch (JSONException e) {

			Log.e("JsonParser", "parseToken", e);

		} catch (JsonAnswerException e) {

			Log.e("JsonParser", "AnswerException", e);
		}

		return shell;
	}

	/**
	 * Parses ANSWER to get Branding Properties
	 */
	public static ShellInfo getBrandingInfo(String jsonStr) {
		// Any field the answer omits falls back to a default: the default logo path, or an empty
		// title and link.
		ShellInfo swcbranding = new ShellInfo();
		if (jsonStr == null) {
			return swcbranding;
		}

		try {
			JSONObject ansJson = getResults(jsonStr);
			swcbranding.logoImageURL = ansJson.optString("logoImage", "images/swc/WC_logo.png");
			swcbranding.logoTitle = ansJson.optString("logoTitle", "");
			swcbranding.logoLinkURL = ansJson.optString("logoLinkUrl", "");

		} catch (JSONException e) {

			Log.e("JsonParser", "parseToken", e);

		} catch (JsonAnswerException e) {

			Log.e("JsonParser", "AnswerException", e);
		}

		return swcbranding;
	}

	/**
	 * Parses ANSWER to get predefined Requests list URL
	 */
	public static String getRequestsTableURL(String jsonStr) {
		// A "requests_report_id" takes priority over the "requests_report" reference. When neither
		// is present, getString throws and the method returns null.
		if (jsonStr == null) {
			return null;
		}

		try {
			JSONObject json = getResults(jsonStr).getJSONObject("properties");
			if (json.has("requests_report_id")) {
				return UrlConstructor.getReportUrlById(json.getString("requests_report_id"));
			} else {
				return UrlConstructor.getReportUrl(json.getString("requests_report"));
			}
		} catch (JSONException | JsonAnswerException e) {

			Log.e("JsonParser", "getRequestsTableURL", e);

		}

		return null;
	}

	/**
	 * Reads approvalsReportCount and then the indexed keys reportId0, reportRef0 and so on. For
	 * example, a count of 2 with reportId0=15, and with reportId1=0 plus reportRef1="X", gives
	 * [getReportUrl(15), getReportUrl("X")]. A missing or zero count gives the single default
	 * report reference. A missing indexed key stops the loop and keeps the URLs gathered so far.
	 */
	public static List<String> getApprovalsTableURLs(String jsonStr) {
		List<String> list = new ArrayList<>();

		if (jsonStr == null) {
			return list;
		}

		try {
			JSONObject props = getResults(jsonStr).getJSONObject("properties");
			int reportCount = props.optInt("approvalsReportCount", 0);
			if (reportCount > 0) {
				String urlParam;
				for (int i = 0; i < reportCount; i++) {
					int reportId = props.getInt("reportId" + i);
					// A reportId of 0 means the report is given by its reference string instead.
					if (reportId != 0) {
						urlParam = UrlConstructor.getReportUrl(reportId);
					} else {
						urlParam = props.getString("reportRef" + i);
						urlParam = UrlConstructor.getReportUrl(urlParam);
					}
					list.add(urlParam);
				}
			} else {
				list.add(UrlConstructor.getReportUrl("TSM_SERVICE_REQUESTS.SR-SR.RequestsRequiringApproval"));
			}
		} catch (JSONException | JsonAnswerException e) {

			Log.e("JsonParser", "getApprovalsTableURLs", e);

		}

		return list;
	}

	/**
	 * Returns the "result" or "results" object of the answer after checking it for errors
	 */
	public static JSONObject getResults(String jsonStr) throws JSONException, JsonAnswerException {
		// When both keys exist, "results" overrides "result". Errors are checked on the root first
		// and then inside the selected object. The method returns null when neither key exists.
		JSONObject result = null;
		if (jsonStr == null) {
			return null;
		}
		JSONObject json = new JSONObject(jsonStr);
		// A JSON null under "result" is skipped, because getJSONObject would throw on it.
		if (json.has("result") && !json.isNull("result")) {
			result = json.getJSONObject("result");
		}

		// getJSONObject throws a JSONException if "results" is an array, so this path needs
		// answers whose "results" is an object.
		if (json.has("results")) {
			result = json.getJSONObject("results");
		}

		checkForErrors(json);
		if (result != null) {
			checkForErrors(result);
		}
		return result;
	}

	/**
	 * Accepts two error formats: an "errors" object whose code, msg and cause are all required, or
	 * an "error" value that is either a string or an object. An "error" of any other type, such as
	 * a number, passes without throwing.
	 */
	static void checkForErrors(JSONObject json) throws JSONException, JsonAnswerException {
		if (json.has("errors")) {
			JSONObject errorsJson = json.getJSONObject("errors");
			String code = errorsJson.getString("code");
			String msg = errorsJson.getString("msg");
			String cause = errorsJson.getString("cause");
			throw new JsonAnswerException(code, msg, cause);
		} else if (json.has("error") && !json.isNull("error")) {
			final Object errorObj = json.get("error");
			if (errorObj instanceof String) {
				throw new JsonAnswerException("", (String) errorObj, "");
			} else if (errorObj instanceof JSONObject) {
				throw getErrorFieldsInfo((JSONObject) errorObj);
			}
		}
	}

	/**
	 * Reads the required type and msg. With "errorfields" it returns a FieldsException that holds
	 * each field's dbName and message. Without it, the cause is empty. The exception is returned
	 * rather than thrown so that checkForErrors can throw it.
	 */
	private static JsonAnswerException getErrorFieldsInfo(JSONObject errorObj) throws JSONException {
		String type = errorObj.getString("type");
		String msg = errorObj.getString("msg");

		if (errorObj.has("errorfields")) {
			JSONArray errorFields = errorObj.getJSONArray("errorfields");
			final int len = errorFields.length();
			ArrayList<FieldsException.FieldProblem> problems = new ArrayList<>(len);
			for (int i = 0; i < len; ++i) {
				String fieldmsg = errorFields.getJSONObject(i).getString("msg");
				String dbName = errorFields.getJSONObject(i).getString("dbName");
				problems.add(new FieldsException.FieldProblem(dbName, fieldmsg));
			}
			return new FieldsException(type, msg, problems);
		} else {
			String cause = "";
			return new JsonAnswerException(type, msg, cause);
		}
	}

	/**
	 * Analyse ANSWER and return request.title
	 * 
	 * @param jsonStr
	 * @return string with request title or null
	 */
	public static String parseReportTitle(String jsonStr) {
		// Reads request.title straight from the root without getResults, so error payloads are not
		// checked here. A request without a title gives "", and a missing "request" gives null
		// after logging.
		if (jsonStr == null) {
			return null;
		}

		String title = null;
		try {
			JSONObject jsonRequest = new JSONObject(jsonStr);

			JSONObject request = jsonRequest.getJSONObject("request");
			if (request != null) {
				title = request.optString("title");
			}

		} catch (JSONException e) {

			Log.e("JsonParser", "parseReportTitle", e);

		}

		return title;
	}

	/**
	 * Reads result tables from a report ANSWER, returns array list of elements
	 * 
	 * @param jsonStr
	 * @return ArrayList of Elements
	 */
	public static ArrayList<BaseElement> parseListingReport(String jsonStr) {
		// Null or empty input gives null, while a JSON failure gives an empty list. "results" is
		// an array of tables, each with its own "rows".
		if ((jsonStr == null) || "".equals(jsonStr)) {
			return null;
		}

		ArrayList<BaseElement> itemsList = null;
		JSONObject jsonAnswerObj = null;

		try {

			ItemElement item = null;

			jsonAnswerObj = new JSONObject(jsonStr);
			JSONArray results = jsonAnswerObj.getJSONArray("results");
			// Rows are counted first to size the list. For example, tables with 3 and 4 rows give
			// a capacity of 7.
			final int resWCnt = results.length();
			int totalRows = 0;
			for (int k = 0; k < resWCnt; ++k) {
				totalRows += results.getJSONObject(k).getJSONArray("rows").length();
			}
			itemsList = new ArrayList<>(totalRows);

			for (int k = 0; k < resWCnt; ++k) {
				JSONObject resultK = results.getJSONObject(k);
				// The table-level projectid and tableid act as defaults for every row in that
				// table.
				int projectId = resultK.optInt("projectid", 0);
				int tableId = resultK.optInt("tableid", 0);
				JSONArray rows = resultK.getJSONArray("rows");
				int rowsCnt = rows.length();
				// get columns info from report ANSWER, if no, get them from request
				JSONArray columns = resultK.optJSONArray("columns");
				if (columns == null) {
					// When the table has no columns, they come from request.tables[k].columns, or
					// from an empty array if that is absent too.
					columns = getColumnsFromRequest(jsonAnswerObj, k);
				}
				String titleDbName = getTitleDbName(columns);

				for (int i = 0; i < rowsCnt; ++i) {
					JSONObject jsonRec = rows.getJSONObject(i);

					// parse project and table ID;
					int itemPrjId = projectId > 0 ? projectId : jsonRec.optInt("projectid");
					int itemTableId = tableId != 0 ? tableId : jsonRec.optInt("tableid");

					// The title column name and the table's singular name are both passed when
					// reading the title text.
					String title = JsonUtilsKt.parseOptText(jsonRec, titleDbName, resultK.optString("singularname", ""));
					// A missing displayid reads as "", so the title starts with ": ".
					String itemTitle = jsonRec.optString("displayid") + ": " + title;

					// item ID is the row ID
					int rowId = jsonRec.getInt("id");
					item = new ItemElement(itemTitle, rowId);

					// An HTML DESCRIPTION wins. Otherwise the description is built from one
					// "column text: value" line per column, skipping the title column.
					if (jsonRec.has("DESCRIPTION")) {
						String description = jsonRec.optString("DESCRIPTION", "");

						item.setDescription(description);
						item.setHtmlDescription(true);
					} else {
						StringBuilder stringBuilder = new StringBuilder();
						for (int j = 0; j < columns.length(); j++) {
							JSONObject jCell = (JSONObject) columns.get(j);
							String dbName = jCell.getString("dbname");
							if (!dbName.equals(titleDbName)) {
								String finalValue = jCell.getString("text");

								String columnValue = JsonUtilsKt.parseText(jsonRec, dbName);
								stringBuilder.append(finalValue).append(": ").append(columnValue).append('\n');
							}
						}

						if (stringBuilder.length() > 0) {
							// For example, two columns give "Status: Open\nOwner: admin", with no
							// trailing newline.
							stringBuilder.deleteCharAt(stringBuilder.length() - 1); // remove last '\n'
						}

						item.setDescription(stringBuilder.toString());
					}

					item.setRecordId(jsonRec.getInt("id"));

					item.setProjectId(itemPrjId);
					item.setTableId(itemTableId);

					// Rows without isActive count as active.
					item.setIsActive(jsonRec.optBoolean("isActive", true));

					parseHighLights(item, jsonRec);

					itemsList.add(item);
				}
			}

		} catch (JSONException e) {

			// Any JSON failure throws away the rows parsed so far and returns an empty list, after
			// passing the raw answer to toastIfQARNotSupported.
			Log.e("JsonParser", "parseListingReport", e);
			QARStateKt.toastIfQARNotSupported(jsonStr);
			itemsList = new ArrayList<BaseElement>();
		}

		return itemsList;

	}

	/**
	 * Converts each highlight string with Color.parseColor, which accepts forms such as "#RRGGBB"
	 * or a color name. Unparsable entries are logged and skipped, so the list can be shorter than
	 * the array. Highlights are set only when the array is non-empty.
	 */
	private static void parseHighLights(ItemElement item, JSONObject jsonRec) throws JSONException {
		JSONArray highlights = jsonRec.optJSONArray("highlights");
		if ((highlights != null) && (highlights.length() > 0)) {
			List<Integer> array = new ArrayList<>();
			for (int i = 0; i < highlights.length(); ++i) {
				try {
					array.add(Color.parseColor(highlights.getString(i)));
				} catch (IllegalArgumentException e) {

					Log.e("JsonParser", "parseHighLights", e);

				}
			}

			item.setHighlights(array);
		}
	}

	/**
	 * "request" is required, and its absence throws. A missing tables array or a missing entry at
	 * tableIndex gives an empty array, so the caller's column loops run zero times.
	 */
	private static JSONArray getColumnsFromRequest(JSONObject rootJson, int tableIndex) throws JSONException {
		JSONArray columns = null;
		JSONObject request = rootJson.getJSONObject("request");
		JSONArray tables = request.optJSONArray("tables");
		if (tables != null) {
			JSONObject table = tables.optJSONObject(tableIndex);
			if (table != null) {
				columns = table.optJSONArray("columns");
			}
		}

		if (columns == null) {
			columns = new JSONArray();
		}
		return columns;
	}

	/**
	 * Joins attachment labels, each preceded by a newline; for example, files "a.pdf" and "b.png"
	 * give "\na.pdf\nb.png". An empty list gives the record's "none" field. "fileobjlist" is
	 * required.
	 */
	private static String getAttachmentFieldValue(JSONObject jsonRec) throws JSONException {
		String itemStr = "";
		JSONArray fileObjList = jsonRec.getJSONArray("fileobjlist");
		if (fileObjList.length() == 0) {
			itemStr = jsonRec.optString("none");
		} else {
			for (int j = 0; j < fileObjList.length(); j++) {
				JSONObject fileObjInfo = fileObjList.getJSONObject(j);
				itemStr += "\n" + fileObjInfo.optString("label");
			}
		}

		return itemStr;
	}

	/**
	 * Works in two passes. First, request.sortinfo supplies the current sort columns and their
	 * direction. Then every sortable column of the first result table is marked editable, reusing
	 * a matching entry or appending a new one. For example, sortinfo with column 5 and sortable
	 * columns 5 and 7 gives two editable columns, with 7 appended. A failure keeps the columns
	 * gathered so far.
	 */
	public static SortModifier parseSortInfo(String jsonStr) {
		ArrayList<SortColumn> sortColumns = new ArrayList<SortColumn>();
		if ((jsonStr == null) || "".equals(jsonStr)) {
			return new SortModifier(sortColumns);
		}

		try {
			JSONObject jsonAnswerObj = new JSONObject(jsonStr);
			JSONObject request = jsonAnswerObj.getJSONObject("request");
			JSONArray sortinfo = request.getJSONArray("sortinfo");
			for (int i = 0; i < sortinfo.length(); i++) {
				JSONObject si = sortinfo.getJSONObject(i);
				int id = si.getInt("id");
				String dbname = si.getString("dbname");
				String title = si.getString("text");
				SortColumn sortColumn = new SortColumn(id, dbname, title);
				boolean isAsc = si.getBoolean("ascending");
				sortColumn.setAscending(isAsc);
				sortColumns.add(sortColumn);
			}

			JSONArray resultSet = jsonAnswerObj.getJSONArray("results");
			if ((resultSet != null) && (resultSet.length() > 0)) {
				JSONObject columns = resultSet.getJSONObject(0);
				JSONArray columnsArray = columns.optJSONArray("columns");
				if (columnsArray == null) {
					columnsArray = new JSONArray();
				}

				for (int i = 0; i < columnsArray.length(); i++) {
					JSONObject column = columnsArray.getJSONObject(i);
					boolean isSortable = column.optBoolean("sortable", false);
					if (isSortable) {
						String dbname = column.getString("dbname");
						int id = column.getInt("id");
						String title = column.getString("text");

						SortColumn sortColumn = null;
						for (SortColumn col : sortColumns) {
							if (col.isSame(id, dbname, title)) {
								sortColumn = col;
								break;
							}
						}

						if (sortColumn == null) {
							sortColumn = new SortColumn(id, dbname, title);
							sortColumns.add(sortColumn);
						}

						sortColumn.setEditable(true);
					}
				}
			}
		} catch (JSONException e) {

			Log.e("JsonParser", "parseSortInfo", e);

		}

		return new SortModifier(sortColumns);
	}

	/**
	 * Returns "TITLE" if any column has that dbname. Otherwise it returns the second column's
	 * dbname when there are at least two columns, and "TITLE" when there are fewer. For example,
	 * [ID, SUMMARY, STATE] gives "SUMMARY".
	 */
	protected static String getTitleDbName(JSONArray columns) throws JSONException {
		boolean found = false;
		for (int i = 0; i < columns.length(); i++) {
			if (columns.getJSONObject(i).getString("dbname").equals("TITLE")) {
				found = true;
				break;
			}
		}
		return (!found && (columns.length() > 1)) ? columns.getJSONObject(1).getString("dbname") : "TITLE";
	}

	/**
	 * Parse userLocale field from preferences
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static String getLocaleFromPrefs(String jsonStr) {
		// Reads through getResults, so an error payload also yields null.
		if (jsonStr == null) {
			return null;
		}

		try {
			JSONObject result = JsonParser.getResults(jsonStr);
			return result.optString("userLocale", null);
		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonParser", "getLocaleFromPrefs", e);
		}
		return null;

	}

	/**
	 * Parse userTimeZone field from preferences
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static String getTimeZoneFromPrefs(String jsonStr) {
		// Like getLocaleFromPrefs, an error payload or parse failure yields null.
		if (jsonStr == null) {
			return null;
		}

		try {
			JSONObject result = JsonParser.getResults(jsonStr);
			return result.optString("userTimeZone", null);
		} catch (JSONException | JsonAnswerException e) {
			Log.e("JsonParser", "getTimeZoneFromPrefs", e);
		}
		return null;
	}

	/**
	 * Passed to replaceFirst, which removes the first match, so "Version 11.2" becomes "11.2".
	 */
	private static final String VERSION_PREFIX = "Version ";

	/**
	 * Analyse ANSWER from version
	 * 
	 * @param jsonStr
	 * @return string with apollo version number or null
	 */
	public static String getVersion(String jsonStr) {
		// A missing "version" gives "" rather than null, because optString returns an empty
		// string.
		if (jsonStr == null) {
			return null;
		}

		String version = null;
		try {
			JSONObject jsonRequest = new JSONObject(jsonStr);
			version = jsonRequest.optString("version");
			if (version != null) {
				version = version.replaceFirst(VERSION_PREFIX, "");
			}

		} catch (JSONException e) {

			Log.e("JsonParser", "getVersion", e);

		}

		return version;
	}

	/**
	 * Parse request, get URL for the next batch
	 * 
	 * @param jsonStr
	 * @return url
	 */
	public static String parseLoadMoreUrl(String jsonStr) {
		// Returns null when there is no request, no pageinfo, or no records left to load. For
		// example, lastrec 20 and totalrec 55 give footerURL + "&recno=20", so the next batch
		// starts after the last loaded record.
		if ((jsonStr == null) || "".equals(jsonStr)) {
			return null;
		}

		String url = null;
		JSONObject jsonAnswerObj = null;

		try {
			jsonAnswerObj = new JSONObject(jsonStr);
			JSONObject jRequest = jsonAnswerObj.optJSONObject("request");
			if (jRequest == null) {
				return null;
			}

			JSONObject pageinfo = jRequest.optJSONObject("pageinfo");
			if (pageinfo == null) {
				return null;
			}

			int last = pageinfo.getInt("lastrec");
			int total = pageinfo.getInt("totalrec");
			if (last >= total) {
				return null;
			}

			String footerUrl = pageinfo.getString("footerURL");
			// A relative footer URL gets the NetInteract instance's tmtrack prefix and a slash put
			// in front of it.
			if (footerUrl.startsWith("tmtrack.dll")) {
				footerUrl = NetInteract.getInstance().getTmtrackPrefix() + "/" + footerUrl;
			}

			url = footerUrl + "&recno=" + last;

		} catch (JSONException e) {

			Log.e("JsonParser", "parseLoadMoreUrl", e);

		}

		return url;
	}

	/**
	 * Flattens the grid row by row into NavElements, skipping the last header column. Each value
	 * is read under its header's id. The element id is i*(headersCount-1)+j; for example, with 4
	 * headers, row 2 and column 1 give id 7. A failure returns the elements built so far.
	 */
	public static ArrayList<BaseElement> parseSummaryReport(String jsonStr) {
		if ((jsonStr == null) || "".equals(jsonStr)) {
			return null;
		}

		JSONObject jsonAnswerObj = null;
		ArrayList<BaseElement> summaryList = new ArrayList<BaseElement>();
		NavElement navElement = null;
		try {
			jsonAnswerObj = new JSONObject(jsonStr);

			JSONObject result = jsonAnswerObj.getJSONObject("result");
			JSONArray rows = result.getJSONArray("rows");
			JSONArray headers = result.getJSONArray("headers");
			int rowCount = rows.length();
			int headersCount = headers.length();
			for (int i = 0; i < rowCount; i++) {
				JSONObject jRow = rows.getJSONObject(i);
				for (int j = 0; j < headersCount - 1; j++) {
					JSONObject jHeader = headers.getJSONObject(j);
					String status = jHeader.getString("id");
					String count = jRow.getString(status);
					navElement = new NavElement(count, i * (headersCount - 1) + j);
					// Add 'link' param to 'count' element to provide the ability to drill down to the service requests
					if ("count".equals(status)) {
						String link = jRow.getString("htm");
						navElement.setLink(link);
					}
					summaryList.add(navElement);

				}

			}

		} catch (JSONException e) {

			Log.e("JsonParser", "parseRequests", e);

		}

		return summaryList;
	}

	/**
	 * Gives the number of displayed columns, which is the header count minus one, matching the two
	 * summary parsers. Null, empty or failing input gives 0, and an empty headers array gives -1.
	 */
	public static int parseSummaryReportColumns(String jsonStr) {
		if ((jsonStr == null) || "".equals(jsonStr)) {
			return 0;
		}

		JSONObject jsonAnswerObj = null;
		ArrayList<BaseElement> columnList = new ArrayList<BaseElement>();
		int headersCount = 0;
		try {
			jsonAnswerObj = new JSONObject(jsonStr);

			JSONObject result = jsonAnswerObj.getJSONObject("result");
			JSONArray headers = result.getJSONArray("headers");
			headersCount = headers.length();
		} catch (JSONException e) {

			Log.e("JsonParser", "parseRequests", e);
			return 0;
		}
		return headersCount-1;
	}

	/**
	 * The first element is a header row with the column names, id -1 and rollup level 0. After it
	 * comes one SummaryRow per data row, carrying its "htm" link and rollupLevel. A failure
	 * returns the rows built so far and passes the raw answer to the toast check.
	 */
	public static ArrayList<BaseElement> parseSummaryReportRows(String jsonStr) {
		if ((jsonStr == null) || "".equals(jsonStr)) {
			return null;
		}

		JSONObject jsonAnswerObj = null;
		ArrayList<BaseElement> rowList = new ArrayList<BaseElement>();
		try {
			jsonAnswerObj = new JSONObject(jsonStr);

			JSONObject result = jsonAnswerObj.getJSONObject("result");
			JSONArray rows = result.getJSONArray("rows");
			JSONArray headers = result.getJSONArray("headers");
			int rowCount = rows.length();
			int headersCount = headers.length();
			ArrayList<String> headerLabels = new ArrayList<String>();
			for (int j = 0; j < headersCount - 1; j++) {
				JSONObject jHeader = headers.getJSONObject(j);
				String lableName = jHeader.getString("name");
				headerLabels.add(lableName);
			}

			SummaryRow headerRow = new SummaryRow("Header", -1);
			headerRow.setLabels(headerLabels);
			headerRow.setRollupLevel(0);
			rowList.add(headerRow);

			for (int i = 0; i < rowCount; i++) {
				JSONObject jRow = rows.getJSONObject(i);
				SummaryRow row = new SummaryRow("", i);
				row.setLink(jRow.getString("htm"));
				// rollupLevel arrives as a string. A non-numeric value throws a
				// NumberFormatException, which this catch does not handle.
				int rollupLevel = Integer.parseInt(jRow.getString("rollupLevel"));
				row.setRollupLevel(rollupLevel);
				ArrayList<String> labels = new ArrayList<String>();
				int j = 0;
				// In row 0, "Total" replaces the value of the first column.
				if(i==0){
					// first row is total row
					labels.add("Total");
					j = 1;
				}
				
				for (; j <headersCount-1; j++) {
					JSONObject jHeader = headers.getJSONObject(j);
					String labelId = jHeader.getString("id");
					String labelValue = jRow.getString(labelId);
					// Empty values in the trailing columns are dropped. For example, with 6
					// headers and rollupLevel 1, empty values at j >= 3 are skipped, so rolled-up
					// rows carry fewer labels.
					if("".equals(labelValue)&&j>=headersCount-2-rollupLevel){
						continue;
					}
					labels.add(labelValue);

				}
				row.setLabels(labels);
				rowList.add(row);
			}

		} catch (JSONException e) {

			Log.e("JsonParser", "parseRequests", e);
			QARStateKt.toastIfQARNotSupported(jsonStr);

		}

		return rowList;
	}

	/**
	 * Strips the "/DATE(" and ")/" wrappers and parses what remains; for example, "/DATE(1234)/"
	 * gives 1234. A missing key gives 0. A non-numeric remainder throws a NumberFormatException,
	 * which is not caught here.
	 */
	public static long parseDate(JSONObject jObject, String key) {
		long date = 0;

		String strDate = jObject.optString(key, "");
		strDate = strDate.replace("/DATE(", "").replace(")/", "");
		if (!TextUtils.isEmpty(strDate)) {
			date = Long.parseLong(strDate);
		}
		return date;
	}

	/**
	 * Selects stored transitions that have listJson and no offlineItem. Each one is rebuilt as a
	 * SubmitNavElement that is flagged offline and carries its transition. A JSON or state error
	 * ends the loop and keeps the earlier elements, and the finally block always closes the
	 * cursor.
	 */
	public static ArrayList<BaseElement> getOfflineSubmitList() {
		SQLiteDatabase db = CupboardDBHelper.getReadableDBInstance();

		ArrayList<BaseElement> retval = new ArrayList<BaseElement>();
		JSONObject jObject;
		SubmitNavElement submitElement;

		final Cursor cursor = OfflineTransition.getQueryBuilderWithoutFormJson(db)
				.withSelection("offlineItem IS NULL AND listJson IS NOT NULL").getCursor();

		try {
			for (OfflineTransition submit : CupboardFactory.cupboard().withCursor(cursor).iterate(OfflineTransition.class)) {

				if (!TextUtils.isEmpty(submit.listJson)) {

					jObject = new JSONObject(submit.listJson);
					submitElement = JsonParser.getSubmitNavElement(jObject);
					submitElement.setOffline(true);
					submitElement.setOfflineTransition(submit);
					retval.add(submitElement);

				}

			}
		} catch (JSONException e) {
			Log.e("JsonParser", "parseSubmitList", e);
		} catch (IllegalStateException e) {
			Log.e("JsonParser", "IllegalStateException", e);
		} finally {
			cursor.close();
		}

		return retval;
	}

	protected static SubmitNavElement getSubmitNavElement(JSONObject jObject) {
		// A type of 0, or a missing type, puts the project name and ": " before the application
		// name; for example, "IT" and "Desk" give "IT: Desk". A non-empty "name" replaces both.
		String name = jObject.optInt("type", 0) == 0 ? (jObject.optString("projectName", "") + ": ") : "";
		name += jObject.optString("applicationName", "");

		String serviceName = jObject.optString("name");
		if (!"".equals(serviceName)) {
			name = serviceName;
		}

		SubmitNavElement submitElement = new SubmitNavElement(name, 0);
		// Handles two layouts. The flat one reads actionUrl, imageUrl and tableUUID. The
		// serviceActions one reads the link (the "actionURL" key) and tableUUID from the first
		// action, and the image from the top-level "image".
		if (!jObject.has("serviceActions")) {
			// Get link if any
			submitElement.setLink(jObject.optString("actionUrl"));

			// Get imageUrl
			String imageUrl = jObject.optString("imageUrl");
			submitElement.setImageUrl(imageUrl);
			// get tableUUID if any
			String tableUUID = jObject.optString("tableUUID", null);
			submitElement.setTableUUID(tableUUID);
		} else {
			JSONArray serviceActions = jObject.optJSONArray("serviceActions");
			JSONObject action = serviceActions.optJSONObject(0);

			// Get link if any
			submitElement.setLink(action.optString("actionURL"));

			// Get imageUrl
			String imageUrl = jObject.optString("image");
			submitElement.setImageUrl(imageUrl);

			// get tableUUID if any
			String tableUUID = action.optString("tableUUID", null);
			submitElement.setTableUUID(tableUUID);
		}

		// The full source JSON is kept on the element.
		submitElement.setOriginalJson(jObject.toString());

		return submitElement;
	}

	/**
	 * Reads currentUserInfo.remoteAdmin. The result is false when the answer is null, the value is
	 * absent, or parsing fails.
	 */
	public static boolean getRemoteAdminEnabled(String jsonStr) {
		boolean remoteAdminEnabled = false;
		if (jsonStr == null) {
			return remoteAdminEnabled;
		}

		try {
			JSONObject json = new JSONObject(jsonStr);
			JSONObject userInfo = json.optJSONObject("currentUserInfo");
			if (userInfo != null) {
				remoteAdminEnabled = userInfo.optBoolean("remoteAdmin", false);
			}

		} catch (JSONException e) {
			Log.e("JsonParser", "parseToken", e);
		}

		return remoteAdminEnabled;
	}

	/**
	 * Returns true when currentUserInfo is not on demand or has namespaceId 0. A missing
	 * isOnDemand counts as not on demand, which gives true. A missing currentUserInfo gives false,
	 * and so does isOnDemand true with namespaceId 3.
	 */
	public static boolean getIsOnPremiseOrZeroNamespace(String jsonStr) {
        boolean isOnPremiseOrZeroNamespace = false;
        if (jsonStr == null) {
            return isOnPremiseOrZeroNamespace;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONObject userInfo = json.optJSONObject("currentUserInfo");
            if (userInfo != null) {
                boolean isOnDemand = userInfo.optBoolean("isOnDemand", false);
                int namespaceId = userInfo.optInt("namespaceId", -1);
                if (!isOnDemand || namespaceId == 0) {
                    isOnPremiseOrZeroNamespace = true;
                }

            }
        } catch (JSONException e) {
            Log.e("JsonParser", "parseToken", e);
        }

        return isOnPremiseOrZeroNamespace;
    }
}
