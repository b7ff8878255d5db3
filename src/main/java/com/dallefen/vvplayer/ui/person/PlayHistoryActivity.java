/*
 * Lists the current user's play history from the LitePal database, newest first, as a
 * single-choice list. The selected entry can be played in a plain, VR1 or VR2 player, deleted,
 * cleared, or sent back to the caller. playList is loaded once in onCreate and handed to the
 * adapter by reference, and each change to it or to the checked flags is followed by
 * notifyDataSetChanged. checkedPosition links row taps to the menu actions. Results return through
 * setResult with an "address" extra that is empty when no usable entry is chosen.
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
import com.dallefen.vvplayer.db.DbPlayHistory;
import com.dallefen.vvplayer.ui.cloud.NetVR1PlayerActivity;
import com.dallefen.vvplayer.ui.cloud.NetVR2PlayerActivity;
import com.dallefen.vvplayer.ui.cloud.NetVideoPlayerActivity;
import com.dallefen.vvplayer.ui.local.VR1PlayerActivity;
import com.dallefen.vvplayer.ui.local.VR2PlayerActivity;
import com.dallefen.vvplayer.ui.local.VideoPlayerActivity;

import java.util.List;

import org.litepal.crud.DataSupport;

public class PlayHistoryActivity extends AppCompatActivity {
    private static final String TAG = "PlayHistoryActivity";

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private PlayHistoryAdapter adapter;
    /**
     * Shared with the adapter; each row's checked flag mirrors checkedPosition.
     */
    private List<DbPlayHistory> playList;
    /**
     * Selected index into playList, -1 when there are no rows.
     */
    private int checkedPosition;

    //从那个fragment进入
    private String fromWho;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playhistory_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_history);

        ActionBar actionbar = getSupportActionBar();
        if (null != actionbar) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle("播放历史");
        }

        // Set before loading because loadData leaves it alone for an empty history.
        checkedPosition = -1;
        loadData();

        recyclerView = findViewById(R.id.play_records);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //添加分割线
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));

        // Built after loadData so the adapter receives the filled list rather than null.
        adapter = new PlayHistoryAdapter(playList, this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new PlayHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Uncheck all rows, then check the tapped one, keeping a single row selected.
                for (int i = 0; i < playList.size(); i++) {
                    playList.get(i).setChecked(false);
                }
                playList.get(position).setChecked(true);
                checkedPosition = position;
                // Redraws every radio button and rebinds the captured click positions.
                adapter.notifyDataSetChanged();

                String tips = "switch play ->" + playList.get(position).play_address;
                Toast.makeText(PlayHistoryActivity.this,
                        tips,
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Origin screen passed under the "in" extra, used only when returning a value.
        fromWho = (String)this.getIntent().getSerializableExtra("in");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home and backward_with_value consume the event themselves; the other items run
        // their action and still call the superclass.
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
     * Fetches history rows for GlobalConfig's user ordered by timestamp descending and preselects
     * the first, the most recent play. The true return value is ignored.
     */
    private boolean loadData() {
        String username = GlobalConfig.getInstance().userName;
        playList = DataSupport.where("userName=?", username)
                .order("timestamp desc")
                .find(DbPlayHistory.class);
        Log.e(TAG, "play count=" + playList.size());
        //init the checked status
        for (int i = 0; i < playList.size(); i++) {
            DbPlayHistory onePlay = playList.get(i);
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
     * Picks the address to hand back. PlayUrlFragment accepts only SRC_NET entries and shows a
     * toast for SRC_LOCAL ones, PersonFragment takes any entry, and every other case returns an
     * empty string. RESULT_OK is set regardless, on the same intent that started the activity.
     */
    private void doBackwardWithValue() {
        String address = "";
        if (playList.size() > 0 && checkedPosition < playList.size()) {
            if (fromWho.equals("PlayUrlFragment")) {
                if (playList.get(checkedPosition).src_type == DbPlayHistory.SRC_LOCAL) {
                    Toast.makeText(PlayHistoryActivity.this,
                            "请选择网络视频！",
                            Toast.LENGTH_SHORT).show();
                    address = "";
                } else if (playList.get(checkedPosition).src_type == DbPlayHistory.SRC_NET) {
                    address = playList.get(checkedPosition).play_address;
                }
            } else if (fromWho.equals("PersonFragment")) {
                address = playList.get(checkedPosition).play_address;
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
     * Returns an empty address with RESULT_OK, so the caller treats Up as no choice.
     */
    private void doBackward() {
        String address = "";
        Intent intent = this.getIntent();
        intent.putExtra("address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Launches the flat player for the selection: network entries pass the address as "url" and
     * local ones as "path", while unknown source types are ignored. Stops with a toast when the
     * list is empty or the selection is past its end.
     */
    private void playVideo() {
        if (playList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频可以播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkedPosition >= playList.size()) {
            Toast.makeText(this,
                    "选中视频，然后播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        DbPlayHistory playHistory = playList.get(checkedPosition);
        if (playHistory.src_type == DbPlayHistory.SRC_NET) {
            //push the url into the bundle.
            Intent intent = new Intent(PlayHistoryActivity.this,
                    NetVideoPlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("url", playHistory.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (playHistory.src_type == DbPlayHistory.SRC_LOCAL) {
            //push the path into the bundle.
            Intent intent = new Intent(PlayHistoryActivity.this,
                    VideoPlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", playHistory.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Same routing as playVideo, targeting the VR1 players.
     */
    private void playVR1() {
        if (playList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频可以播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkedPosition >= playList.size()) {
            Toast.makeText(this,
                    "选中视频，然后播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        DbPlayHistory playHistory = playList.get(checkedPosition);
        if (playHistory.src_type == DbPlayHistory.SRC_NET) {
            //push the url into the bundle.
            Intent intent = new Intent(PlayHistoryActivity.this,
                    NetVR1PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("url", playHistory.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (playHistory.src_type == DbPlayHistory.SRC_LOCAL) {
            //push the path into the bundle.
            Intent intent = new Intent(PlayHistoryActivity.this,
                    VR1PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", playHistory.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Same routing as playVideo, targeting the VR2 players.
     */
    private void playVR2() {
        if (playList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频可以播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkedPosition >= playList.size()) {
            Toast.makeText(this,
                    "选中视频，然后播放！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        DbPlayHistory playHistory = playList.get(checkedPosition);
        if (playHistory.src_type == DbPlayHistory.SRC_NET) {
            //push the url into the bundle.
            Intent intent = new Intent(PlayHistoryActivity.this,
                    NetVR2PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("url", playHistory.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (playHistory.src_type == DbPlayHistory.SRC_LOCAL) {
            //push the path into the bundle.
            Intent intent = new Intent(PlayHistoryActivity.this,
                    VR2PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", playHistory.play_address);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Drops the selected record from the list, reselects the row now at that index or the new last
     * row, then deletes the record from the database. Example: with rows 0 to 3 and index 1
     * selected, the old row 2 becomes index 1 and is checked; deleting the only row leaves
     * checkedPosition at -1.
     */
    private void deleteOne() {
        if (playList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频记录可以删除！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Held so the database delete can still run after the list no longer contains the record.
        DbPlayHistory playHistory = playList.get(checkedPosition);
        //delete One
        playList.remove(checkedPosition);
        // When the tail row was removed, step back to the new tail.
        if (checkedPosition >= playList.size()) {
            checkedPosition = playList.size() - 1;
        }
        if (checkedPosition >= 0) {
            DbPlayHistory newOne = playList.get(checkedPosition);
            newOne.setChecked(true);
        }

        playHistory.delete();

        adapter.notifyDataSetChanged();
        Toast.makeText(this,
                "succeed! 删除视频记录成功！",
                Toast.LENGTH_SHORT).show();
    }

    private void clearAll() {
        if (playList.size() <= 0) {
            Toast.makeText(this,
                    "没有视频记录可以清除！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Deletes each stored record before emptying the list the adapter shares, then resets the
        // selection to -1.
        for (DbPlayHistory one : playList) {
            one.delete();
        }
        playList.clear();
        checkedPosition = -1;

        adapter.notifyDataSetChanged();
        Toast.makeText(this,
                "succeed! 清除视频记录成功！",
                Toast.LENGTH_SHORT).show();
    }
}
