/*
 * A RelativeLayout that hosts the ePaper index and search layers for an Ereader and draws search
 * hits onto a page. showIndex and showSearchLayer first call closeAllLayers and then build a fresh
 * IndexLayer or SearchLayer. drawSearchBoxes paints hits on a PageView only when the search result
 * belongs to that page's PDF file. The Ereader is held weakly and must be set with setEreader
 * before closeAllLayers does anything; finish closes the layers and then drops the references.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artifex.mupdf.fitz.Quad;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.module.ereader.nativeApi.SearchTaskResult;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.mdv.aaz.R;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * Behandelt den ePaper-Index und die ePaper-Suche.
 */

public class EreaderLayers extends RelativeLayout {

    /**
     * Null until setEreader is called.
     */
    protected WeakReference<Ereader> ereader ;

    /**
     * Only the latest index and search layer are kept; the show methods and setters replace them.
     */
    private IndexLayer indexLayer = null;
    private SearchLayer searchLayer = null;

    public EreaderLayers(Context context) {
        super(context);
    }

    public EreaderLayers(Context context, AttributeSet set) {
        super(context, set);
    }

    public EreaderLayers(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    public void setEreader(Ereader ereader) {
        this.ereader = new WeakReference<>(ereader);
    }

    /**
     *  Trägt die Suchergebnisse auf der übergebenen Seite auf (in aller Regel auf der aktuellen Seite)
     *
     * @param searchedPageView  die Seite, auf der **mögliche** Suchergebnisse eingezeichnet werden sollen
     */

    public void drawSearchBoxes(SearchTaskResult searchResult, PageView searchedPageView) {

        if (searchedPageView != null) {
            if(searchedPageView.getPageDescriptor() != null) {

                // keine aktuellere Definition vorhanden, nutze die global vorliegende
                if (searchResult == null) {
                    // A null argument falls back to the globally held SearchTaskResult.
                    searchResult = SearchTaskResult.get();
                }

                // Hits are matched by comparing the result's file with the page's URI; a result
                // for another file gives the page an empty Quad array, so no earlier boxes stay
                // visible.
                if(searchResult != null && searchResult.getFile().equals( searchedPageView.getPageDescriptor().getUri())) {

                    searchedPageView.setSearchBoxes(searchResult.getSearchBoxes());
                    searchedPageView.showSearchResults();

                } else {

                    searchedPageView.setSearchBoxes(new Quad[] {});
                }

            } else {
                Logger.getLogger(EreaderLayers.class).error("Fehler in drawSearchResults: aktuelle PageView -> " + searchedPageView+ ", PageDescriptor -> " + searchedPageView.getPageDescriptor());
            }
        } else {
            Logger.getLogger(EreaderLayers.class).error("Fehler in drawSearchResults: aktuelle PageView -> null");
        }
    }

    /**
     * Öffnet das Inhaltsverzeichnis des geladenen PDF's
     *
     * @param tocEntries Elemente des Inhaltsverzeichnisses
     */

    public void showIndex(Ereader controller, TreeMap<Integer, String> tocEntries) {
        // Any open slider or layer is closed before the new index layer is built.
        closeAllLayers();
        indexLayer = new IndexLayer(getContext(), null, controller, tocEntries);
        indexLayer.initLayoutToAdd();
    }

    /**
     * Öffnet das Suchfenster
     *
     * @param searchTerm das Suchwort
     * @param controller der Ereader
     */

    public void showSearchLayer(String searchTerm, Ereader controller) {

        closeAllLayers();

        // The offline check comes after closing, so going offline closes open layers, shows a
        // toast and builds no search layer.
        if (!GlobalState.getInstance().isOnline()) {
            SystemInterface.showToast(getContext(), getContext().getResources().getString(R.string.search_offline), Toast.LENGTH_LONG);
            return;
        }

        // The search address comes from the ereader.searchUrl property, passed through
        // buildBaseUrlHttps.
        String searchUrl = BaseClass.getInstance().buildBaseUrlHttps(FcmsProperties.getInstance().getString("ereader.searchUrl"));
        searchLayer = new SearchLayer(getContext(), searchUrl, searchTerm, controller);
        searchLayer.initLayoutToAdd();
    }

    /**
     *  Schließt den Slider bzw. das Inhaltsverzeichnis- und das Such-Layer
     */

    public void closeAllLayers() {

        try {

            // Without an Ereader nothing is closed, including the index and search layers.
            if(ereader == null || ereader.get()==null){
                return;
            }

            PageView currentView = ereader.get().getCurrentPageView();

            // Layers are only closed when the Ereader has a current page view.
            if (currentView != null) {
                currentView.hideUrlContentLayer();

                Slider slider = ereader.get().slider();

                if (slider != null) {

                    // If the slider is visible, this call only hides it and redraws the page's
                    // interactive layers; the index and search layers are closed only on a call
                    // made while the slider is not shown.
                    if (slider.isShown()) {

                        slider.hideSlider();
                        currentView.drawInteractiveLayers();

                    } else {

                        if (indexLayer != null) {
                            indexLayer.closeAndReset();
                        }

                        if (searchLayer != null) {
                            searchLayer.closeAndReset();
                        }
                    }
                } else {
                    getLogger().error("Fehler beim Ausblenden des Sliders.");
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so callers such as finish go on.
            getLogger().error(e);
        }
    }

    public void setIndexLayer(IndexLayer indexLayer) {
        this.indexLayer = indexLayer;
    }

    public void setSearchLayer(SearchLayer searchLayer) {
        this.searchLayer  = searchLayer;
    }

    private Logger getLogger() {
        return Logger.getLogger(this);
    }

    public void finish() {
        // Layers are closed before the Ereader reference is cleared, because closeAllLayers does
        // nothing without it.
        closeAllLayers();
        if (ereader != null) {
            ereader.clear();
        }

        // The layers then drop their own references.
        if(searchLayer != null) {
            searchLayer.clearReferences();
        }

        if(indexLayer != null) {
            indexLayer.clearReferences();
        }
    }

}
