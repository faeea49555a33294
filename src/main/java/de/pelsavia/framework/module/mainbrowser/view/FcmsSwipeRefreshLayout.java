package de.pelsavia.framework.module.mainbrowser.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.concurrent.TimeUnit;

/**
 * Pull to refresh um die WebView; die Animation läuft, bis die Seite geladen ist.
 */
public class FcmsSwipeRefreshLayout extends SwipeRefreshLayout {

    /* Längste Anzeige der Animation, falls die Seite nicht fertig wird. */
    private static final long MAX_ANIMATION = TimeUnit.SECONDS.toMillis(15);

    private final Runnable stop = () -> setRefreshing(false);

    public FcmsSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An, solange die Config (pullToRefresh) es nicht abschaltet; auf Tablets mit großem Kreis.
     */
    public void configureSwipe(OnRefreshListener listener, FcmsProperties properties, boolean isPhone) {
        setOnRefreshListener(listener);
        setEnabled(properties.getBool("pullToRefresh", true));
        setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.mainColor));
        setSize(isPhone ? DEFAULT : LARGE);
    }

    /**
     * Die geladene Seite beendet die Animation; aus jedem Thread.
     */
    public void onPullEvent(IEventDistributor.Event event) {
        if (event == IEventDistributor.Event.ContentLoaded) {
            post(stop);
        }
    }

    /**
     * Nach dem Neuladen: Animation an, spätestens nach MAX_ANIMATION aus.
     */
    public void organizeAnim() {
        setRefreshing(true);
        removeCallbacks(stop);
        postDelayed(stop, MAX_ANIMATION);
    }
}
