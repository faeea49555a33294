/*
 * Base for navigation list entries: it holds an entry's menu type, id, action, list position and
 * state, and inflates the entry's row view into root, which subclasses then style. Getters return
 * null or defaults until the setters and inflateLayout have run, so anything that uses getRoot
 * must inflate first. Click handling is left to subclasses through onClick, and they reach the
 * presenter through getPresenter.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.utility.ui.UiHelperClass;

public abstract class AbstractListEntry implements IListEntry {


	private MenuType type;
	private String id;
	private ListEntryAction action;
	private View root;
	private int position;
	/**
	 * New entries start INACTIVE until setState changes it.
	 */
	private ListEntryState state = ListEntryState.INACTIVE;
	protected UiHelperClass uiHelperClass = new UiHelperClass();
	private IPresenter presenter;

	public AbstractListEntry(IPresenter presenter) {
		this.presenter = presenter;
	}


	/**
	 * Returns this so a state change can be chained with other calls on the entry.
	 */
	public IListEntry setState(ListEntryState state) {
		this.state = state;
		return this;
	}

	public View inflateLayout(Context context, int layoutId) {
		return inflateLayout(context, layoutId, true);
	}

	public View inflateLayout(Context context, int layoutId, boolean keepOrientation) {

		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE
		);
		// Inflated with no parent, so the layout_* attributes on the layout's root are not
		// applied; the result replaces any earlier root.
		root = layoutInflater.inflate(layoutId, null);
		// With keepOrientation false, a LinearLayout root is forced vertical; other root types
		// stay as inflated.
		if (!keepOrientation && root instanceof LinearLayout) {
			((LinearLayout) root).setOrientation(LinearLayout.VERTICAL);
		}
		return root;
	}

	protected abstract void onClick();

	public MenuType getType() {
		return type;
	}

	public void setType(MenuType type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ListEntryAction getAction() {
		return action;
	}

	public void setAction(ListEntryAction action) {
		this.action = action;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public View getRoot() {
		return root;
	}

	protected IPresenter getPresenter() {
		return presenter;
	}

	public ListEntryState getState() {
		return state;
	}

	protected Logger getLogger() {
		return Logger.getLogger(this);
	}

}
