/*
 * Holds a tree of form items, since an item may itself be a Container, and searches it
 * depth-first. Each search walks items in order, tests the item, then descends into it if it is a
 * container, returning the first match or gathering all matches into one flat list. createView
 * builds a vertical layout with one child view per item in item order, and both restoreRequired
 * methods rely on that one-to-one order to put detached views back. restructureItems regroups runs
 * of tab items, and setForm pushes the fragment down the whole tree. Subclasses change where child
 * views live by overriding getContentLayout.
 */
package com.fenmemex.mobilecore.form.containers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.Inputable;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.fields.AttachmentField;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.MasterSelectionField;
import com.fenmemex.mobilecore.form.fields.SelectionField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Container extends FormItem {
    /**
     * Public, and replaced with a new list by restructureItems, so a reference held elsewhere can
     * still point to the old list.
     */
    public ArrayList<FormItem> items = new ArrayList<FormItem>();

    /**
     * Assigned by createView here and in subclasses, and null before that.
     */
    protected LinearLayout linearLayout;

    public Container(String type) {
        this.type = type;
    }

    public void addItem(FormItem formItem) {
        items.add(formItem);
    }

    public Field findField(int id) {
        return findField(id, items);
    }

    /**
     * Returns the first field with the id in depth-first order, or null when none matches.
     */
    public static Field findField(int id, ArrayList<FormItem> items) {
        Field result;
        for (FormItem formItem : items) {
            if (formItem instanceof Field) {
                Field field = (Field) formItem;
                if (field.getFieldId() == id) {
                    result = field;
                    return result;
                }
            }
            if (formItem instanceof Container) {
                result = ((Container) formItem).findField(id);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Matches the exact name; a Control's getName() must not be null here.
     */
    public Control findControl(String name) {
        Control result;
        for (FormItem formItem : items) {
            if (formItem instanceof Control && formItem.getName().equals(name))
                return (Control) formItem;
            if (formItem instanceof Container) {
                result = ((Container) formItem).findControl(name);
                if (result != null) return result;
            }
        }
        return null;
    }

    public FormItem findFormItem(String name) {
        return getFormItem(name, items);
    }

    /**
     * Matches either name or UUID; name is the receiver of equals, so items with a null name or
     * UUID are skipped, but name itself must not be null.
     */
    public static FormItem getFormItem(String name, ArrayList<FormItem> items) {
        FormItem result;
        for (FormItem formItem : items) {
            if (name.equals(formItem.getName()) || name.equals(formItem.getUuid()))
                return formItem;
            if (!(formItem instanceof Container)) continue;
            result = ((Container) formItem).findFormItem(name);
            if (result == null) continue;
            return result;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends FormItem> T findFormItem(String name, Class<T> expectedClass) {
        return findFormItem(name, items, expectedClass);
    }

    @SuppressWarnings("unchecked")
    public static <T extends FormItem> T findFormItem(String name, ArrayList<FormItem> items, Class<T> expectedClass) {
        for (FormItem formItem : items) {
            if (name.equals(formItem.getName()) || name.equals(formItem.getUuid())) {
                if (expectedClass.isInstance(formItem)) {
                    return expectedClass.cast(formItem);
                }
            }
            if (formItem instanceof Container) {
                FormItem item = ((Container) formItem).findFormItem(name, expectedClass);
                if (item != null)
                    return (T) item;
            }
        }
        return null;
    }

    /**
     * Collects searchable selection fields that have no master and are not masters themselves,
     * flattened from the whole subtree in depth-first order.
     */
    public static ArrayList<FormItem> findSearchableNonMasterFields(ArrayList<FormItem> items) {
        ArrayList<FormItem> result = new ArrayList<FormItem>();
        for (FormItem formItem : items) {
            if (formItem instanceof SelectionField) {
                SelectionField selectionField = (SelectionField) formItem;
                if (selectionField.isSearchable()
                        && !selectionField.hasMaster()
                        && !(formItem instanceof MasterSelectionField)) {
                    result.add(formItem);
                }
            }
            if (formItem instanceof Container)
                result.addAll(findSearchableNonMasterFields(((Container) formItem).items));
        }
        return result;
    }

    /**
     * Lists master selection fields at any depth, parents' before their children's.
     */
    public static ArrayList<FormItem> findMasterFields(ArrayList<FormItem> items) {
        ArrayList<FormItem> result = new ArrayList<FormItem>();
        for (FormItem formItem : items) {
            if (formItem instanceof MasterSelectionField) {
                result.add(formItem);
            }
            if (formItem instanceof Container)
                result.addAll(findMasterFields(((Container) formItem).items));
        }
        return result;
    }

    // find all form items correspond to defined condition
    public ArrayList<FormItem> findFormItems(SearchCondition condition) {
        return findFormItems(items, condition);
    }

    /**
     * A matching container is added and then searched too, so matches appear parent first.
     */
    public static ArrayList<FormItem> findFormItems(ArrayList<FormItem> items, SearchCondition condition) {
        ArrayList<FormItem> result = new ArrayList<FormItem>();
        for (FormItem formItem : items) {
            if (condition.match(formItem))
                result.add(formItem);
            if (formItem instanceof Container)
                result.addAll(findFormItems(((Container) formItem).items, condition));
        }
        return result;
    }

    /**
     * Compares display text without regard to case; the first match wins.
     */
    public FormItem findFormItemByDisplay(String display) {
        FormItem result;
        for (FormItem formItem : items) {
            if (display.equalsIgnoreCase(formItem.getDisplay()))
                return formItem;
            if (formItem instanceof Container) {
                result = ((Container) formItem).findFormItemByDisplay(display);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Returns the first tab host at any depth that holds a tab with that name.
     */
    public TabHostContainer findTabsContainerHasTab(String tabName) {
        TabHostContainer result;
        for (FormItem formItem : items) {
            if (formItem instanceof TabHostContainer) {
                TabHostContainer tabHostContainer = (TabHostContainer) formItem;
                if (tabHostContainer.containsTab(tabName))
                    return tabHostContainer;
            }
            if (formItem instanceof Container) {
                result = ((Container) formItem).findTabsContainerHasTab(tabName);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Keys are item names, so a later field with the same name, at any depth, overwrites an
     * earlier one; attachment fields are left out.
     */
    public Map<String, FieldValue> collectValues() {
        FieldValue value;
        HashMap<String, FieldValue> result = new HashMap<String, FieldValue>();
        for (FormItem formItem : items) {
            if (formItem instanceof Field && !(formItem instanceof AttachmentField)) {
                value = ((Field) formItem).getValue();
                result.put(formItem.getName(), value);
            }
            if (formItem instanceof Container)
                result.putAll(((Container) formItem).collectValues());
        }
        return result;
    }

    /**
     * Calls updateTitle on every inputable before the check, so titles are refreshed as a side
     * effect even for filled fields; hidden containers are searched too.
     */
    public List<Inputable> findEmptyRequiredFields() {
        List<Inputable> result = new ArrayList<Inputable>();
        for (FormItem formItem : items) {
            if (formItem instanceof Inputable) {
                Inputable inputable = (Inputable) formItem;
                inputable.updateTitle();
                if (inputable.isEmptyRequired())
                    result.add(inputable);
            }
            if (formItem instanceof Container)
                result.addAll(((Container) formItem).findEmptyRequiredFields());
        }
        return result;
    }

    /**
     * Descends only into visible containers; a container is listed itself only if a subclass
     * overrides showInSimpleMode, since this class returns false.
     */
    public List<FormItem> findAllShowAlwaysFields() {
        List<FormItem> result = new ArrayList<>();
        for (FormItem formItem : items) {
            if (formItem instanceof Inputable)
                ((Inputable) formItem).updateTitle();
            if (formItem.showInSimpleMode()) {
                result.add(formItem);
            }
            if (formItem instanceof Container && formItem.isVisible())
                result.addAll(((Container) formItem).findAllShowAlwaysFields());
        }
        return result;
    }

    /* Finds if FormItem can be reached in scope which consists of visible section */
    public boolean canBeFoundInVisibleContainer(FormItem target) {
        for (FormItem formItem : items) {
            if (formItem.equals(target)) {
                return true;
            }
            if (formItem instanceof Container) {
                // Direct children match whatever their visibility; deeper items count only if
                // every container on the way is visible.
                if (formItem.isVisible() && ((Container) formItem).canBeFoundInVisibleContainer(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    // attach removed item to right positions
    public void restoreRequiredFields() {
        View view;
        // position is the child index where the current item's view belongs in the content layout.
        int position = 0;
        for (FormItem formItem : items) {
            if (formItem instanceof Inputable) {
                ((Inputable) formItem).updateTitle();
            }
            // A different view at this slot means the item's view was taken out; detachView
            // supplies it and it is inserted here, shifting later children down and restoring the
            // one-child-per-item order.
            if (!formItem.getView().equals(getContentLayout().getChildAt(position))) {
                view = formItem.detachView();
                getContentLayout().addView(view, position);
            }
            if (formItem instanceof Container)
                ((Container) formItem).restoreRequiredFields();
            position++;
        }
    }

    protected LinearLayout getContentLayout() {
        return linearLayout;
    }

    /**
     * Puts a single item's view back at its slot, returning true as soon as it is found at any
     * depth.
     */
    public boolean restoreRequiredField(FormItem formItem) {
        View view;
        int position = 0;
        for (FormItem item : items) {
            if (item.equals(formItem)) {
                view = item.detachView();
                getContentLayout().addView(view, position);
                return true;
            }
            // An inputable whose view is not at the current slot is out of the layout and takes no
            // slot, so position is held back; with items [a, b, c], b out and c the target, a
            // moves position to 1, b leaves it at 1, and c goes in at child 1.
            if (item instanceof Inputable && !item.getView().equals(getContentLayout().getChildAt(position)))
                position--;

            if (item instanceof Container) {
                // A nested container places the item in its own layout, not at this container's
                // position.
                if (((Container) item).restoreRequiredField(formItem))
                    return true;
            }
            position++;
        }
        return false;
    }

    @Override
    public View createView(Context context) {
        // Replaces any earlier layout; padding is in pixels.
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(5, 5, 5, 5);
        linearLayout.setAnimationCacheEnabled(true);
        for (FormItem formItem : items) {
            View view = formItem.createView(context);
            linearLayout.addView(view);
        }
        return linearLayout;
    }

    @Override
    public View getView() {
        return linearLayout;
    }

    // group each run of consecutive tabs into its own tab host container
    public void restructureItems() {
        // Example: [A, Tab1, Tab2, B, Tab3] becomes [A, TabHost(Tab1, Tab2), B, TabHost(Tab3)];
        // only this container's direct items are regrouped.
        ArrayList<FormItem> formItems = new ArrayList<FormItem>();
        Container tabContainer = null;
        for (FormItem formItem: items) {
            if (!formItem.getType().equals("Tab")) {
                formItems.add(formItem);
                // A non-tab item ends the current run, so the next tab opens a new tab host.
                tabContainer = null;
            } else {
                if (tabContainer == null) {
                    tabContainer = new TabHostContainer("TabHost");
                    formItems.add(tabContainer);
                }
                tabContainer.addItem(formItem);
            }
        }
        items = formItems;
    }

    public static interface SearchCondition {
        public boolean match(FormItem item);
    }

    /**
     * Unlike the other searches, a hidden name match ends the search with null instead of looking
     * further, and hidden containers are not entered; Expandable overrides this to open panels on
     * the way.
     */
    public FormItem findFormItemAndOpen(String name) {
        FormItem result;
        for (FormItem formItem : items) {
            if (name.equals(formItem.getName())) {
                return formItem.isVisible() ? formItem : null;
            }
            if (formItem instanceof Container && formItem.isVisible()) {
                result = ((Container) formItem).findFormItemAndOpen(name);
                if (result != null) return result;
            }
        }
        return null;
    }

    @Override
    public void setHide(boolean value) {
        // A transition form is told the new visibility, which is the opposite of the hide flag.
        super.setHide(value);
        if (getForm() instanceof TransitionFormFragment)
            ((TransitionFormFragment) getForm()).onSectionVisibilityChange(this, !value);
    }

    public boolean addItemAfter(FormItem formItem, String formItemName) {
        return addItemAfter(items, formItem, formItemName);
    }

    /**
     * Inserts right after the first item with that name, into the list that holds that item, at
     * any depth; returns false when no name matches, and returning straight after the insert keeps
     * the index loop off the shifted list.
     */
    public static boolean addItemAfter(ArrayList<FormItem> items, FormItem formItem, String formItemName) {
        FormItem item;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (formItemName.equals(item.getName())) {
                items.add(i + 1, formItem);
                return true;
            }

            if (item instanceof Container && ((Container) item).addItemAfter(formItem, formItemName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the fragment on every item in the tree, containers included.
     */
    public static void setForm(ArrayList<FormItem> items, FormFragment form) {
        for (FormItem formItem : items) {
            formItem.setForm(form);
            if (formItem instanceof Container) {
                setForm(((Container) formItem).items, form);
            }
        }
    }

    @Override
    public boolean showInSimpleMode() {
        return false;
    }
}
