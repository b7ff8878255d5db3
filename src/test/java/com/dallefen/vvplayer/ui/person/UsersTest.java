/*
 * Drives the user list, add and edit screens under Robolectric, carrying each started intent and
 * its result between screens by hand. The user rows and the stored config row are read back
 * through LitePal's DataSupport, and the in-memory choice through GlobalConfig. The tests start
 * from three users, admin, guest and test, with admin first and checked. The tab helpers and
 * idle() come from PersonTabTest.
 */
package com.dallefen.vvplayer.ui.person;

import static com.dallefen.vvplayer.ui.person.PersonTabTest.idle;
import static com.dallefen.vvplayer.ui.person.PersonTabTest.openTab;
import static com.dallefen.vvplayer.ui.person.PersonTabTest.rightDesc;
import static com.dallefen.vvplayer.ui.person.PersonTabTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbBasicConfig;
import com.dallefen.vvplayer.db.DbUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * Measures and lays out the list on every call so that view holders exist for the adapter
     * positions asked for. Without a layout pass, findViewHolderForAdapterPosition finds no
     * holder. The 1000x3000 box is tall enough for every row the tests reach, up to position 3.
     */
    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.person_list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    /**
     * Clicks the whole row, then calls the shared idle() helper before anything is asserted.
     */
    private static void tap(Activity a, int position) {
        list(a).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Reads the row's radio button, which shows whether that row is the current user.
     */
    private static boolean checked(Activity a, int position) {
        return ((RadioButton) list(a).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.person_check)).isChecked();
    }

    private static String text(Activity a, int position, int id) {
        return ((TextView) list(a).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(id)).getText().toString();
    }

    /**
     * clickMenuItem dispatches the options-item selection the way a toolbar tap would.
     * android.R.id.home stands for the Up arrow.
     */
    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    /**
     * setText only changes the field. Nothing is stored until the screen's confirm button is
     * clicked.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void switchUserIsSavedAndShownOnTab() {
        // tapRow returns the intent the tab started. The same intent is used to build the list
        // screen and later to hand its result back to the tab.
        MainActivity main = openTab();
        Intent request = tapRow(main, R.id.user_info);
        PersonListActivity people = Robolectric.buildActivity(PersonListActivity.class, request).setup().get();
        // Three users at the start, with the first row checked as the current user.
        assertEquals(3, list(people).getAdapter().getItemCount());
        assertTrue(checked(people, 0));
        assertFalse(checked(people, 1));

        // A tap commits the switch at once. Both GlobalConfig and the stored DbBasicConfig row
        // already read guest before the screen is left.
        tap(people, 1);
        assertTrue(checked(people, 1));
        assertFalse(checked(people, 0));
        assertEquals("guest", GlobalConfig.getInstance().userName);
        assertEquals("guest", DataSupport.findFirst(DbBasicConfig.class).userName);

        // Up finishes with RESULT_OK. The result is passed to the main screen with receiveResult
        // because Robolectric does not deliver it between separately built activities.
        menu(people, android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(people).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(people).getResultIntent());
        idle();
        assertEquals("guest", ((TextView) main.findViewById(R.id.user_i)).getText().toString());
        // The row's right-hand description also follows the chosen user.
        assertEquals("访客", rightDesc(main, R.id.user_info));

        // left by the Back key, the switch is shown all the same
        request = tapRow(main, R.id.user_info);
        people = Robolectric.buildActivity(PersonListActivity.class, request).setup().get();
        // Position 2 is the user named test, as the last assertion shows.
        tap(people, 2);
        people.onBackPressed();
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        // The cancelled result carries no data, so the tab's new text cannot come from the result
        // intent.
        assertEquals("test", ((TextView) main.findViewById(R.id.user_i)).getText().toString());
    }

    @Test
    public void addAndEditUser() {
        // MainActivity is set up and its reference dropped. The list screen is then started with
        // no intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        PersonListActivity people = Robolectric.buildActivity(PersonListActivity.class).setup().get();

        menu(people, R.id.add_person);
        // The add menu item starts PersonAddActivity. Its intent is taken from the shadow and used
        // both to build the add screen and to return its result.
        Intent addRequest = shadowOf(people).getNextStartedActivity();
        PersonAddActivity add = Robolectric.buildActivity(PersonAddActivity.class, addRequest).setup().get();
        // The user name is checked in order: a blank name is rejected first, then a name already
        // taken. A rejected confirm leaves the screen open.
        add.findViewById(R.id.button_person_confirm).performClick();
        assertEquals("alert! user name is blank.", ShadowToast.getTextOfLatestToast());
        type(add, R.id.edit_user_name, "guest");
        add.findViewById(R.id.button_person_confirm).performClick();
        assertEquals("alert! user name existed.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        type(add, R.id.edit_user_name, "neo");
        type(add, R.id.edit_nick_name, "Neo");
        type(add, R.id.edit_phone, "123");
        // A valid confirm writes the row at once. The list shows the new row only after
        // receiveResult hands back the result.
        add.findViewById(R.id.button_person_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        DbUserInfo neo = DataSupport.where("userName=?", "neo").findFirst(DbUserInfo.class);
        assertEquals("Neo", neo.nickName);
        assertEquals("123", neo.phone);
        shadowOf(people).receiveResult(addRequest, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals(4, list(people).getAdapter().getItemCount());
        // The new user lands at position 3, after the three starting rows.
        assertEquals("账号：neo", text(people, 3, R.id.person_username));

        // home leaves without a result
        PersonAddActivity cancel = Robolectric.buildActivity(PersonAddActivity.class, addRequest).setup().get();
        // A fresh add screen built from the same intent and left by Up finishes with
        // RESULT_CANCELED and adds no row.
        menu(cancel, android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertTrue(cancel.isFinishing());

        // Edit opens the checked user, admin at position 0, with its name fields already filled
        // in.
        menu(people, R.id.edit_person);
        Intent editRequest = shadowOf(people).getNextStartedActivity();
        PersonEditActivity edit = Robolectric.buildActivity(PersonEditActivity.class, editRequest).setup().get();
        assertEquals("admin", ((EditText) edit.findViewById(R.id.edit_user_name)).getText().toString());
        assertEquals("管理员", ((EditText) edit.findViewById(R.id.edit_nick_name)).getText().toString());
        type(edit, R.id.edit_nick_name, "Boss");
        type(edit, R.id.edit_person_memo, "edited");
        edit.findViewById(R.id.button_person_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The edit updates admin in place, so there are still four rows, not five.
        List<DbUserInfo> all = DataSupport.findAll(DbUserInfo.class);
        assertEquals(4, all.size());
        DbUserInfo admin = DataSupport.where("userName=?", "admin").findFirst(DbUserInfo.class);
        assertEquals("Boss", admin.nickName);
        assertEquals("edited", admin.memo);
        shadowOf(people).receiveResult(editRequest, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("昵称：Boss", text(people, 0, R.id.person_nickname));
        // Editing admin leaves it as the checked row.
        assertTrue(checked(people, 0));
    }

    @Test
    public void deleteChecksNextAndKeepsLastUser() {
        // Same start as addAndEditUser: three users with admin checked.
        Robolectric.buildActivity(MainActivity.class).setup();
        PersonListActivity people = Robolectric.buildActivity(PersonListActivity.class).setup().get();

        // Delete removes the checked row, admin. Guest moves up to position 0, becomes checked and
        // is stored as the current user.
        menu(people, R.id.delete_person);
        assertNull(DataSupport.where("userName=?", "admin").findFirst(DbUserInfo.class));
        assertEquals(2, list(people).getAdapter().getItemCount());
        assertTrue(checked(people, 0));
        assertEquals("账号：guest", text(people, 0, R.id.person_username));
        assertEquals("guest", DataSupport.findFirst(DbBasicConfig.class).userName);

        // deleting the last row checks the new last row
        tap(people, 1);
        // With rows guest and test and test checked at position 1, deleting the last row checks
        // the row before it. That leaves guest alone and current.
        menu(people, R.id.delete_person);
        assertEquals(1, DataSupport.findAll(DbUserInfo.class).size());
        assertTrue(checked(people, 0));
        assertEquals("guest", GlobalConfig.getInstance().userName);

        // With one user left, delete is refused with a toast. Both the table and the list stay at
        // one row.
        menu(people, R.id.delete_person);
        assertEquals("delete person failed! one person must be keep. ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DataSupport.findAll(DbUserInfo.class).size());
        assertEquals(1, list(people).getAdapter().getItemCount());
    }
}
