/*
 * Shows the user's notifications as a paged list from the notification search endpoint, parsed by
 * JsonNavigationParser, and lets them be marked read or deleted on the server. getUrl starts
 * paging at page zero, and parseLoadMoreUrl moves through later pages while the total count says
 * rows remain. Tapping an unread marker or an item marks it read. A long press or the edit menu
 * item starts NotificationsEditMode, whose action buttons send the selected items through
 * NotificationsTask and then reload the list. Every reload, and every read marked from the unread
 * marker, also asks NavDrawerViewModel to refresh the unread count.
 */
package com.fenmemex.sbmmobile.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.ListEditMode;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.client.JsonNavigationParser;
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class NotificationsFragment extends CommonListFragment implements AdapterView.OnItemLongClickListener {

    /**
     * pageNum is shared state between getUrl, which resets it, and parseLoadMoreUrl, which
     * advances it once per extra page.
     */
    private int pageNum = 0, rowsPerPage = 20;

    public final static String BASE_URL = "/commonsvc/workcenter/notification/search";

    @Override
    public String getUrl(Bundle savedInstanceState) {
        // Any fresh load must start from the first page, or a reload after scrolling would ask for
        // a later page first.
        pageNum = 0; //reset page
        return BASE_URL + "?pageNum=" + pageNum + "&rowsPerPage=" + rowsPerPage;
    }

    @Override
    public void setTitle(Bundle savedInstanceState){
        FragmentActivity activity = getActivity();
        activity.setTitle(R.string.notifications);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With saved state the list is not requested again here.
        if (savedInstanceState == null) {
            loadList();
        }
        ListView listView = getListView();
        listView.setOnItemLongClickListener(this);

        // After a rotation the edit mode flag survives, so the action bar has to be shown again.
        if (isListEditMode()) //can be if orientation is changed
            getListEditMode().startEditMode((AppCompatActivity) getActivity());
    }

    @Override
    public ArrayList<BaseElement> parseAnswer(String result) {
        return JsonNavigationParser.parseNotifications(result);
    }

    public void markAsRead(NotificationElement... element) {
        markAsRead(false, element);
    }

    /**
     * With refresh set, the list is reloaded once the server call finishes.
     */
    public void markAsRead(boolean refresh, NotificationElement... element) {
        updateElements("/commonsvc/workcenter/notification/markAsReadSelected/", refresh, element);
    }

    public void delete(boolean refresh, NotificationElement... element) {
        updateElements("/commonsvc/workcenter/notification/removeSelected/", refresh, element);
    }

    /**
     * Wraps the optional reload as a Kotlin Function0 that NotificationsTask calls when done;
     * without refresh it does nothing and only returns Unit.
     */
    public void updateElements(String baseUrl, boolean refresh, NotificationElement... element) {
        Function0 onFinished = refresh ? () -> {
            loadList();
            return Unit.INSTANCE;
        } : () -> Unit.INSTANCE;

        new NotificationsTask(baseUrl, onFinished).update(element);
    }

    @Override
    protected String parseLoadMoreUrl(String result) {
        // With 20 rows per page and a total of 45, the checks run 45 > 20 (page 1), then 45 > 40
        // (page 2), then 45 > 60 fails and null ends loading more.
        int totalNotificationsCount = JsonNavigationParser.parseTotalNotificationsCount(result);
        if (totalNotificationsCount > rowsPerPage * (pageNum + 1)) {
            pageNum++;
            return BASE_URL + "?pageNum=" + pageNum + "&rowsPerPage=" + rowsPerPage;
        } else
            return null;
    }

    @Override
    protected CommonListAdapter createAdapter(ArrayList<BaseElement> elementsList, LayoutInflater layoutInflater) {
        return new CommonListAdapter(elementsList, layoutInflater) {
            @Override
            protected void setUpFavorites(BaseElement element, final ImageView imageView) {
                if (element instanceof NotificationElement) {
                    final NotificationElement notificationElement = (NotificationElement) element;
                    if (notificationElement.isActive()) {
                        imageView.setImageResource(R.drawable.ic_unread);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setClickable(true);

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The flag is cleared and the row redrawn at once, so the marker
                                // goes away before the server call; no list reload follows.
                                notificationElement.setIsActive(false);
                                notifyDataSetChanged();
                                markAsRead(notificationElement);
                                refreshNotificationCount();
                            }
                        });

                        return;
                    }
                }
                imageView.setVisibility(View.GONE);
            }

            @Override
            protected void setUpViewByElement(int position, View convertView, BaseElement baseElement) {
                super.setUpViewByElement(position, convertView, baseElement);
                // In edit mode an element's favorite flag marks it as selected, so it gets the
                // selected icon and highlight.
                if (isListEditMode() && baseElement.isFavorite()) {
                    ImageView imageView = (ImageView) convertView.findViewById(android.R.id.icon);
                    imageView.setImageResource(R.drawable.request_selected);
                    convertView.setBackgroundResource(R.color.nav_drawer_selected_item);
                } else {
                    // Rows are recycled, so the highlight must be cleared, or an old selection
                    // colour would show on a reused row.
                    convertView.setBackgroundResource(R.color.transparent);
                }
            }
        };
    }


    @Override
    protected boolean showNavigationDrawer() {
        return true;
    }

    /**
     * Returns the row's icon view to animate during selection, or null when there is no row view.
     */
    private static View findSubViewToAnimate(View parent) {
        if (parent != null) {
            return parent.findViewById(android.R.id.icon);
        }
        return null;
    }

    @Override
    protected void onElementClick(BaseElement element, View view) {
        // In edit mode a tap only toggles the selection; otherwise the item opens as usual and is
        // marked read without a reload.
        if (getListEditMode().isEditMode()) {
            getListEditMode().toggleElement(element, findSubViewToAnimate(view));
        } else {
            super.onElementClick(element);
            if (element instanceof NotificationElement) {
                markAsRead((NotificationElement) element);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts edit mode with the pressed row already selected, and returns the result of
        // startEditMode as whether the long press was handled.
        return getListEditMode().startEditMode((AppCompatActivity) getActivity(), position, findSubViewToAnimate(view));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Relies on the menu already holding an item with the edit id, since findItem returns null
        // otherwise.
        final MenuItem item = menu.findItem(R.id.edit);
        item.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            getListEditMode().startEditMode((AppCompatActivity) getActivity());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public NotificationsEditMode createListEditMode() {
        return new NotificationsEditMode(this::getNavigationDrawer);
    }

    /**
     * Turns the selection list into the typed array that the varargs delete and markAsRead take.
     */
    private static NotificationElement[] toArray(ArrayList<NotificationElement> elements) {
        return elements.toArray(new NotificationElement[elements.size()]);
    }

    @Override
    protected void initSwipeRefresh() {
        // Pull to refresh runs the same loadList as the first load, so it also refreshes the
        // unread count.
        swipeRefreshLayout.setOnRefreshListener(this::loadList);
        swipeRefreshLayout.setEnabled(true);
    }

    @Override
    protected void loadList() {
        super.loadList();
        // Keeps the drawer's unread count in step with the freshly loaded list.
        refreshNotificationCount();
    }

    private void refreshNotificationCount() {
        FragmentActivity activity = getActivity();
        // The activity is null once the fragment is detached, so the count is then left alone.
        if (activity != null) {
            NavDrawerViewModel pinnedModel = ViewModelProviders.of(activity).get(NavDrawerViewModel.class);
            pinnedModel.refreshNotificationAsync();
        }
    }

    private class NotificationsEditMode extends ListEditMode<NotificationElement> {

        NotificationsEditMode(NavDrawerGetter getter) {
            super(getter);
        }

        @Override
        public CommonListAdapter getAdapter() {
            return (CommonListAdapter) NotificationsFragment.this.getListAdapter();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Pull to refresh is off while selecting, so a pull cannot reload the list under the
            // selection; onEditModeEnded turns it back on.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(false);
            }
            return super.onPrepareActionMode(mode, menu);
        }

        @Override
        public void startEditMode(AppCompatActivity activity) {
            super.startEditMode(activity);
            hideSoftKeyboard();
        }

        @Override
        public void onEditModeEnded(int chosenButton) {
            // Takes the selected elements, then toggles each one back so no selection highlight
            // stays once the mode ends.
            final ArrayList<NotificationElement> elements = getElements(true);

            if (!elements.isEmpty()) {
                for (NotificationElement element : elements) {
                    toggleElement(element);
                }
                getAdapter().notifyDataSetChanged();
                // Only the delete and mark-as-read buttons send a request, with a reload after it;
                // any other way of ending only clears the selection. An empty selection sends
                // nothing.
                if (chosenButton == R.id.delete) {
                    delete(true, toArray(elements));
                } else if (chosenButton == R.id.mark_as_read) {
                    markAsRead(true, toArray(elements));
                }
            }
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
            }
        }

        @Override
        protected int[] getDoneId() {
            // These two button ids end the edit mode with an action.
            return new int[]{R.id.delete, R.id.mark_as_read};
        }

        @Override
        protected int getMenuRes() {
            return R.menu.notifications_editor;
        }
    }

}
