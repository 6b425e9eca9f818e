/*
 * Turns a link into either an in-app Fragment or an ACTION_VIEW browser Intent. String links are
 * first made absolute by toUri, then process passes the Uri to the navigation helper from
 * RunningApp, which returns the UrlParser. The constructor classifies the link once and stores at
 * most one result: same-host links become StateFormFragment, TransitionFormFragment or a report
 * fragment when the Template or query matches. Same-host links with no match get a browser intent
 * carrying the SSO token header, and other hosts get a plain browser intent. Static helpers read
 * query parameters, matching names exactly first and then case-insensitively.
 */
package com.fenmemex.mobilecore.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.GraphReportFragment;
import com.fenmemex.mobilecore.GridLayoutReportFragment;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.form.StateFormFragment;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.homescreen.SimpleListReportFragment;
import com.fenmemex.mobilecore.homescreen.calendar.CalendarReportFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Parse Url to know it type
 */
public class UrlParser {

    /**
     * Templates that prepareReportFragment refuses and isUnSupportedTemplate reports; matching is
     * against the whole value and is case-sensitive.
     */
    private static final List<String> NOT_RECOMMENDED_TEMPLATES = Arrays.asList(
            "swc/help/generalHelp.html",
            "swc/help/widgetHelp",
            "reports/SerenaRoadmap.htm"
    );

    /**
     * Set only in the constructor; at most one of fragment and intent is non-null.
     */
    private Fragment fragment;
    private Intent intent;

    public static UrlParser process(String url) {
        return process(toUri(url));
    }

    public static Uri toUri(String url) {
        // The rewrites run in sequence on the updated string, so a value produced by one step can
        // also match a later check. A null url throws NullPointerException at startsWith.
        if (url.startsWith("tmtrack.dll")) {
            url = NetInteract.getInstance().getTmtrackBase() + url;
        }
        if (url.startsWith("/tmtrack") || url.startsWith("/workcenter")) {
            url = NetInteract.getInstance().getHost() + url;
        }
        // A link that starts with the host but lacks a scheme gets the current scheme prepended,
        // so Uri.parse yields an absolute URI.
        if (url.startsWith(NetInteract.getInstance().getHostWithoutScheme())) {
            url = NetInteract.getInstance().getCurrentScheme() + url;
        }
        return Uri.parse(url);
    }

    public static UrlParser process(Uri uri) {
        // Creation goes through the navigation helper rather than the constructor directly;
        // newInstance is the direct path.
        return RunningApp.getNavigationHelper().getUrlParser(uri);
    }

    public static UrlParser newInstance(Uri uri) {
        return new UrlParser(uri);
    }

    protected UrlParser(Uri uri) {
        // A null uri leaves both results null, so canOpenInternaly returns false and getIntent
        // returns null.
        if (uri != null) {
            if (NetInteract.getInstance().isSameHost(uri)) {
                fragment = prepareFragment(uri);
                // A same-host link that no template matches, or whose ids fail to parse, falls
                // back to the browser with the SSO header.
                if (fragment == null) {
                    intent = prepareIntentWithToken(uri);
                }
            } else {
                intent = prepareIntent(uri);
            }
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean canOpenInternaly() {
        return fragment != null;
    }

    protected Fragment prepareFragment(Uri uri) {
        // The code runs only if a Template parameter exists or the raw query contains "View"
        // (case-sensitive). Because && binds tighter than ||, viewwrapper counts as a transition
        // only with OriginalTemplate=submit. Example: Template=reports/list goes to the report
        // branch; Template=viewwrapper alone goes to the state form.
        String template = getParam(uri, "Template");
        String query = uri.getQuery();
        if (template != null || (query != null && query.contains("View"))) {
            if ("submit".equals(template) || "newbody".equals(template) ||
                    "viewwrapper".equals(template) && "submit".equals(getParam(uri, "OriginalTemplate"))) {
                return prepareTransitionFragment(uri);
            } else if (template != null && StringUtilKt.startsWithIgnoreCase(template, "reports")) {
                return prepareReportFragment(uri);
            } else if(template != null && template.startsWith("swc/report/activityWidget")) {
                return prepareActivityFragment(uri);
            } else {
                return prepareStateFormFragment(uri);
            }
        }
        return null;
    }

    private Intent prepareIntent(Uri uri) {
        String scheme = uri.getScheme();
        // The sbmmobile and srcmobile schemes are rewritten to https so a browser can open the
        // link; other schemes pass through unchanged.
        if (scheme != null && ("sbmmobile".equals(scheme) || "srcmobile".equals(scheme))) {
            uri = uri.buildUpon().scheme("https").build();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    private Intent prepareIntentWithToken(Uri uri) {
        Intent intent = prepareIntent(uri);
        Bundle headers = new Bundle();
        // The token is placed in a Bundle under the key the Android browser reads for extra
        // request headers.
        headers.putString("Alfssoauthntoken", NetInteract.getInstance().getSsoToken());
        intent.putExtra("com.android.browser.headers", headers);
        return intent;
    }

    private Fragment prepareStateFormFragment(Uri uri) {
        int tableId, recordId;
        // Accepts either the long or the single-letter parameter names; a missing or non-numeric
        // id returns null, which sends the constructor to the browser intent.
        String recordIdStr = getParam(uri, "RecordId", "I");
        String tableIdStr = getParam(uri, "TableId", "T");

        if (tableIdStr == null || recordIdStr == null) {
            return null;
        }

        try {
            tableId = Integer.parseInt(tableIdStr);
            recordId = Integer.parseInt(recordIdStr);
        } catch (NumberFormatException e) {
            Log.d("UrlParser", "prepareStateFormFragment", e);

            return null;
        }

        // Uses the two-argument builder, so the request carries no project id.
        String stateFormUrl = UrlConstructor.getStateFormUrl(tableId, recordId);
        Bundle stateFormBundle = new Bundle();
        stateFormBundle.putString("title", "");
        stateFormBundle.putInt("tableId", tableId);
        stateFormBundle.putInt("recordId", recordId);
        stateFormBundle.putString("url", stateFormUrl);

        Fragment fragment = new StateFormFragment();
        fragment.setArguments(stateFormBundle);
        fragment.setRetainInstance(true);
        return fragment;
    }

    private Fragment prepareTransitionFragment(Uri uri) {
        int tableId, projectId = 0;
        String projectIdStr = getParam(uri, "ProjectId");
        String tableIdStr = getParam(uri, "TableId", "T");
        String iObj = getIObjParam(uri.toString());
        String copyTableId = getParam(uri, "CopyTableId");
        Bundle bundle = new Bundle();
        // missing ids default to 0 unless the form is a copy from a project page
        if (tableIdStr != null && projectIdStr != null || copyTableId == null) {

            try {
                if (projectIdStr != null) {
                    projectId = Integer.parseInt(projectIdStr);
                }
                tableId = tableIdStr != null ? Integer.parseInt(tableIdStr) : 0;
            } catch (NumberFormatException e) {
                Log.d("UrlParser", "prepareTransitionFragment", e);
                return null;
            }

            // When the URL has no IObj, iObj is null and the submit URL has no IObj suffix.
            String transFormUrl = UrlConstructor.getSubmitFormUrl(projectId, tableId, iObj);

            bundle.putInt("projectId", projectId);
            bundle.putInt("tableId", tableId);
            bundle.putString("url", transFormUrl);
        } else {
            // In the copy case no ids are parsed; the fragment gets the raw URL and the IObj value
            // instead.
            bundle.putString("ProjectPageUrl", uri.toString());
            bundle.putString("IObj", iObj);
        }

        Fragment transitionFormFragment = new TransitionFormFragment();
        // web_uri is added in both branches, so the fragment always has the original link.
        bundle.putString("web_uri", uri.toString());
        transitionFormFragment.setArguments(bundle);
        transitionFormFragment.setRetainInstance(true);
        return transitionFormFragment;
    }

    private Fragment prepareReportFragment(Uri uri) {
        Fragment reportFragment;
        Bundle args = new Bundle();

        String template = getParam(uri, "Template");
        // Returning null here makes the constructor open the link in the browser with the token.
        if (template != null && NOT_RECOMMENDED_TEMPLATES.contains(template)) {
            return null;
        }

        // Graph reports match either "richgraphical" at the end (ignoring case) or "rptexec"
        // anywhere (case-sensitive), and receive the whole URL.
        if (template != null && (StringUtilKt.endsWithIgnoreCase(template, "richgraphical") || template.contains("rptexec"))) {
            reportFragment = new GraphReportFragment();
            args.putString("url", uri.toString());
            String uuid = getParam(uri, "ReportUUID");
            if (uuid != null) {
                args.putString("uuid", uuid);
            }
        } else {
            // Identifiers are tried in priority order: ReportId, ReportUUID, ReportRef, then
            // Target; if none is present, null is returned.
            String reportId = getParam(uri, "ReportId");

            if (reportId != null) {
                args.putString("id", reportId);
            } else {
                String reportUUId = getParam(uri, "ReportUUID");
                String reportRef = getParam(uri, "ReportRef");
                if (reportUUId != null) {
                    args.putString("uuid", reportUUId);
                } else if (reportRef != null) {
                    args.putString("reportRef", reportRef);
                } else {
                    String reportTarget = getParam(uri, "Target");
                    if (reportTarget != null) {
                        args.putString("Target", reportTarget);
                        // These three values may be absent, in which case null is stored under the
                        // key.
                        args.putString("QueryName", getParam(uri, "QueryName"));
                        args.putString("tableid", getParam(uri, "tableid"));
                        args.putString("AppGroupId", getParam(uri, "AppGroupId"));

                    } else {
                        return null;
                    }
                }
            }

            // The fragment type is chosen after the identifier: "summary" also receives the full
            // URL, "calendar" only an optional feedaggregation, and anything else becomes a simple
            // list.
            if (template != null && StringUtilKt.endsWithIgnoreCase(template, "summary")) {
                reportFragment = new GridLayoutReportFragment();
                args.putString("url", uri.toString());
            } else if (template != null && StringUtilKt.endsWithIgnoreCase(template, "calendar")) {
                reportFragment = new CalendarReportFragment();
                String feedAggregation = getParam(uri, "feedaggregation");
                if (feedAggregation != null) {
                    args.putString("feedaggregation", feedAggregation);
                }
            } else {
                reportFragment = new SimpleListReportFragment();
            }
        }


        reportFragment.setArguments(args);
        reportFragment.setRetainInstance(true);
        return reportFragment;
    }

    private Fragment prepareActivityFragment(Uri uri) {
        Fragment reportFragment;
        Bundle args = new Bundle();
        // The "id" parameter is used as the feed aggregation value and may be null.
        String feedaggregation = getParam(uri, "id");

        args.putString("feedaggregation", feedaggregation);
        reportFragment = new SimpleListReportFragment();

        reportFragment.setArguments(args);
        reportFragment.setRetainInstance(true);
        return reportFragment;
    }

    public static String getParam(Uri uri, String... names) {
        // Opaque URIs such as mailto: links return null, because Android's getQueryParameter
        // throws on them.
        if (!uri.isHierarchical()) {
            return null;
        } else {
            String result;
            // The first pass looks for an exact-case match, trying names in the order given.
            for (String name : names) {
                result = uri.getQueryParameter(name);
                if (result != null) {
                    return result;
                }
            }
            // The second pass matches names ignoring case. Example: getParam(uri, "TableId", "T")
            // on "?tableid=5" finds nothing in the first pass, then matches key "tableid" and
            // returns "5".
            for (String key : uri.getQueryParameterNames()) {
                for (String name : names) {
                    if (name.equalsIgnoreCase(key)) {
                        return uri.getQueryParameter(key);
                    }
                }
            }

        }
        return null;
    }



    public static boolean isExternal(String url) {
        // A link counts as external when it lacks "tmtrack.dll", or has it but contains neither
        // "Template" nor "template"; for example, "tmtrack.dll?IssuePage&RecordId=1" gives true.
        boolean externalUrl = !url.contains("tmtrack.dll");
        if (!externalUrl) {
            externalUrl = !url.contains("Template") && !url.contains("template");
        }

        return externalUrl;
    }

    public static String getParam(String url, String param) {
        // Goes through toUri first, so relative links are resolved before the lookup.
        return getParam(toUri(url), param);
    }

    public static int getIntParam(Uri uri, String param, int defaultValue) {
        String value = getParam(uri, param);
        // Only a single digit from 0 to 7 is accepted; "8" or "10" return defaultValue.
        if (value != null && value.matches("[0-7]")) {
            return Integer.parseInt(value);
        } else {
            return defaultValue;
        }
    }

    public static Boolean getBooleanParam(Uri uri, String param) {
        Boolean result = null;
        String value = getParam(uri, param);
        // Returns null when the parameter is absent, true only for "true" in any case, and false
        // for any other value, including "1".
        if (value != null) {
            result = "true".equalsIgnoreCase(value);
        }
        return result;
    }

    public static boolean isUnSupportedTemplate(String url) {
        String template = UrlParser.getParam(url, "Template");
        // A missing template yields null, and contains(null) is false because the list holds no
        // nulls.
        return NOT_RECOMMENDED_TEMPLATES.contains(template);
    }

    public static String getHost(String url) {
        // Applies the same normalisation as process, so relative paths resolve against the
        // NetInteract host before the host is read.
        return toUri(url).getHost();
    }

    public static String getIObjParam(String url) {
        // Reads IObj from the whole URL string through StringUtil.subString rather than through
        // getParam.
        return StringUtil.subString(url, "IObj=", "");
    }
}
