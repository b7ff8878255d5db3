/*
 * Checks the web history and web favourite list screens through one shared routine. Each test
 * calls it with its screen, its opening button, its table and a Seeder that writes rows into that
 * table. checkList seeds three admin rows and one guest row, then opens the screen from the web
 * page tab of a started MainActivity. From there it walks selection, return with a value, delete,
 * clear-all and delete on an empty list. The word argument only builds the expected failure toast.
 */
package com.dallefen.vvplayer.ui.cloud;

import static com.dallefen.vvplayer.ui.cloud.CloudTabTest.idle;
import static com.dallefen.vvplayer.ui.cloud.CloudTabTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.MainActivity;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.db.DbWebFavorite;
import com.dallefen.vvplayer.db.DbWebHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebListsTest {

    /**
     * Seeded with timestamps 100, 300 and 200, so the newest-first order is U2, U3, U1.
     */
    private static final String U1 = "http://127.0.0.1/1", U2 = "http://127.0.0.1/2", U3 = "http://127.0.0.1/3";

    /**
     * Lets one checklist fill either table; each test passes an anonymous class that saves a row
     * of its own type.
     */
    private interface Seeder {
        void row(String user, String url, long ts);
    }

    /**
     * Read through laidOut so holders exist for the positions the helpers ask for.
     */
    private static RecyclerView list(Activity a) {
        return laidOut((RecyclerView) a.findViewById(R.id.play_records));
    }

    private static String url(Activity a, int pos) {
        return ((TextView) list(a).findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.play_address)).getText().toString();
    }

    private static boolean checked(Activity a, int pos) {
        return ((RadioButton) list(a).findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.play_check)).isChecked();
    }

    /**
     * Clicks the whole row item; this is how the radio check moves between rows.
     */
    private static void tap(Activity a, int pos) {
        list(a).findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    /** Runs every job of one list screen: opened from the page tab by the given button. */
    private void checkList(Class<? extends Activity> screen, int button, Class<?> table, Seeder seeder, String word) {
        seeder.row("admin", U1, 100);
        seeder.row("admin", U2, 300);
        seeder.row("admin", U3, 200);
        seeder.row("guest", "http://127.0.0.1/g", 500);
        MainActivity main = CloudTabTest.startMain();
        // Tab 1 is the web page tab. The same request intent is reused below both to build the
        // list screen and to deliver its result.
        android.view.View page = CloudTabTest.selectTab(main, 1).getView();
        page.findViewById(button).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), request.getComponent().getClassName());

        Activity a = Robolectric.buildActivity(screen, request).setup().get();
        // Three rows, since the guest row is left out. They are ordered newest first with the
        // "地址：" prefix, and the first row starts checked.
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertEquals("地址：" + U2, url(a, 0));
        assertEquals("地址：" + U3, url(a, 1));
        assertEquals("地址：" + U1, url(a, 2));
        assertTrue(checked(a, 0));

        // Tapping row 2 moves the single check from row 0 to row 2.
        tap(a, 2);
        assertTrue(checked(a, 2) && !checked(a, 0));
        // The return item finishes with the checked row's bare address, U1, in "address". Fed back
        // to main, it fills the page's URL field.
        menu(a, R.id.backward_with_value);
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(U1, result.getStringExtra("address"));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        idle();
        assertEquals(U1, ((EditText) page.findViewById(R.id.input_page_url)).getText().toString());

        // Deleting the checked last row moves the check to the new last row.
        a = Robolectric.buildActivity(screen, request).setup().get();
        tap(a, 2);
        // Deleting the checked last row, U1, leaves two rows, moves the check to row 1 and removes
        // U1 from the table.
        menu(a, R.id.delete_one);
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertTrue(checked(a, 1));
        assertEquals(0, DataSupport.where("url=?", U1).find(table).size());

        // Clear-all removes only admin's rows, so the guest row is the one row left in the table.
        menu(a, R.id.clear_all);
        assertEquals(0, list(a).getAdapter().getItemCount());
        assertEquals(0, DataSupport.where("userName=?", "admin").find(table).size());
        assertEquals(1, DataSupport.findAll(table).size());
        // Delete on an empty list fails with a toast naming the list, e.g. "delete web history
        // failed!".
        menu(a, R.id.delete_one);
        assertEquals("delete web " + word + " failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webHistoryListsSelectsReturnsDeletesAndClears() {
        // Writes DbWebHistory rows; "history" completes the expected failure toast.
        checkList(WebHistoryActivity.class, R.id.browse_list, DbWebHistory.class, new Seeder() {
            public void row(String user, String url, long ts) {
                DbWebHistory h = new DbWebHistory();
                h.userName = user; h.url = url; h.timestamp = ts;
                h.save();
            }
        }, "history");
    }

    @Test
    public void webFavouritesListSelectsReturnsDeletesAndClears() {
        // Writes DbWebFavorite rows; "favorite" completes the expected failure toast.
        checkList(WebFavoriteActivity.class, R.id.favorite_list, DbWebFavorite.class, new Seeder() {
            public void row(String user, String url, long ts) {
                DbWebFavorite f = new DbWebFavorite();
                f.userName = user; f.url = url; f.timestamp = ts;
                f.save();
            }
        }, "favorite");
    }
}
