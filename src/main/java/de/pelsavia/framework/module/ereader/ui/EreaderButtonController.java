/*
 * Sets up the left and right page-flip areas of an Ereader screen: it finds them by id, sizes
 * them, tints their arrow images and attaches listeners that go to the previous or next page. The
 * Ereader is held by a WeakReference, so the controller does not keep the screen alive.
 * setArrowVisibilities shows the left area except on the first page and the right area except on
 * the final page, where canGoRightOnFinalPage can still keep it visible.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

import java.lang.ref.WeakReference;

/**
 *  Hilfsklasse, welche einen Ereader rechte / linke Blätterareale in der View zur Verfügung stellt
 *
 */

public class EreaderButtonController extends BasicClass {

    private ViewGroup rightFlipArea   = null;
    private ViewGroup leftFlipArea    = null;

    private WeakReference<Ereader> ereader;

    /**
     * init runs in the constructor, so the Ereader's layout with both flip areas must already be
     * in place when this controller is built.
     */
    protected EreaderButtonController(Ereader controller) {

        ereader     = new WeakReference<>(controller);

        init();

    }

    private void init() {

        if(ereader == null) {
            getLogger().panic("Fehler beim Initialsieren der Blätterbuttons: controller -> "+ereader);
        } else {
            rightFlipArea   = ereader.get().findViewById(R.id.rightFlipArea);
            leftFlipArea    = ereader.get().findViewById(R.id.leftFlipArea);
            // The areas are looked up first because the later steps check them for null and log
            // instead of setting up listeners or images.
            setDimensions();
            setBackgroundImage();
            setClickListener();
        }
    }

    void setArrowVisibilities() {

        if(ereader.get() == null) {
            return;
        }

        UiHelperClass uhc = new UiHelperClass();

        uhc.setVisible(leftFlipArea, !ereader.get().isFirstPage());
        // On the final page the right area is hidden when canGoRightOnFinalPage is false and shown
        // when it is true; on other pages it is always shown.
        uhc.setVisible(rightFlipArea, ereader.get().canGoRightOnFinalPage() || !ereader.get().isFinalPage());
    }

    private void setBackgroundImage() {
        if (leftFlipArea == null || rightFlipArea == null) {
            getLogger().error("Konnte den Hintergrund der Blätterbuttons nicht setzen.");
            return;
        }

        ImageView leftArrow = leftFlipArea.findViewById(R.id.leftFlipArea_image);
        ImageView rightArrow =  rightFlipArea.findViewById(R.id.rightFlipArea_image);

        // Only phones get the mobile arrow drawables; other devices keep the image set in the
        // layout.
        if(Device.getInstance().isPhone()) {
            leftArrow.setImageResource(R.drawable.ic_arrow_left_mobile);
            rightArrow.setImageResource(R.drawable.ic_arrow_right_mobile);
        }

        // The color resource is read as a string and parsed, then applied with MULTIPLY, which
        // tints the arrow's pixels by that color.
        leftArrow.setColorFilter( Color.parseColor(leftArrow.getResources().getString(R.color.epaper_default_arrow_color)), PorterDuff.Mode.MULTIPLY);
        rightArrow.setColorFilter( Color.parseColor(rightArrow.getResources().getString(R.color.epaper_default_arrow_color)), PorterDuff.Mode.MULTIPLY);
    }

    private void setClickListener() {

        if (leftFlipArea == null || rightFlipArea == null) {
            getLogger().panic("Kann Listener nicht setzen, da leftFlipArea -> " + leftFlipArea + ", rightFlipArea -> "+ rightFlipArea);
        } else {
            if (ereader.get() != null) {

                // The Ereader is looked up again at click time, not when the listener is set.
                rightFlipArea.setOnClickListener(view -> ereader.get().goToNextPage());
                leftFlipArea.setOnClickListener(view -> ereader.get().goToPreviousPage());
            }
        }
    }

    private void setDimensions() {
        setDimensions(leftFlipArea);
        setDimensions(rightFlipArea);
    }

    private void setDimensions(ViewGroup toScale) {

        try {

            Context ctx = toScale.getContext();
            // getDimension returns pixels as a float and the cast truncates, e.g. 48.7 becomes 48;
            // the smartphone sizes are applied on every device.
            int w = (int)ctx.getResources().getDimension(R.dimen.width_flipArea_smartphones);
            int h = (int)ctx.getResources().getDimension(R.dimen.height_flipArea_smartphones);

            UiHelperClass uhc = new UiHelperClass();
            uhc.setWidthAndHeight(toScale, w, h);

        }catch (Exception e) {
            // On a failure the area keeps the size it had from the layout.
            getLogger().panic("Fehler beim Setzen der richtigen Größen, es werden Tabletgrößen verwendet: " + e);
        }
    }

    /**
     * Both areas are hidden; show does not simply undo this but applies the page rules in
     * setArrowVisibilities.
     */
    protected void hide() {
        rightFlipArea.setVisibility(View.GONE);
        leftFlipArea.setVisibility(View.GONE);
    }

    public void show() {
        setArrowVisibilities();
    }
}
