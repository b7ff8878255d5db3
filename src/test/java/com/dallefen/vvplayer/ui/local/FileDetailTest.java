/*
 * Tests the file detail screen, opened either from inside the app with an absolute path in "path"
 * (startInner) or by another app with a VIEW intent carrying a URI and a MIME type (startOuter).
 * make writes a zero-filled file of a given size under the shadow external storage and stamps it
 * with a fixed modification time, so the size and time texts can be predicted. text, background
 * and star read the shown views back. clickAndNext taps an open button and returns the started
 * class name joined by "|" to its "path" extra.
 */
package com.dallefen.vvplayer.ui.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbPlayFavorite;
import com.dallefen.vvplayer.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileDetailTest {
    /**
     * Stamped on every made file; the time text is compared with FileUtil.getTimeString of this
     * value, not a literal.
     */
    private static final long TIME = 1600000000000L;
    private FileDetailActivity activity;

    @Before
    public void setUp() throws Exception {
        GlobalConfig.getInstance().userName = "admin";
        // FileProvider keeps the storage roots of the first test that used it in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static File make(String name, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates folders such as Movies or Download first, since FileOutputStream cannot create
        // missing parents.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // Set after the stream is closed, so the write cannot replace this time.
        file.setLastModified(TIME);
        return file;
    }

    // 与LocalFragment.show_file相同：路径放在"path"中
    private void startInner(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDetailActivity.class);
        intent.putExtra("path", file.getAbsolutePath());
        activity = Robolectric.buildActivity(FileDetailActivity.class, intent).setup().get();
    }

    private void startOuter(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // An explicit class resolves the VIEW intent straight to this activity.
        intent.setClass(RuntimeEnvironment.getApplication(), FileDetailActivity.class);
        activity = Robolectric.buildActivity(FileDetailActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private int star() {
        return shadowOf(((ImageView) activity.findViewById(R.id.btn_favorite)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Expects a started activity; if none was started, next is null and this line throws.
     */
    private String clickAndNext(int id) {
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName() + "|" + next.getStringExtra("path");
    }

    @Test
    public void videoShowsDetailsAndOpensWithEachWay() throws IOException {
        // Upper-case suffix, yet the type text shows ".mp4(video/mp4)", so the suffix is
        // lower-cased.
        File file = make("Movies/Clip.MP4", 10);
        String path = file.getAbsolutePath();
        // Duration in ms: 3725000 ms is 3725 s, i.e. 1 h 2 min 5 s, shown as "01:02:05". The frame
        // at time 1 gives the thumbnail view a drawable.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        startInner(file);

        assertEquals(path, text(R.id.txt_path));
        assertEquals(".mp4(video/mp4)", text(R.id.txt_type));
        assertEquals("-rw", text(R.id.txt_attr));
        // 10 bytes shows as "10.0B"; the 2048-byte file below shows "2.0KB".
        assertEquals("10.0B", text(R.id.txt_size));
        assertEquals(FileUtil.getTimeString(TIME), text(R.id.txt_time));
        assertEquals("01:02:05", text(R.id.txt_video_duartion));
        assertNotNull(((ImageView) activity.findViewById(R.id.img_video_thumbnail)).getDrawable());
        int lightblue = activity.getResources().getColor(R.color.lightblue);
        int whitesmoke = activity.getResources().getColor(R.color.whitesmoke);
        // A video preselects the built-in player button in light blue and leaves the system-app
        // button whitesmoke.
        assertEquals(lightblue, background(R.id.btn_video_player));
        assertEquals(whitesmoke, background(R.id.btn_sys_app));

        // The system app gets a VIEW intent typed video/mp4, with a URI from the file provider and
        // read permission granted; that button then turns light blue.
        activity.findViewById(R.id.btn_sys_app).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("com.dallefen.vvplayer.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(lightblue, background(R.id.btn_sys_app));

        // Each player receives the file path, and the highlight follows the last tapped button.
        assertEquals(VideoPlayerActivity.class.getName() + "|" + path, clickAndNext(R.id.btn_video_player));
        assertEquals(VR1PlayerActivity.class.getName() + "|" + path, clickAndNext(R.id.btn_vr1_player));
        assertEquals(lightblue, background(R.id.btn_vr1_player));
        assertEquals(whitesmoke, background(R.id.btn_video_player));
        assertEquals(VR2PlayerActivity.class.getName() + "|" + path, clickAndNext(R.id.btn_vr2_player));
    }

    @Test
    public void starTogglesLocalFavorite() throws IOException {
        String path = make("a.txt", 1).getAbsolutePath();
        startInner(new File(path));
        assertEquals(R.drawable.ic_star_border_black_24dp, star());

        // One tap stores one favourite row: user admin, src_type 0 and play_address equal to the
        // path. The star turns filled.
        activity.findViewById(R.id.btn_favorite).performClick();
        List<DbPlayFavorite> rows = DataSupport.findAll(DbPlayFavorite.class);
        assertEquals(1, rows.size());
        assertEquals("admin", rows.get(0).userName);
        assertEquals(0, rows.get(0).src_type);
        assertEquals(path, rows.get(0).play_address);
        assertEquals(R.drawable.ic_star_black_24dp, star());

        // 再次打开页面时星标仍为已收藏；再点一次取消
        startInner(new File(path));
        assertEquals(R.drawable.ic_star_black_24dp, star());
        activity.findViewById(R.id.btn_favorite).performClick();
        assertEquals(0, DataSupport.findAll(DbPlayFavorite.class).size());
        assertEquals(R.drawable.ic_star_border_black_24dp, star());
    }

    @Test
    public void unknownSuffixStillShowsWithSystemApp() throws IOException {
        startInner(make("notes.xyz", 2048));
        assertEquals(".xyz(*/*)", text(R.id.txt_type));
        assertEquals("2.0KB", text(R.id.txt_size));
        assertEquals(activity.getResources().getColor(R.color.lightblue), background(R.id.btn_sys_app));
        activity.findViewById(R.id.btn_sys_app).performClick();
        assertEquals("*/*", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void openedByAnotherAppResolvesFileUriOrToasts() throws IOException {
        File file = make("Download/v.mp4", 5);
        startOuter(Uri.fromFile(file), "video/mp4");
        assertEquals("video/mp4", text(R.id.txt_type));
        assertEquals("-rw", text(R.id.txt_attr));
        assertEquals("5.0B", text(R.id.txt_size));
        assertEquals(FileUtil.getTimeString(TIME), text(R.id.txt_time));
        assertEquals(activity.getResources().getColor(R.color.lightblue), background(R.id.btn_video_player));
        assertEquals(VideoPlayerActivity.class.getName() + "|" + file.getAbsolutePath(),
                clickAndNext(R.id.btn_video_player));

        // A content URI from an unknown provider cannot be resolved. A toast appears, the raw URI
        // stands in the path text, and the favourite tap adds nothing and leaves the star
        // unchanged.
        startOuter(Uri.parse("content://com.example.none/video/7"), "video/mp4");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请返回！can't get path"));
        assertEquals("content://com.example.none/video/7", text(R.id.txt_path));
        activity.findViewById(R.id.btn_favorite).performClick();
        assertEquals(0, DataSupport.findAll(DbPlayFavorite.class).size());
        assertEquals(R.drawable.ic_star_border_black_24dp, star());
        // nothing to open: the open buttons say so instead of starting the system app or a player
        activity.findViewById(R.id.btn_sys_app).performClick();
        activity.findViewById(R.id.btn_video_player).performClick();
        // Neither tap starts an activity, and the latest toast equals the message exactly, without
        // the extra text the startsWith check above allows.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("请返回！can't get path", ShadowToast.getTextOfLatestToast());
    }
}
