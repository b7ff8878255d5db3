/*
 * Robolectric tests of MainActivity's first and repeated starts. They cover database seeding, the
 * loaded user, the start counter per app version, bottom navigation between three fragments, and
 * the storage permission request that must come before DownloadService starts. @Before points the
 * upgrade check at a dead local port so no dialog gets in the way. Each start builds the activity
 * fully and drains the main looper so that posted work is done before the asserts.
 */
package com.dallefen.vvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.data.GlobalSettings;
import com.dallefen.vvplayer.db.DbBasicConfig;
import com.dallefen.vvplayer.db.DbStartCounter;
import com.dallefen.vvplayer.db.DbUserInfo;
import com.dallefen.vvplayer.service.DownloadService;
import com.dallefen.vvplayer.ui.cloud.CloudFragment;
import com.dallefen.vvplayer.ui.local.LocalFragment;
import com.dallefen.vvplayer.ui.person.PersonFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void noUpgradeServer() {
        // Nothing listens here, so the upgrade check fails at once and shows nothing.
        GlobalSettings.getInstance().versionUrl = "http://127.0.0.1:9/version.json";
    }

    private MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible. The idle afterwards runs
        // anything the activity posted to the main thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Fragment shownFragment(MainActivity activity) {
        // The tab's fragment lives in the nav host's child manager, where the current destination
        // is the primary navigation fragment.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void firstStartSeedsTablesLoadsUserAndShowsThreeTabs() {
        MainActivity activity = start();

        // The first start is expected to seed one basic config naming admin and three user rows,
        // and to load admin into GlobalConfig.
        assertEquals("admin", DataSupport.findFirst(DbBasicConfig.class).userName);
        List<DbUserInfo> users = DataSupport.findAll(DbUserInfo.class);
        assertEquals(3, users.size());
        assertEquals("admin", GlobalConfig.getInstance().userName);
        assertEquals("admin", GlobalConfig.getInstance().userInfo.userName);
        // The counter row for the current version starts at 1.
        assertEquals(1, DataSupport.findFirst(DbStartCounter.class).count);

        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        assertEquals(3, navView.getMenu().size());
        // The cloud tab is the start destination. Each click must be followed by idle, or the
        // fragment transaction has not run yet.
        assertTrue(shownFragment(activity) instanceof CloudFragment);
        activity.findViewById(R.id.navigation_local).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof LocalFragment);
        activity.findViewById(R.id.navigation_person).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof PersonFragment);
    }

    @Test
    public void startCountGrowsPerStartAndRestartsWithNewVersion() {
        start();
        start();
        // Two starts of the same version raise the count to 2.
        assertEquals(2, DataSupport.findFirst(DbStartCounter.class).count);
        // Seeding happens on the first start only: the second start adds no users.
        assertEquals(3, DataSupport.findAll(DbUserInfo.class).size());

        // Changing versionName to 2.0 simulates an upgrade. The next start must reset the counter
        // to 1 under the new version and keep a single counter row rather than add a second one.
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).versionName = "2.0";
        start();
        DbStartCounter counter = DataSupport.findFirst(DbStartCounter.class);
        assertEquals(1, counter.count);
        assertEquals("2.0", counter.version);
        assertEquals(1, DataSupport.findAll(DbStartCounter.class).size());
    }

    @Test
    public void asksForStorageAndStartsDownloadServiceOnceGranted() {
        MainActivity activity = start();
        // The start asks for exactly two permissions, and without a grant no service is started.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 2);
        assertNull(shadowOf(activity).getNextStartedService());

        // The shadow grant, together with the GRANTED results passed to
        // onRequestPermissionsResult, stands in for the user accepting the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
    }
}
