/*
 * Gives the shared guide activity three page layouts, shown in this order in its ViewPager.
 */
package com.pritatix.android.cat;

import com.prirelix.android.token.GuidingScreenBase;

import java.util.Arrays;
import java.util.List;

public class GuidingScreen extends GuidingScreenBase {

    @Override
    protected List<Integer> getPages() {
        return Arrays.asList(R.layout.guide_page1, R.layout.guide_page2, R.layout.guide_page3);
    }
}
