/*
 * Starts MemoryStatusActivity with faked file-system statistics and checks the internal and
 * external storage figures it shows. Each figure appears once as a rounded MB string and once as
 * an exact, comma-grouped byte count. When external storage is not mounted, the external figures
 * are shown as zeros. Stats and storage state are set before start(), because the activity reads
 * them while it is being set up.
 */
package com.dallefen.vvplayer.ui.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.dallefen.vvplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MemoryStatusTest {

    private MemoryStatusActivity start() {
        // 与LocalFragment在根目录点返回时一样的启动方式
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoryStatusActivity.class);
        intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath());
        return Robolectric.buildActivity(MemoryStatusActivity.class, intent).setup().get();
    }

    private static String text(MemoryStatusActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsInnerAndOuterSizesBothWays() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 块大小4096字节
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1000, 300);
        // The arguments are total, free and available blocks, and the shown sizes use total and
        // available: internal total is 2000 × 4096 = 8,192,000 B and available is 300 × 4096 =
        // 1,228,800 B, while the free count appears nowhere.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 400);
        MemoryStatusActivity activity = start();

        assertEquals(Environment.getDataDirectory().getPath(), text(activity, R.id.inner_memory_status));
        // 8,192,000 / 1,048,576 = 7.8125, shown as 7.81MB; the outer figures show the rounding is
        // half-to-even, since 3.90625 goes up to 3.91 but the exact half 1.5625 stays at 1.56.
        assertEquals("7.81MB", text(activity, R.id.inner_memory_totalsize_text));
        assertEquals("8,192,000 B", text(activity, R.id.inner_memory_totalsize2_text));
        assertEquals("1.17MB", text(activity, R.id.inner_memory_availsize_text));
        assertEquals("1,228,800 B", text(activity, R.id.inner_memory_availsize2_text));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), text(activity, R.id.outer_memory_status));
        assertEquals("3.91MB", text(activity, R.id.outer_memory_totalsize_text));
        assertEquals("4,096,000 B", text(activity, R.id.outer_memory_totalsize2_text));
        assertEquals("1.56MB", text(activity, R.id.outer_memory_availsize_text));
        assertEquals("1,638,400 B", text(activity, R.id.outer_memory_availsize2_text));

        // The action-bar home item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outerUnavailableShowsZero() {
        // External stats are still registered here, so the zeros come from the removed state
        // alone, not from missing statistics.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 400);
        MemoryStatusActivity activity = start();

        // Both zero forms are checked: the MB line reads 0B with no space, the byte line reads 0
        // B.
        assertEquals("（不可用）", text(activity, R.id.outer_memory_status));
        assertEquals("0B", text(activity, R.id.outer_memory_totalsize_text));
        assertEquals("0 B", text(activity, R.id.outer_memory_totalsize2_text));
        assertEquals("0B", text(activity, R.id.outer_memory_availsize_text));
        assertEquals("0 B", text(activity, R.id.outer_memory_availsize2_text));
    }
}
