/*
 * Supplies menu rows to an Android list view from the entries of one menu. Each entry's row is
 * inflated only once: getView inflates a layout chosen from the entry's class and the menu's type
 * and location, and it sets the title and loads the icon. It then records the entry in
 * alreadyInsert, and later calls for that entry return its stored root view. When a type and
 * location pair has no layout, it logs a panic and returns null instead of a view.
 */
package de.pelsavia.framework.module.navigation.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.SwitchListEntry;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.web.ImageDownloader;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

    /**
     * Entries whose row has already been built. Lookup uses contains, so matching follows
     * BaseListEntry's equality, and the list is never cleared.
     */
    private List<BaseListEntry> alreadyInsert = new ArrayList<>();
    /**
     * Public and read directly by callers as well as through getMenu; every count, item and layout
     * lookup goes through it.
     */
    public FcmsMenu menu;

    public MenuAdapter(FcmsMenu menu) {
        this.menu = menu;
    }

    @Override
    public int getCount() {
        return menu.getListEntries().size();
    }

    @Override
    public Object getItem(int position) {
        return menu.getListEntries().get(position);
    }

    /**
     * Rows are not told apart by id; every position reports 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The recycled view passed in is never reused. An entry seen before returns its own root, and
     * a new entry always gets a freshly inflated layout.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) { //NOSONAR Complexitiy
        BaseListEntry listEntry = (BaseListEntry) getItem(position);
        // Returning the stored root keeps the row's state but ignores position, so the same entry
        // always shows the same view object.
        if (alreadyInsert.contains(listEntry)) {
            return listEntry.getRoot();
        }

        Integer layout = getLayoutResource(getItem(position));
        // A null layout means getLayoutResource has already logged a panic, so no row is built for
        // this position.
        if(layout == null) {
            return null;
        }
        view = listEntry.inflateLayout(viewGroup.getContext(), layout);
        TextView title = view.findViewById(R.id.list_entry_text);
        title.setText(listEntry.getTitle());

        ImageDownloader imageDownloader = new ImageDownloader();
        // The normal icon is loaded straight into the entry's icon view, using a URL made absolute
        // through buildBaseUrlHttps.
        imageDownloader.load(viewGroup.getContext(), BaseClass.getInstance().buildBaseUrlHttps(listEntry.getIconUrl()), listEntry.getIconView(), null);
        // The active-state icon is requested with no target view, so nothing changes on screen
        // now.
        imageDownloader.fetch(viewGroup.getContext(), BaseClass.getInstance().buildBaseUrlHttps(listEntry.getIconUrlActive()));
        // Tagging the row with its entry lets click handling get the entry back from the view.
        view.setTag(listEntry);

        // Recorded only after a successful inflate, so an entry that got null is tried again on
        // the next getView call.
        alreadyInsert.add(listEntry);

        return view;
    }

    /**
     * Picks one of 18 layouts from three axes: entry class, menu type (sideways, bottom, overflow)
     * and location (main browser, e-reader). Example: a SwitchListEntry in an overflow menu at
     * location EREADER gives switch_list_entry_ereader_overflow.
     */
    private Integer getLayoutResource(Object listEntry) { //NOSONAR
        MenuLocation location = this.menu.getLocation();
        MenuType type = this.menu.getType();

        // ProgressListEntry and SwitchListEntry are tested before BaseListEntry, so an object that
        // passes more than one of these checks takes the first matching layout family.
        if (listEntry instanceof ProgressListEntry) {
            if(MenuType.menuSideways == type) {
                if(MenuLocation.MAINBRROWSER == location) {
                    return R.layout.progress_list_entry_mainbrowser_sideways;
                } else if(MenuLocation.EREADER == location) {
                    return R.layout.progress_list_entry_ereader_sideways;
                } else {
                    triggerPanic(listEntry, location, type);
                    return null;
                }
            } else if(MenuType.menuBottom == type) {
                if(MenuLocation.MAINBRROWSER == location) {
                    return R.layout.progress_list_entry_mainbrowser_bottom;
                } else if(MenuLocation.EREADER == location) {
                    return R.layout.progress_list_entry_ereader_bottom;
                } else {
                    triggerPanic(listEntry, location, type);
                    return null;
                }
            } else if(MenuType.overflow == type) {
                if(MenuLocation.MAINBRROWSER == location) {
                    return R.layout.progress_list_entry_mainbrowser_overflow;
                } else if(MenuLocation.EREADER == location) {
                    return R.layout.progress_list_entry_ereader_overflow;
                } else {
                    triggerPanic(listEntry, location, type);
                    return null;
                }
            } else {
                triggerPanic(listEntry, location, type);
                return null;
            }
        } else if(listEntry instanceof SwitchListEntry) {
            if(MenuType.menuSideways == type) {
                if(MenuLocation.MAINBRROWSER == location) {
                    return R.layout.switch_list_entry_mainbrowser_sideways;
                } else if(MenuLocation.EREADER == location) {
                    return R.layout.switch_list_entry_ereader_sideways;
                } else {
                    triggerPanic(listEntry, location, type);
                    return null;
                }
            } else if(MenuType.menuBottom == type) {
                if(MenuLocation.MAINBRROWSER == location) {
                    return R.layout.switch_list_entry_mainbrowser_bottom;
                } else if(MenuLocation.EREADER == location) {
                    return R.layout.switch_list_entry_ereader_bottom;
                } else {
                    triggerPanic(listEntry, location, type);
                    return null;
                }
            } else if(MenuType.overflow == type) {
                if(MenuLocation.MAINBRROWSER == location) {
                    return R.layout.switch_list_entry_mainbrowser_overflow;
                } else if(MenuLocation.EREADER == location) {
                    return R.layout.switch_list_entry_ereader_overflow;
                } else {
                    triggerPanic(listEntry, location, type);
                    return null;
                }
            } else {
                triggerPanic(listEntry, location, type);
                return null;
            }
        } else if (listEntry instanceof BaseListEntry) {
            if(MenuType.menuSideways == type) {
                if(MenuLocation.MAINBRROWSER == location) {
                    return R.layout.base_list_entry_mainbrowser_sideways;
                } else if(MenuLocation.EREADER == location) {
                    return R.layout.base_list_entry_ereader_sideways;
                } else {
                    triggerPanic(listEntry, location, type);
                    return null;
                }
            } else if(MenuType.menuBottom == type) {
                if(MenuLocation.MAINBRROWSER == location) {
                    return R.layout.base_list_entry_mainbrowser_bottom;
                } else if(MenuLocation.EREADER == location) {
                    return R.layout.base_list_entry_ereader_bottom;
                } else {
                    triggerPanic(listEntry, location, type);
                    return null;
                }
            } else if(MenuType.overflow == type) {
                if(MenuLocation.MAINBRROWSER == location) {
                    return R.layout.base_list_entry_mainbrowser_overflow;
                } else if(MenuLocation.EREADER == location) {
                    return R.layout.base_list_entry_ereader_overflow;
                } else {
                    triggerPanic(listEntry, location, type);
                    return null;
                }
            } else {
                triggerPanic(listEntry, location, type);
                return null;
            }
        } else {
            triggerPanic(listEntry, location, type);
            return null;
        }
    }

    /**
     * Logs the entry, location and type that could not be matched; the caller still has to deal
     * with the null result.
     */
    private void triggerPanic(Object listEntry, MenuLocation location, MenuType type) {
        Logger.getLogger(this).panic("Konnte " + listEntry + " nicht mit der Location " + location + " und dem Type " + type + " verbinden.");
    }

    public FcmsMenu getMenu() {
        return menu;
    }
}
