/*
 * Splits the main browser into a View and a Presenter. The View loads content and shows toolbar
 * state. The Presenter receives clicks, lifecycle calls and events, and acts only through View
 * calls.
 */
package de.pelsavia.framework.module.mainbrowser;

import de.pelsavia.framework.core.app.IEventDistributor;

/**
 * Vertrag zwischen dem Main-Browser-Screen und seinem Presenter.
 */
public interface MainBrowserMvp {

    /**
     * MainBrowserPresenter casts its View to Context to start activities, so any implementation
     * must also be a Context.
     */
    interface View {
        void loadOfflineBib(String key);

        void loadStaticOfflinePage();

        void onStartUp();

        void loadMainUrl();

        void loadHomeUrl();

        void loadUrl(String url);

        void reload();

        void showToast(String s);

        void showLoginLayer();

        void showLoginState();

        void showLogoutState();

        void closeNavi();

        void closeMore();

        void toogleNavi();

        void toogleMore();
    }

    interface Presenter {
        void getStartingUrl();

        void openEpaper(String ePaperId, int page);

        void updateLastOnPauseTime();

        void refresh();

        void toolbarMenuClicked();

        void toolbarLogoClicked(boolean isOnline, String offlineMessage);

        void toolbarMoreClicked();

        void toolbarLoginClicked();

        void toolbarRefreshClicked();

        void toolbarSearchClicked();

        void onEvent(IEventDistributor.Event event);
    }
}
