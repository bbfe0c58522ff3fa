/*
 * Builds MainActivity without starting a server and checks the pager's page titles and each page's
 * widgets: the best-seller progress bar on page 0, then the search field and the scan, voice and
 * search buttons after moving to page 1.
 */
package com.fensalix.readersden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBestSellersThenSearch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pager opens on item 0.
        assertEquals("Best Sellers", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertNotNull(activity.findViewById(R.id.pbBestSeller));

        pager.setCurrentItem(1);
        assertEquals("Search", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertNotNull(activity.findViewById(R.id.book_search_string));
        assertNotNull(activity.findViewById(R.id.bScan));
        assertNotNull(activity.findViewById(R.id.bVoiceSearch));
        assertNotNull(activity.findViewById(R.id.bSearch));
    }
}
