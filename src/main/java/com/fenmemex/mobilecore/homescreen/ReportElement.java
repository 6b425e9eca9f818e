/*
 * Home-screen entry for a saved report, keyed by a numeric report type and an optional report id.
 * The type picks the icon and, when no link was supplied, the report page template that
 * performTransaction uses to build one. prepareFragmentOrOpenLink switches details links to the
 * jsonlist template. It also copies the report id and the isQAR flag into the arguments of the
 * fragment the superclass returns. isRecommended also rejects a fixed set of types.
 */
package com.fenmemex.mobilecore.homescreen;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.R;

import java.util.Arrays;
import java.util.List;

public class ReportElement  extends WidgetElement {

	/**
	 * Report type codes compared against type. Numbers 9, 14, 25 and 28 to 30 have no constant, so
	 * such a type gets the unknown icon and no generated link.
	 */
	public static final int LISTING = 1;
	public static final int DISTRIBUTION = 2;
	public static final int TREND = 3;
	public static final int DETAILS=4;
	public static final int SUMMARY=5;
	public static final int MULTI_VIEW=6;
	public static final int CHANGE_HISTORY=7;
	public static final int  DELETED_ITEMS=8;
	public static final int  STATE_CHANGE=10;
	public static final int SYSTEM=11;
	public static final int VERSION_CONTROL_ACTIONS=12;
	public static final int MULTI_TABLE=13;
	public static final int EXTERNAL=15;
	public static final int OPEN_AND_COMPLETED=16;
	public static final int STATE_ACTIVITY=17;
	public static final int BACKLOG = 18;
	public static final int ENTERING_A_STATE=19;
	public static final int ADVANCED=20;
	public static final int TIME_IN_STATE=21;
	public static final int AVERAGE_TIME_TO_STATE=22;
	public static final int DRILL_THROUGH=23;
	public static final int ELAPSED_TIME=24;
	public static final int CALENDAR=26;
	public static final int MULTI_CALENDAR=27;
	public static final int ESTIMATED_BACKLOG = 31;
	public static final int TRANSITION_REPORT = 32;
	public static final int ADVANCED_TIME_IN_STATE = 33;

	/**
	 * Types that isRecommended rejects whatever the superclass would answer.
	 */
	private static final List<Integer> NOT_RECOMMENDED_TYPES = Arrays.asList(
			STATE_CHANGE,
			DRILL_THROUGH,
			MULTI_VIEW,
			CHANGE_HISTORY,
			SYSTEM);

	/**
	 * 0 matches no type constant, so an element whose type is never set shows the unknown icon and
	 * prepareLinkByTypeAndId returns null for it.
	 */
	int type=0;
	/**
	 * -1 marks no report id. performTransaction builds a link only when the id differs from -1,
	 * and prepareFragmentOrOpenLink passes only ids above 0, so an id of 0 gets a link but no "id"
	 * argument.
	 */
	int reportId = -1;
	private boolean QAR;

	public ReportElement(String name, int id) {
		super(name, id);
	}

	public void setType(int type){
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

	public void setReportId(int id){
		reportId = id;
	}
	
	public int getReportId(){
		return reportId;
	}
	
	@Override
	public LoadableIcon initIcon() {
		return new LoadableVectorIcon(getIconResId());
	}

	/**
	 * Unlisted types, including 0, fall through to the unknown icon; TIME_IN_STATE and
	 * ADVANCED_TIME_IN_STATE share one drawable.
	 */
	protected int getIconResId() {
		int resId = R.drawable.ic_rep_unknown_tint;
		switch (type) {
		case LISTING:
			resId = R.drawable.listing_tint;
			break;

		case DISTRIBUTION:
			resId = R.drawable.chart_2_tint;
			break;

		case TREND:
			resId = R.drawable.trend_tint;
			break;

		case DETAILS:
			resId = R.drawable.details_tint;
			break;

		case SUMMARY:
			resId = R.drawable.rep_5_tint;
			break;

		case MULTI_VIEW:
			resId = R.drawable.multiview_tint;
			break;

		case CHANGE_HISTORY:
			resId = R.drawable.change_history_tint;
			break;

		case DELETED_ITEMS:
			resId = R.drawable.deleted_items_tint;
			break;

		case STATE_CHANGE:
			resId = R.drawable.state_chnage_tint;
			break;

		case SYSTEM:
			resId = R.drawable.system_tint;
			break;

		case VERSION_CONTROL_ACTIONS:
			resId = R.drawable.vcactions_tint;
			break;

		case MULTI_TABLE:
			resId = R.drawable.multitable_tint;
			break;

		case EXTERNAL:
			resId = R.drawable.external_tint;
			break;

		case OPEN_AND_COMPLETED:
			resId = R.drawable.open_and_completed_tint;
			break;

		case STATE_ACTIVITY:
			resId = R.drawable.light_bulb_tint;
			break;

		case BACKLOG:
			resId = R.drawable.cabinet_tint;
			break;

		case ENTERING_A_STATE:
			resId = R.drawable.enterstate_tint;
			break;

		case ADVANCED:
			resId = R.drawable.chart_new_tint;
			break;

		case TIME_IN_STATE:
			resId = R.drawable.time_in_state_tint;
			break;

		case AVERAGE_TIME_TO_STATE:
			resId = R.drawable.time_to_state_tint;
			break;

		case DRILL_THROUGH:
			resId = R.drawable.dashboard_tint;
			break;

		case ELAPSED_TIME:
			resId = R.drawable.hourglass_tint;
			break;

		case CALENDAR:
			resId = R.drawable.calenderfeed_tint;
			break;

		case MULTI_CALENDAR:
			resId = R.drawable.calendar_tint;
			break;

		case ESTIMATED_BACKLOG:
			resId = R.drawable.e_backlog_tint;
			break;

		case TRANSITION_REPORT:
			resId = R.drawable.transition_rpt_tint;
			break;

		case ADVANCED_TIME_IN_STATE:
			resId = R.drawable.time_in_state_tint;
			break;

		default:
			break;
		}
		return resId;
	}
	
	@Override
	public Fragment prepareFragmentOrOpenLink(FragmentManager fm) {
		// details reports use the jsonlist template instead of richgraphical
		if(type == DETAILS && link != null) {
			link = link.replace("richgraphical", "jsonlist");
		}
		Fragment fragment = super.prepareFragmentOrOpenLink(fm);
		if (fragment != null) {
			// The id is stored as a decimal string, so 42 becomes "42", which
			// SimpleListReportFragment reads back with getString and parses for its quick-links
			// action.
			if(reportId > 0) {
				Bundle data = fragment.getArguments();
				data.putString("id", ""+reportId);
				fragment.setArguments(data);
			}
			// isQAR is written on every returned fragment, even when no id was added above.
			Bundle data = fragment.getArguments();
			data.putBoolean("isQAR", QAR);
			fragment.setArguments(data);
		}
		return fragment;
	}
	
	@Override
	public void performTransaction(FragmentManager fm) {
		// A link set elsewhere always wins. For a type with no template, such as DETAILS or
		// SYSTEM, the link stays null.
		if(link == null && reportId != -1) {
			link = prepareLinkByTypeAndId();
		}
		super.performTransaction(fm);
	}
	
	/**
	 * Maps the type to a report page URL ending in the report id; for example TREND with id 42
	 * gives the richgraphical template URL ending in "ReportId=42". DETAILS, MULTI_VIEW,
	 * STATE_CHANGE, SYSTEM, VERSION_CONTROL_ACTIONS, EXTERNAL, DRILL_THROUGH and unknown types
	 * return null.
	 */
	public String prepareLinkByTypeAndId() {

		switch (type) {
		case ADVANCED:
		case TREND:
		case DISTRIBUTION:
		case OPEN_AND_COMPLETED:
		case STATE_ACTIVITY:
		case BACKLOG:
		case ENTERING_A_STATE:
		case TIME_IN_STATE:
		case AVERAGE_TIME_TO_STATE:
		case ELAPSED_TIME:
		case ESTIMATED_BACKLOG:
		case ADVANCED_TIME_IN_STATE:
			return "tmtrack.dll?shell=swc&ReportPage&Template=reports%2Frichgraphical&ReportId=" + reportId;
		case MULTI_TABLE:
		case CHANGE_HISTORY:
		case DELETED_ITEMS:
		case TRANSITION_REPORT:
		case LISTING:
			return "tmtrack.dll?shell=swc&ReportPage&Template=reports%2Flist&ReportId=" + reportId;
		case SUMMARY:
			return "tmtrack.dll?shell=swc&ReportPage&Template=reports%2Fsummary&ReportId=" + reportId;
		case CALENDAR:
		case MULTI_CALENDAR:
			// Calendar links use lower-case template and reportid parameter names and an unencoded
			// slash, unlike the %2F-encoded template paths above.
			return "tmtrack.dll?shell=swc&ReportPage&template=reports/calendar&reportid=" + reportId;
		}
		
		return null;
	}

	@Override
	public boolean isRecommended() {
		// For example a SYSTEM report is never recommended, while a LISTING report is recommended
		// only when the superclass agrees.
		return !NOT_RECOMMENDED_TYPES.contains(type) && super.isRecommended();
	}

	public void setQAR(boolean isQAR) {
		QAR = isQAR;
	}

	public boolean getQAR() {
		return QAR;
	}

}
