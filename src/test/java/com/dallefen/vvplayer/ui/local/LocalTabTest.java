/*
 * Drives the local-files tab of MainActivity under Robolectric against a small file tree written
 * into emulated external storage. It checks how entries are sorted and counted, how going down
 * into a folder and back up changes the path bar, and which activity a tap starts. It also checks
 * how a long-press selection feeds the delete menu item. The @Before method writes the tree before
 * the activity is built, so the first listing already sees it. Each click is followed by draining
 * the main looper so list refreshes run before the assertions read the shared listView.
 */
package com.dallefen.vvplayer.ui.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallefen.vvplayer.MainActivity;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalTabTest {
    private File root;
    private MainActivity activity;
    private ListView listView;

    /**
     * Creates any missing parent folders, then writes size zero bytes, so the listing has a known
     * length to show; a size of 0 gives an empty file such as the .nomedia marker.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Before
    public void openLocalTab() throws IOException {
        // Points the version URL at the local machine before MainActivity is built, so any request
        // sent to it during setup stays on this host.
        GlobalSettings.getInstance().versionUrl = "http://127.0.0.1:9/version.json";
        // Both storage permissions are granted before the activity exists, so the listing and the
        // deletes in the second test run with access already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = Environment.getExternalStorageDirectory();
        // Resulting tree: Movies holds a.mp4, a hidden .nomedia and sub/deep.ts; b is an empty
        // folder; .hidden is a hidden folder; Zeta.txt and alpha.mp4 sit at the root, alpha.mp4 at
        // 2048 bytes so its size is easy to predict.
        write(new File(root, "Movies/a.mp4"), 10);
        write(new File(root, "Movies/.nomedia"), 0);
        write(new File(root, "Movies/sub/deep.ts"), 3);
        new File(root, "b").mkdirs();
        new File(root, ".hidden").mkdirs();
        write(new File(root, "Zeta.txt"), 5);
        write(new File(root, "alpha.mp4"), 2048);

        // setup() runs create, start and resume; the idle after it lets startup work posted to the
        // main thread finish before the tab switch.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.navigation_local).performClick();
        idle();
        // The list is looked up only after the tab switch and the idle, once the fragment's views
        // are in place.
        listView = activity.findViewById(R.id.list_path);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String name(int position) {
        // Each adapter item is a map, and the shown entry name is stored under the "name" key.
        return (String) ((Map<?, ?>) listView.getAdapter().getItem(position)).get("name");
    }

    private TextView row(int position, int id) {
        // Binds a fresh row for the position with a null convertView, so the test reads what the
        // adapter produces regardless of what the ListView has laid out.
        return listView.getAdapter().getView(position, null, listView).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int position) {
        // Passes a freshly bound row with the position used as both position and ID, then idles so
        // the resulting folder change or activity start is processed.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        idle();
    }

    @Test
    public void browsesDirsFirstGoesInAndUpAndOpensDetails() {
        // 目录在前，按名字区分大小写排序；隐藏项不显示也不计数
        assertEquals(4, listView.getAdapter().getCount());
        // Zeta.txt comes before alpha.mp4 because uppercase Z (0x5A) sorts below lowercase a
        // (0x61); both folders still come before either file.
        assertEquals("Movies", name(0));
        assertEquals("b", name(1));
        assertEquals("Zeta.txt", name(2));
        assertEquals("alpha.mp4", name(3));
        // Movies counts 2 because its .nomedia is left out, so only a.mp4 and sub remain; the
        // empty b counts 0.
        assertEquals("2项", row(0, R.id.local_item_info).getText().toString());
        assertEquals("0项", row(1, R.id.local_item_info).getText().toString());
        // 2048 / 1024 = 2.0, so the info line starts with 2.0KB; only the prefix is checked.
        assertTrue(row(3, R.id.local_item_info).getText().toString().startsWith("2.0KB"));
        assertEquals("当前路径", text(R.id.nav_hint_top));
        assertEquals(root.getAbsolutePath(), text(R.id.now_path_bottom));
        assertEquals(R.drawable.ic_home_black_24dp, icon(R.id.nav_icon_top));

        // Opening Movies lists the sub folder before a.mp4, and .nomedia stays hidden here too.
        tap(0);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("sub", name(0));
        assertEquals("a.mp4", name(1));
        // Below the root both hints switch to the go-up label, the path moves to the top line and
        // the bottom icon becomes the backspace drawable.
        assertEquals("返回上一级", text(R.id.nav_hint_top));
        assertEquals("返回上一级", text(R.id.nav_hint_bottom));
        assertEquals(new File(root, "Movies").getAbsolutePath(), text(R.id.now_path_top));
        assertEquals(R.drawable.ic_keyboard_backspace_black_24dp, icon(R.id.nav_icon_bottom));

        // Tapping a file does not change folder; it starts FileDetailActivity with the file's
        // absolute path under "path".
        tap(1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(new File(root, "Movies/a.mp4").getAbsolutePath(), detail.getStringExtra("path"));

        activity.findViewById(R.id.nav_icon_bottom).performClick();
        idle();
        assertEquals(4, listView.getAdapter().getCount());
        assertEquals("当前路径", text(R.id.nav_hint_top));

        // 在根目录，返回控件打开存储空间详情
        activity.findViewById(R.id.nav_hint_top).performClick();
        Intent memory = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemoryStatusActivity.class.getName(), memory.getComponent().getClassName());
        assertEquals(root.getAbsolutePath(), memory.getStringExtra("path"));
    }

    @Test
    public void longPressThenDeleteRemovesFolderTreeOrFile() {
        // With nothing selected, delete only shows the press-and-hold hint toast and all four
        // entries stay.
        shadowOf(activity).clickMenuItem(R.id.delete_one);
        assertEquals("长按选中后，再点删除按钮。", ShadowToast.getTextOfLatestToast());
        assertEquals(4, listView.getAdapter().getCount());

        // The long-click listener is called directly with a null view, which is enough to mark
        // position 0 as selected.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        FilePathAdapter adapter = (FilePathAdapter) listView.getAdapter();
        assertEquals(0, adapter.getSelect());
        int lightblue = activity.getResources().getColor(R.color.lightblue);
        assertEquals(lightblue, ((ColorDrawable) adapter.getView(0, null, listView).getBackground()).getColor());
        assertFalse(lightblue == ((ColorDrawable) adapter.getView(1, null, listView).getBackground()).getColor());

        // Deleting removes Movies together with everything under it, refreshes the list to three
        // entries and resets the selection to -1.
        shadowOf(activity).clickMenuItem(R.id.delete_one);
        idle();
        assertFalse(new File(root, "Movies").exists());
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("b", name(0));
        assertEquals(-1, ((FilePathAdapter) listView.getAdapter()).getSelect());

        // After the refresh b is at 0, so position 1 is now Zeta.txt; once it is removed alpha.mp4
        // moves up to position 1.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, 1);
        shadowOf(activity).clickMenuItem(R.id.delete_one);
        idle();
        assertFalse(new File(root, "Zeta.txt").exists());
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("alpha.mp4", name(1));
    }
}
