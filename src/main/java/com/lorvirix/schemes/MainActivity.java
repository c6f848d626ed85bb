/*
 * Main screen that lists scheduled messages through MessageAdapter, with a navigation drawer that
 * filters by network, shows history or opens settings. onCreate binds views and sets up the
 * toolbar, drawer toggle, compose button and adapter. onResume registers two broadcast receivers,
 * reloads the list, resets the drawer and toolbar to the All view and requests a license check;
 * onPause unregisters the same receivers. Broadcasts for sent and failed messages update the list
 * and show a snackbar, and pro-status broadcasts rebuild the options menu. Drawer selections
 * recolor the drawer and toolbar per network and search the adapter by the network label.
 */
package com.lorvirix.schemes;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorvirix.schemes.model.Network;
import com.lorvirix.schemes.settings.FirstRunKeys;
import com.lorvirix.schemes.settings.SettingsActivity;
import com.lorvirix.schemes.utils.DialogHelper;
import com.lorvirix.schemes.utils.MessageAdapter;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, Toolbar.OnMenuItemClickListener {

    /**
     * Listens for message send results. Like proChangedReceiver, it is created fresh in each
     * onResume and unregistered in onPause, so the two calls must stay balanced or
     * unregisterReceiver throws.
     */
    private BroadcastReceiver sentReceiver;

    /**
     * Listens for the PRO_CHANGED broadcast and rebuilds the options menu.
     */
    private BroadcastReceiver proChangedReceiver;

    @BindView(R.id.rvMainList)
    RecyclerView rvMainList;

    @BindView(R.id.main_toolbar)
    Toolbar mToolbar;

    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    @BindView(R.id.nav_view)
    NavigationView navigationView;

    @BindView(R.id.fab_main)
    FloatingActionButton fabCompose;

    RecyclerView.LayoutManager layoutManager;
    MessageAdapter messageAdapter;
    boolean initialized = false;

    @Override
    @SuppressLint({"InlinedApi", "NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView so the bound views already exist in the layout.
        ButterKnife.bind(this);

        mToolbar.setOnMenuItemClickListener(this);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        // Links the drawer to the toolbar's navigation icon; syncState then makes the icon match
        // whether the drawer is currently open or closed.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, mToolbar,
                R.string.open_main_drawer, R.string.close_main_drawer);

        mDrawerLayout.setDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();

        // Elevation is set only on API 21 and above, where View.setElevation exists; 4dp is
        // converted to pixels for the current display density.
        if(Build.VERSION.SDK_INT >= 21) {
            float elevation = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources()
                            .getDisplayMetrics());
            mToolbar.setElevation(elevation);
        }

        layoutManager = new LinearLayoutManager(this);
        rvMainList.setLayoutManager(layoutManager);

        getSupportActionBar().setTitle(R.string.all);

        fabCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startCompose = new Intent(MainActivity.this, ComposeActivity.class);
                // Opens the compose screen with request code 133; the list is reloaded in onResume
                // when the user comes back.
                startActivityForResult(startCompose, 133);
            }
        });

        // The adapter is created once here; onResume and the receivers only ask it to refresh,
        // remove entries or search.
        messageAdapter = new MessageAdapter(MainActivity.this);
        rvMainList.setAdapter(messageAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.lorvirix.schemes.MAIN");
        // A new anonymous receiver replaces the previous instance on every resume.
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On success, a non-repeating message is removed by its id converted to a string;
                // a missing id extra becomes -1, so the string is "-1". Repeating messages stay
                // listed. On failure, a longer error snackbar is shown and the whole list is
                // reloaded.
                if("Message sent".equals(intent.getStringExtra("msg_sent"))) {
                    Snackbar.make(findViewById(R.id.coordinator_main), R.string.message_sent, Snackbar.LENGTH_SHORT).show();
                    int id = intent.getIntExtra("id", -1);
                    boolean isRepeating = intent.getBooleanExtra("repeating", false);
                    if(!isRepeating) {
                        String idString = String.valueOf(id);
                        messageAdapter.removeById(idString);
                        refreshNavigation();
                    }
                }
                else if("Not sent".equals(intent.getStringExtra("msg_sent"))) {
                    Snackbar.make(findViewById(R.id.coordinator_main), R.string.connection_error, Snackbar.LENGTH_LONG).show();
                    reloadMessages();
                }
            }
        };
        registerReceiver(sentReceiver, filter);

        IntentFilter proFilter = new IntentFilter("com.lorvirix.schemes.PRO_CHANGED");
        proChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalidateOptionsMenu();
            }
        };
        registerReceiver(proChangedReceiver, proFilter);

        // Reads the Intent that started this activity: when it carries Alarm set to true and the
        // first-message flag still reads true (true by default when absent), the first-run dialog
        // is shown.
        if(getIntent().getBooleanExtra("Alarm", false)) {
            SharedPreferences prefs = getSharedPreferences(FirstRunKeys.prefsName, Context.MODE_PRIVATE);
            boolean firstRun = prefs.getBoolean(FirstRunKeys.firstMessageKey, true);
            if(firstRun) {
                DialogHelper helper = new DialogHelper(this);
                helper.createFirstRunDialog().show();
            }
        }

        // Every resume resets the list to all messages and checks the All drawer entry.
        reloadMessages();
        refreshNavigation();
        // The list is reloaded with every message, so the toolbar shows All again.
        mToolbar.setTitle(R.string.all);
        // Outside night mode, the toolbar goes back to the primary color, undoing any network
        // color left by a drawer selection; in night mode the current background is left
        // unchanged.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        // Sends the license check broadcast on every resume; no reply is awaited here.
        requestLicenseCheck();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The home button opens or closes the drawer; every item, handled or not, returns true.
        if(menuItem.getItemId() == android.R.id.home) {
            if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }

        return true;
    }

    /**
     * Restores the default drawer colors, re-attaches this activity as the item listener and
     * checks All; it runs on every resume and after a message is removed.
     */
    public void refreshNavigation() {
        applyNavigationColors();
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_all);
    }

    private void applyNavigationColors() {
        ColorStateList navTextColor = ContextCompat.getColorStateList(MainActivity.this, R.drawable.nav_default);
        navigationView.setItemTextColor(navTextColor);
        ColorStateList navIconColor = ContextCompat.getColorStateList(MainActivity.this, R.drawable.nav_default_icon);
        navigationView.setItemIconTintList(navIconColor);
    }

    private void reloadMessages() {
        messageAdapter.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters both receivers registered in onResume, keeping registration and
        // unregistration paired one to one.
        unregisterReceiver(sentReceiver);
        unregisterReceiver(proChangedReceiver);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Starts from the action bar's current title, which an unmatched item keeps; the title
        // later decides whether the adapter is searched.
        String title = getSupportActionBar().getTitle().toString();
        int textColorId = R.drawable.nav_default;
        int iconColorId = R.drawable.nav_default_icon;
        int backgroundColorId = R.color.primary;
        switch (menuItem.getItemId()) {
            // About and settings open SettingsActivity (About adds the about extra) and return
            // early, without recoloring or closing the drawer.
            case R.id.nav_about:
                Intent openAbout = new Intent(MainActivity.this, SettingsActivity.class);
                openAbout.putExtra("about", true);
                startActivity(openAbout);
                return true;
            case R.id.nav_all:
                title = getString(R.string.all);
                messageAdapter.refresh();
                break;
            case R.id.nav_gmail:
                title = Network.GMAIL.getLabel();
                textColorId = R.drawable.nav_gmail;
                iconColorId = R.drawable.nav_gmail_icon;
                backgroundColorId = R.color.gmail;
                break;
            case R.id.nav_history:
                title = getString(R.string.history);
                messageAdapter.loadHistory();
                break;
            case R.id.nav_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                return true;
            case R.id.nav_sms:
                title = Network.SMS.getLabel();
                textColorId = R.drawable.nav_sms;
                iconColorId = R.drawable.nav_sms_icon;
                backgroundColorId = R.color.sms;
                break;
            case R.id.nav_twitter:
                title = Network.TWITTER.getLabel();
                textColorId = R.drawable.nav_twitter;
                iconColorId = R.drawable.nav_twitter_icon;
                backgroundColorId = R.color.twitter;
                break;
            default:
                break;
        }

        // Only items in the drawer_top group recolor the drawer and toolbar and become checked.
        // For example, nav_sms uses the nav_sms text and icon lists and the sms toolbar color,
        // while nav_all and nav_history keep the defaults and the primary color.
        if (menuItem.getGroupId() == R.id.drawer_top) {
            Log.d("MainActivity", "onNavigationItemSelected: " + menuItem.getItemId());
            ColorStateList navTextColor = ContextCompat.getColorStateList(MainActivity.this, textColorId);
            navigationView.setItemTextColor(navTextColor);
            ColorStateList navIconColor = ContextCompat.getColorStateList(MainActivity.this, iconColorId);
            navigationView.setItemIconTintList(navIconColor);
            navigationView.setCheckedItem(menuItem.getItemId());
            menuItem.setChecked(true);
            mToolbar.setTitle(title);

            // The toolbar background changes only outside night mode.
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            if(nightMode != Configuration.UI_MODE_NIGHT_YES) {
                int backgroundColor = ContextCompat.getColor(MainActivity.this, backgroundColorId);
                mToolbar.setBackgroundColor(backgroundColor);
            }
        }

        // The all tab and history tab should not be searched for.
        if(!title.equals(getString(R.string.all)) && !title.equals(getString(R.string.history))) {
            // For network entries the title is the network label, so choosing nav_gmail searches
            // by Network.GMAIL.getLabel().
            messageAdapter.searchMessages(title);
        }

        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Same drawer toggle as onOptionsItemSelected, for menu clicks delivered through the
        // toolbar listener set in onCreate.
        if(menuItem.getItemId() == android.R.id.home) {
            if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return true;
    }

    /**
     * Takes a View to match the click-handler signature; openAbout does the same as the nav_about
     * drawer entry.
     */
    public void openSettings(View v) {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
    }

    public void openAbout(View v) {
        Intent openAbout = new Intent(MainActivity.this, SettingsActivity.class);
        openAbout.putExtra("about", true);
        startActivity(openAbout);
    }

    private void requestLicenseCheck() {
        Intent requestLicence = new Intent("com.lorvirix.schemes.licensecheck");
        // The extra flag is added only on API 12 and above, before the broadcast is sent.
        if(Build.VERSION.SDK_INT >=12) {
            requestLicence.addFlags(0x00000020);
        }
        sendBroadcast(requestLicence);
    }

}
