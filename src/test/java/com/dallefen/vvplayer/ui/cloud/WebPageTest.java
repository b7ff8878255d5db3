/*
 * Drives the web page tab of the cloud page: browsing a typed URL, collecting the URLs the page
 * requests, filtering them, and acting on a chosen one. open() starts MainActivity through
 * CloudTabTest, clears startup intents and keeps the tab's view. browse types a URL, makes the
 * shadow WebView run its page-load client callbacks and taps the browse button. request hands a
 * fake sub-resource request to the page's WebViewClient, which is how URLs reach the link list.
 * filter stores admin filters whose timestamps give their place in the chain, and row reads one
 * cell of the link list.
 */
package com.dallefen.vvplayer.ui.cloud;

import static com.dallefen.vvplayer.ui.cloud.CloudTabTest.idle;
import static com.dallefen.vvplayer.ui.cloud.CloudTabTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.MainActivity;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbVodDownload;
import com.dallefen.vvplayer.db.DbWebFavorite;
import com.dallefen.vvplayer.db.DbWebFilter;
import com.dallefen.vvplayer.db.DbWebHistory;
import com.dallefen.vvplayer.service.DownloadStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private static final String PAGE = "http://127.0.0.1/page";
    private MainActivity main;
    private View page;

    private void open() {
        main = CloudTabTest.startMain();
        // Drops activities started during startup, so later getNextStartedActivity calls see only
        // those a test causes.
        shadowOf(main).clearNextStartedActivities();
        page = CloudTabTest.selectTab(main, 1).getView();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private WebView browse(String url) {
        ((EditText) page.findViewById(R.id.input_page_url)).setText(url);
        WebView web = page.findViewById(R.id.web_page);
        // Set before the click, so the load that browse_now starts runs the client's page-load
        // callbacks.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        click(R.id.browse_now);
        return web;
    }

    private void request(WebView web, final String url) {
        // A GET that is not for the main frame, not a redirect, has no gesture and no headers;
        // idle then runs whatever the client posted to the main thread.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
        idle();
    }

    private RecyclerView urls() {
        return laidOut((RecyclerView) page.findViewById(R.id.link_url_list));
    }

    private String row(int pos, int id) {
        return ((TextView) urls().findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Every stored filter is admin's and enabled. The timestamp orders the chain, andOr sets how a
     * filter joins the result so far, and not inverts its match.
     */
    private static void filter(String f, long ts, boolean andOr, boolean not) {
        DbWebFilter one = new DbWebFilter();
        one.userName = "admin"; one.filter = f; one.timestamp = ts;
        one.enable = true; one.andOr = andOr; one.not = not;
        one.save();
    }

    @Test
    public void browseRecordsHistoryOncePerUrlPerUserAndEmptyInputIsRefused() {
        open();
        // Browsing with an empty field gives a toast and loads nothing into the WebView.
        click(R.id.browse_now);
        assertEquals("请先输入url，然后浏览... ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) page.findViewById(R.id.web_page)).getLastLoadedUrl());

        WebView web = browse(PAGE);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        DbWebHistory row = DataSupport.where("userName=?", "admin").findFirst(DbWebHistory.class);
        assertEquals(PAGE, row.url);
        // Forcing the time to 1 lets the check below prove that browsing the same URL again
        // updated this row and did not add one.
        row.timestamp = 1;
        row.save();

        browse(PAGE);
        List<DbWebHistory> rows = DataSupport.where("userName=?", "admin").find(DbWebHistory.class);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).timestamp > 1);

        // The same URL under another user adds a second row, so history is kept per user and URL.
        GlobalConfig.getInstance().userName = "guest";
        browse(PAGE);
        assertEquals(2, DataSupport.findAll(DbWebHistory.class).size());
    }

    @Test
    public void requestedUrlsPassingSystemFiltersAreListedWithTheFilterThatHit() {
        open();
        // Admin has eight filters after opening although the test stored none: the system filters.
        assertEquals(8, DataSupport.where("userName=?", "admin").find(DbWebFilter.class).size());
        WebView web = browse(PAGE);
        // Of five requests only two rows appear. The repeated m3u8 is listed once, x.png and c.f4v
        // are dropped, and the query string does not stop ".mp4" from matching.
        request(web, "http://127.0.0.1/v/a.m3u8");
        request(web, "http://127.0.0.1/v/a.m3u8");
        request(web, "http://127.0.0.1/x.png");
        request(web, "http://127.0.0.1/c.f4v");
        request(web, "http://127.0.0.1/b.mp4?k=1");
        assertEquals(2, urls().getAdapter().getItemCount());
        assertEquals("http://127.0.0.1/v/a.m3u8", row(0, R.id.page_url));
        assertEquals(".m3u8", row(0, R.id.page_filter));
        assertEquals("http://127.0.0.1/b.mp4?k=1", row(1, R.id.page_url));
        assertEquals(".mp4", row(1, R.id.page_filter));
    }

    @Test
    public void userFiltersChainLeftToRightNotInvertsAndEmptyListLetsNothingThrough() {
        // (".mp4" AND NOT "/ad/") OR "m3u8"
        filter(".mp4", 1, false, false);
        filter("/ad/", 2, true, true);
        filter("m3u8", 3, false, false);
        open();
        WebView web = browse(PAGE);
        // Trace: a.mp4 is ".mp4" true AND NOT "/ad/" true, so it is kept under ".mp4". ad/b.mp4 is
        // true AND NOT true, then OR "m3u8" false, so it is dropped. ad/c.m3u8 fails the first two
        // and is kept by "m3u8".
        request(web, "http://127.0.0.1/v/a.mp4");
        request(web, "http://127.0.0.1/ad/b.mp4");
        request(web, "http://127.0.0.1/ad/c.m3u8");
        assertEquals(2, urls().getAdapter().getItemCount());
        assertEquals(".mp4", row(0, R.id.page_filter));
        assertEquals("http://127.0.0.1/ad/c.m3u8", row(1, R.id.page_url));
        assertEquals("m3u8", row(1, R.id.page_filter));

        // All filters switched off on the filter screen: back on the page, no URL passes.
        for (DbWebFilter f : DataSupport.findAll(DbWebFilter.class)) {
            f.enable = false;
            f.save();
        }
        click(R.id.url_filters);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WebFilterActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(main).receiveResult(started, MainActivity.RESULT_OK, new Intent().putExtra("ret", "nothing"));
        request(web, "http://127.0.0.1/v/d.mp4");
        assertEquals(2, urls().getAdapter().getItemCount());

        // The tab opened again keeps them all off and seeds no system filters.
        open();
        // Reopening keeps the three disabled rows and seeds no system filters, so the new link
        // list stays empty.
        assertEquals(3, DataSupport.findAll(DbWebFilter.class).size());
        request(browse(PAGE), "http://127.0.0.1/v/d.mp4");
        assertEquals(0, urls().getAdapter().getItemCount());
    }

    @Test
    public void requestOnWebViewThreadIsListedOnMainThreadAndGlobFilterIsNoRegex() throws Exception {
        // "*.mp4" is no regex: it hits nothing, and the OR filter after it still applies
        filter("*.mp4", 1, false, false);
        filter(".m3u8", 2, false, false);
        open();
        WebView web = browse(PAGE);
        // Uses the String overload from a separate thread, as WebView does. Right after join the
        // list is still empty, because the row is added only when the main looper runs.
        Thread webViewThread = new Thread(() -> shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, "http://127.0.0.1/v/a.m3u8"));
        webViewThread.start();
        webViewThread.join();
        assertEquals(0, urls().getAdapter().getItemCount());
        idle();
        request(web, "http://127.0.0.1/v/b.mp4");
        // b.mp4 matches neither filter, since "*.mp4" is compared literally, and the data: URL is
        // not listed; the count stays at the one m3u8 row.
        request(web, "data:image/png;base64,AAAA");
        assertEquals(1, urls().getAdapter().getItemCount());
        assertEquals(".m3u8", row(0, R.id.page_filter));
    }

    @Test
    public void selectedUrlIsCopiedDownloadedOnceAndPlayed() {
        open();
        WebView web = browse(PAGE);
        String url = "http://127.0.0.1/v/a.m3u8";
        request(web, url);
        // Play with no row selected is refused with a toast.
        click(R.id.play_video);
        assertEquals("请先选择要播放的url。", ShadowToast.getTextOfLatestToast());

        // Clicking row 0 selects it and paints it light blue.
        urls().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        View item = urls().findViewHolderForAdapterPosition(0).itemView;
        assertEquals(main.getResources().getColor(R.color.lightblue), ((ColorDrawable) item.getBackground()).getColor());

        // Copy puts the selected URL on the clipboard.
        click(R.id.url_copy);
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Two downloads of the selected URL give one waiting row for admin, one row overall, and a
        // duplicate toast on the second tap.
        click(R.id.download_video);
        click(R.id.download_video);
        assertEquals("已存在，不必重复添加！ " + url, ShadowToast.getTextOfLatestToast());
        List<DbVodDownload> downloads = DataSupport.where("userName=? and downloadStatus=?", "admin",
                "" + DownloadStatus.WAIT_DOWNLOAD.getCode()).find(DbVodDownload.class);
        assertEquals(1, downloads.size());
        assertEquals(1, DataSupport.findAll(DbVodDownload.class).size());

        int[] buttons = {R.id.play_video, R.id.play_vr1, R.id.play_vr2};
        Class<?>[] players = {NetVideoPlayerActivity.class, NetVR1PlayerActivity.class, NetVR2PlayerActivity.class};
        // Each player button starts its player with the selected URL in the "url" extra.
        for (int i = 0; i < 3; i++) {
            click(buttons[i]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(players[i].getName(), intent.getComponent().getClassName());
            assertEquals(url, intent.getSerializableExtra("url"));
        }
    }

    @Test
    public void starTogglesTheTypedUrlsFavourite() {
        open();
        // Star with an empty field is refused with a toast.
        click(R.id.add_favroite);
        assertEquals("请先输入url，然后收藏...", ShadowToast.getTextOfLatestToast());

        ((EditText) page.findViewById(R.id.input_page_url)).setText(PAGE);
        // The first tap adds a favourite for admin and shows the filled star; the second tap
        // removes it and shows the border star. The star is identified by its drawable's source
        // resource id.
        click(R.id.add_favroite);
        ImageView star = page.findViewById(R.id.add_favroite);
        assertEquals(1, DataSupport.where("userName=? and url=?", "admin", PAGE).find(DbWebFavorite.class).size());
        assertEquals(R.drawable.ic_star_black_24dp, shadowOf(star.getDrawable()).getCreatedFromResId());

        click(R.id.add_favroite);
        assertEquals(0, DataSupport.findAll(DbWebFavorite.class).size());
        assertEquals(R.drawable.ic_star_border_black_24dp, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
