/*
 * Adds a numeric badge to a list entry. After the base styling, evalState shows the counter view's
 * parent with the count when setCounter has given a value above zero, and hides it otherwise,
 * including for zero or negative counts.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import android.view.View;
import android.widget.TextView;

import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

public class TaggedCounterListEntry extends BaseListEntry {

	private int counter = 0;

	public TaggedCounterListEntry(IPresenter presenter) {
		super(presenter);
	}

	public void evalState() {
		super.evalState();
		if (getRoot() == null) {
			return;
		}
		final TextView counterTextView = getCounterTextView();
		if (counterTextView != null) {
			UiHelperClass uiHelper = new UiHelperClass();
			if (shouldCounterBeShown()) {
				// The count is concatenated into a String because TextView.setText with an int
				// would look up a string resource.
				counterTextView.setText("" + counter);
				uiHelper.showView((View) counterTextView.getParent());
			} else {
				uiHelper.hide((View) counterTextView.getParent());
			}
		}
	}

	private boolean shouldCounterBeShown() {
		return counter > 0;
	}

	private TextView getCounterTextView() {
		return getRoot().findViewById(R.id.list_entry_counter);
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
}
