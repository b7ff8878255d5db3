/*
 * Shows the current user's saved favorites from the LitePal database as a single-choice list. The
 * user can play the chosen entry in a plain, VR1 or VR2 player, delete one or all entries, or send
 * its address back to the caller. loadData fills favoriteList and marks the newest entry checked,
 * and the adapter is built on that same list object, so each later change here is followed by
 * notifyDataSetChanged. checkedPosition is the shared selection index read by the click listener,
 * the play methods, deleteOne and doBackwardWithValue. Results go back through setResult with an
 * "address" extra that is empty when nothing usable is chosen.
 */
package com.dallefen.vvplayer.ui.person;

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
import com.dallefen.vvplayer.db.DbPlayFavorite;
import com.dallefen.vvplayer.ui.cloud.NetVR1PlayerActivity;
import com.dallefen.vvplayer.ui.cloud.NetVR2PlayerActivity;
import com.dallefen.vvplayer.ui.cloud.NetVideoPlayerActivity;
import com.dallefen.vvplayer.ui.local.VR1PlayerActivity;
import com.dallefen.vvplayer.ui.local.VR2PlayerActivity;
import com.dallefen.vvplayer.ui.local.VideoPlayerActivity;

import java.util.List;

import org.litepal.crud.DataSupport;

public class PlayFavoriteActivity extends AppCompatActivity {
    private static final String TAG = "PlayFavoriteActivity";

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private PlayFavoriteAdapter adapter;
    /**
     * Same list instance the adapter displays; rows are newest first and each carries its own
     * checked flag, kept in step with checkedPosition.
     */
    private List<DbPlayFavorite> favoriteList;
    /**
     * Index of the selected row in favoriteList, or -1 when the list is empty or was cleared.
     */
    private int checkedPosition;

    //从那个fragment进入
    private String fromWho;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playfavorite_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_favorite);

        ActionBar actionbar = getSupportActionBar();
        if (null != actionbar) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle("收藏列表");
        }

        // Reset before loadData, which only overwrites it when at least one row exists, so an
        // empty result leaves -1.
        checkedPosition = -1;
        loadData();

        recyclerView = findViewById(R.id.play_records);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //添加分割线
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));

        // The adapter keeps this list reference, so loadData must run first; later removals here
        // appear after notifyDataSetChanged.
        adapter = new PlayFavoriteAdapter(favoriteList, this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new PlayFavoriteAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Single choice: clear every flag, then set the tapped one, so exactly one row
                // shows its radio button checked.
                for (int i = 0; i < favoriteList.size(); i++) {
                    favoriteList.get(i).setChecked(false);
                }
                favoriteList.get(position).setChecked(true);
                checkedPosition = position;
                // Rebinding all rows redraws the radio buttons and refreshes the positions the
                // adapter captured for its click listeners.
                adapter.notifyDataSetChanged();
                String tips = "switch favorite to" + favoriteList.get(position).play_address;
                Toast.makeText(PlayFavoriteActivity.this,
                        tips,
                        Toast.LENGTH_SHORT).show();
            }
        });

        // The caller tags which screen opened this one under the "in" extra; doBackwardWithValue
        // compares it against "PlayUrlFragment" and "PersonFragment".
        fromWho = (String)this.getIntent().getSerializableExtra("in");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and the return-with-value item finish the activity and return true directly; the
        // other actions break out and still fall through to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                doBackward();
                return true;
            case R.id.clear_all:
                clearAll();
                break;
            case R.id.play_video:
                playVideo();
                break;
            case R.id.play_vr1:
                playVR1();
                break;
            case R.id.play_vr2:
                playVR2();
                break;
            case R.id.delete_one:
                deleteOne();
                break;
            case R.id.backward_with_value:
                doBackwardWithValue();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries favorites whose userName matches the global user, newest timestamp first, so index 0
     * is the latest saved entry and becomes the default selection. Always returns true, and
     * onCreate ignores the result.
     */
    private boolean loadData() {
        String username = GlobalConfig.getInstance().userName;
        favoriteList = DataSupport.where("userName=?", username)
                .order("timestamp desc")
                .find(DbPlayFavorite.class);
        Log.e(TAG, "favorite count=" + favoriteList.size());
        //init the checked status
        for (int i = 0; i < favoriteList.size(); i++) {
            DbPlayFavorite onePlay = favoriteList.get(i);
            if (0 == i) {
                onePlay.checked = true;
                checkedPosition = i;
            } else {
                onePlay.checked = false;
            }
        }
        return true;
    }

    /**
     * Builds the "address" result from the selection. From PlayUrlFragment only SRC_NET favorites
     * qualify; a local one shows a toast and yields an empty address. From PersonFragment any
     * source type is returned. Any other caller, an empty list or a selection past the end also
     * yields an empty string. The launching intent is reused and RESULT_OK is sent in every case,
     * so callers must test for an empty address rather than the result code.
     */
    private void doBackwardWithValue() {
        String address = "";
        if (favoriteList.size() > 0 && checkedPosition < favoriteList.size()) {
            if (fromWho.equals("PlayUrlFragment")) {
                if (favoriteList.get(checkedPosition).src_type == DbPlayFavorite.SRC_LOCAL) {
                    Toast.makeText(PlayFavoriteActivity.this,
                            "请选择网络视频！",
                            Toast.LENGTH_SHORT).show();
                    address = "";
                } else if (favoriteList.get(checkedPosition).src_type == DbPlayFavorite.SRC_NET) {
                    address = favoriteList.get(checkedPosition).play_address;
                }
            } else if (fromWho.equals("PersonFragment")) {
                address = favoriteList.get(checkedPosition).play_address;
            }

        } else {
            address = "";
        }

        Intent intent = this.getIntent();
        intent.putExtra("address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Up navigation always reports RESULT_OK with an empty address, which the caller sees the same
     * as no selection.
     */
    private void doBackward() {
        String address = "";
        Intent intent = this.getIntent();
        intent.putExtra("address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the selected favorite in the flat player. SRC_NET entries go to the network player
     * with the address under "url", and SRC_LOCAL entries go to the local player under "path". Any
     * other src_type does nothing. Guards reject an empty list and a selection past the end.
     */
    private void playVideo() {
        if (favoriteList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频可以播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkedPosition >= favoriteList.size()) {
            Toast.makeText(this,
                    "选中视频收藏，然后播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        DbPlayFavorite playFavorite = favoriteList.get(checkedPosition);
        if (playFavorite.src_type == DbPlayFavorite.SRC_NET) {
            //push the url into the bundle.
            Intent intent = new Intent(PlayFavoriteActivity.this,
                    NetVideoPlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("url", playFavorite.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (playFavorite.src_type == DbPlayFavorite.SRC_LOCAL) {
            //push the path into the bundle.
            Intent intent = new Intent(PlayFavoriteActivity.this,
                    VideoPlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", playFavorite.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Same flow as playVideo, but routes to the VR1 network or local player.
     */
    private void playVR1() {
        if (favoriteList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频可以播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkedPosition >= favoriteList.size()) {
            Toast.makeText(this,
                    "选中视频收藏，然后播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        DbPlayFavorite playFavorite = favoriteList.get(checkedPosition);
        if (playFavorite.src_type == DbPlayFavorite.SRC_NET) {
            //push the url into the bundle.
            Intent intent = new Intent(PlayFavoriteActivity.this,
                    NetVR1PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("url", playFavorite.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (playFavorite.src_type == DbPlayFavorite.SRC_LOCAL) {
            //push the path into the bundle.
            Intent intent = new Intent(PlayFavoriteActivity.this,
                    VR1PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", playFavorite.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Same flow as playVideo, but routes to the VR2 network or local player.
     */
    private void playVR2() {
        if (favoriteList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频可以播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkedPosition >= favoriteList.size()) {
            Toast.makeText(this,
                    "选中视频收藏，然后播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        DbPlayFavorite playFavorite = favoriteList.get(checkedPosition);
        if (playFavorite.src_type == DbPlayFavorite.SRC_NET) {
            //push the url into the bundle.
            Intent intent = new Intent(PlayFavoriteActivity.this,
                    NetVR2PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("url", playFavorite.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (playFavorite.src_type == DbPlayFavorite.SRC_LOCAL) {
            //push the path into the bundle.
            Intent intent = new Intent(PlayFavoriteActivity.this,
                    VR2PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", playFavorite.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Removes the selected favorite from the list and then from the database, and moves the
     * selection to the row that slid into its place or to the new last row. Example: three rows
     * with index 2 selected leave two rows and select index 1; a single row leaves an empty list
     * and checkedPosition -1, so nothing is marked.
     */
    private void deleteOne() {
        if (favoriteList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频收藏可以删除！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The reference is kept because the row is deleted from the database after it has left the
        // list.
        DbPlayFavorite playFavorite = favoriteList.get(checkedPosition);
        //delete One
        favoriteList.remove(checkedPosition);
        // Clamp when the removed row was the last one.
        if (checkedPosition >= favoriteList.size()) {
            checkedPosition = favoriteList.size() - 1;
        }
        if (checkedPosition >= 0) {
            DbPlayFavorite newOne = favoriteList.get(checkedPosition);
            newOne.setChecked(true);
        }

        // LitePal's delete removes the stored record behind this model.
        playFavorite.delete();

        adapter.notifyDataSetChanged();
        Toast.makeText(this,
                "succeed! 删除视频收藏成功！",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes every favorite record one by one, then empties the shared list and clears the
     * selection so the adapter shows no rows.
     */
    private void clearAll() {
        if (favoriteList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频收藏可以清除！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        for (DbPlayFavorite one : favoriteList) {
            one.delete();
        }
        favoriteList.clear();
        checkedPosition = -1;

        adapter.notifyDataSetChanged();
        Toast.makeText(this,
                "succeed! 视频收藏清除成功！",
                Toast.LENGTH_SHORT).show();
    }
}
