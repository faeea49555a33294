package de.pelsavia.framework.module.ereader.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.module.ereader.data.EpaperOpeningRunnable;
import de.pelsavia.framework.module.ereader.ui.Ereader;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.navigation.menu.MenuLocation;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.ereader.EreaderMenuPresenter;
import de.pelsavia.framework.module.navigation.view.browser.MainBrowserMenuViewImpl;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.ArrayList;

/**
 * The e-reader screen. Its intent names the e-paper (EPAPER_ID), the page to open on
 * (EPAPER_PAGE) and the brochures to fetch with it (BROCHURES). The e-paper is opened off the main
 * thread; leaving goes back to the main browser.
 */
public class EreaderActivity extends BaseActivity {

    public static final String EPAPER_ID = "ePaperId";
    public static final String EPAPER_PAGE = "ePaperPage";
    public static final String BROCHURES = "brochures";
    /** The extra the main browser loads its start URL from. */
    private static final String URL = "shortUrl";

    private Ereader ereader;
    private EpaperOpeningRunnable opener;
    private boolean left = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ereader);
        super.onCreate(savedInstanceState);
        ereader = findViewById(R.id.ereader);
        ereader.setActivity(this);
        initMenu();

        int epaperId = number(getIntent().getStringExtra(EPAPER_ID));
        // The download notification brings the reader back without extras; with no reader left
        // behind it there is nothing to show.
        if (epaperId <= 0) {
            left = true;
            finish();
            return;
        }
        ereader.setInitPage(Math.max(1, number(getIntent().getStringExtra(EPAPER_PAGE))));
        ArrayList<String> brochures = getIntent().getStringArrayListExtra(BROCHURES);
        ereader.setBrochures(brochures != null ? brochures : new ArrayList<>());
        opener = new EpaperOpeningRunnable(epaperId, this);
        new ThreadFactory().trigger(opener);
    }

    /** The reader's menu from the config, opened and closed by the menu button. */
    private void initMenu() {
        EreaderMenuPresenter menu = new EreaderMenuPresenter(ereader, new MainBrowserMenuViewImpl(findViewById(R.id.ereader_menu)));
        menu.buildMenus(new String[]{"navigation.ereaderMenuSideways.id"}, MenuLocation.EREADER);
        menu.showSettings();
        findViewById(R.id.menuEpaper).setOnClickListener(v -> menu.toogle(MenuType.menuSideways));
    }

    private static int number(String text) {
        try {
            return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Ereader getEreader() {
        return ereader;
    }

    /** Called by the opener when the e-paper could not be opened (forbidden, offline, broken). */
    public void onEpaperNotOpened() {
        runOnUiThread(() -> {
            SystemInterface.showToast(this, getString(R.string.open_ePaper_error), Toast.LENGTH_LONG);
            getBackToParentActivity("");
        });
    }

    /** Leaves the reader for the main browser, which loads url unless it is empty. */
    public void getBackToParentActivity(String url) {
        if (left) {
            return;
        }
        leave();
        Intent intent = new Intent(this, MainBrowserActivity.class);
        // With a URL the main browser starts anew and loads it; without, the one below goes on.
        if (!TextUtils.isEmpty(url)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(URL, url);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
        finish();
    }

    /** Back closes an open layer first, else the reader. */
    @Override
    public void goBack() {
        if (ereader.getCreator() == null) {
            getBackToParentActivity("");
            return;
        }
        boolean layerOpen = ereader.slider().isShown();
        for (int wrapper : new int[]{R.id.epaper_search_wrapper, R.id.epaper_index_wrapper, R.id.epaper_url_content_wrapper}) {
            layerOpen |= ((ViewGroup) findViewById(wrapper)).getChildCount() > 0;
        }
        if (layerOpen) {
            ereader.closeLayers();
        } else {
            ereader.close();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ereader.onConfigurationChanged();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ereader.releaseResources();
    }

    /** Stops the opening and closes the e-paper. */
    private void leave() {
        left = true;
        if (opener != null) {
            opener.abort();
        }
        if (ereader.getCreator() != null) {
            ereader.finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (!left) {
            leave();
        }
        ereader.releaseResources();
        super.onDestroy();
    }
}
