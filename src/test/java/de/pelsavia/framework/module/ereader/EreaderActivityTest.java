/*
 * Tests the e-paper reader on a simulated phone against a stub server, with native graphics.
 * Covered: opening through the main browser, going back when an e-paper is refused, and reopening
 * offline from disk. Also covered: page turning, zoom with patch rendering, the thumbnail slider,
 * search highlights, interactive layers, the menu and index, the loader, and the page and patch
 * render queues. The helpers open, reader and openAndShow set the activity and ereader fields that
 * the other helpers read. shows() is the test's meaning of "page on screen": the current PageView
 * has that page, an image with a drawable, and a cached render file. leave() runs after every test
 * to restore the server and press back out of a reader still open.
 */
package de.pelsavia.framework.module.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.artifex.mupdf.fitz.Quad;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.data.EpaperCreator;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.data.PatchData;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.module.ereader.nativeApi.PatchViewController;
import de.pelsavia.framework.module.ereader.nativeApi.SearchTaskResult;
import de.pelsavia.framework.module.ereader.nativeApi.TouchView;
import de.pelsavia.framework.module.ereader.render.PatchRenderCallback;
import de.pelsavia.framework.module.ereader.render.PatchRenderTask;
import de.pelsavia.framework.module.ereader.ui.Ereader;
import de.pelsavia.framework.module.ereader.ui.Layer;
import de.pelsavia.framework.module.ereader.ui.Loader;
import de.pelsavia.framework.module.ereader.ui.PageViewMeasurement;
import de.pelsavia.framework.module.ereader.ui.SearchLayer;
import de.pelsavia.framework.module.ereader.ui.ViewPagerAdapter;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.Weaver;
import de.pelsavia.webapp.mdv.aaz.R;
import fcms.stub.FcmsServer;

/**
 * Native graphics mode gives drawn bitmaps real pixels, which the search test reads to find the
 * yellow highlight.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EreaderActivityTest extends Phone {

    /**
     * Null until a test opens a reader; set through reader() or directly from Phone.open, and
     * ereader is taken from it.
     */
    private EreaderActivity activity;
    private Ereader ereader;

    @After
    public void leave() throws Exception {
        // Undoes setDown(true) from the offline tests, so the server is up again for the next
        // test.
        server().setDown(false);
        // the user leaves the reader
        if (activity != null && !activity.isFinishing()) {
            activity.onBackPressed();
            idle();
        }
    }

    private static void await(BooleanSupplier condition) {
        // Every wait in these tests allows 20 s, and a timeout fails with the message "timed out".
        assertTrue("timed out", waitFor(condition, 20_000));
    }

    /**
     * The e-paper is opened the way a download notification or a link does: the app starts with
     * its id (and page), the main browser hands it to the reader (the user turned the auto-download
     * dialog before it off earlier).
     */
    private void open(String id, String page) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("ePaperId", id);
        extras.putString("ePaperPage", page);
        launch(extras, "SETTINGS_AUTO_DOWNLAD_SHOWDIALOG", "false");
        reader();
    }

    private void reader() {
        // reduce keeps the last match, so the most recently started reader is used; get() fails
        // the test if no reader was started.
        activity = (EreaderActivity) screens().stream().filter(EreaderActivity.class::isInstance).reduce((a, b) -> b).get();
        ereader = activity.getEreader();
    }

    private void openAndShow(String id, String page) throws Exception {
        open(id, page);
        // Waits until the loading dialog wrapper is gone, then waits for whatever page the reader
        // made current to be rendered.
        await(() -> activity.findViewById(R.id.fragment_dialog_wrapper).getVisibility() == View.GONE);
        await(() -> shows(ereader.getCurrentPage()));
    }

    /** The page on screen shows its page rendered from the PDF. */
    private boolean shows(int page) {
        PageView view = ereader.getCurrentPageView();
        // Child 0 is the page image. The cache file check ties its drawable to a render of the
        // page from the PDF, not just to any image.
        return view != null && view.getPage() == page && view.getChildCount() > 0
                && ((ImageView) view.getChildAt(0)).getDrawable() != null
                && new EpaperDirFactory(activity).getEpaperCacheFile(ereader.getCreator().getEpaper().getId(), page).exists();
    }

    /** Opens the reader's menu and taps the entry. */
    private BaseListEntry menu(String title) {
        activity.findViewById(R.id.menuEpaper).performClick();
        ListView list = activity.findViewById(R.id.menu_sideways);
        assertEquals(View.VISIBLE, list.getVisibility());
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convert view builds a fresh row from the adapter. The row's tag
            // holds its entry, which is returned so callers such as the PDF save test can read its
            // progress.
            View item = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) item.findViewById(R.id.list_entry_text)).getText().toString())) {
                list.performItemClick(item, i, 0);
                return (BaseListEntry) item.getTag();
            }
        }
        // Reached only when no row has the given title.
        throw new AssertionError("no menu entry " + title);
    }

    private Intent wentBackTo() {
        // Waits up to 1 s for the next started intent; it must target the main browser, and the
        // reader must be finishing.
        Intent next = nextStarted(1_000);
        assertEquals(MainBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return next;
    }

    @Test
    public void anEpaperOpensThroughTheMainBrowserWithThumbnailsFirstThenThePageFromItsPdf() throws Exception {
        open("4711", "3");
        // The screen below the reader is the main browser, which received the launch and handed
        // the e-paper on.
        assertEquals(MainBrowserActivity.class, screens().get(screens().size() - 2).getClass());
        await(() -> activity.findViewById(R.id.fragment_dialog_wrapper).getVisibility() == View.GONE);
        // Once the loading dialog is gone, a thumbnail exists for each of the five pages.
        for (int page = 1; page <= 5; page++) {
            assertTrue(new EpaperDirFactory(activity).getEpaperThumbnail(4711, page).exists());
        }
        // The "3" passed as ePaperPage decides the starting page.
        assertEquals(3, ereader.getCurrentPage());
        await(() -> shows(3));
    }

    @Test
    public void aForbiddenEpaperShowsTheErrorAndGoesBack() throws Exception {
        open("4712", "1");
        // The stub server refuses e-paper 4712, so the reader finishes by itself, shows the open
        // error toast and leaves the main browser on top.
        await(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.open_ePaper_error), ShadowToast.getTextOfLatestToast());
        assertEquals(MainBrowserActivity.class, screens().get(screens().size() - 1).getClass());
    }

    @Test
    public void theDownloadNotificationWithoutAReaderBehindItOpensNothing() throws Exception {
        // the notification's tap intent names the reader without extras (SystemInterface)
        activity = (EreaderActivity) Phone.open(new Intent(RuntimeEnvironment.getApplication(), EreaderActivity.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSavedEpaperOpensOfflineFromDisk() throws Exception {
        savedAndOpenedOffline(4711, 1, 5);
    }

    @Test
    public void aOnePageEpaperWhosePageTheViewFetchedIsSavedAndOpensOfflineToo() throws Exception {
        // its page view fetches its only page, so no PDF download is left to record it
        savedAndOpenedOffline(4713, 1, 1);
    }

    /**
     * Opens the e-paper at page, waits until its path is saved in the preferences and the PDF of
     * page last exists, and leaves. It then takes the server down and opens the reader again with
     * the intent the main browser used. That intent now asks for page last, so the page shown can
     * only come from disk.
     */
    private void savedAndOpenedOffline(int id, int page, int last) throws Exception {
        openAndShow(String.valueOf(id), String.valueOf(page));
        await(() -> !TextUtils.isEmpty(SharedPrefsController.getInstance().readEpaperPath(id))
                && new EpaperDirFactory(activity).getEpaperPdf(id, last).exists());
        activity.onBackPressed();

        // the main browser opens it again, now offline
        server().setDown(true);
        // findFirst picks the first reader intent started, which is the one the main browser sent.
        Intent again = started().stream().filter(i -> i.getComponent().getClassName().equals(EreaderActivity.class.getName())).findFirst().get();
        // putExtra overwrites the page extra already in the intent.
        activity = (EreaderActivity) Phone.open(again.putExtra("ePaperPage", String.valueOf(last)));
        ereader = activity.getEreader();
        await(() -> shows(last));
    }

    @Test
    public void flipAreasAndSwipingTurnThePagesAndPastTheLastPageTheReaderIsLeft() throws Exception {
        openAndShow("4711", "1");
        activity.findViewById(R.id.rightFlipArea).performClick();
        await(() -> shows(2));
        activity.findViewById(R.id.leftFlipArea).performClick();
        await(() -> shows(1));

        ViewGroup pager = activity.findViewById(R.id.viewPager);
        // Drags from right to left, which turns forward from page 1 to page 2.
        swipeLeft(pager);
        await(() -> shows(2));
        // the page left behind settles and is torn down before its delayed scroll event runs
        TouchView left = ((ViewPagerAdapter) ((ViewPager) pager).getAdapter()).getTouchViewIfExists(1);
        // run() and destroy() are called directly in that order, and the 300 ms wait, whose result
        // is ignored, gives any delayed event time to reach the destroyed view.
        left.run();
        left.destroy();
        waitFor(() -> false, 300);

        // From page 5, the last page, a right flip leaves the reader for the main browser with the
        // e-paper's end page as shortUrl.
        ereader.goToPage(5);
        await(() -> shows(5));
        activity.findViewById(R.id.rightFlipArea).performClick();
        assertTrue(wentBackTo().getStringExtra("shortUrl").endsWith("/epaper/ende.html"));
    }

    private void swipeLeft(ViewGroup pager) {
        // All events share one down time. A 1080 px wide pager starts at x 1060 and moves 25 px
        // every 10 ms, then lifts at x 810 after 120 ms, a fast 250 px drag to the left.
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        int from = pager.getWidth() - 20;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from - 25 * i, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, from - 250, y, 0));
    }

    private static void doubleTap(TouchView touch) {
        // Sends two 50 ms taps at (100, 100) straight to onTouchEvent, the second one starting 100
        // ms after the first.
        long t = SystemClock.uptimeMillis();
        touch.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        touch.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        touch.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
        touch.onTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void aDoubleTapZoomsInAndSharpPatchesAreRenderedForTheVisiblePart() throws Exception {
        // a phone, not the test runner: the patch renderer skips rendering on the latter
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "phone/release-keys");
        try {
            openAndShow("4711", "1");
            PageView page = ereader.getCurrentPageView();
            TouchView touch = (TouchView) page.getParent();
            doubleTap(touch);
            await(() -> page.scale() > 1 && patches(page) > 0);
            // After zooming, the page is laid out wider than the reader.
            assertTrue(page.getWidth() > ereader.getWidth());
        } finally {
            // Restores the runner's fingerprint so that later tests skip patch rendering again.
            ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "robolectric");
        }
    }

    /** Patch images with a picture, laid over the page. */
    private static int patches(PageView page) {
        int count = 0;
        // Starts at 1 because child 0 is the page image itself; only visible patch images with a
        // drawable are counted.
        for (int i = 1; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() != null && child.getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theSliderShowsThumbnailsWithPageNumbersAndSectionsAndATapJumps() throws Exception {
        openAndShow("4711", "1");
        // The click makes the scroller with the slider gallery visible, holding one entry per
        // page, five here.
        activity.findViewById(R.id.closeButton).performClick();
        ViewGroup gallery = activity.findViewById(R.id.slider_gallery);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroller).getVisibility());
        assertEquals(5, gallery.getChildCount());
        ViewGroup third = (ViewGroup) gallery.getChildAt(2);
        // In each entry, child 0 is the section title and child 1 the page number; for the double
        // page, child 2 holds its second number.
        assertEquals("Lokales", ((TextView) third.getChildAt(0)).getText().toString());
        assertEquals("3", ((TextView) third.getChildAt(1)).getText().toString());
        // the double page 4 carries the printed pages 4 and 5
        ViewGroup fourth = (ViewGroup) gallery.getChildAt(3);
        assertEquals("5", ((TextView) fourth.getChildAt(2)).getText().toString());

        // The entry's last child is the thumbnail; tapping it jumps to that page and hides the
        // scroller again.
        third.getChildAt(third.getChildCount() - 1).performClick();
        await(() -> shows(3));
        assertEquals(View.GONE, activity.findViewById(R.id.scroller).getVisibility());
    }

    /** The user opens the search from the menu and asks for the word. */
    private void search(String word) {
        menu("Suche");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // find (from Phone) locates the dialog's text field; the positive button starts the
        // search.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(word);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void searchAsksTheServerAndAHitOpensItsPageWithTheWordsHighlightedWhereTheyStand() throws Exception {
        openAndShow("4711", "1");
        search("Wochenmarkt");

        // Runs the main looper so the search request is dispatched before the wait for its results
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        BaseWebView results = activity.findViewById(R.id.searchWebView);
        await(() -> shadowOf(results).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(results).getLastLoadDataWithBaseURL().data;
        // The results page links one hit, on page 3, and none on page 1.
        assertTrue(html, html.contains("Android.openSearchItem(3, 'Wochenmarkt')"));
        assertFalse(html.contains("openSearchItem(1,"));

        // the hit's link, as the page's script calls it
        Object android = shadowOf(results).getJavascriptInterface("Android");
        // Android calls JavaScript interface methods on a background thread, so the call is made
        // from its own thread, and join waits for it to return.
        Thread script = new Thread(() -> ReflectionHelpers.callInstanceMethod(android, "openSearchItem",
                ReflectionHelpers.ClassParameter.from(int.class, 3), ReflectionHelpers.ClassParameter.from(String.class, "Wochenmarkt")));
        script.start();
        script.join();
        // SearchTaskResult holds the latest search result; its page must be 3 and that page must
        // be shown.
        await(() -> shows(3) && SearchTaskResult.get() != null && SearchTaskResult.get().getPageNumber() == 3);
        Quad[] boxes = SearchTaskResult.get().getSearchBoxes();
        assertEquals(2, boxes.length);

        PageView page = ereader.getCurrentPageView();
        // More than the page image means an overlay, here the highlight, has been added.
        await(() -> page.getChildCount() > 1);
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shot));
        // Treats 595 as the page width in points, so scale turns points into pixels; a 1190 px
        // page gives 2, and a box centred at (100, 200) is sampled at pixel (200, 400).
        float scale = page.getWidth() / 595f;
        int inside = shot.getPixel((int) ((boxes[1].ul_x + boxes[1].lr_x) / 2 * scale), (int) ((boxes[1].ul_y + boxes[1].lr_y) / 2 * scale));
        // Sampled at the same height as the second box, but 10 points from the page's left edge,
        // outside the word.
        int beside = shot.getPixel((int) (10 * scale), (int) ((boxes[1].ul_y + boxes[1].lr_y) / 2 * scale));
        // yellow over the word (over white or over the letters), white beside it
        assertTrue(Integer.toHexString(inside), Color.red(inside) - Color.blue(inside) > 80);
        assertTrue(Integer.toHexString(beside), Color.red(beside) > 240 && Color.blue(beside) > 240);
    }

    @Test
    public void interactiveLayersShowWhenTheSettingIsOnAndATapOpensTheirContent() throws Exception {
        openAndShow("4711", "1");
        // The menu entry switches the setting on; the test then waits until a Layer is laid out
        // with a width.
        menu("Interaktive Elemente");
        PageView page = ereader.getCurrentPageView();
        await(() -> find(page, Layer.class) != null && find(page, Layer.class).getWidth() > 0);
        assertEquals(View.VISIBLE, find(page, Layer.class).getVisibility());

        // a tap in the middle of the area (page points 160, 560)
        TouchView touch = (TouchView) page.getParent();
        float scale = page.getWidth() / 595f;
        // Page points become touch coordinates by scaling and adding the page's offset inside its
        // TouchView.
        float x = page.getLeft() + 160 * scale, y = page.getTop() + 560 * scale;
        long t = SystemClock.uptimeMillis();
        touch.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        touch.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ViewGroup content = activity.findViewById(R.id.epaper_url_content_wrapper);
        // The tapped layer's content opens as the single web view in the content wrapper, loading
        // the layer's page.
        await(() -> content.getChildCount() == 1);
        assertTrue(shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl().endsWith("/epaper/4711/layer/video-haushalt.html"));
    }

    @Test
    public void theMenuSavesTheWholeEpaperAsPdfReloadsAPageOpensTheBookmarksAndLeavesToTheLibrary() throws Exception {
        openAndShow("4711", "1");
        // Write permission is granted so the save may write to the public Downloads folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ProgressListEntry entry = (ProgressListEntry) menu("Ausgabe als PDF speichern");
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Stadtausgabe-4711.pdf");
        // Waits for the file and for the menu entry's progress to reach 100.
        await(() -> pdf.exists() && entry.getProgress() == 100);

        FcmsServer server = server();
        // Reloading the page must fetch its PDF from the server again, so the request count rises
        // above the one taken before.
        long before = pdfRequests(server);
        menu("Seite neu laden");
        await(() -> pdfRequests(server) > before && shows(1));

        menu("Lesezeichen");
        // The bookmarks screen is started with the current e-paper id and page as extras.
        Intent bookmarks = nextStarted(1_000);
        assertEquals("de.pelsavia.framework.module.bookmark.BookmarkOverviewActivity", bookmarks.getComponent().getClassName());
        assertEquals("4711", bookmarks.getStringExtra("ePaperId"));
        assertEquals("1", bookmarks.getStringExtra("ePaperPage"));

        menu("Bibliothek");
        assertTrue(wentBackTo().getStringExtra("shortUrl").endsWith("/bibliothek/"));
    }

    private static long pdfRequests(FcmsServer server) {
        // Counts the stub server's recorded requests for the PDF of page 1 of e-paper 4711.
        return server.requests().stream().filter(r -> r.getPath().equals("/epaper/4711/pdf/1.pdf")).count();
    }

    @Test
    public void theIndexListsTheSectionsAndATapJumpsThere() throws Exception {
        openAndShow("4711", "1");
        menu("Inhalt");
        ViewGroup entries = activity.findViewById(R.id.epaper_index_entries);
        // Three sections are listed; tapping the third, Sport, jumps to page 5 and empties the
        // index wrapper.
        assertEquals(3, entries.getChildCount());
        TextView sport = (TextView) entries.getChildAt(2);
        assertTrue(sport.getText().toString().startsWith("Sport"));
        sport.performClick();
        await(() -> shows(5));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.epaper_index_wrapper)).getChildCount());
    }

    @Test
    public void withoutItsThumbnailsTheSliderOpensEmptyAndTheReaderGoesOn() throws Exception {
        openAndShow("4711", "1");
        // With the thumbnail folder deleted, the slider opens with no entries, and the test checks
        // that the reader keeps going; the 300 ms wait lets the slider build.
        new FileSystemHelper().deleteFolder(new File(new EpaperDirFactory(activity).getEpaperThumbnailDir(4711)));
        activity.findViewById(R.id.closeButton).performClick();
        waitFor(() -> false, 300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroller).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.slider_gallery)).getChildCount());
    }

    @Test
    public void aSearchLayerClosedWhileItsResultWaitsForTheScreenStaysClosed() throws Exception {
        openAndShow("4711", "1");
        search("Wochenmarkt");
        idle();
        ViewGroup wrapper = activity.findViewById(R.id.epaper_search_wrapper);
        // Polls in real time for up to 20 s until a SearchLayer task is queued on the main thread,
        // so the close below happens while the result is still waiting.
        long end = System.currentTimeMillis() + 20_000;
        while (!waiting(SearchLayer.class) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        wrapper.findViewById(R.id.epaper_layer_header_closebutton).performClick();
        // Idling lets the queued result run after the close, and the wrapper must stay empty.
        idle();
        assertEquals(0, wrapper.getChildCount());
    }

    /** A task of the class waits on the main thread, which the test has not let run yet. */
    private static boolean waiting(Class<?> owner) {
        // Walks the main queue's private linked list of messages. It holds the queue's lock, as
        // MessageQueue does when enqueueing, so the list cannot change during the walk.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                // Inner, anonymous and lambda classes all have names that start with the outer
                // class name followed by "$".
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(owner.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aLoaderWhoseDownloadEndsBeforeItShowedIsHiddenAfterAll() throws Exception {
        openAndShow("4713", "1");
        View wrapper = activity.findViewById(R.id.loader);
        // E-paper 4713 has one page; the wait ends once its download is saved and the loader has
        // hidden itself.
        await(() -> wrapper.getVisibility() == View.GONE && !TextUtils.isEmpty(SharedPrefsController.getInstance().readEpaperPath(4713)));
        Loader loader = new Loader();
        // A second Loader initialised on the same activity drives the same loader view through
        // progress 50 and then 100.
        loader.init(activity);
        loader.setDownloadProgress(50);
        loader.setDownloadProgress(100);
        idle();
        // Right after reaching 100, the loader stays visible; it hides only after 2 s of main
        // looper time.
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, wrapper.getVisibility());
    }

    @Test
    public void anExactMeasureGivesThePageTheSizeAsked() throws Exception {
        openAndShow("4711", "1");
        PageView page = ereader.getCurrentPageView();
        // The page is measured with a size of 300 by 400 and an exact width spec, and it must
        // report 300 by 400.
        new PageViewMeasurement().measure(page, new Point(300, 400), View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY));
        assertEquals(300, page.getMeasuredWidth());
        assertEquals(400, page.getMeasuredHeight());
    }

    @Test
    public void checkingAPagePdfLeavesNoFileOpen() throws Exception {
        File pdf = File.createTempFile("page", ".pdf");
        pdf.deleteOnExit();
        // Writes just a PDF header and an end-of-file marker, which validatePdf accepts.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        assertTrue(EpaperCreator.validatePdf(pdf));
        // Reads where each of the process's open file descriptors points (Linux /proc); none may
        // point at the checked file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).equals(pdf.getCanonicalFile().toPath()));
            } catch (IOException gone) {
                // closed meanwhile
            }
        }
    }

    // Rendering: the page queue, failed renders, patches and pages torn down

    @Test
    public void pagesQueuedBehindTheShownPageStillRenderAndABrokenPageIsTriedOnceMore() throws Exception {
        openAndShow("4711", "1");
        // Waits until the whole e-paper is saved and its last page PDF exists, with no page tasks
        // queued.
        await(() -> !TextUtils.isEmpty(SharedPrefsController.getInstance().readEpaperPath(4711))
                && new EpaperDirFactory(activity).getEpaperPdf(4711, 5).exists() && !Weaver.hasPageTasks());
        // Page 3's PDF is overwritten with bytes that are not a PDF.
        Files.write(new EpaperDirFactory(activity).getEpaperPdf(4711, 3).toPath(), "kaputt".getBytes());
        Set<Integer> rendered = ConcurrentHashMap.newKeySet();
        // Pages 2 to 4 are queued, then page 1; each callback only records its page number.
        ereader.renderPdf((page, path) -> rendered.add(page), 2);
        ereader.renderPdf((page, path) -> rendered.add(page), 3);
        ereader.renderPdf((page, path) -> rendered.add(page), 4);
        // the page on screen goes before them
        ereader.renderPdf((page, path) -> rendered.add(page), 1);
        // Pages 1, 2 and 4 render and the queue drains even though page 3 fails.
        await(() -> rendered.containsAll(Arrays.asList(1, 2, 4)) && !Weaver.hasPageTasks());
        // the broken page is not queued again and again
        assertFalse(waitFor(Weaver::hasPageTasks, 1_000));
        assertFalse(rendered.contains(3));
    }

    @Test
    public void aPatchOfAPageThatCannotBeOpenedIsReportedOnceWithItsError() throws Exception {
        // a phone, not the test runner: the patch renderer skips rendering on the latter
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "phone/release-keys");
        try {
            Path pdf = RuntimeEnvironment.getTempDirectory().create("epaper").resolve("1.pdf");
            Files.write(pdf, "kaputt".getBytes());
            // Describes a single patch whose parent file is the broken PDF written above.
            PatchData data = new PatchData.Builder().key(1875).parentUri(pdf.toString()).coords(0, 0)
                    .parentSize(600, 849).frame(new Rect(0, 0, 256, 256)).scale(1.875f).build();
            List<Throwable> reports = new CopyOnWriteArrayList<>();
            Weaver.add(new PatchRenderTask(new PatchRenderCallback() {
                @Override
                public void onPatchRendered(PatchData patch, Throwable exception) {
                    reports.add(exception);
                }

                @Override
                public void onShouldClearMemory() {
                }
            }, data));
            // Waits for a report and for the patch queue to drain; exactly one report follows, and
            // it carries an error.
            await(() -> !reports.isEmpty() && !Weaver.hasPatchTasks());
            assertEquals(1, reports.size());
            assertNotNull(reports.get(0));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "robolectric");
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aZoomedPageLeftWhileMemoryIsFreedAndThenTornDownCrashesNothing() throws Exception {
        openAndShow("4711", "1");
        PageView page = ereader.getCurrentPageView();
        TouchView touch = (TouchView) page.getParent();
        doubleTap(touch);
        // The patch view controller appears after the zoom and is read by reflection.
        await(() -> ReflectionHelpers.getField(page, "patchViewController") != null);
        PatchViewController patches = ReflectionHelpers.getField(page, "patchViewController");
        // a patch render finds memory short (its patches far from view are freed on the main
        // thread), and the page leaves the screen before that runs
        patches.onShouldClearMemory();
        page.onViewDisappeared();
        // Runs the memory freeing queued by onShouldClearMemory, after the page has already
        // disappeared.
        idle();

        activity.findViewById(R.id.rightFlipArea).performClick();
        await(() -> shows(2));
        ((ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter()).getTouchViewIfExists(1).destroy();
        idle();
        // its PDF arrives after it was torn down
        page.setBackgroundBitmap();
        assertEquals(2, ereader.getCurrentPage());
    }
}
