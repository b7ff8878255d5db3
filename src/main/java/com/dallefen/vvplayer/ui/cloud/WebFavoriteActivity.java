/*
 * Shows the current user's saved web pages newest first, with exactly one row marked as selected
 * whenever the list is not empty, and hands the chosen address back to the caller. The activity
 * owns one List of DbWebFavorite that the adapter also reads, so every selection, deletion or
 * clear edits that list in place and then calls notifyDataSetChanged. checkedPosition follows the
 * marked row, and -1 means none. Menu actions either delete rows from the database and the list,
 * or finish with an "address" extra set to the selected url or to an empty string.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.app.Activity;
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
import com.dallefen.vvplayer.db.DbWebFavorite;

import java.util.List;

import org.litepal.crud.DataSupport;

// 显示浏览器收藏的网址
public class WebFavoriteActivity extends AppCompatActivity {
    private static final String TAG="WebFavoriteActivity";

    /**
     * Keeps the "in" extra that names the screen which opened this one.
     */
    private String fromWho;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private WebFavoriteAdapter adapter;

    /**
     * The same list object is handed to the adapter, so it must be edited in place and never
     * reassigned after onCreate, or the adapter would keep showing stale rows.
     */
    private List<DbWebFavorite> webList ;

    // 选中的位置
    private int checkedPosition;

    /**
     * The menu XML provides the return-with-value, delete-one and clear-all items that
     * onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 使用menu xml生成菜单项
        getMenuInflater().inflate(R.menu.webfavorite_menu, menu);
        return true;
    }

    /**
     * Order matters: loadData must fill webList before the adapter is built around it.
     * checkedPosition starts at -1 and becomes 0 only when at least one row loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_favorite);

        // 在ActionBar显示返回箭头
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("网页收藏");
        }

        // 0.初始化
        checkedPosition = -1;

        // 1.取到当前用户的网页收藏记录
        loadData();

        // 2.显示网页收藏列表
        recyclerView = findViewById(R.id.play_records);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The adapter draws straight from webList, so the edits below show up once
        // notifyDataSetChanged is called.
        adapter = new WebFavoriteAdapter(webList, this);
        recyclerView.setAdapter(adapter);

        // 3.设置点击事件
        adapter.setOnItemClickListener(new WebFavoriteAdapter.OnItemClickListener() {
            // Keeps the selection single: it clears every flag, marks the tapped row, and records
            // its position for the delete and return actions.
            @Override
            public void onItemClick(View view, int position) {
                // 所有记录置为不选中
                for (int i = 0; i < webList.size(); i++) {
                    DbWebFavorite oneWeb = webList.get(i);
                    oneWeb.setChecked(false);
                }

                // 选中当前项
                DbWebFavorite oneWeb = webList.get(position);
                oneWeb.setChecked(true);
                checkedPosition = position;

                // 通知数据发生改变
                adapter.notifyDataSetChanged();

                String tips = "switch web to " + oneWeb.url;
                Toast.makeText(WebFavoriteActivity.this, tips, Toast.LENGTH_SHORT).show();
            }
        });

        // 保存消息来源
        fromWho = (String) getIntent().getSerializableExtra("in");
    }

    /**
     * The two return actions report the event as handled. Clear and delete break out and fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // ActionBar的返回按钮默认的ID为android.R.id.home
                doBackward(); // 调用自定义方法
                return true;
            case R.id.backward_with_value:
                doBackwardWithValue();
                return true;
            case R.id.clear_all:
                clearAll();
                break;
            case R.id.delete_one:
                deleteOne();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    // 加载数据
    private boolean loadData() {
        // Orders by timestamp descending, so the newest favorite sits at position 0. With an empty
        // result nothing is marked and checkedPosition keeps its -1.
        String userName = GlobalConfig.getInstance().userName;

        webList = DataSupport.where("userName=?", userName).order("timestamp desc")
                .find(DbWebFavorite.class);
        Log.e(TAG, "browse count=" + webList.size());

        // 默认选中第一条
        for (int i = 0; i < webList.size(); i++) {
            DbWebFavorite oneWeb = webList.get(i);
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

    // 返回填空，带回选中的网址
    private void doBackwardWithValue() {
        // Returns the url of the marked row, or an empty string if there are no rows. For example,
        // with 3 rows and checkedPosition 1, the second-newest url is returned.
        String address;

        if (webList.size() > 0 && checkedPosition < webList.size()) {
            DbWebFavorite oneWeb = webList.get(checkedPosition);
            address = oneWeb.url;
        } else {
            address = "";
        }

        // 返回时附带数据
        Intent intent = getIntent();
        // Reuses the launching intent as the result, so any extras the caller sent are also
        // carried back.
        intent.putExtra("address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // 返回
    private void doBackward() {
        // Always finishes with an empty address. A caller that only acts on a non-empty address
        // will then change nothing.
        String address = "";

        // 返回时附带数据
        Intent intent = getIntent();
        intent.putExtra("address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * An empty list is rejected before any index is used.
     */
    private void deleteOne() {
        if (webList.size() <= 0) {
            Toast.makeText(WebFavoriteActivity.this, "delete web favorite failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        // 删除选中的一条
        DbWebFavorite oneWeb = webList.get(checkedPosition);
        // Moves the selection to a neighbour: with 3 rows and the last one (index 2) marked,
        // removing it leaves 2 rows, so the position becomes 1 and that row is marked. Removing
        // index 0 instead marks the row that slid into index 0. Removing the only row leaves -1
        // and nothing marked.
        webList.remove(checkedPosition);
        if (checkedPosition >= webList.size()) {
            checkedPosition = webList.size() - 1;
        }

        if (checkedPosition >= 0) {
            DbWebFavorite newOne = webList.get(checkedPosition);
            newOne.setChecked(true);
        }

        // The database row is deleted only after the in-memory list has been updated.
        oneWeb.delete(); // it makes the object saved in memory parsed to SQL, so that the data that the id represents will be deleted.

        // 通知数据发生改变
        adapter.notifyDataSetChanged();

        Toast.makeText(WebFavoriteActivity.this, "delete web favorite succeed!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes every row from the database one by one, then empties the shared list and resets the
     * selection to none, so that return-with-value afterwards gives an empty address.
     */
    private void clearAll() {
        if (webList.size() <= 0) {
            Toast.makeText(WebFavoriteActivity.this, "clear web favorite failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        // 清空所有
        for (DbWebFavorite one : webList) {
            one.delete(); // it makes the object saved in memory parsed to SQL, so that the data that the id represents will be deleted.
        }
        webList.clear();
        checkedPosition = -1;

        // 通知数据发生改变
        adapter.notifyDataSetChanged();

        Toast.makeText(WebFavoriteActivity.this, "clear web favorite succeed!", Toast.LENGTH_SHORT).show();
    }
}
