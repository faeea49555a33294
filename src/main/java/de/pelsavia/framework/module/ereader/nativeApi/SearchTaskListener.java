/*
 * Receives search results; isLastResult marks the last result of a search.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

public interface SearchTaskListener {
    void onSearchResult(SearchTaskResult result, boolean isLastResult);
}
