/*
 * Robolectric test that the cloud tab's TabLayout shows three titled sub-tabs, and that selecting
 * each one shows its page fragment with a view. Static helpers start MainActivity with the upgrade
 * check pointed at a closed local port, select a sub-tab, and give a RecyclerView a fixed layout.
 */
package com.dallefen.vvplayer.ui.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.MainActivity;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalSettings;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudTabTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startMain() {
        // Nothing listens on this port, so no upgrade dialog appears.
        GlobalSettings.getInstance().versionUrl = "http://127.0.0.1:9/version.json";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Selects sub-tab i of the cloud tab and returns the page fragment shown there. */
    static Fragment selectTab(MainActivity activity, int i) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment cloud = host.getChildFragmentManager().getPrimaryNavigationFragment();
        TabLayout tabs = cloud.getView().findViewById(R.id.tabs);
        tabs.getTabAt(i).select();
        idle();
        // The tag follows the android:switcher:<pager id>:<position> form that
        // FragmentPagerAdapter gives its pages.
        return cloud.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i);
    }

    static RecyclerView laidOut(RecyclerView rv) {
        // measure(0, 0) passes UNSPECIFIED specs, and layout gives a fixed 1000x3000 box, so
        // children get bound without a real window.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    @Test
    public void threeSubTabsFromViewModelOpenTheirPages() {
        MainActivity activity = startMain();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        String[] titles = {"首页", "视频网页", "播放地址"};
        Class<?>[] pages = {IndexPageFragment.class, WebPageFragment.class, PlayUrlFragment.class};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            Fragment page = selectTab(activity, i);
            assertTrue(pages[i].isInstance(page));
            assertNotNull(page.getView());
        }
        // Returning to tab 0 checks that the index page kept its title after the other pages were
        // shown.
        Fragment index = selectTab(activity, 0);
        assertEquals("首页", ((TextView) index.getView().findViewById(R.id.index_title)).getText().toString());
    }
}
