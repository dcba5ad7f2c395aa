/*
 * Hosts a single fragment area under a toolbar and a navigation drawer, and decides which fragment
 * fills it for drawer taps, the toolbar help item, first launch and incoming NFC intents. onCreate
 * builds the toolbar and drawer, adjusts drawer entries from stored preferences, shows the first
 * fragment, registers a receiver for finished syncs and prepares sounds; onDestroy unregisters the
 * receiver and releases the sounds. switchFragmentByRid is the central switch: it remembers the
 * current drawer id, checks that drawer item and replaces the container. Hosted fragments call
 * back through the implemented interfaces to lock the drawer, toggle the up arrow, hide the
 * toolbar, play sounds and park a scan record for others to read.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvorio.android.arziroqrplus.MyRewardsActivity;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.data.services.SyncIntentService;
import com.renvorio.android.arziroqrplus.mvp.models.SoundType;
import com.renvorio.android.arziroqrplus.mvp.presenter.InSavedScanResult;
import com.renvorio.android.arziroqrplus.network.ConnectionStateMonitor;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.ui.FlexFragments;
import com.renvorio.android.arziroqrplus.ui.fragments.AboutFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.BaseFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.CompatibilityCheckFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.HistoryFragmentsContainer;
import com.renvorio.android.arziroqrplus.ui.fragments.HowToUseFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.NFCReaderFragment;
import com.renvorio.android.arziroqrplus.ui.views.MyMaterialDialogBuilderFactory;
import com.renvorio.android.arziroqrplus.ui.views.MyToast;
import com.renvorio.android.arziroqrplus.util.ConfigReader;
import com.renvorio.android.arziroqrplus.util.MyLogger;
import com.renvorio.android.arziroqrplus.util.SentryUtils;
import com.renvorio.android.arziroqrplus.util.SoundManager;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.google.android.material.navigation.NavigationView;
import com.reactnativenavigation.utils.StringUtils;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        InSavedScanResult, HowToUseFragment.DrawerLocker {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private SoundManager soundManager;
    private MenuItem helpMenuItem;
    /**
     * True only between onResume and onPause; syncDoneReceiver reads it from the main thread.
     */
    private boolean isResumed;
    /**
     * Held in memory only, written and read through the InSavedScanResult methods; nothing here
     * puts it into the saved instance state.
     */
    private DBHistoryRecordBean savedScanResult;






    /**
     * Called once from onCreate after the layout is inflated, since it looks up views inside the
     * drawer header.
     */
    private void updateDrawerHeader() {
        /** fill text views */

        TextView copyRightTextView = findViewById(R.id.app_right);
        copyRightTextView.setText(SystemUtil.getSA(this));

        TextView verView = findViewById(R.id.app_version_name);
        String appVersion = "V1.2.14";
        verView.setText(appVersion);

        // The unsupported-device message and its divider line are always toggled together, so they
        // never show apart.
        if (SharedPreferencesHelper.isPhoneSupported(getApplicationContext())) {
            findViewById(R.id.mainactivity_drawer_header_unsupport_message).setVisibility(View.GONE);
            findViewById(R.id.mainactivity_drawer_header_unsupport_message_line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.mainactivity_drawer_header_unsupport_message).setVisibility(View.VISIBLE);
            findViewById(R.id.mainactivity_drawer_header_unsupport_message_line).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up Sentry error reporting with a DSN joined from SentryUtils constants and an Android
     * client factory bound to the application context.
     */
    private void initSentry() {

        Sentry.init(SentryUtils.TempHt + "t" + SentryUtils.TempHt2 + "//" + SentryUtils.TempSentyKey
                + "@sentry.io/SENTRY_PROJECT_ID", new AndroidSentryClientFactory(getApplicationContext()));

    }

    public static final String TAG = MainActivity.class.getSimpleName();


    /**
     * Bound as the toolbar navigation listener when the up arrow is on, so the arrow behaves like
     * the back key: it closes an open drawer or asks to quit.
     */
    private void onNavigationClicked(View view) {
        onBackPressed();
    }


    /**
     * "Yes" is wired to the negative button and finishes the activity; "No" is the positive button
     * and has no callback.
     */
    private void showQuitDialog() {
        MyMaterialDialogBuilderFactory.get(this).content(R.string.press_back_quit_app)
                .negativeText(R.string.string_yes).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                finish();
            }
        }).positiveText(R.string.string_no)
                .show();
    }

    /**
     * Writes to the custom toolbar_title view, not the toolbar's own title, which onCreate blanks;
     * a missing view or any other exception is printed and ignored.
     */
    private void setToolbarTitle(String title) {
        try {
            TextView titleTV = toolbar.findViewById(R.id.toolbar_title);
            titleTV.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DBHistoryRecordBean getSavedScanResult() {
        return savedScanResult;
    }

    /**
     * Returns early before onCreate has assigned the toolbar, so fragments may call it at any
     * time.
     */
    public void hideToolbar(boolean isHideToolbar) {

        if (toolbar == null) {
            return;
        }

        if (isHideToolbar) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Back never pops fragments here (switchFragmentByRid adds nothing to the back stack): it
     * first closes an open drawer, otherwise asks before quitting.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            showQuitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Connection State Monitor
        ConnectionStateMonitor connectionStateMonitor = new ConnectionStateMonitor();
        // The monitor is not kept in a field, so nothing here disables it later.
        connectionStateMonitor.enable(this);


        new WebView(getApplicationContext()).destroy();
        DBHelper.cleanDB(getApplicationContext());
        setContentView(R.layout.mainactivity_layout);
        initSentry();
        toolbar = findViewById(R.id.toolbar);
        // Blank because the visible title lives in the toolbar_title view set by setToolbarTitle.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the hamburger icon to the drawer; R.string.test serves as both the open
        // and the close description, and syncState makes the icon match the drawer's current
        // state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.test, R.string.test);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();


        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Tapping the drawer header simply closes the drawer.
        navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        Menu menu = navigationView.getMenu();
        MenuItem menuItem = menu.findItem(R.id.drawer_dow_my_rewards);
        // Only logs whether the stored country equals "CN"; the item's visibility is decided by
        // isWantedCountry below.
        MyLogger.d("on onCreateContextMenu ---" + StringUtils.isEqual(SharedPreferencesHelper.getCurrentCountry(getApplicationContext()), "CN"));
        if (SystemUtil.isWantedCountry(getApplicationContext())) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }

        menu.getItem(0).getTitle();

        // The first drawer entry is relabelled: Authenticate on supported phones, Scan otherwise;
        // onNavigationItemSelected then titles the toolbar with the app name for it either way.
        if (SharedPreferencesHelper.isPhoneSupported(getApplicationContext())) {
            menu.getItem(0).setTitle(R.string.authenticate);
        } else {
            menu.getItem(0).setTitle(R.string.scan);
        }

        updateDrawerHeader();


        final ImageView drawerBackImg = navigationView.findViewById(R.id.drawer_back_img);

        // Added as a second listener alongside the toggle, so the hamburger animation keeps
        // working.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // Example: slideOffset 0 (closed) gives alpha 0 and rotation 180; 0.5 gives alpha
                // 0.5 and 90; 1 (open) gives alpha 1 and rotation 0.
                drawerBackImg.setAlpha(slideOffset);
                float rotation = 180 * (1 - slideOffset);
                drawerBackImg.setRotation(rotation);
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });


        startFirstFragment();
        // Paired with unregisterReceiver in onDestroy; removing either side breaks the pairing,
        // and unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(syncDoneReceiver, new IntentFilter(SyncIntentService.ACTION_SYNC_DONE));

        // Configs are read only when none are loaded yet, so recreating the activity does not
        // reread them.
        if (ConfigReader.getConfigs(getApplicationContext()) == null || ConfigReader.getConfigs(getApplicationContext()).size() == 0) {
            ConfigReader.readConfigs(getApplicationContext());
        }

        // A failed construction is printed and leaves soundManager null; onDestroy guards its
        // release with its own try.
        try {
            soundManager = new SoundManager(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Inflates nothing; it only hides the help item if the toolbar's menu holds one, and returning
     * true keeps the menu displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        showHelpIcon(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(syncDoneReceiver);
        try {
            soundManager.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the drawer and restores the toolbar before acting, since a previous fragment may have
     * hidden it.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        drawerLayout.closeDrawer(Gravity.START);
        hideToolbar(false);

        final int rid = item.getItemId();

        // Rewards opens a separate activity, and returning false keeps the drawer from marking
        // that item as selected.
        if (rid == R.id.drawer_dow_my_rewards) {
            startActivity(new Intent(MainActivity.this, MyRewardsActivity.class));
            return false;
        } else {

            // Scan gets the app name rather than the item title, because the item title changes
            // between Authenticate and Scan.
            if (rid == R.id.drawer_scan) {
                setToolbarTitle(this.getString(R.string.app_name));
            } else {
                setToolbarTitle(item.getTitle().toString());
            }

            // The fragment swap is posted 230 ms later on the main-thread handler, so it runs
            // after the drawer has begun closing; the title above changes at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchFragmentByRid(rid);

                }
            }, 230);


        }

        return true;
    }


    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private Handler handler = new Handler();

    /**
     * NFC intents go only to an NFCReaderFragment already found under its tag, a tag that only
     * switchFragment assigns; intents without an action are dropped, and without that fragment the
     * intent is just logged.
     */
    @Override
    public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        Log.d("nfc", "MainActivity onNewIntent::" + intent.getAction());
        if (intent.getAction() == null) {
            Log.d("nfc", "intent null");
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(NFCReaderFragment.TAG) != null) {
            BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(NFCReaderFragment.TAG);
            if (fragment != null && fragment instanceof NFCReaderFragment) {
                NFCReaderFragment nfcFragment = (NFCReaderFragment) fm.findFragmentByTag(NFCReaderFragment.TAG);
                nfcFragment.onNewIntent(intent);
            }
        } else {
            Log.e("nfc", "MainActivity onNewIntent NFCReaderFragment is null");
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item reuses the drawer route, so the how-to-use item becomes checked and the
        // title is set there.
        if (item.getItemId() == R.id.toolbar_help) {
            this.switchFragmentByRid(R.id.drawer_how_to_use);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    private final BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate admits only ACTION_SYNC_DONE, so this check
            // normally passes.
            if (intent.getAction().equals(SyncIntentService.ACTION_SYNC_DONE)) {
                String noti = context.getResources().getString(R.string.scans_has_been_sync);
                // Only show the toast while the activity is in the foreground.
                if (isResumed && !TextUtils.isEmpty(noti)) {
                    MyToast.shortShow(context, R.string.scans_has_been_sync);
                }
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Enabling shows the up arrow and sends its taps to onNavigationClicked; disabling removes
     * that listener. syncState then redraws the icon.
     */
    @Override
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        if (enabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(this::onNavigationClicked);

        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(null);
        }
        drawerToggle.syncState();

    }

    /**
     * False locks the drawer closed and hides the hamburger so a fragment can keep the drawer
     * shut; true undoes both.
     */
    @Override
    public void setDrawerEnabled(boolean set) {
        if (!set) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
        drawerToggle.syncState();
    }

    @Override
    public void setSavedScanResult(DBHistoryRecordBean record) {
        this.savedScanResult = record;
    }


    /**
     * 0 means nothing has been shown yet; Android resource ids are nonzero, so the first
     * switchFragmentByRid call never matches it.
     */
    private int currentFragmentRid = 0;


    /**
     * Same as setToolbarTitle but takes a string resource; failures are printed and ignored.
     */
    public void setToolBarText(int resId) {

        try {
            TextView titleTV = toolbar.findViewById(R.id.toolbar_title);
            String title = this.getString(resId);
            titleTV.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks the item up on every call because the toolbar's menu may not contain it; when absent
     * the call does nothing.
     */
    public void showHelpIcon(boolean isShow) {

        helpMenuItem = toolbar.getMenu().findItem(R.id.toolbar_help);

        if (helpMenuItem != null) {
            try {
                helpMenuItem.setVisible(isShow);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only OK plays the success sound; every other SoundType plays the warning sound.
     */
    public void soundByType(@NonNull SoundType type) {
        switch (type) {
            case OK:
                soundManager.playSuccessSound();
                break;
            default:
                soundManager.playWarningSound();
        }

    }

    /**
     * First launch opens how-to-use, later launches open the scanner; this method does not itself
     * change the first-launch flag.
     */
    public void startFirstFragment() {
        try {
            if (SharedPreferencesHelper.isFirstLaunch(getApplicationContext())) {
                switchFragmentByRid(R.id.drawer_how_to_use);
                setToolbarTitle(this.getString(R.string.how_to_use));
            } else {
                switchFragmentByRid(R.id.drawer_scan);
                setToolbarTitle(this.getString(R.string.app_name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Lets fragments switch between the NFC reader and the camera; fromTag is only logged. A toTag
     * equal to NFCReaderFragment.TAG, ignoring case, opens the reader; any other opens a camera,
     * passing true when data equals "fromNativeScan", ignoring case, so data must not be null. The
     * camera is added without a tag and currentFragmentRid is not updated, which is why
     * switchFragmentByRid re-checks the container for the scan id.
     */
    public void switchFragment(String fromTag, String toTag, String data) {
        Log.d(TAG, "switchFragment:::from[" + fromTag + "] to [" + toTag + "] msg:" + data);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        if (toTag.equalsIgnoreCase(NFCReaderFragment.TAG)) {
            ft.replace(R.id.fragment_root, new NFCReaderFragment(), NFCReaderFragment.TAG).commit();
        } else {
            ft.replace(R.id.fragment_root, new CameraFragment(data.equalsIgnoreCase("fromNativeScan"))).commit();
        }
    }

    public void switchFragmentByRid(int rid) {
        // Example: tapping History twice commits only one transaction. Scan is replaced again when
        // another path (result, power saving, permission, NFC) has taken the camera's place.
        if (rid == currentFragmentRid && (rid != R.id.drawer_scan
                || getSupportFragmentManager().findFragmentById(R.id.fragment_root) instanceof CameraFragment)) return;  // not replace the same one
        // Recorded before the fragment is built, so a repeated request for the same id returns
        // early next time.
        currentFragmentRid = rid;
        // Keeps the drawer highlight right when the switch comes from elsewhere, such as the help
        // icon or first launch.
        navigationView.setCheckedItem(currentFragmentRid);
        final FragmentManager fm = getSupportFragmentManager();
        BaseFragment bf;
        String tag = "";
        // Scan always gets a fresh CameraFragment(false), while the other known ids reuse a
        // fragment found under their tag or create one.
        if (rid == R.id.drawer_scan) {
            tag = CameraFragment.TAG;
            bf = (new CameraFragment(false));
        } else if (rid == R.id.drawer_history) {
            tag = HistoryFragmentsContainer.TAG;
            bf = (HistoryFragmentsContainer) fm.findFragmentByTag(tag);
            if (bf == null) {
                Log.e("HistoryFragment", "fragment is null");
                bf = new HistoryFragmentsContainer();
            }
        } else if (rid == R.id.drawer_campatibility_check) {
            tag = CompatibilityCheckFragment.TAG;
            bf = (CompatibilityCheckFragment) fm.findFragmentByTag(tag);
            if (bf == null) {
                Log.e("WelcomeFragment", "fragment is null");
                bf = new CompatibilityCheckFragment();
            }
        } else if (rid == R.id.drawer_how_to_use) {
            // Sets its own title because the help-icon route reaches here without calling
            // setToolbarTitle.
            setToolBarText(R.string.how_to_use);
            tag = HowToUseFragment.TAG;
            bf = (HowToUseFragment) fm.findFragmentByTag(tag);
            if (bf == null) {
                Log.e("WelcomeFragment", "fragment is null");
                bf = new HowToUseFragment();
            }
        } else if (rid == R.id.drawer_about) {
            tag = AboutFragment.TAG;
            bf = (AboutFragment) fm.findFragmentByTag(tag);
            if (bf == null) {
                bf = new AboutFragment();
            }
        } else {
            // Unknown ids are handed to FlexFragments; the tag stays the empty string, and a null
            // result is only logged below.
            bf = FlexFragments.getFragmentById(getApplicationContext(), rid);
        }

        if (bf != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            // Replaced without addToBackStack, so the back stack count logged below is not raised
            // by this method.
            ft.replace(R.id.fragment_root, bf, tag);
            ft.commit();
            Log.d("MainActivity", "  fm.getBackStackEntryCount()::" + fm.getBackStackEntryCount());
        } else {
            Log.e("MainActivity", "bf fragment is null");
        }
    }
}
