/*
 * Lists the device's bookmarks and keeps their JSON objects in a list that stays in step with the
 * adapter's strings, so the position of a tapped row finds its bookmark. The add button appears
 * only when both extras came along; it stores the page, starts a sync and redraws the list.
 * onResume redraws as well, so bookmarks changed elsewhere show on return.
 */
package de.pelsavia.framework.module.bookmark;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.webapp.mdv.aaz.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Übersicht der Lesezeichen (Screen 2004). Aus dem eReader geöffnet (Extras ePaperId, ePaperPage)
 * lässt sich die gezeigte Seite merken; ein Lesezeichen öffnet seine Seite im eReader.
 */
public class BookmarkOverviewActivity extends BaseActivity {

    private final List<JSONObject> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate because BaseActivity binds the views there.
        setContentView(R.layout.activity_bookmark_overview);
        super.onCreate(savedInstanceState);
        initToolbar();
        setTitle(R.string.bookmark_settings_overview_title);

        ListView list = findViewById(R.id.bookmark_overview_list);
        list.setEmptyView(findViewById(R.id.bookmark_overview_empty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // The position indexes shown, which show fills in the same order as the adapter.
        list.setOnItemClickListener((parent, view, position, id) -> open(shown.get(position)));

        String epaperId = getIntent().getStringExtra(EreaderActivity.EPAPER_ID);
        String page = getIntent().getStringExtra(EreaderActivity.EPAPER_PAGE);
        View add = findViewById(R.id.bookmark_overview_add);
        // When the screen is opened without an e-paper and a page, for example not from the
        // e-reader, the button stays hidden.
        add.setVisibility(TextUtils.isEmpty(epaperId) || TextUtils.isEmpty(page) ? View.GONE : View.VISIBLE);
        add.setOnClickListener(clicked -> {
            // Example: extras "12" and "7" store e-paper 12, page 7; if that page already has a
            // bookmark, the existing one is kept instead.
            Bookmarks.add(epaperId, Integer.parseInt(page));
            // The sync only runs when the user has allowed it and is logged in.
            new BookmarkSyncer().startUniqueSync(getApplicationContext());
            show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        show();
    }

    private void show() {
        JSONArray bookmarks = Bookmarks.all();
        shown.clear();
        adapter.clear();
        for (int i = 0; i < bookmarks.length(); i++) {
            JSONObject bookmark = bookmarks.optJSONObject(i);
            shown.add(bookmark);
            adapter.add(getString(R.string.bookmark_overview_entry, bookmark.optString("epaperId"), bookmark.optString("page")));
        }
    }

    private void open(JSONObject bookmark) {
        startActivity(new Intent(this, EreaderActivity.class)
                .putExtra(EreaderActivity.EPAPER_ID, bookmark.optString("epaperId"))
                .putExtra(EreaderActivity.EPAPER_PAGE, bookmark.optString("page")));
    }
}
