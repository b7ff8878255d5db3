/*
 * Lists the user's browsing history, newest first, with one entry marked as checked. The mark
 * starts on the newest entry and moves to whatever row is tapped. The return-with-value menu item
 * hands the checked entry's url back to the caller under address, while Up returns an empty
 * address. Delete one removes the checked entry from the list and the database and moves the mark
 * to the entry now at that index, or to the last one. Clear all deletes every entry. The activity
 * keeps checkedPosition and the checked flags on each DbWebHistory in step.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbWebHistory;

import java.util.List;

import org.litepal.crud.DataSupport;

public class WebHistoryActivity extends AppCompatActivity {
    private static final String TAG = "WebHistoryActivity";
    private WebHistoryAdapter adapter;
    private List<DbWebHistory> webList;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private String fromWho;
    /**
     * Index of the checked entry in webList, or -1 when there is none; it mirrors the checked flag
     * on that entry.
     */
    private int checkedPosition;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webhistory_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_history);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("浏览历史");
        }
        // Reset before loadData, which sets it to 0 only when at least one row exists.
        checkedPosition = -1;
        loadData();

        recyclerView = findViewById(R.id.play_records);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new WebHistoryAdapter(webList, this);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new WebHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clears every flag first, so exactly one entry is checked, which the adapter
                // shows through its radio buttons.
                for (int i = 0; i < webList.size(); i++) {
                    DbWebHistory one = webList.get(i);
                    one.setChecked(false);
                }
                webList.get(position).setChecked(true);
                checkedPosition = position;
                adapter.notifyDataSetChanged();
                String str = "switch web to " + webList.get(position).url;
                Toast.makeText(WebHistoryActivity.this, str, Toast.LENGTH_SHORT).show();
            }
        });

        Intent data = getIntent();
        fromWho = (String) data.getSerializableExtra("in");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                doBackward();
                return true;
            case R.id.backward_with_value:
                doBackwardWithValue();
                return true;
            case R.id.delete_one:
                deleteOne();
                break;
            case R.id.clear_all:
                clearAll();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads newest first, so index 0 is the latest visit and starts checked; an empty result
     * leaves checkedPosition at -1.
     */
    private boolean loadData() {
        String userName = GlobalConfig.getInstance().userName;
        webList = DataSupport.where("userName=?", userName).order("timestamp desc").find(DbWebHistory.class);
        Log.e(TAG, "browse count=" + webList.size());

        for (int i = 0; i < webList.size(); i++) {
            DbWebHistory oneWeb = webList.get(i);
            if (i == 0) {
                oneWeb.checked = true;
                checkedPosition = i;
            }
            else {
                oneWeb.checked = false;
            }
        }
        return true;
    }

    private void doBackwardWithValue() {
        String address = "";
        // Falls back to an empty address when the list is empty; for example, after clearAll the
        // caller receives an empty string.
        if (webList.size() > 0 && checkedPosition < webList.size()) {
            address = webList.get(checkedPosition).url;
        }
        Intent intent = getIntent();
        intent.putExtra("address", address);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Also sends an empty address, so the caller gets RESULT_OK either way and has to tell a
     * choice from no choice by the string.
     */
    private void doBackward() {
        String address = "";
        Intent intent = getIntent();
        intent.putExtra("address", address);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void deleteOne() {
        if (webList.size() <= 0) {
            Toast.makeText(this, "delete web history failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Relies on checkedPosition being a valid index whenever the list is not empty; loadData,
        // row clicks and the clamp below keep that true.
        DbWebHistory dbWebHistory = webList.get(checkedPosition);
        webList.remove(checkedPosition);
        // Clamps to the new last index when the last row was removed. For example, with 3 entries
        // and index 2 checked, removal leaves 2 entries and the mark moves to index 1. Deleting
        // the only entry gives -1.
        if (checkedPosition >= webList.size())
            checkedPosition = webList.size()-1;

        // When the index still fits, the entry that slid into it takes the mark.
        if (checkedPosition >= 0) {
            DbWebHistory one = webList.get(checkedPosition);
            one.setChecked(true);
        }

        dbWebHistory.delete();
        adapter.notifyDataSetChanged();
        Toast.makeText(this, "delete web history succeed!", Toast.LENGTH_SHORT).show();
    }

    private void clearAll() {
        if (webList.size() <= 0) {
            Toast.makeText(this, "clear web history failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each row is deleted from the database before the in-memory list is emptied.
        for (DbWebHistory one : webList) {
            one.delete();
        }
        webList.clear();
        checkedPosition = -1;
        adapter.notifyDataSetChanged();
        Toast.makeText(this, "clear web history succeed!", Toast.LENGTH_SHORT).show();
    }
}
