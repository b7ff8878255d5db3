/*
 * Shows a list of play history records in a RecyclerView, one row per DbPlayHistory, with a check
 * state, an icon, the address, the played and total time and the record's time. The adapter keeps
 * the caller's list by reference and reads it at bind time, so changes to that list show only
 * after the adapter is notified. Row clicks go to an optional OnItemClickListener, which must be
 * set before rows are bound to take effect on them.
 */
package com.dallefen.vvplayer.ui.person;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.db.DbPlayHistory;
import com.dallefen.vvplayer.util.TimeUtil;

import java.util.List;

public class PlayHistoryAdapter extends RecyclerView.Adapter {

    private static String TAG = "PlayHistoryAdapter";
    private List<DbPlayHistory> playList;
    Context context;

    public PlayHistoryAdapter(List<DbPlayHistory> list, Context context) {
        this.playList = list;
        this.context = context;
    }


    /**
     * Holds the row's child views, looked up once per inflated item so binding does not repeat
     * findViewById.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        public RadioButton playChecked;
        public ImageView playPic;
        public TextView playAddress;
        public TextView playPosition;
        public TextView playDuration;
        public TextView playTimestamp;

        public MyHolder(View view) {
            super(view);
            playChecked = view.findViewById(R.id.play_check);
            playPic = view.findViewById(R.id.play_pic);
            playAddress = view.findViewById(R.id.play_address);
            playPosition = view.findViewById(R.id.play_position);
            playDuration = view.findViewById(R.id.play_duration);
            playTimestamp = view.findViewById(R.id.play_timestamp);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_play_history, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only ever creates MyHolder.
        MyHolder myHolder = (MyHolder) holder;
        DbPlayHistory play = playList.get(position);

        // Set on every bind, because a recycled holder otherwise keeps the previous row's check
        // state.
        myHolder.playChecked.setChecked(play.isChecked());

        myHolder.playPic.setImageResource(R.drawable.ic_playlist_play);

        myHolder.playAddress.setText("地址："+play.play_address);


        // Stored values are milliseconds, and integer division drops the remainder, e.g. 90500 ms
        // shows as 90 seconds.
        int play_second = (int) (play.play_position/1000);
        int play_duration = (int) (play.duration /1000);


        myHolder.playPosition.setText("已播："+ TimeUtil.durationToString(play_second));
        myHolder.playDuration.setText("总长："+TimeUtil.durationToString(play_duration));
        String timestamp = TimeUtil.timestampToDate(play.timestamp);
        myHolder.playTimestamp.setText("时间："+timestamp);



        // The listener present at bind time is captured, so setting one later only affects rows
        // bound afterwards, and the position passed is the one this row had when it was bound.
        if (onItemClickListener != null) {//代表接口实例被实现
            myHolder.itemView.setOnClickListener(new View.OnClickListener() {//直接给item设置点击事件
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return playList.size();
    }


    /**
     * 利用接口来实现点击事件
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private OnItemClickListener onItemClickListener = null;


}
