/*
 * Shows a two-page ViewPager. The adapter builds the best-seller fragment for page 0 and the
 * search fragment for page 1, and takes each page's title from string resources.
 */
package com.fensalix.readersden;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

/**
 * The launcher: a pager with the best-seller list and the search as its two sections.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every position other than 0 gets the search page, which is right only because
                // getCount allows no position above 1.
                return position == 0 ? BestSellerFragment.newInstance(1) : SearchBookFragment.newInstance(2);
            }

            @Override
            public int getCount() {
                // Must stay in step with getItem and getPageTitle, which each handle 0 and treat
                // everything else as the second page.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.title_best_sellers : R.string.title_search);
            }
        });
    }
}
