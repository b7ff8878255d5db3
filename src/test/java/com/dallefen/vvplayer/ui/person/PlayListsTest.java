/*
 * Checks PlayHistoryActivity and PlayFavoriteActivity over rows seeded in LitePal for two users.
 * It covers which rows are listed, what each play item starts, deleting one or all rows, the
 * toasts on an empty list, and what returning with a value hands back. Rows are listed newest
 * first and the first row starts checked, so with timestamps 300 and 100 LOCAL sits at position 0
 * and NET at 1. Rows with src_type 1 open the Net players with a "url" extra, and rows with
 * src_type 0 open the local players with a "path" extra.
 */
package com.dallefen.vvplayer.ui.person;

import static com.dallefen.vvplayer.ui.person.PersonTabTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbPlayFavorite;
import com.dallefen.vvplayer.db.DbPlayHistory;
import com.dallefen.vvplayer.ui.cloud.NetVR1PlayerActivity;
import com.dallefen.vvplayer.ui.cloud.NetVR2PlayerActivity;
import com.dallefen.vvplayer.ui.cloud.NetVideoPlayerActivity;
import com.dallefen.vvplayer.ui.local.VR1PlayerActivity;
import com.dallefen.vvplayer.ui.local.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayListsTest {

    private static final String NET = "http://127.0.0.1/a.m3u8";
    private static final String LOCAL = "/sdcard/b.mp4";

    @Before
    public void seed() {
        // Only rows whose userName matches this global name are listed; the guest rows are there
        // to be filtered out and to survive clear_all.
        GlobalConfig.getInstance().userName = "admin";
        history("admin", 1, NET, 100);
        history("admin", 0, LOCAL, 300);
        history("guest", 1, "http://127.0.0.1/other", 500);
        favorite("admin", 1, NET, 100);
        favorite("admin", 0, LOCAL, 300);
        favorite("guest", 1, "http://127.0.0.1/other", 500);
    }

    private static void history(String user, int type, String address, long time) {
        DbPlayHistory h = new DbPlayHistory();
        h.userName = user; h.src_type = type; h.play_address = address; h.timestamp = time;
        // play_position 3,725,000 ms is 3725 s, or 1 h 2 min 5 s, which the row shows as 01:02:05;
        // duration is two hours.
        h.play_position = 3725000; h.duration = 7200000;
        h.save();
    }

    private static void favorite(String user, int type, String address, long time) {
        DbPlayFavorite f = new DbPlayFavorite();
        f.userName = user; f.src_type = type; f.play_address = address; f.timestamp = time;
        f.save();
    }

    private static Intent from(String who) {
        // The "in" extra names the calling tab, and the activities use it to decide what
        // backward_with_value may return.
        return new Intent().putExtra("in", who);
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.play_records);
        // measure(0, 0) is an UNSPECIFIED spec of size 0; the fixed 1000 by 3000 layout after it
        // is what makes the RecyclerView bind holders for the rows.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    private static String address(Activity a, int position) {
        return ((TextView) list(a).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.play_address)).getText().toString();
    }

    private static Intent menu(Activity a, int id) {
        // Clicks the menu item, idles so posted work runs, and returns the next started intent, or
        // null when the action started nothing.
        shadowOf(a).clickMenuItem(id);
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertStarted(Intent i, Class<?> c, String key, String value) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        // getSerializableExtra also reads String extras, so one helper checks both "path" and
        // "url".
        assertEquals(value, i.getSerializableExtra(key));
    }

    @Test
    public void historyListsPlaysAndReturnsAddress() {
        PlayHistoryActivity a = Robolectric.buildActivity(PlayHistoryActivity.class, from("PlayUrlFragment")).setup().get();
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("地址：" + LOCAL, address(a, 0));
        // The newest row, LOCAL, starts checked, and its played position shows as
        // hours:minutes:seconds.
        assertTrue(((RadioButton) list(a).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.play_check)).isChecked());
        assertEquals("已播：01:02:05", ((TextView) list(a).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.play_position)).getText().toString());

        assertStarted(menu(a, R.id.play_video), VideoPlayerActivity.class, "path", LOCAL);
        assertStarted(menu(a, R.id.play_vr1), VR1PlayerActivity.class, "path", LOCAL);
        // the play-URL tab takes only network entries
        menu(a, R.id.backward_with_value);
        // With a local entry checked, returning to the play-URL tab shows a toast asking for a
        // network video and hands back an empty address.
        assertEquals("请选择网络视频！", ShadowToast.getTextOfLatestToast());
        assertEquals("", shadowOf(a).getResultIntent().getStringExtra("address"));

        // A new activity starts again from the default selection; clicking row 1 checks NET, which
        // then opens all three Net players with a "url" extra.
        a = Robolectric.buildActivity(PlayHistoryActivity.class, from("PlayUrlFragment")).setup().get();
        list(a).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertStarted(menu(a, R.id.play_video), NetVideoPlayerActivity.class, "url", NET);
        assertStarted(menu(a, R.id.play_vr1), NetVR1PlayerActivity.class, "url", NET);
        assertStarted(menu(a, R.id.play_vr2), NetVR2PlayerActivity.class, "url", NET);
        menu(a, R.id.backward_with_value);
        // Now the NET address is returned with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(NET, shadowOf(a).getResultIntent().getStringExtra("address"));
    }

    @Test
    public void historyDeleteOneClearAllAndEmptyToasts() {
        PlayHistoryActivity a = Robolectric.buildActivity(PlayHistoryActivity.class, from("PersonFragment")).setup().get();
        // From the person tab, delete_one removes the checked LOCAL row from the database and from
        // the list, leaving NET at position 0.
        menu(a, R.id.delete_one);
        assertNull(DataSupport.where("play_address=?", LOCAL).findFirst(DbPlayHistory.class));
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("地址：" + NET, address(a, 0));
        // clear_all empties the list and removes every admin history row but keeps the guest row,
        // so exactly one row remains in the table.
        menu(a, R.id.clear_all);
        assertEquals(0, list(a).getAdapter().getItemCount());
        assertEquals(0, DataSupport.where("userName=?", "admin").find(DbPlayHistory.class).size());
        assertEquals(1, DataSupport.findAll(DbPlayHistory.class).size());

        // On the empty list play_video starts nothing, and play, delete and clear each show their
        // own toast; returning gives an empty address.
        assertNull(menu(a, R.id.play_video));
        assertEquals("没有视频可以播放！", ShadowToast.getTextOfLatestToast());
        menu(a, R.id.delete_one);
        assertEquals("没有视频记录可以删除！", ShadowToast.getTextOfLatestToast());
        menu(a, R.id.clear_all);
        assertEquals("没有视频记录可以清除！", ShadowToast.getTextOfLatestToast());
        menu(a, R.id.backward_with_value);
        assertEquals("", shadowOf(a).getResultIntent().getStringExtra("address"));
    }

    @Test
    public void favoritesListPlayDeleteAndReturn() {
        PlayFavoriteActivity a = Robolectric.buildActivity(PlayFavoriteActivity.class, from("PersonFragment")).setup().get();
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("地址：" + LOCAL, address(a, 0));
        assertStarted(menu(a, R.id.play_video), VideoPlayerActivity.class, "path", LOCAL);
        // Checking row 1 selects NET, so play_vr2 starts the Net VR2 player with its url.
        list(a).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertStarted(menu(a, R.id.play_vr2), NetVR2PlayerActivity.class, "url", NET);

        // delete_one removes the checked NET favorite, and the remaining LOCAL row moves to
        // position 0.
        menu(a, R.id.delete_one);
        assertNull(DataSupport.where("play_address=?", NET).findFirst(DbPlayFavorite.class));
        assertEquals("地址：" + LOCAL, address(a, 0));
        // the person tab gets local entries too
        menu(a, R.id.backward_with_value);
        assertEquals(LOCAL, shadowOf(a).getResultIntent().getStringExtra("address"));

        // A new activity reloads LOCAL. The first clear_all removes every admin favorite, and the
        // second finds none and only shows a toast. play_vr1 then starts nothing.
        a = Robolectric.buildActivity(PlayFavoriteActivity.class, from("PersonFragment")).setup().get();
        menu(a, R.id.clear_all);
        assertEquals(0, DataSupport.where("userName=?", "admin").find(DbPlayFavorite.class).size());
        menu(a, R.id.clear_all);
        assertEquals("没有视频收藏可以清除！", ShadowToast.getTextOfLatestToast());
        assertNull(menu(a, R.id.play_vr1));
        assertEquals("没有视频可以播放！", ShadowToast.getTextOfLatestToast());
    }
}
