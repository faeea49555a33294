package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.nativeApi.Poster;
import de.pelsavia.framework.module.ereader.nativeApi.SearchTask;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.ArrayList;

/**
 * The e-reader's search: asks for the term, which the search layer sends to the server; a hit
 * chosen there opens its page, where the words are looked up in the page's PDF and highlighted.
 */
public class EreaderSearcher {

    public void showSearchInputDialog(Ereader ereader) {
        Context context = ereader.getContext();
        EditText input = new EditText(context);
        input.setSingleLine(true);
        new AlertDialog.Builder(context)
                .setTitle(R.string.layer_search_header)
                .setView(input)
                .setPositiveButton(R.string.search_button, (dialog, which) -> {
                    String term = input.getText().toString().trim();
                    if (!TextUtils.isEmpty(term) && ereader.getEreaderLayers() != null) {
                        ereader.getEreaderLayers().showSearchLayer(term, ereader);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Called from the search page's JavaScript, off the main thread. */
    public void openSearchLayer(Ereader ereader, String term, Integer page) {
        Poster.post(() -> {
            ereader.closeLayers();
            ereader.goToPage(page);
            if (ereader.getCreator().pdfExists(ereader.getContext(), page)) {
                search(ereader, term, page);
            } else {
                ereader.storeAndRenderPdf((p, path) -> Poster.post(() -> search(ereader, term, page)), page);
            }
        });
    }

    private void search(Ereader ereader, String term, int page) {
        ArrayList<String> files = new ArrayList<>();
        files.add(new EpaperDirFactory(ereader.getContext()).getEpaperPdf(ereader.getCreator().getEpaper().getId(), page).getAbsolutePath());
        new SearchTask(files, ereader).go(ereader.getContext(), term, page);
    }
}
