/*
 * Lists places a user can submit to, in one of five modes given by Type: recent, favorite, the
 * whole project tree, the tree inside the current app context, and an offline mode that builds no
 * URL here. The type, together with a node id and project type, chooses the server URL and the
 * JSON parser. Drilling into a tree node pushes a new SubmitFragment for that node onto the back
 * stack. Type, id and project type are saved with instance state, and a restored LOCAL page takes
 * its context from the NavDrawerViewModel's selected app. A long press stores or removes an
 * offline copy of a submittable element.
 */
package com.fenmemex.sbmmobile.submitmenu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.SearchableCommonListAdapter;
import com.fenmemex.mobilecore.homescreen.SubmitNavElement;
import com.fenmemex.sbmmobile.ContextDependentListFragment;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.client.JsonNavigationParser;
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel;

import java.util.ArrayList;

public class SubmitFragment extends ContextDependentListFragment {

    /**
     * The defaults give the recent list; id 1 and "NONE" are used only by the tree URLs.
     */
    private Type type = Type.RECENT;
    private int id = 1;
    private String projectType = "NONE";
    /**
     * Only openSubTree sets this, choosing the toolbar layout. It is not written to saved state.
     */
    private boolean showToolbar = false;

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.showToolbar) {
            return inflater.inflate(R.layout.toolbar_list_fragment, null);
        } else {
            return inflater.inflate(R.layout.list_fragment, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // State is restored only when the saved bundle has the type key, which onSaveInstanceState
        // always writes.
        if (savedInstanceState != null && savedInstanceState.containsKey("submitType")) {
            this.type = Type.valueOf(savedInstanceState.getString("submitType"));
            this.id = savedInstanceState.getInt("submitId", this.id);
            this.projectType = savedInstanceState.getString("submitProjectType", this.projectType);
            // The local context is not saved: a LOCAL page takes the selected app again, as the tabs gave it.
            if (this.type == Type.LOCAL && this.localContext == null) {
                // Uses the activity-scoped view model, so this is the app currently selected in
                // the drawer.
                this.localContext = ViewModelProviders.of(getActivity()).get(NavDrawerViewModel.class).getSelectedAppLiveData().getValue();
            }
        }
        // Loads only when there is no adapter, so a retained instance keeps its list; LOCAL needs its context.
        if (getListAdapter() == null && (this.type != Type.LOCAL || this.localContext != null)) {
            this.loadList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("submitType", type.name());
        outState.putInt("submitId", id);
        outState.putString("submitProjectType", projectType);
    }

    @Override
    protected AdapterView.OnItemLongClickListener getOnLogClickListener() {
        // Only submittable elements consume the long press; others return false, so normal
        // handling goes on.
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int i, long id) {
                SubmitNavElement element = (SubmitNavElement) av.getItemAtPosition(i);
                if (element.isCanSubmit()) {
                    // An element already stored offline is removed, and the list is reloaded to
                    // show the change. Otherwise a copy is stored.
                    if (element.isOffline()) {
                        element.remove();
                        Toast.makeText(getContext(), R.string.offline_submit_removed, Toast.LENGTH_SHORT).show();
                        loadList();
                    } else {
                        element.store(getContext());
                    }

                    return true;
                }

                return false;
            }
        };
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Recent and favorite lists hide the search action.
        if (type == Type.RECENT || type == Type.FAVORITE) {
            menu.findItem(R.id.search).setVisible(false);
        }
    }

    @Override
    public String getUrl(Bundle arguments) {
        // For example, ALL with id 1 and type "NONE" gives .../children/1?type=NONE&filter=ALL.
        // LOCAL also needs a non-null localContext. OFFLINE gives an empty string.
        if (type == Type.RECENT) {
            return "/commonsvc/workcenter/userData/submitDestination/recent/";
        } else if (type == Type.FAVORITE) {
            return "/commonsvc/workcenter/userData/submitDestination/favorite/";
        } else if (type == Type.ALL) {
            return "/commonsvc/workcenter/projecttree/submitDestination/children/" + id + "?type=" +
                    projectType + "&filter=ALL";
        } else if (type == Type.LOCAL) {
            return "/commonsvc/workcenter/projecttree/submitDestination/children/" + id + "?type=" +
                    projectType + "&filter=CURRENT_CONTEXT&appGroupId=" +
                    localContext.getAppGroupId() + "&appGroupType=" + localContext.getAppGroupType();
        } else return "";
    }

    @Override
    public void setTitle(Bundle arguments) {
        // The title is set only when the arguments carry one, as openSubTree provides.
        if ((arguments != null) && (arguments.containsKey("title"))) {
            getActivity().setTitle(arguments.getString("title"));
        }
    }

    @Override
    public ArrayList<BaseElement> parseAnswer(String answer) {
        // Tree modes use the tree parser; recent and favorite use the flat list parser.
        if (this.type == Type.ALL || this.type == Type.LOCAL) {
            return JsonNavigationParser.parseSubmitTree(answer);
        } else {
            return JsonNavigationParser.parseSubmitList(answer);
        }
    }

    @Override
    protected CommonListAdapter createAdapter(ArrayList<BaseElement> elements, LayoutInflater inflater) {
        return new SubmitListAdapter(elements, inflater);
    }

    /**
     * The child page keeps LOCAL with the same context; any other mode, even RECENT or FAVORITE,
     * drills into ALL. It is retained and shows a toolbar titled with the element's name.
     */
    protected void openSubTree(SubmitNavElement element) {
        this.hideSoftKeyboard();

        SubmitFragment fragment = new SubmitFragment();
        if (this.type == Type.LOCAL) {
            fragment.setLocalContext(localContext);
            fragment.setType(Type.LOCAL);
        } else {
            fragment.setType(Type.ALL);
        }
        fragment.setId(element.getId());
        fragment.setProjectType(element.getType());
        fragment.setRetainInstance(true);
        fragment.showToolbar = true;
        Bundle arguments = new Bundle();
        arguments.putString("title", element.getName());
        fragment.setArguments(arguments);

        // The four animations are enter, exit, pop-enter and pop-exit. The back stack entry lets
        // Back return here. commitAllowingStateLoss lets the commit proceed even after state has
        // been saved.
        this.getActivity().getSupportFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim
                        .slide_in_left, R.anim.slide_out_right).

                replace(R.id.content_fragment, fragment).
                addToBackStack(null).
                commitAllowingStateLoss();
    }

    @Override
    protected void onElementClick(final BaseElement element) {
        if (element instanceof SubmitNavElement) {
            final SubmitNavElement finalElement = (SubmitNavElement) element;
            // An element that can be both submitted to and drilled into asks the user: item 0
            // submits through the base click, and any other item opens the subtree.
            if (finalElement.isCanSubmit() && finalElement.isDrillDown()) {
                new AlertDialog.Builder(this.getActivity()).
                        setItems(R.array.submit_or_drill_down, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    SubmitFragment.super.onElementClick(finalElement);
                                } else {
                                    SubmitFragment.this.openSubTree(finalElement);
                                }
                            }
                        }).
                        setTitle(element.getName()).
                        show();
            } else if (finalElement.isDrillDown()) {
                this.openSubTree(finalElement);
            } else {
                super.onElementClick(element);
            }
        } else {
            super.onElementClick(element);
        }

    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProjectType(String type) {
        this.projectType = type;
    }

    protected class SubmitListAdapter extends SearchableCommonListAdapter {
        public SubmitListAdapter(ArrayList<BaseElement> elements, LayoutInflater layoutInflater) {
            super(elements, layoutInflater);
        }

        @Override
        protected void setUpInfoViewForNavElement(BaseElement element, ImageView infoView) {
            if (element instanceof SubmitNavElement) {
                final SubmitNavElement finalElement = (SubmitNavElement) element;
                // Drill-down rows get a folder icon that opens the subtree directly, without the
                // dialog.
                if (finalElement.isDrillDown()) {
                    infoView.setImageResource(R.drawable.ic_folder_open_black_24dp);
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setClickable(true);
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SubmitFragment.this.openSubTree(finalElement);
                        }
                    });
                }
            }
        }

        @Override
        public String getSearchUrl(String text) {
            // The flat adapter builds no search URL and parses no results; the expandable adapter
            // overrides both.
            return null;
        }

        @Override
        public ArrayList<BaseElement> parseSearchResults(String answer) {
            return null;
        }
    }

    public enum Type {RECENT, FAVORITE, ALL, LOCAL, OFFLINE}
}
