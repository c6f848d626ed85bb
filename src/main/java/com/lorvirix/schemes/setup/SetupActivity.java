/*
 * Runs a three-page first-run wizard in a ViewPager, where page 0 welcomes the user, page 1 links
 * Twitter and page 2 links Gmail, each page being a SetupPageFragment. The Prev and Next buttons
 * and the back key move between pages, and a page-change listener relabels the buttons for the
 * page shown. The fragments start their login screens on this activity, so login results arrive in
 * onActivityResult here, keyed by request codes 4 and 6. Tapping Next on the last page clears the
 * first-run flag in shared preferences and hands over to MainActivity, and later launches see the
 * cleared flag in onCreate and go straight there.
 */
package com.lorvirix.schemes.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvirix.schemes.MainActivity;
import com.lorvirix.schemes.R;
import com.lorvirix.schemes.settings.FirstRunKeys;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

/**
 * Extends PermisoActivity so that the Permiso permission request made by the Gmail page has a host
 * activity to run through.
 */
public class SetupActivity extends com.greysonparrelli.permiso.PermisoActivity {
    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.prev_button)
    Button prevButton;
    @BindView(R.id.next_button)
    Button nextButton;

    private PagerAdapter pagerAdapter;
    /**
     * Set only when the Twitter login returns RESULT_OK; while it is false, the Next button on
     * page 1 reads Skip instead of Next.
     */
    private boolean twitterConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default of true means a fresh install with no stored flag shows the wizard;
        // navigateForward writes false once the wizard is finished.
        boolean firstRun = getSharedPreferences(FirstRunKeys.prefsName, MODE_PRIVATE)
                .getBoolean(FirstRunKeys.firstRunKey, true);

        if (!firstRun) {
            Intent intent = new Intent(SetupActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        setContentView(R.layout.setup_slider);
        ButterKnife.bind(this);
        getSupportActionBar().setTitle(R.string.setup);

        pagerAdapter = new SetupPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);

        final PageIndicator indicator = (LinePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);

        // These are the labels for page 0, because onPageSelected fires only on page changes and
        // not for the page shown at start.
        prevButton.setText("");
        prevButton.setClickable(false);
        nextButton.setText(R.string.next);

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String newPrev = getString(R.string.prev);
                String newNext = getString(R.string.next);
                boolean shouldBeClickable = true;
                indicator.setCurrentItem(position);
                // For example, moving to page 1 before Twitter is linked gives Prev and Skip, and
                // page 2 gives Prev and Done. Page 0 blanks the Prev text and makes the button
                // unclickable.
                if (position == 0) {
                    shouldBeClickable = false;
                    newPrev = "";
                } else if (position == 1 && !twitterConnected) {
                    newNext = getString(R.string.skip);
                } else if (position == 2) {
                    newNext = getString(R.string.done);
                }
                prevButton.setText(newPrev);
                prevButton.setClickable(shouldBeClickable);
                nextButton.setText(newNext);
            }
        });
    }

    @OnClick(R.id.prev_button)
    public void navigateBackward(View v) {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    @OnClick(R.id.next_button)
    public void navigateForward(View v) {
        // Index 2 is the last of the adapter's three pages, so Next acts as Done there.
        if (mPager.getCurrentItem() == 2) {
            SharedPreferences sharedPreferences
                    = getSharedPreferences(FirstRunKeys.prefsName, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(FirstRunKeys.firstRunKey, false);
            editor.apply();
            Intent intent = new Intent(SetupActivity.this, MainActivity.class);
            // The extra marks this launch as coming straight from setup. The first-run flag is
            // already saved, so reopening this activity later skips the wizard.
            intent.putExtra("first", true);
            startActivity(intent);
            finish();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login changes state; a cancelled login still reaches
        // notifyDataSetChanged below.
        if (resultCode == RESULT_OK) {

            // Resets the Next label, which may still read Skip from before the login.
            nextButton.setText(mPager.getCurrentItem() == 2 ? R.string.done : R.string.next);

            switch (requestCode) {
                // Code 4 is the Twitter login started by SetupPageFragment on page 1; it records
                // the link and keeps the pager on that page.
                case 4:
                    twitterConnected = true;
                    mPager.setCurrentItem(1);
                    break;
                // Code 6 is the Gmail login started by SetupPageFragment on page 2.
                case 6:
                    mPager.setCurrentItem(3);
                    break;
            }
        }
        // The page fragments refresh their own login labels in onResume, which runs as this
        // activity comes back from the login screen.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // The back key steps back one page at a time and only leaves the activity from the first
        // page.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Supplies the wizard pages: each position becomes a SetupPageFragment told its index, and
     * that index picks the page content.
     */
    private class SetupPagerAdapter extends FragmentPagerAdapter {
        public SetupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SetupPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must match the page indices 0 to 2 that this activity and SetupPageFragment check.
            return 3;
        }
    }
}
