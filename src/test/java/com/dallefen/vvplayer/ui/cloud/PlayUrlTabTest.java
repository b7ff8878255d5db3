/*
 * Drives the play-address sub-tab of the cloud page inside a real MainActivity under Robolectric
 * and checks what each of its buttons does. The @Before step builds the activity, drains the main
 * looper, selects the third tab and keeps the PlayUrlFragment's view in root. tap and type act on
 * that view. The tests then read results from toasts, started intents, the clipboard, the LitePal
 * tables or the view tree. Tests that need a URL type one fixed loopback address first; the
 * refusal test leaves the field empty.
 */
package com.dallefen.vvplayer.ui.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.dallefen.vvplayer.MainActivity;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.data.GlobalSettings;
import com.dallefen.vvplayer.db.DbPlayFavorite;
import com.dallefen.vvplayer.db.DbVodDownload;
import com.dallefen.vvplayer.service.DownloadStatus;
import com.dallefen.vvplayer.ui.person.DownloadListActivity;
import com.dallefen.vvplayer.ui.person.PlayFavoriteActivity;
import com.dallefen.vvplayer.ui.person.PlayHistoryActivity;
import com.dm.sdk.ads.banner.CommonBannerAdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayUrlTabTest {
    /**
     * Typed into the URL field; stored rows and intent extras are compared against this exact
     * string.
     */
    private static final String URL = "http://127.0.0.1:9/v/a.m3u8";
    private MainActivity activity;
    private View root;

    @Before
    public void openUrlTab() {
        // Set before buildActivity so the activity's startup already sees this loopback address in
        // versionUrl.
        GlobalSettings.getInstance().versionUrl = "http://127.0.0.1:9/version.json";
        // setup() runs create, start, resume and visible in order; idle() then runs whatever those
        // steps posted to the paused main looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // 启动时的存储权限请求不算
        shadowOf(activity).clearNextStartedActivities();
        // The cloud fragment is taken as the nav host's primary navigation fragment, so this
        // relies on the cloud page being the current destination after startup.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment cloud = host.getChildFragmentManager().getPrimaryNavigationFragment();
        // 云端页的第三个子标签: 播放地址
        ((TabLayout) cloud.getView().findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        // If no PlayUrlFragment is among the children, root stays null and each test fails on its
        // first findViewById.
        for (Fragment page : cloud.getChildFragmentManager().getFragments()) {
            if (page instanceof PlayUrlFragment) {
                root = page.getView();
            }
        }
    }

    /**
     * Runs the tasks queued on the main looper, so work a click posts, including toasts, is done
     * before asserting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after the click so anything the handler posted has run by the time tap returns.
     */
    private void tap(int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private void type(String text) {
        ((EditText) root.findViewById(R.id.input_url)).setText(text);
    }

    @Test
    public void bannerSlotHoldsTheAdView() {
        // The banner frame's first child must be the ad view itself.
        assertTrue(((FrameLayout) root.findViewById(R.id.frame_bannerview)).getChildAt(0) instanceof CommonBannerAdView);
    }

    @Test
    public void emptyUrlIsRefusedByEveryAction() {
        // All five action buttons are tried with the field empty; the toast is reset first so the
        // previous button's toast cannot satisfy this check.
        for (int id : new int[]{R.id.download_url, R.id.favorite_url, R.id.play_url, R.id.VR1_url, R.id.VR2_url}) {
            ShadowToast.reset();
            tap(id);
            assertEquals("input url please.", ShadowToast.getTextOfLatestToast());
        }
        // After the five refusals no activity was started and neither table gained a row.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, DataSupport.findAll(DbVodDownload.class).size());
        assertEquals(0, DataSupport.findAll(DbPlayFavorite.class).size());
    }

    @Test
    public void downloadQueuesTheUrlOnceForTheCurrentUser() {
        type(URL);
        // The second tap must be refused as a duplicate: one row, owned by the current user and
        // waiting to download.
        tap(R.id.download_url);
        tap(R.id.download_url);
        assertEquals("已存在，不必重复添加！ " + URL, ShadowToast.getTextOfLatestToast());
        List<DbVodDownload> rows = DataSupport.findAll(DbVodDownload.class);
        assertEquals(1, rows.size());
        assertEquals(GlobalConfig.getInstance().userName, rows.get(0).userName);
        assertEquals(URL, rows.get(0).url);
        assertEquals(DownloadStatus.WAIT_DOWNLOAD.getCode(), rows.get(0).downloadStatus);
    }

    @Test
    public void favouriteAddsANetRowThenOnlyRefreshesItsTime() {
        type(URL);
        tap(R.id.favorite_url);
        DbPlayFavorite row = DataSupport.findFirst(DbPlayFavorite.class);
        assertEquals(GlobalConfig.getInstance().userName, row.userName);
        assertEquals(DbPlayFavorite.SRC_NET, row.src_type);
        // Forcing the time to 1 lets the timestamp > 1 check below prove that the second tap
        // rewrote the time of the same row.
        row.timestamp = 1;
        row.save();

        // Tapping again on the same URL updates rather than adds: still one row, and the toast
        // reports the update.
        tap(R.id.favorite_url);
        assertEquals("已更新收藏: " + URL, ShadowToast.getTextOfLatestToast());
        List<DbPlayFavorite> rows = DataSupport.findAll(DbPlayFavorite.class);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).timestamp > 1);
    }

    @Test
    public void playButtonsStartTheirPlayerWithTheUrl() {
        type(URL);
        // Each pair holds a button id and the player class it must start; both are stored as
        // Object, hence the casts below.
        Object[][] cases = {{R.id.play_url, NetVideoPlayerActivity.class},
                {R.id.VR1_url, NetVR1PlayerActivity.class}, {R.id.VR2_url, NetVR2PlayerActivity.class}};
        for (Object[] c : cases) {
            tap((Integer) c[0]);
            // getNextStartedActivity removes the intent from the shadow's queue, so each pass sees
            // only its own tap.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), started.getComponent().getClassName());
            assertEquals(URL, started.getSerializableExtra("url"));
        }
    }

    @Test
    public void listsOpenAndTheirReturnedAddressFillsFieldAndClipboard() {
        // Each pair holds a list button and the screen it must open for a result.
        Object[][] cases = {{R.id.download_list, DownloadListActivity.class},
                {R.id.favorite_list, PlayFavoriteActivity.class}, {R.id.play_list, PlayHistoryActivity.class}};
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        for (Object[] c : cases) {
            tap((Integer) c[0]);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(((Class<?>) c[1]).getName(), request.intent.getComponent().getClassName());
            // The "in" extra tells the list screen which page opened it.
            assertEquals("PlayUrlFragment", request.intent.getSerializableExtra("in"));

            String address = "http://127.0.0.1:9/" + ((Class<?>) c[1]).getSimpleName() + ".mp4";
            // Answers the request as the list screen would. The page must copy the returned
            // address into the input field and onto the clipboard.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("address", address));
            idle();
            assertEquals(address, ((EditText) root.findViewById(R.id.input_url)).getText().toString());
            assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }
}
