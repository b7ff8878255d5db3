/*
 * Opens the settings screen under Robolectric and checks that its three edit fields show the
 * values held by the GlobalSettings singleton, then that the confirm button raises only a fixed
 * toast.
 */
package com.dallefen.vvplayer.ui.person;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsSettingsAndConfirmSaysNotSaved() {
        // setup() takes the activity through create, start and resume, so the fields are filled
        // before they are read.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        GlobalSettings s = GlobalSettings.getInstance();
        // The download count is a number, so it is joined to an empty string to compare as text
        // with the field's contents.
        assertEquals("" + s.concurrentDownloadNum,
                ((EditText) a.findViewById(R.id.edit_cocurrent_download_num)).getText().toString());
        assertEquals(s.downloadPath, ((EditText) a.findViewById(R.id.edit_download_path)).getText().toString());
        assertEquals(s.crashLogPath, ((EditText) a.findViewById(R.id.edit_crash_log_path)).getText().toString());
        // The toast is compared word for word, so any change to the message string fails this
        // test.
        a.findViewById(R.id.button_confirm).performClick();
        assertEquals("仅展示，不保存，谢谢！", ShadowToast.getTextOfLatestToast());
    }
}
