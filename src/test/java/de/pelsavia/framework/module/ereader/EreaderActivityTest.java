package de.pelsavia.framework.module.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.module.ereader.ui.Ereader;
import de.pelsavia.webapp.mdv.aaz.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EreaderActivityTest extends Phone {

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        startApp();
        de.pelsavia.framework.core.analytics.Logger.setLogState(true); // DEBUG
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private ActivityController<EreaderActivity> open(String id, String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EreaderActivity.class)
                .putExtra(EreaderActivity.EPAPER_ID, id).putExtra(EreaderActivity.EPAPER_PAGE, page);
        return Robolectric.buildActivity(EreaderActivity.class, intent).setup().visible();
    }

    @Test
    public void opensAnEpaperWithThumbnailsThenTheRenderedPage() throws Exception {
        EreaderActivity activity = open("4711", "1").get();
        Ereader ereader = activity.getEreader();
        await(() -> activity.findViewById(R.id.fragment_dialog_wrapper).getVisibility() == View.GONE);
        File thumb = new EpaperDirFactory(activity).getEpaperThumbnail(4711, 5);
        assertTrue(thumb.exists());
        await(() -> new EpaperDirFactory(activity).getEpaperCacheFile(4711, 1).exists());
        PageView page = ereader.getCurrentPageView();
        await(() -> page.getChildCount() > 0 && ((android.widget.ImageView) page.getChildAt(0)).getDrawable() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_dialog_wrapper).getVisibility());
        assertEquals(1, ereader.getCurrentPage());
    }
}
