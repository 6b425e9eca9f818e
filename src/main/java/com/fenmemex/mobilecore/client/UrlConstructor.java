/*
 * Builds request URL strings by appending fixed query strings to the path from the NetInteract
 * singleton's getTmtrackPath(), or to getHost() for the SLA and web item links. A few methods
 * return bare relative service paths, and the two constants hold relative notification paths.
 * Overloads delegate to one another so that shared parameter sets stay identical. Every method
 * calls NetInteract.getInstance() at the time it runs, so the result follows whatever that
 * singleton returns then. Only getReportUrl(String) encodes its argument; every other value is
 * concatenated exactly as given.
 */
package com.fenmemex.mobilecore.client;

import android.net.Uri;

/**
 * utility class for creating of the Tracker URLs
 */
public class UrlConstructor {

    /**
     * Names the project by name and the table by UUID instead of numeric ids, and asks for
     * metadata with breaklock=1; both values go in unencoded.
     */
    public static String getMetaDataUrl(final String projectName, final String tableUUID) {
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage=&Command=metadatasubmit"
                + "&avatars=1&formdata=1&projectName=" + projectName + "&recordid=-1" + "&tableUUID=" + tableUUID + "&metadata=1&breaklock=1";
    }

    /**
     * Numeric-id counterpart of the name-based overload, with the same command and flags.
     */
    public static String getMetaDataUrl(final int projectId, final int tableId) {
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage=&Command=metadatasubmit"
                + "&avatars=1&formdata=1&projectId=" + projectId + "&recordid=-1" + "&tableId=" + tableId + "&metadata=1&breaklock=1";
    }

    /**
     * Uses the checkoutsubmit command with formdata=3 and no breaklock; the IObj overload below
     * builds on this string.
     */
    public static String getSubmitFormUrl(final int projectId, final int tableId) {
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage=&Command=checkoutsubmit"
                + "&avatars=1&formdata=3&projectId=" + projectId + "&recordid=-1" + "&tableId=" + tableId
                + "&metadata=1&editableGrid=0&actions=1&datetimemode=1";
    }

    /**
     * IObj is appended only when iObj is non-null; for example, iObj "abc" makes the URL end in
     * "&datetimemode=1&IObj=abc".
     */
    public static String getSubmitFormUrl(final String projectName, final String tableUUID, final String iObj) {
        String url = NetInteract.getInstance().getTmtrackPath() + "?JSONPage=&Command=checkoutsubmit"
                + "&avatars=1&formdata=3&projectName=" + projectName + "&recordid=-1" + "&tableUUID=" + tableUUID
                + "&metadata=1&editableGrid=0&actions=1&datetimemode=1";
        if (iObj != null) {
            url += "&IObj=" + iObj;
        }
        return url;
    }

    public static String getSubmitFormUrl(final int projectId, final int tableId, final String iObj) {
        // Reusing the two-argument overload keeps the id-based submit URLs identical apart from
        // the optional IObj suffix.
        String url = getSubmitFormUrl(projectId, tableId);
        if (iObj != null) {
            url += "&IObj=" + iObj;
        }
        return url;
    }

    /**
     * Generates an URL for transition form of a given item
     *
     * @param projectId - project Id
     * @param tableId - table ID
     * @param recordId - type (table Item) Item Id
     * @param transId - transition Id
     * @return URL
     */
    public static String getTransitionFormUrl(final int projectId, final int tableId, final int recordId, final int transId) {
        // Delegates with breakLock false, so the URL carries no breaklock parameter.
        return getTransitionFormUrl(projectId, tableId, recordId, transId, false);
    }

    /**
     * breaklock=1 is inserted only when breakLock is true; for example (2, 5, 9, 3, false) gives
     * "...&projectId=2&recordid=9&tableId=5&metadata=1&formdata=3&transid=3&actions=1&datetimemode=1".
     */
    public static String getTransitionFormUrl(final int projectId, final int tableId, final int recordId, final int transId, final boolean breakLock) {
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage=&Command=checkoutitem"
                + "&projectId=" + projectId + "&recordid=" + recordId + "&tableId=" + tableId + "&metadata=1&formdata=3"
                + (breakLock ? "&breaklock=1" : "") + "&transid=" + transId + "&actions=1&datetimemode=1";
    }

    public static String getActionsUrl(final int projectId, final int tableId, final int recordId) {
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage=&Command=getactions"
                + "&projectId=" + projectId + "&recordid=" + recordId + "&tableId=" + tableId;
    }

    public static String getStateFormUrl(final int tableId, final int recordId) {
        // Passes 0 as projectId, which the three-argument overload treats as "leave projectid
        // out".
        return getStateFormUrl(0, tableId, recordId);
    }

    /**
     * A projectId of 0 omits the parameter entirely; for example, projectId 4 adds "&projectid=4".
     * Parameter names here are lower-case (projectid, tableid), unlike the checkout builders.
     */
    public static String getStateFormUrl(final int projectId, final int tableId, final int recordId) {
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage&Command=viewitem"
                + (projectId==0 ? "":("&projectid="+projectId))
                + "&recordid=" + recordId + "&tableid=" + tableId + "&formdata=3&statehistory=1"
                + "&transitions=1&actions=1&timeline=1&metadata=1&datetimemode=1&social=1&avatars=1";
    }

    public static String getTimeLineUrl(final int projectId, final int tableId, final int recordId) {
        // Uses the same viewitem command as the state form but requests only timeline, actions and
        // avatars, with no form data or metadata.
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage&Command=viewitem"
                + (projectId==0 ? "":("&projectid="+projectId))
                + "&recordid=" + recordId + "&tableid=" + tableId + "&timeline=1&actions=1&avatars=1";
    }

    public static String getReportUrl(final int reportId) {
        // Converts the int through string concatenation and delegates; the resulting URL includes
        // feedaggregation=1.
        return getReportUrlById("" + reportId);
    }

    public static String getReportUrlById(final String reportId) {
        return NetInteract.getInstance().getTmtrackPath() + "?shell=srp&ReportPage&template=reports%2Fjsonlist&ReportId=" + reportId + "&advanced=1&recno=-1&feedaggregation=1";
    }
    public static String getActivityUrl(String feedAggregation) {
        // Only feedAggregation varies; the report id, column list, page size and sort order are
        // fixed in the string.
        return NetInteract.getInstance().getTmtrackPath() + "?shell=swc&ReportPage&reportid=-56&template=reports/jsonlist&columns=3,4,5,6,12,13,14,8,9,15,25,7&feedaggregation=" + feedAggregation + "&PageSize=20&advanced=1&sortBy=7,1";
    }

    public static String getReportUrlByUUId(final String reportUuid) {
        return NetInteract.getInstance().getTmtrackPath() + "?ReportPage&template=reports%2Fjsonlist&ReportUUID=" + reportUuid + "&advanced=1&recno=-1";
    }

    public static String getReportByTable(final String tableId, final String target, final String queryName) {
        // tableId, target and queryName are concatenated raw, so a null argument becomes the text
        // "null" through Java string concatenation.
        return NetInteract.getInstance().getTmtrackPath() + "?ReportPage&template=reports%2Fjsonlist&TableId=" + tableId +
                "&Target=" +target + "&QueryName=" + queryName;
    }

    public static String getReportByAppGroup(final String appGroupId, final String target, final String queryName) {
        return NetInteract.getInstance().getTmtrackPath() + "?ReportPage&template=reports%2Fjsonlist&AppGroupId=" + appGroupId +
                "&Target=" +target + "&QueryName=" + queryName;
    }

    public static String getReportUrl(final String reportRef) {
        // The only builder that encodes its argument, with Uri.encode, so a reference containing
        // "&" or spaces stays a single parameter value.
        return NetInteract.getInstance().getTmtrackPath() + "?shell=srp&ReportPage=&template=reports%2Fjsonlist&ReportRef=" + Uri.encode(reportRef) + "&advanced=1&recno=-1";
    }


    /**
     * creates url for the SLA definitions of a project
     * @param project - project
     * @return URL
     */
    public static String getSLASummaryUrl(final String project) {
        // The host appears twice: once as the base of the path and again, unencoded, as the
        // sdfServerURL query value.
        return NetInteract.getInstance().getHost() + "/sla/slaServices/reportService/getSLADefinitionsByProject/" +
               project + "?sdfServerURL=" + NetInteract.getInstance().getHost();
    }

    public static String getAdminInfoURL(){
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage&command=getcurrentuserinfo&noredirect=true";
    }

    public static String getThemeURL(){
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage&command=getusertheme";
    }

    public static String getSSOLoginURL(){
        return NetInteract.getInstance().getTmtrackPath() + "?JSONPage&command=getssotoken&userinfo=1";
    }

    public static String getLogOutURL(){
        return NetInteract.getInstance().getTmtrackPath() + "?shell=swc&LogoutPage";
    }

    public static String getMainPageURL(){
        return NetInteract.getInstance().getTmtrackPath() + "?shell=swc";
    }

    public static String getWebStateFormUrl(int tableId, int recordId) {
        NetInteract ni = NetInteract.getInstance();
        // Unlike the other builders, prefixes getHost() before the path to give a full web link;
        // its Template=viewwrapper makes UrlParser route it to a state form.
        return ni.getHost() + ni.getTmtrackPath() + "?shell=swc&IssuePage&RecordId=" + recordId + "&Template=viewwrapper&TableId=" + tableId;
    }

    public static String getBrandingInfoURL() {
        // Returns a path with no host; callers must resolve it against a server themselves.
        return "/commonsvc/workcenter/property/byType/brandingHeader";
    }

    public static String getKnowledgeCategoriesURL(){
        return "/sdf/servicedef/kb/categories";
    }

    public static String getKnowledgeTypesURL(){
        return "/sdf/servicedef/kb/articletypes";
    }

    public static String getKnowledgeURL(){
        return "/sdf/servicedef/kb/articles";
    }

    public static String getShellInfoURL(){return "/sdf/servicedef/catalog/srp";}

    /**
     * Both constants end in a slash, so anything appended becomes a further path segment.
     */
    public static final String NOTIFICATIONS_MARK_AS_READ = "/commonsvc/workcenter/notification/markAsReadSelected/";
    public static final String NOTIFICATIONS_REMOVE = "/commonsvc/workcenter/notification/removeSelected/";
}
