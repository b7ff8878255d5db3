/*
 * Covers the web-filter screen, which lists, switches, adds and deletes DbWebFilter rows of the
 * current user. The @Before step makes "admin" the user and stores two of his filters plus one
 * belonging to another user, each with its own timestamp so list order can be checked. open()
 * starts WebFilterActivity with "in" set to "WebPageFragment". row, text and count read the
 * laid-out RecyclerView. stored reads admin's row back from the database, so tests can tell when
 * switch flips are written.
 */
package com.dallefen.vvplayer.ui.cloud;

import static com.dallefen.vvplayer.ui.cloud.CloudTabTest.idle;
import static com.dallefen.vvplayer.ui.cloud.CloudTabTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbWebFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UrlFilterTest {

    @Before
    public void seed() {
        // "b" is newer than "a", so an oldest-first list shows "a" at position 0; the guest's "g"
        // must not appear.
        GlobalConfig.getInstance().userName = "admin";
        filter("admin", "b", 200);
        filter("admin", "a", 100);
        filter("guest", "g", 50);
    }

    private static void filter(String user, String f, long ts) {
        DbWebFilter one = new DbWebFilter();
        one.userName = user; one.filter = f; one.timestamp = ts; one.enable = true;
        one.save();
    }

    private static Activity open() {
        return Robolectric.buildActivity(WebFilterActivity.class,
                new Intent().putExtra("in", "WebPageFragment")).setup().get();
    }

    private static View row(Activity a, int pos) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, which
        // would throw here.
        return laidOut((RecyclerView) a.findViewById(R.id.play_records)).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(Activity a, int pos) {
        return ((TextView) row(a, pos).findViewById(R.id.filter_string)).getText().toString();
    }

    private static int count(Activity a) {
        return laidOut((RecyclerView) a.findViewById(R.id.play_records)).getAdapter().getItemCount();
    }

    private static DbWebFilter stored(String f) {
        // Matches only admin's rows, so the guest's filter is never returned.
        return DataSupport.where("userName=? and filter=?", "admin", f).findFirst(DbWebFilter.class);
    }

    @Test
    public void listsOldestFirstAndSavesSwitchesWhenLeavingByHomeOrBack() {
        Activity a = open();
        assertEquals(2, count(a));
        assertEquals("a", text(a, 0));
        assertEquals("b", text(a, 1));

        // Disables "a" and turns on andOr and not for "b". The stored "a" is still enabled right
        // after, so flips stay in the screen until it is left.
        row(a, 0).findViewById(R.id.filter_enable).performClick();
        row(a, 1).findViewById(R.id.switch_and_or).performClick();
        row(a, 1).findViewById(R.id.switch_not).performClick();
        assertTrue(stored("a").enable);
        // Leaving by the home (up) item finishes the screen, and only then are the flips written.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
        assertFalse(stored("a").enable);
        assertTrue(stored("b").andOr && stored("b").not && stored("b").enable);

        // the Back key leaves the same way
        Activity again = open();
        // Turns "a" back on and leaves by Back. The result is OK and the stored "a" is enabled
        // again.
        row(again, 0).findViewById(R.id.filter_enable).performClick();
        again.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(stored("a").enable);

        // A user without filters gets the system filters. Flips survive a redraw that recycles
        // the rows' holders, and only the flipped filter is saved with them.
        GlobalConfig.getInstance().userName = "nobody";
        // "nobody" has no stored filters, so the list shows the eight system filters.
        Activity sys = open();
        assertEquals(8, count(sys));
        String first = text(sys, 0);
        // Flips both switches on the first system filter, then long-presses row 7 to force the
        // redraw; row 0's not switch must still read checked.
        row(sys, 0).findViewById(R.id.switch_and_or).performClick();
        row(sys, 0).findViewById(R.id.switch_not).performClick();
        row(sys, 7).performLongClick();
        assertTrue(((CompoundButton) row(sys, 0).findViewById(R.id.switch_not)).isChecked());
        shadowOf(sys).clickMenuItem(android.R.id.home);
        // Each of nobody's saved filters has andOr && not true exactly when it is the one flipped;
        // the filter text serves as the failure message.
        for (DbWebFilter f : DataSupport.where("userName=?", "nobody").find(DbWebFilter.class))
            assertEquals(f.filter, f.filter.equals(first), f.andOr && f.not);
    }

    @Test
    public void addRefusesBlankAndDuplicateAndSavesANewFilterIntoTheList() {
        Activity a = open();
        // a flip made before adding survives the reload that follows
        row(a, 0).findViewById(R.id.switch_not).performClick();
        shadowOf(a).clickMenuItem(R.id.add_one);
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(FilterAddActivity.class.getName(), request.getComponent().getClassName());
        // Builds the add screen from the exact intent the filter screen started.
        Activity add = Robolectric.buildActivity(FilterAddActivity.class, request).setup().get();
        View button = add.findViewById(R.id.button_add_filter);

        // Three attempts: blank text is refused, "a" is refused as existing, then ".flv" with a
        // memo and not switched on is saved.
        button.performClick();
        assertEquals("alert! filter is blank.", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edit_filter)).setText("a");
        button.performClick();
        assertEquals("alert! filter existed.", ShadowToast.getTextOfLatestToast());
        // A refused add leaves the add screen open.
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.edit_filter)).setText(".flv");
        ((EditText) add.findViewById(R.id.edit_memo)).setText("FLV");
        add.findViewById(R.id.switch_not).performClick();
        button.performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        DbWebFilter saved = stored(".flv");
        assertEquals("FLV", saved.memo);
        // Only switch_not was clicked, so the new filter is enabled with not on and andOr off.
        assertTrue(saved.enable && saved.not && !saved.andOr);

        // Returns the add screen's own result intent. The reloaded list has three rows, with the
        // new, newest filter last.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
        assertEquals(3, count(a));
        assertEquals(".flv", text(a, 2));
        assertTrue(stored("a").not);
    }

    @Test
    public void deleteNeedsALongPressedRow() {
        Activity a = open();
        // With no long-pressed row, delete refuses with a toast and the list keeps both rows.
        shadowOf(a).clickMenuItem(R.id.delete_one);
        assertEquals("please choose one filter!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(a));

        // Long-pressing row 1 ("b") selects it and paints it light blue. Delete then removes that
        // one row from both the list and the table.
        row(a, 1).performLongClick();
        idle();
        assertEquals(a.getResources().getColor(R.color.lightblue), ((ColorDrawable) row(a, 1).getBackground()).getColor());
        shadowOf(a).clickMenuItem(R.id.delete_one);
        assertEquals("delete web filter ret=1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(a));
        assertEquals("a", text(a, 0));
        assertEquals(null, stored("b"));
    }
}
