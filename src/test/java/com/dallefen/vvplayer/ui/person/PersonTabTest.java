/*
 * Opens the person tab of MainActivity and checks its header and the screen each row opens.
 * openTab clears the intents recorded during startup, so each tapRow sees only what its own tap
 * started. A tap that only shows a toast returns null. The static idle helper is also used by
 * PlayListsTest.
 */
package com.dallefen.vvplayer.ui.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.dallefen.vvplayer.MainActivity;
import com.dallefen.vvplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonTabTest {

    static void idle() {
        // Drains the main looper so posted work, such as the tab switch and what a click triggers,
        // runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity openTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_person).performClick();
        idle();
        // Intents started while MainActivity was set up are cleared so they are not mistaken for a
        // row's intent.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    static String rightDesc(Activity a, int row) {
        // Each row is an included layout, so the right-hand description is looked up inside that
        // row's own view.
        return ((TextView) a.findViewById(row).findViewById(R.id.item_right_desc)).getText().toString();
    }

    /** Taps a row and returns the intent it started. */
    static Intent tapRow(Activity a, int row) {
        a.findViewById(row).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits for Glide's request on the view to finish; true when it completed without error. */
    private static boolean glideDone(View v) throws InterruptedException {
        // 200 rounds of idling and a 25 ms sleep give about five seconds; idling each round lets
        // Glide's main-thread callbacks run.
        for (int i = 0; i < 200; i++) {
            idle();
            Request r = (Request) v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            if (r != null && r.isComplete()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    @Test
    public void headerShowsUserAndRowsOpenTheirScreens() throws Exception {
        MainActivity main = openTab();
        // The header shows the user name admin, and the user row carries the administrator label.
        assertEquals("admin", ((TextView) main.findViewById(R.id.user_i)).getText().toString());
        assertEquals("管理员", rightDesc(main, R.id.user_info));
        ImageView back = main.findViewById(R.id.h_back);
        ImageView head = main.findViewById(R.id.h_head);
        assertTrue(glideDone(back));
        assertTrue(glideDone(head));
        // Only the background image is also checked for having a drawable set.
        assertNotNull(back.getDrawable());

        // The user row passes the user name as "person"; history and favorites pass
        // "PersonFragment" as "in", which those screens use to decide what they may return.
        Intent users = tapRow(main, R.id.user_info);
        assertEquals(PersonListActivity.class.getName(), users.getComponent().getClassName());
        assertEquals("admin", users.getSerializableExtra("person"));
        Intent history = tapRow(main, R.id.play_history);
        assertEquals(PlayHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("PersonFragment", history.getSerializableExtra("in"));
        Intent favorite = tapRow(main, R.id.favorite_record);
        assertEquals(PlayFavoriteActivity.class.getName(), favorite.getComponent().getClassName());
        assertEquals("PersonFragment", favorite.getSerializableExtra("in"));
        assertEquals(DownloadListActivity.class.getName(),
                tapRow(main, R.id.download_list).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(),
                tapRow(main, R.id.settings).getComponent().getClassName());

        // About starts nothing and shows the version 1.0 in a toast; the purchase-record row also
        // starts nothing and shows a coming-soon toast.
        assertEquals(null, tapRow(main, R.id.about));
        assertEquals("1.0", ShadowToast.getTextOfLatestToast());
        assertEquals(null, tapRow(main, R.id.buy_record));
        assertEquals("开发中，敬请期待！", ShadowToast.getTextOfLatestToast());
    }
}
