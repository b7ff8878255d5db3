/*
 * Binds the favorites list handed in by the activity into rows. Each row shows a radio button for
 * the entry's checked flag, a fixed star icon, the address, and the timestamp formatted by
 * TimeUtil. The list is read by reference, so the count and contents follow whatever the activity
 * has done to it by the next rebind. Row taps are forwarded to the registered OnItemClickListener
 * with the bound position.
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
import com.dallefen.vvplayer.db.DbPlayFavorite;
import com.dallefen.vvplayer.util.TimeUtil;

import java.util.List;

public class PlayFavoriteAdapter extends RecyclerView.Adapter {
    private static String TAG = "PlayFavoriteAdapter";

    //点击事件
    private OnItemClickListener onItemClickListener = null;

    //set the onClickListener
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // Only rows bound after this call get a click handler, since onBindViewHolder skips it
        // while the listener is null.
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    private List<DbPlayFavorite> favoriteList;
    Context context;


    public PlayFavoriteAdapter(List<DbPlayFavorite> list, Context context) {
        this.favoriteList = list;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_play_favorite, parent, false);
        // Every row uses the same layout, so viewType is ignored.
        return new MyHolder(view);
    }

    /**
     * Caches the four child views of one row so binding avoids repeated lookups.
     */
    public class MyHolder extends RecyclerView.ViewHolder{
        public RadioButton playChecked;
        public ImageView playPic;
        public TextView playAddress;
        public TextView playTimestamp;

        public MyHolder(View itemView) {
            super(itemView);
            playChecked = itemView.findViewById(R.id.play_check);
            playPic = itemView.findViewById(R.id.play_pic);
            playAddress = itemView.findViewById(R.id.play_address);
            playTimestamp = itemView.findViewById(R.id.play_timestamp);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MyHolder viewHolder = (MyHolder) holder;
        DbPlayFavorite playFavorite = favoriteList.get(position);
        viewHolder.playChecked.setChecked(playFavorite.isChecked());
        viewHolder.playPic.setImageResource(R.drawable.ic_stars);
        viewHolder.playAddress.setText("地址：" + playFavorite.play_address);
        String time = TimeUtil.timestampToDate(playFavorite.timestamp);
        viewHolder.playTimestamp.setText("时间：" + time);

        if (null != onItemClickListener) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured at bind time; it stays correct only because
                    // the activity rebinds all rows after each list change.
                    onItemClickListener.onItemClick(view, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return favoriteList.size();
    }
}
