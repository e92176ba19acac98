/*
 * Hosts a catalog screen. newIntent packs a title, a preset string and a filter into intent
 * extras. onCreate reads them back to title the toolbar and to build the one catalog fragment.
 * Both sides go through BundleCodec under the same "filter" key, so they must agree on it.
 */
package com.zenledor.android.feature.catalog;

import app.ui2.BaseActivity;

import app.browse.BrowseQuery;
import app.browse.BundleCodec;
import app.browse.CatalogFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zenledor.android.R;
import com.zenledor.android.feature.search.SearchActivity;

import java.util.Collections;

public class CatalogActivity extends BaseActivity {

    public static Intent newIntent(Context context, String title, String preset, BrowseQuery filter) {
        Bundle extras = new Bundle();
        // The filter is written into its own Bundle and merged with putExtras, so whatever keys
        // BundleCodec writes sit beside "title" and "preset".
        BundleCodec.writeFilter(extras, "filter", filter);
        return new Intent(context, CatalogActivity.class)
                .putExtra("title", title)
                .putExtra("preset", preset)
                .putExtras(extras);
    }

    private void onSearchClick(View v) {
        SearchActivity.start(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, getIntent().getStringExtra("title"));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.background_top));
        findViewById(R.id.btn_search).setOnClickListener(v -> onSearchClick(v));

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle in = getIntent().getExtras();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, CatalogFragment.newInstance(
                            getIntent().getStringExtra("preset"),
                            BundleCodec.readFilter(in, "filter"), Collections.emptyMap()))
                    .commit();
        }
    }
}
