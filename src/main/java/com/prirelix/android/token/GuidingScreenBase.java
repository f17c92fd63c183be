package com.prirelix.android.token;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * Shows the guide's pages, one layout each, in a ViewPager.
 */
public abstract class GuidingScreenBase extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new GuidePagerAdapter(this));
        setContentView(pager);
    }

    /**
     * The layout ids of the pages, in order.
     */
    protected abstract List<Integer> getPages();
}
