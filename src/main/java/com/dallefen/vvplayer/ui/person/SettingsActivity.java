/*
 * Shows the current global settings (concurrent download count, download path, crash log path) in
 * editable fields and returns to the caller through the action bar's up button.
 */
package com.dallefen.vvplayer.ui.person;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalSettings;

/**
 *
 * 注意！！！
 * 只用于展示目的，点击确认不会保存设置内容
 *
 */


public class SettingsActivity extends AppCompatActivity {
    public static final String TAG = "SettingsActivity";

    private Button btnConfirm;
    private EditText editConcurrentDownloadNum;
    private EditText editDownloadPath;
    private EditText editCrashLogPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The action bar can be absent depending on the theme, hence the null check before
        // enabling the up button.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("设置（Settings）");
        }

        editConcurrentDownloadNum = findViewById(R.id.edit_cocurrent_download_num);
        editDownloadPath = findViewById(R.id.edit_download_path);
        editCrashLogPath = findViewById(R.id.edit_crash_log_path);
        btnConfirm = findViewById(R.id.button_confirm);

        // Concatenating with an empty string turns the int into text; passing the int directly
        // would call the setText overload that takes a string resource id.
        editConcurrentDownloadNum.setText("" + GlobalSettings.getInstance().concurrentDownloadNum);
        editDownloadPath.setText(GlobalSettings.getInstance().downloadPath);
        editCrashLogPath.setText(GlobalSettings.getInstance().crashLogPath);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Toast.makeText(SettingsActivity.this, "仅展示，不保存，谢谢！", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button ends the screen with RESULT_CANCELED and hands back the launching
            // intent, so a caller waiting for a result sees that nothing changed; other items go
            // to the default handling.
            case android.R.id.home:
                Intent intent = getIntent();
                setResult(RESULT_CANCELED, intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
