/*
 * Shows the current user's URL filters from the LitePal database in a list, lets the user choose
 * one by long press and delete it, and opens FilterAddActivity to add one. The list that loadData
 * fills is handed to WebFilterAdapter and shared with it. Switch changes that the adapter writes
 * into each DbWebFilter therefore stay in memory until saveFilters writes them back. Saving
 * happens on leaving and before the list is rebuilt after an add. The rebuild clears and refills
 * the same list object, so the adapter keeps pointing at the live data.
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
import com.dallefen.vvplayer.db.DbWebFilter;
import com.dallefen.vvplayer.util.FilterUtil;

import java.util.List;

import org.litepal.crud.DataSupport;

public class WebFilterActivity extends AppCompatActivity {
    private static final String TAG = "WebFilterActivity";
    private WebFilterAdapter adapter;
    /**
     * Shared with the adapter by reference and ordered by timestamp ascending, so a position here
     * is the same row the adapter shows at that position.
     */
    private List<DbWebFilter> filterList;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private String fromWho;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webfilter_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_filter);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("url过滤器");
        }

        // Must run before the adapter is built, because the adapter keeps whatever list reference
        // filterList holds at that moment.
        loadData();

        recyclerView = findViewById(R.id.play_records);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new WebFilterAdapter(filterList, this);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new WebFilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.e(TAG, "onItemClick() position=" + position);
            }
        });

        adapter.setOnItemLongClickListener(new WebFilterAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                Log.e(TAG, "onItemLongClick() position=" + position);
                // setChoose toggles, so a second long press on the chosen row clears the choice
                // back to -1, and deleteOne then refuses to delete.
                adapter.setChoose(position);
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        Intent data = getIntent();
        fromWho = (String) data.getSerializableExtra("in");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through doBackward and returns at once; add and delete run their action and then
        // return the superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                doBackward();
                return true;
            case R.id.add_one:
                addOne();
                break;
            case R.id.delete_one:
                deleteOne();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries the filters of the user named in GlobalConfig, oldest first. When that user has
     * none, FilterUtil.saveSysFilters is called and the same query is repeated, so a first visit
     * shows whatever that call stores. Always returns true.
     */
    private boolean loadData() {
        String userName = GlobalConfig.getInstance().userName;
        filterList = DataSupport.where("userName=?", userName).order("timestamp asc").find(DbWebFilter.class);
        Log.e(TAG, "filter count=" + filterList.size());
        if (filterList.size() == 0) {
            FilterUtil.saveSysFilters();
            filterList = DataSupport.where("userName=?", userName).order("timestamp asc").find(DbWebFilter.class);
            Log.e(TAG, "filter count=" + filterList.size());
        }
        return true;
    }

    /**
     * Called from doBackward and before the list is reloaded from the database. Each DbWebFilter
     * is saved in turn, so enable, andOr and not switch changes reach the database here.
     */
    private void saveFilters() {
        for (DbWebFilter one : filterList) {
            one.save();
        }
    }

    /**
     * Saves first so switch edits are kept, then returns RESULT_OK on the original intent with a
     * placeholder ret extra and closes.
     */
    private void doBackward() {
        saveFilters();
        Intent intent = getIntent();
        intent.putExtra("ret", "nothing");
        setResult(RESULT_OK, intent);
        finish();
    }

    // Back leaves like Up: the switches are saved.
    @Override
    public void onBackPressed() {
        doBackward();
    }

    /**
     * Removes the chosen row from both the list and the database. The choice is reset to -1 before
     * the redraw, so the highlight does not land on the row that slides into that index. For
     * example, with three rows and row 1 chosen, the old row 2 becomes row 1 and is shown without
     * highlight.
     */
    private void deleteOne() {
        if (filterList.size() <= 0) {
            Toast.makeText(this, "delete web filter failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        int chooseItem = adapter.getChooseItem();
        if (chooseItem < 0) {
            Toast.makeText(this, "please choose one filter!", Toast.LENGTH_SHORT).show();
            return;
        }

        DbWebFilter dbWebFilter = filterList.get(chooseItem);
        filterList.remove(chooseItem);
        adapter.setChoose(-1);

        // LitePal's delete returns the number of rows removed, and that count is shown in the
        // toast.
        int ret = dbWebFilter.delete();
        adapter.notifyDataSetChanged();
        Toast.makeText(this, "delete web filter ret=" + ret, Toast.LENGTH_SHORT).show();
    }

    private void addOne() {
        Intent intent = new Intent(this, FilterAddActivity.class);
        Bundle param = new Bundle();
        // Tags the caller under the key in, the same key this activity reads from its own intent
        // in onCreate.
        param.putSerializable("in", "WebFilterActivity");

        //把数据传输到第二个activity
        intent.putExtras(param);
        startActivityForResult(intent, ADD_FILTER);
    }

    /**
     * Request code that onActivityResult matches to recognise the return from the add screen.
     */
    private static final int ADD_FILTER = 1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ADD_FILTER:
                Log.e(TAG, "ADD_FILTER return");
                // Only a returned intent triggers the reload; resultCode is not checked.
                if (null != data) {
                    // Unsaved switch edits are written first, because the reload below replaces
                    // the in-memory objects with fresh database copies.
                    saveFilters();
                    String userName = GlobalConfig.getInstance().userName;
                    List<DbWebFilter> list = DataSupport.where("userName=?", userName).order("timestamp asc").find(DbWebFilter.class);
                    // Clear and addAll keep the same list object the adapter holds; assigning a
                    // new list here would leave the adapter showing the old one.
                    filterList.clear();
                    filterList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }
}
