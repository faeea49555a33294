/*
 * Shows the e-paper's table of contents as a layer over the reader, with one tappable line per
 * section. A tap closes the layer and moves the reader to that section's page. Closing also clears
 * the reader's reference to this index layer and re-enables the interactive layer. initLayoutToAdd
 * must be called to place the layer in the index wrapper.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelsavia.webapp.mdv.aaz.R;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

/**
 * The e-paper's index: one line per section with the page it starts on; a tap goes there.
 */
public class IndexLayer extends BaseLayer {

    /**
     * Held weakly so the layer does not keep the reader alive. Each use checks get() for null.
     */
    private final WeakReference<Ereader> ereader;
    /**
     * Keyed by page number, so the entries are listed in ascending page order.
     */
    private final TreeMap<Integer, String> toc;

    public IndexLayer(Context context, AttributeSet attrs, Ereader ereader, TreeMap<Integer, String> toc) {
        super(context);
        this.ereader = new WeakReference<>(ereader);
        this.toc = toc;
        // init runs at the end of the constructor because it reads toc and ereader, which must
        // already be set.
        init(context, attrs, -1);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflateLayout(R.layout.epaper_index_layer);
        ImageView closeButton = findViewById(R.id.epaper_layer_header_closebutton);
        closeButton.setOnClickListener(v -> closeAndReset());
        ((TextView) findViewById(R.id.epaper_layer_header_title)).setText(R.string.layer_index_header);

        LinearLayout entries = findViewById(R.id.epaper_index_entries);
        for (Map.Entry<Integer, String> entry : toc.entrySet()) {
            TextView line = (TextView) View.inflate(context, R.layout.epaper_index_entry, null);
            // Formats each line from the section title and its page number.
            line.setText(getResources().getString(R.string.layer_index_entry, entry.getValue(), entry.getKey()));
            // The page is copied into a local variable so the click lambda captures this entry's
            // page, not the loop variable.
            int page = entry.getKey();
            line.setOnClickListener(v -> {
                // The layer is closed before the page change, so the reader is no longer covered
                // when it moves.
                closeAndReset();
                if (ereader.get() != null) {
                    ereader.get().goToPage(page);
                }
            });
            entries.addView(line);
        }
    }

    @Override
    public void initLayoutToAdd() {
        // If the reader has already been collected, the layer is never added.
        if (ereader.get() != null) {
            addLayoutToParent(ereader.get(), R.id.epaper_index_wrapper);
        }
    }

    @Override
    public void closeAndReset() {
        super.closeAndReset();
        // Clears the reader's reference to this layer and re-enables the interactive layer. This
        // happens only if both the reader and its layers object still exist.
        if (ereader.get() != null && ereader.get().getEreaderLayers() != null) {
            ereader.get().getEreaderLayers().setIndexLayer(null);
            ereader.get().enableInteractiveLayer();
        }
    }

    public void clearReferences() {
        ereader.clear();
    }
}
