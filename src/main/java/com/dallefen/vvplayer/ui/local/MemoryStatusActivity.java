/*
 * Shows storage details for internal and external memory. Each section has a path label plus total
 * and available sizes, and each size is written twice: once with MemoryStatus.formatSizeHuman and
 * once with formatSize. All figures are computed once in onCreate from MemoryStatus calls and are
 * not refreshed afterwards. The action bar's up arrow finishes the activity and returns to the
 * screen that started it.
 */
package com.dallefen.vvplayer.ui.local;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.util.MemoryStatus;

public class MemoryStatusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_status);

        ActionBar actionBar = this.getSupportActionBar();
        // getSupportActionBar returns null under a theme without an action bar, so the up arrow
        // and title are set only when one exists.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("存储空间详情");
        }
        //获取内部存储器信息
        TextView textViewInnerMemoryStatus = findViewById(R.id.inner_memory_status);
        TextView textViewTotalSizeInnerMemory = findViewById(R.id.inner_memory_totalsize_text);
        TextView textViewTotalSize2InnerMemory = findViewById(R.id.inner_memory_totalsize2_text);
        TextView textViewAvailSizeInnerMemory = findViewById(R.id.inner_memory_availsize_text);
        TextView textViewAvailSize2InnerMemory = findViewById(R.id.inner_memory_availsize2_text);
        // Internal figures are read unconditionally; each size is fetched once and then shown in
        // both a human-readable view and a raw view.
        long totalSizeInternalMemory = MemoryStatus.getTotalInternalMemorySize();
        long availSizeInternalMemory = MemoryStatus.getAvailableInternalMemorySize();
        textViewInnerMemoryStatus.setText(MemoryStatus.getInternalMemoryPath());
        textViewTotalSizeInnerMemory.setText(MemoryStatus.formatSizeHuman(totalSizeInternalMemory));
        textViewTotalSize2InnerMemory.setText(MemoryStatus.formatSize(totalSizeInternalMemory));
        textViewAvailSizeInnerMemory.setText(MemoryStatus.formatSizeHuman(availSizeInternalMemory));
        textViewAvailSize2InnerMemory.setText(MemoryStatus.formatSize(availSizeInternalMemory));

        //获取外部存储器信息
        TextView textViewOuterMemoryStatus = findViewById(R.id.outer_memory_status);
        TextView textViewTotalSizeOuterMemory = findViewById(R.id.outer_memory_totalsize_text);
        TextView textViewTotalSize2OuterMemory = findViewById(R.id.outer_memory_totalsize2_text);
        TextView textViewAvailSizeOuterMemory = findViewById(R.id.outer_memory_availsize_text);
        TextView textViewAvailSize2OuterMemory = findViewById(R.id.outer_memory_availsize2_text);

        long totalSizeExternalMemory;
        long availSizeExternalMemory;
        // External path and sizes are queried only when MemoryStatus reports the storage
        // available, so those calls are skipped for absent storage.
        boolean isExternalAvailable = MemoryStatus.externalMemoryAvailable();
        if (isExternalAvailable) {
            textViewOuterMemoryStatus.setText(MemoryStatus.getExternalMemoryPath());
            totalSizeExternalMemory = MemoryStatus.getTotalExternalMemorySize();
            availSizeExternalMemory = MemoryStatus.getAvailableExternalMemorySize();
            textViewTotalSizeOuterMemory.setText(MemoryStatus.formatSizeHuman(totalSizeExternalMemory));
            textViewTotalSize2OuterMemory.setText(MemoryStatus.formatSize(totalSizeExternalMemory));
            textViewAvailSizeOuterMemory.setText(MemoryStatus.formatSizeHuman(availSizeExternalMemory));
            textViewAvailSize2OuterMemory.setText(MemoryStatus.formatSize(availSizeExternalMemory));
        } else {
            // When external storage is unavailable, the path label shows an "(unavailable)" note
            // and both sizes are shown as zero through the same two formatters, which keeps every
            // field in the layout filled.
            textViewOuterMemoryStatus.setText("（不可用）");
            totalSizeExternalMemory = 0L;
            availSizeExternalMemory = 0L;
            textViewTotalSizeOuterMemory.setText(MemoryStatus.formatSizeHuman(totalSizeExternalMemory));
            textViewTotalSize2OuterMemory.setText(MemoryStatus.formatSize(totalSizeExternalMemory));
            textViewAvailSizeOuterMemory.setText(MemoryStatus.formatSizeHuman(availSizeExternalMemory));
            textViewAvailSize2OuterMemory.setText(MemoryStatus.formatSize(availSizeExternalMemory));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home id belongs to the up arrow enabled in onCreate; returning true after finish
        // stops the base class from handling it as well.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
