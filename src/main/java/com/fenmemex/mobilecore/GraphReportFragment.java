/*
 * Shows a server report in the WebView, either as a chart drawn by JavaScript in a bundled HTML
 * page or as an HTML table. onCreate reads the arguments and subscribes to the runtime-query view
 * model. onViewCreated sets up the WebView and loads the chart page. On first creation,
 * onActivityCreated starts NetAT. NetAT fetches the report page, learns the id, title and chart
 * type from it, then fetches the report data through an XSL stylesheet picked by initResources.
 * The chart page and the network request can finish in either order, so both the page-finished
 * callback and the task result call showReportData, and the flags chartPageFinished and
 * loadingTabular keep the two paths in step.
 */
package com.fenmemex.mobilecore;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RetryableAsyncTask;
import com.fenmemex.mobilecore.client.StringUtil;
import com.fenmemex.mobilecore.client.UrlParser;
import com.fenmemex.mobilecore.homescreen.SimpleListReportFragment;
import com.fenmemex.mobilecore.homescreen.qar.Canceled;
import com.fenmemex.mobilecore.homescreen.qar.QARFormViewModel;
import com.fenmemex.mobilecore.homescreen.qar.QARState;
import com.fenmemex.mobilecore.homescreen.qar.QARStateKt;
import com.fenmemex.mobilecore.homescreen.qar.QueryAtRuntimeFragment;
import com.fenmemex.mobilecore.homescreen.qar.ShouldOpen;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;
import com.fenmemex.mobilecore.linkfolders.AddToFolderDialog;
import com.fenmemex.mobilecore.linkfolders.LinkTypeKt;
import com.fenmemex.mobilecore.linkfolders.QuickLinksAPI;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Subclasses can hook page start and finish through onPageStarted and onPageFinished, and can swap
 * the drill-down screen through createDrillDownFragment.
 */
public class GraphReportFragment extends BaseWebFragment {
  /**
   * The base for both the chart page and loaded table HTML, so the relative stylesheet link that
   * extractTableHTML adds resolves inside the app's assets.
   */
  private static final String BASE_URL = "file:///android_asset/";
  private static final String CHART_HTML = BASE_URL + "graph_report/chart.htm";
  private static final String sampledata = "<?xml version=\"1.0\" encoding=\"utf-8\"?><chart bgAlpha=\"0\" palette=\"2\" decimals=\"2\" formatNumberScale=\"0\" useRoundEdges=\"0\" use3DLighting=\"0\" baseFontSize=\"10\" plotFillAlpha=\"100\" borderAlpha=\"0\" showValues=\"0\" xAxisName=\"State\" yAxisName=\"Number of Items\" defaultCenterLabel=\"Issue Distribution By State\" centerLabel=\"State: $label&lt;br/&gt;Number of Items: $value\"><set label=\"Evaluating Issue\" value=\"29.000000000000000\" link=\"j-dataLinkClicked-tmtrack.dll?shell=swc&amp;ReportPage&amp;Template=reports%2Flistframe&amp;Target=DrillDown&amp;TableId=1000&amp;ProjectId=2&amp;DrillDownRptId=75&amp;incsub=1&amp;F82=1&amp;origrpttype=2\"/><set label=\"Fixing Issue\" value=\"28.000000000000000\" link=\"j-dataLinkClicked-tmtrack.dll?shell=swc&amp;ReportPage&amp;Template=reports%2Flistframe&amp;Target=DrillDown&amp;TableId=1000&amp;ProjectId=2&amp;DrillDownRptId=75&amp;incsub=1&amp;F82=4&amp;origrpttype=2\"/><set label=\"Peer Review\" value=\"2.000000000000000\" link=\"j-dataLinkClicked-tmtrack.dll?shell=swc&amp;ReportPage&amp;Template=reports%2Flistframe&amp;Target=DrillDown&amp;TableId=1000&amp;ProjectId=2&amp;DrillDownRptId=75&amp;incsub=1&amp;F82=6&amp;origrpttype=2\"/><set label=\"Testing Issue\" value=\"7.000000000000000\" link=\"j-dataLinkClicked-tmtrack.dll?shell=swc&amp;ReportPage&amp;Template=reports%2Flistframe&amp;Target=DrillDown&amp;TableId=1000&amp;ProjectId=2&amp;DrillDownRptId=75&amp;incsub=1&amp;F82=5&amp;origrpttype=2\"/><title>Issue Distribution By State</title></chart>";
  /**
   * Taken from the arguments or parsed from the fetched report page; onCreate and NetAT only fill
   * it while it is still null.
   */
  private String reportId = null;
  /**
   * Starts from the arguments, falls back to the page's reportName, and is replaced by the chart's
   * own title element when a chart is rendered.
   */
  private String title = null;
  private String url = null;
  /**
   * The last NetAT result, stored even when null, so that onPageFinished can replay it after the
   * WebView reloads.
   */
  private String data = null;

  /**
   * xslResource and swfResource are set by initResources on the task's background thread, before
   * getDataUrl and initChart read them.
   */
  private String xslResource;
  private String swfResource;
  private boolean isPercentile = false;
  /**
   * True only while the last finished load was the chart page. Loading table HTML clears it, so
   * chart XML is never pushed into a table page.
   */
  private boolean chartPageFinished = false;
  /**
   * Set just before table HTML is loaded, so the page-finished callback for that load does not
   * call showReportData again and reload the same HTML in a loop.
   */
  private boolean loadingTabular = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      if (reportId == null) reportId = getArguments().getString("id");
      url = getArguments().getString("url");
      url = NetInteract.getInstance().changeToCurrentScheme(url);
      // With a uuid argument, the runtime-parameter tail is cut off, and parameters then come only
      // from the view model.
      if (getArguments().getString("uuid") != null)
        url = dropRuntimeParams(url);
      title = getArguments().getString("title", null);
    }
    setHasOptionsMenu(true);
    // The view model is scoped to this fragment. Every state it publishes goes to onQARUpdate.
    qarFormViewModel = ViewModelProviders.of(this).get(QARFormViewModel.class);
    GraphReportFragment fragment = this;
    qarFormViewModel.getData().observe(this, qarState -> fragment.onQARUpdate(qarState));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Chart links are rewritten to ask for the JSON list template instead of the list frame,
        // in either plain or encoded form. The scheme and the current host are removed, leaving a
        // server-relative path for the drill-down screen. For example,
        // ".../reports%2Flistframe&Target=DrillDown" becomes
        // ".../reports/jsonlist&Target=DrillDown".
        url = url.replace("reports/listframe", "reports/jsonlist");
        url = url.replace("reports%2Flistframe", "reports/jsonlist");
        url = url.replace("file://", "");
        url = url.replace(NetInteract.getInstance().getHost(), "");
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        Fragment newFragment = createDrillDownFragment();
        newFragment.setArguments(bundle);
        newFragment.setRetainInstance(true);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_fragment, newFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        // Returning true keeps the WebView from navigating itself, so any link tapped in the page
        // opens a drill-down fragment instead.
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        GraphReportFragment.this.onPageStarted();
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        GraphReportFragment.this.onPageFinished();
        chartPageFinished = CHART_HTML.equals(url);
        // The page-finished callback for a table load only clears the flag. For any other load,
        // stored data is shown now that the page is ready.
        if (loadingTabular) {
          loadingTabular = false;
        } else {
          if (data != null) showReportData(data);
        }
      }
    });
    // Page console messages are logged only when the app runs in debug mode.
    if (RunningApp.getNavigationHelper().isDebug()) {
      // enable JavaScript debug info
      webView.setWebChromeClient(new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
          Log.d("GraphReportFragment", "" + cmsg.message() + " -- From line "
                  + cmsg.lineNumber() + " of "
                  + cmsg.sourceId());
          return true;
        }
      });
    }
    // Report data can arrive before this page finishes. In that case showReportData skips the
    // chart, and the page-finished callback replays the stored data.
    webView.loadUrl(CHART_HTML);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Only the first creation starts a request. On recreation, no new fetch is made here.
    if (savedInstanceState == null) {
      if (toolbar != null) toolbar.setTitle(getArguments().getString("title", ""));
      loadReport(url + qarFormViewModel.getParams());
    }
    ExtensionsKt.setUpToolbar(this, false);
  }

  protected void onPageStarted() {
  }

  protected void onPageFinished() {
  }

  /**
   * Each call starts a new task, with the URL passed as its single parameter.
   */
  protected void loadReport(String url) {
    new NetAT().retryableExecute(new String[]{url});
  }

  protected void initChart(String type) {
    runJS("initChart('" + type + "');");
  }

  protected void renderChart(String chartXml) {
    // The link marker is swapped for the server path, so chart links become real URLs that the
    // WebViewClient intercepts. The title element is removed because the title is shown in the
    // toolbar instead.
    chartXml = chartXml.replace("j-dataLinkClicked-", NetInteract.getInstance().getTmtrackPrefix() + "/");
    chartXml = chartXml.replaceAll("<title>.*?<\\/title>", "");
    // These steps make the XML safe inside a single-quoted JavaScript literal. Backslashes must be
    // doubled before quotes are escaped, or the added backslashes would be doubled as well. For
    // example, it's becomes it\'s. U+2028 and U+2029 end lines in JavaScript string literals, so
    // they are escaped, and CR and LF are dropped.
    chartXml = chartXml.replace("\\", "\\\\");
    chartXml = chartXml.replace("'", "\\'");
    chartXml = chartXml.replace("\u2028", "\\u2028");
    chartXml = chartXml.replace("\u2029", "\\u2029");
    chartXml = chartXml.replace("\n", "");
    chartXml = chartXml.replace("\r", "");
    boolean hasComplexMacro = detectAnnotationsComplexMacro(chartXml);
    // For percentile reports, the page's transformXmlToPercentile reshapes the XML before it is
    // rendered.
    if (isPercentile)
      runJS("renderChart(" + hasComplexMacro + ", transformXmlToPercentile('" + chartXml + "'));");
    else
      runJS("renderChart(" + hasComplexMacro + ", '" + chartXml + "');");
  }

  private void showReportData(String data) {
    // Table output from extractTableHTML starts with "<link" and error output starts with
    // "<table", so both are loaded as a new page. Anything else is treated as chart XML. Chart XML
    // is rendered only once the chart page has finished; until then the page-finished callback
    // replays it.
    if (data.startsWith("<link") || data.startsWith("<table")) {
      loadingTabular = true;
      webView.loadDataWithBaseURL(BASE_URL, data, "text/html", "UTF-8", "");
    } else if (chartPageFinished) {
      initChart(swfResource);
      title = StringUtil.subStringOrNull(data, "<title>", "</title>");
      if (title != null && title.length() > 0) {
        // The title is parsed as HTML so that entities show as text, for example "A &amp; B"
        // becomes "A & B".
        Spanned spanned = Html.fromHtml(title);
        if (spanned != null) title = spanned.toString();
      }
      renderChart(data);
    }
    if (title != null && toolbar != null) toolbar.setTitle(title);
  }

  /**
   * Runs only when the data contains a user avatar id, but it then handles every url attribute
   * found. For each one it asks the server for the image size and writes a scale of 4800 divided
   * by each dimension (integer division) beside an absolute URL. For example, a 96×64 image gets
   * xscale 50 and yscale 75.
   */
  private String resizeUserAvatarsIfNeeded(NetInteract ni, String data) {
    if (data.contains("id=\"user.avatar")) {
      String tmTrackServer = NetInteract.getInstance().getTmtrackBase();
      String[] urls = extractImageUrls(data);
      for (String url : urls) {
        String fullUrl = tmTrackServer + url;
        int[] size = ni.requestImageSize(fullUrl);
        if (size != null) {
          final int normWidth = 4800 / size[0];
          final int normHeight = 4800 / size[1];
          data = data.replace("url=\"" + url, "xscale=\"" + normWidth + "\" yscale=\"" + normHeight + "\" url=\"" + fullUrl);
        }
      }
    }
    return data;
  }

  private String extractTableHTML(String pageData) {
    // The threshold styles are read from the whole page before the page is cut down to the table.
    String threshold = extractThresholdStyle(pageData);
    int start = pageData.indexOf("<TABLE  class=\"rptTabulary\"");
    // Adding 8 (the length of "</TABLE>") keeps the closing tag. The start marker must match the
    // server's markup exactly, including the double space.
    int end = pageData.indexOf("</TABLE>", start) + 8;
    pageData = pageData.substring(start, end);
    NetInteract ni = NetInteract.getInstance();
    String tmTrackPath = ni.getTmtrackPath();
    String css =
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"modern_blue/main.css\">\n";
    // The stylesheet link added in front makes the result start with "<link", which is what
    // showReportData checks for. Links pointing at the server program are rewritten to the current
    // server path.
    pageData = css + pageData.replace("\"tmtrack.dll",
            "\"" + tmTrackPath) + threshold;
    return pageData;
  }

  private String extractThresholdStyle(String pageData) {
    // Copies the bodies of the high and low threshold rules into a single style block that is
    // appended after the table.
    String rptHigh = StringUtil.subStringOrNull(pageData, ".rptHighThreshold {", "}");
    String rptLow = StringUtil.subStringOrNull(pageData, ".rptLowThreshold {", "}");
    return "<style type=\"text/css\">" +
            ".rptHighThreshold {" + rptHigh + "}" +
            ".rptLowThreshold {" + rptLow + "}" +
            "</style>";
  }

  private String extractErrorTableHTML(String pageData) {
    // Keeps the error table up to the next div. The table marker is added back in front when any
    // text was found, so the result starts with "<table".
    pageData = StringUtil.subString(pageData, "<table id=\"nowshowing", "<div");
    if (!pageData.isEmpty()) pageData = "<table id=\"nowshowing" + pageData;
    return pageData;
  }

  private String getDataUrl() {
    NetInteract ni = NetInteract.getInstance();
    String tmTrackPath = ni.getTmtrackPath();
    // For example, report 75 with Pie.xsl gives
    // "?shell=swc&ReportPage&Template=xml/report&reportid=75&stylesheet=xsl/Pie.xsl" on the server
    // path, followed by the view model's parameters.
    String dataUrl = tmTrackPath
            + "?shell=swc&ReportPage&Template=xml/report&reportid="
            + reportId + "&stylesheet=xsl/"
            + xslResource + qarFormViewModel.getParams();
    // When the original URL carried runtime parameters and the user entered none, its tail is
    // copied over. If a ReportRef is present, the numeric id is replaced by the encoded reference.
    if (url.contains("&HasRuntimeParams") && !qarFormViewModel.hasParams()) {
      dataUrl += "&HasRuntimeParams" + StringUtil.subString(url, "&HasRuntimeParams", null);
      String reportRef = UrlParser.getParam(url, "ReportRef");
      if (reportRef != null)
        dataUrl = dataUrl.replace("reportid=" + reportId, "reportRef=" + Uri.encode(reportRef));
    }
    Log.d("GraphReportFragment url", ni.getHost() + dataUrl);
    return dataUrl;
  }

  private String dropRuntimeParams(String url) {
    // Searches case-insensitively and cuts at the last match. For example,
    // "...&ReportId=5&HasRuntimeParams=1" becomes "...&ReportId=5".
    int idx = url.toLowerCase().lastIndexOf("&hasruntimeparams");
    if (idx > -1) return url.substring(0, idx);
    return url;
  }

  /**
   * The last two digits of the type choose the chart family and stylesheet, and getSWFRes uses the
   * full code. For example, 103 gives PIE, so Pie.xsl and "Pie3D". Types with no case here keep
   * richgraphical.xsl.
   */
  private void initResources(int type, boolean isAxisLog) {
    isPercentile = (type % 100 == PERCENTILE);
    xslResource = "richgraphical.xsl";
    switch (type % 100) {
      case PIE:
        xslResource = "Pie.xsl";
        break;
      case TAPE:
        xslResource = "Tape.xsl";
        break;
      case SCATTER:
        xslResource = (isAxisLog ? "LogScatter.xsl" : "Scatter.xsl");
        break;
      case HEATMAP:
        xslResource = "Heatmap.xsl";
        break;
      case DOUGHNUT:
        xslResource = "Pie.xsl";
        break;
    }
    swfResource = getSWFRes(type);
    // apply 'log' annotation
    if (isAxisLog) {
      swfResource = (type == SCATTER || type == LINE ? "LogMSLine" : "LogMSColumn2D");
    }
  }

  /**
   * These are the base chart codes read from the report page. Codes 100 and 200 higher select the
   * variants listed in getSWFRes.
   */
  private static final int TABULAR = 1;
  private static final int BAR = 2;
  private static final int PIE = 3;
  private static final int STACKED = 4;
  private static final int HORIZONTALBAR = 5;
  private static final int TAPE = 7;
  private static final int SCATTER = 9;
  private static final int LINE = 11;
  private static final int AREA = 12;
  private static final int TABULARY = 13;
  private static final int PERCENTILE = 14;
  private static final int RADAR = 15;
  private static final int HEATMAP = 16;
  private static final int DOUGHNUT = 17;

  /**
   * An unknown code is logged and returns an empty string, which initChart still receives.
   */
  private static String getSWFRes(int type) {
    switch (type) {
      case BAR:
        return "MSColumn2D";
      case PIE:
        return "Pie2D";
      case STACKED:
        return "StackedColumn2D";
      case HORIZONTALBAR:
        return "MSBar2D";
      case TAPE:
        return "MSCombi2D";
      case SCATTER:
        return "Scatter";
      case LINE:
        return "MSLine";
      case AREA:
        return "StackedArea2D";
      case PERCENTILE:
        return "StackedColumn2D";
      case RADAR:
        return "Radar";
      case HEATMAP:
        return "HeatMap";
      case DOUGHNUT:
        return "Doughnut2d";
      case 102:
        return "MSColumn3D";
      case 103:
        return "Pie3D";
      case 104:
        return "StackedColumn3D";
      case 105:
        return "MSBar3D";
      case 114:
        return "StackedColumn3D";
      case 117:
        return "Doughnut3d";
      case 202:
        return "scrollcolumn2d";
      case 204:
        return "scrollstackedcolumn2d";
      case 205:
        return "scrollbar2d";
      case 207:
        return "scrollcombi2d";
      case 211:
        return "scrollline2d";
      case 212:
        return "scrollarea2d";
      case 214:
        return "scrollstackedcolumn2d";
      default:
        Log.e("GraphReportFragment", "unknown chart type " + type);
        return "";
    }
  }

  private String[] extractImageUrls(String data) {
    // A non-greedy capture takes each url attribute value in document order, keeping duplicates.
    Pattern p = Pattern.compile("url=\"(.*?)\"");
    Matcher m = p.matcher(data);
    ArrayList<String> urls = new ArrayList<String>();
    while (m.find()) urls.add(m.group(1));
    return urls.toArray(new String[urls.size()]);
  }

  /**
   * Parses the chart XML with Jsoup's HTML parser. Returns true as soon as any annotation element
   * has an x, tox, y or toy attribute that contains "/" or "*", for example x="100/2".
   */
  public static boolean detectAnnotationsComplexMacro(String data) {
    Document doc = Jsoup.parse(data);
    for (Element annotation : doc.getElementsByTag("annotation")) {
      String[] coords = {"x", "tox", "y", "toy"};
      String[] search = {"/", "*"};
      for (String coord : coords) if (attributeContainsMarker(annotation, coord, search)) return true;
    }
    return false;
  }

  /**
   * Returns false when the attribute is absent. Otherwise returns true if the value contains any
   * of the given markers.
   */
  protected static boolean attributeContainsMarker(Element annotation, String attributeName, String[] search) {
    if (annotation.hasAttr(attributeName)) {
      String attributeValue = annotation.attr(attributeName);
      for (String marker : search) {
        if (attributeValue.contains(marker)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The add-to-quick-links item is shown only when the quick-links API allows it.
    if (new QuickLinksAPI().shouldShowAddToQuickLinks()) {
      inflater.inflate(R.menu.graph_report_menu, menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.add_to_quick_links) {
      // The id must be numeric, because it is parsed as an integer. The item counts as handled
      // even when no id is known yet.
      if (reportId != null) {
        AddToFolderDialog.newInstance(title, Integer.parseInt(reportId), LinkTypeKt.report()).show(getFragmentManager(), "dialog");
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private QARFormViewModel qarFormViewModel;

  /**
   * A Params state reloads the report with its suffix, Canceled leaves this screen, and ShouldOpen
   * opens the runtime-query form for its report id. Any other state is ignored.
   */
  private void onQARUpdate(QARState qarState) {
    if (qarState instanceof com.fenmemex.mobilecore.homescreen.qar.Params)
      loadReport(url + ((com.fenmemex.mobilecore.homescreen.qar.Params) qarState).getUrlSuffix());
    else if (qarState instanceof Canceled)
      ExtensionsKt.popBackStack(GraphReportFragment.this);
    else if (qarState instanceof ShouldOpen) {
      QueryAtRuntimeFragment.open(this, ((ShouldOpen) qarState).getReportId());
    }

  }

  protected SimpleListReportFragment createDrillDownFragment() {
    return new SimpleListReportFragment();
  }

  /**
   * Runs off the main thread and writes the fragment's fields (reportId, title and, through
   * initResources, the stylesheet and chart type), which showReportData later reads.
   */
  public class NetAT extends RetryableAsyncTask<String, Void, String> {

    protected Context getContext() {
      return getActivity();
    }

    /**
     * Gives the base class a fresh task to run when it retries.
     */
    protected RetryableAsyncTask<String, Void, String> createNewInstance() {
      return new NetAT();
    }

    protected void onStop() {
    }

    @Override
    protected String doInBackground(String... params) {
      NetInteract ni = NetInteract.getInstance();
      if (params != null) {
        // A failed page request returns null, which isSuccess counts as failure unless a
        // runtime-query form has started.
        String table = ni.requestText(params[0], NetInteract.AuthType.SSO);
        if (table == null) {
          return null;
        }
        QARStateKt.toastIfQARNotSupported(table);
        // The view model inspects the page and may start a runtime-query form instead of the
        // report.
        qarFormViewModel.handleAnswer(table, GraphReportFragment.this);
        if (reportId == null) reportId = StringUtil.subStringOrNull(table, "nReportId = ", ";");
        if (title == null) title = StringUtil.subStringOrNull(table, "reportName = \"", "\";");
        // Table and error pages are returned straight away, without the second data request.
        if (table.contains("class=\"rptTabulary\"")) {
          return extractTableHTML(table);
        } else if (table.contains("<td class=\"rptText\">")) { // check for error
          return extractErrorTableHTML(table);
        }
        // Reads the arguments of the page's renderChart call. For example, "renderChart( 3, 1 );"
        // gives type "3" and isAxisLog "1", which leads to initResources(3, true).
        String type = StringUtil.subStringOrNull(table, "renderChart( ", ",");
        String isAxisLog = StringUtil.subStringOrNull(table, "renderChart( " + type + ", ", " );");
        if (type == null) {
          Log.e("GraphReportFragment", "chart type not found");
          return null;
        }
        int chartType = Integer.parseInt(type);
        boolean isLog = "1".equals(isAxisLog);
        initResources(chartType, isLog);
      }
      String data = ni.requestText(getDataUrl(), NetInteract.AuthType.SSO);
      // A null data response becomes an empty string, so the task still counts as a success.
      if (data == null) data = "";
      data = resizeUserAvatarsIfNeeded(ni, data);
      return data;
    }

    protected boolean isSuccess(String data) {
      // A null result is still accepted while the runtime-query form is running, so the request is
      // not retried while the user fills it in.
      return data != null || qarFormViewModel.isStarted();
    }

    @Override
    protected void retryDenied() {
    }

    protected void onPostErrorChecked(String data) {
      // Stored even when null, so a later page-finished callback replays the latest result.
      GraphReportFragment.this.data = data;
      if (data != null) showReportData(data);
    }
  }
}
