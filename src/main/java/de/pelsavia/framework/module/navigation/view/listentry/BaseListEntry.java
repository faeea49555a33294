/*
 * Styles a navigation list entry from its menu type and state. Inflating first loads the active
 * and inactive colours for the entry's MenuType, and evalState later writes the title, colours and
 * icon into the inflated row. The state (ACTIVE, DISABLE or anything else) picks which colours and
 * which icon URL are used. Entries whose action value is "version" show the build version in their
 * title. Clicks are forwarded to the presenter with the action value.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.web.ImageDownloader;
import de.pelsavia.webapp.mdv.aaz.R;

public class BaseListEntry extends AbstractListEntry {

	private String title;
	private String iconUrl;
	private String iconUrlActive;
	/**
	 * All four colours stay -1 until initColors runs inside inflateLayout.
	 */
	private int backgroundColorActive = -1;
	private int backgroundColorInActive = -1;
	private int textColorActive = -1;
	private int textColorInActive = -1;
	private String pixel = null;
	private String gaPixel;

	public BaseListEntry(IPresenter presenter) {
		super(presenter);
	}

	public String getIconUrlActive() {
		return iconUrlActive;
	}

	public void setIconUrlActive(String iconUrlActive) {
		this.iconUrlActive = iconUrlActive;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * For a version entry with backendType "stage", the title is replaced by "stage: " plus the
	 * version name. With "live", an empty value or "null", the stored title is kept and the
	 * version name is appended to it. This path needs an inflated root for its context.
	 */
	public String getTitle() {
		String title = this.title;
		if (isVersionEntry()) {
			FcmsProperties properties = FcmsProperties.getInstance();
			String backendType = properties.getString("backendType");
			if (isValid(backendType)) {
				title = backendType + ": ";
			}
			title += new BuildInfo().getVersionName(getRoot().getContext());
		}

		return title;
	}

	private boolean isValid(String text) {
		return !TextUtils.isEmpty(text) && !"live".equals(text) && !"null".equals(text);
	}

	public boolean isVersionEntry() {
		// The comparison ignores case, so "Version" also matches; an action must be set.
		return "version".equalsIgnoreCase(getAction().getValue());
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void onClick() {
		// The presenter receives this entry together with its action value.
		getPresenter().triggerAction(this, getAction().getValue());
	}

	@Override
	public String toString() {
		// Any exception while reading the type or action, such as an unset action, is logged and
		// yields an empty string.
		try {
			return "Title: " + this.title + ", Type: " + this.getType() + ", ActionType: " + this.getAction().getType()
					+ ", ActionValue: " + this.getAction().getValue();
		} catch (Exception e) {
			getLogger().error(e);
			return "";
		}
	}

	public void evalState() {
		// Does nothing before inflation, because every later step needs the root view.
		if (this.getRoot() != null) {
			doOnEvalState();
			setLayout();
		}
	}

	private void setLayout() {
		String iconUrl = this.iconUrl;
		int backgroundColor, textColor;

		Context context = getRoot().getContext();
		// DISABLE uses the offline colours but keeps the inactive icon URL; every state other than
		// ACTIVE and DISABLE is styled as inactive.
		switch (getState()) {
			case ACTIVE:
				backgroundColor = backgroundColorActive;
				textColor = textColorActive;
				iconUrl = iconUrlActive;
				break;
			case DISABLE:
				backgroundColor = uiHelperClass.getColor(context, R.color.listViewEntry_background_offline_color);
				textColor = uiHelperClass.getColor(context, R.color.listViewEntry_text_offline_color);
				break;
			default:
				backgroundColor = backgroundColorInActive;
				textColor = textColorInActive;
		}
		getRoot().setBackgroundColor(backgroundColor);
		getTitleTextView().setTextColor(textColor);

		// The chosen icon URL is turned into an HTTPS URL and loaded into the icon view.
		new ImageDownloader().load(context, BaseClass.getInstance().buildBaseUrlHttps(iconUrl), getIconView(), null);
	}

	/**
	 * Hook for subclasses; this version only sets the title text.
	 */
	protected void doOnEvalState() {
		getTitleTextView().setText(this.getTitle());
	}

	private TextView getTitleTextView() {
		return getRoot().findViewById(R.id.list_entry_text);
	}

	public ImageView getIconView() {
		return getRoot().findViewById(R.id.list_entry_icon);
	}

	@Override
	public View inflateLayout(Context context, int layoutId, boolean keepOrientation) {
		// Colours are loaded before inflation, so the type must be set first; switching on a null
		// enum type throws a NullPointerException.
		initColors(context);
		return super.inflateLayout(context, layoutId, keepOrientation);
	}

	private void initColors(Context context) {

		switch (this.getType()) {
			case menuBottom:
				backgroundColorActive = uiHelperClass.getColor(context, R.color.menu_bottom_active_backgroundColor);
				backgroundColorInActive = uiHelperClass.getColor(context, R.color.menu_bottom_inactive_backgroundColor);
				textColorActive = uiHelperClass.getColor(context, R.color.menu_bottom_active_textColor);
				textColorInActive = uiHelperClass.getColor(context, R.color.menu_bottom_inactive_textColor);
				break;
			case menuSideways:
				backgroundColorActive = uiHelperClass.getColor(context, R.color.sideways_active_backgroundColor);
				backgroundColorInActive = uiHelperClass.getColor(context, R.color.sideways_inactive_backgroundColor);
				textColorActive = uiHelperClass.getColor(context, R.color.sideways_active_textColor);
				textColorInActive = uiHelperClass.getColor(context, R.color.sideways_inactive_textColor);
				break;
			case overflow:
				backgroundColorActive = uiHelperClass.getColor(context, R.color.overflow_active_backgroundColor);
				backgroundColorInActive = uiHelperClass.getColor(context, R.color.overflow_inactive_backgroundColor);
				textColorActive = uiHelperClass.getColor(context, R.color.overflow_active_textColor);
				textColorInActive = uiHelperClass.getColor(context, R.color.overflow_inactive_textColor);
				break;
			default:
				// An unmatched type leaves all four colours at -1 and is only logged.
				getLogger().panic("Der MenuTyp " + getType() + " konnte keinem Wert zugewiesen werden.");
		}
	}


	public String getPixel() {
		return pixel;
	}

	public boolean hasPixel() {
		return !TextUtils.isEmpty(pixel);
	}

	public void setPixel(String pixel) {
		this.pixel = pixel;
	}

	public String getGaPixel() {
		return gaPixel;
	}

	public void setGaPixel(String pixel) {
		gaPixel = pixel;
	}

	public boolean hasGaPixel() {
		return !TextUtils.isEmpty(gaPixel);
	}
}
