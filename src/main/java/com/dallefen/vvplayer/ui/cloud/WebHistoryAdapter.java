/*
 * Binds each DbWebHistory to a row that shows a radio button for its checked flag, the site's
 * favicon loaded with Glide, the url and a formatted time. The list is the activity's own object
 * and the activity sets the checked flags, so this adapter only reflects them. Taps are passed to
 * the listener with the position from bind time.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.db.DbWebHistory;
import com.dallefen.vvplayer.util.TimeUtil;

import java.util.List;

public class WebHistoryAdapter extends RecyclerView.Adapter {
    Context context;
    private List<DbWebHistory> webList;
    private static String TAG="WebHistoryAdapter";
    private OnItemClickListener onItemClickListener = null;

    public WebHistoryAdapter(List<DbWebHistory> webList, Context context) {
        this.webList = webList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return  new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_web_history, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        MyHolder myHolder = (MyHolder) holder;

        DbWebHistory web = webList.get(position);

        // Set on every bind so that a recycled row does not keep an earlier mark.
        myHolder.webChecked.setChecked(web.isChecked());

        // The favicon address keeps only the scheme and host, so any page on a host maps to that
        // host's root /favicon.ico, and path, query and port are dropped.
        Uri uri = Uri.parse(web.url);
        String favicon = uri.getScheme() + "://" + uri.getHost() + "/favicon.ico";
        Log.e(TAG, "favicon: " + favicon);
        Glide.with(context)
                .load(favicon)
                .into(myHolder.webPic);

        myHolder.webUrl.setText("地址：" + web.url);
        String timestamp = TimeUtil.timestampToDate(web.timestamp);
        myHolder.webTimestamp.setText("时间：" + timestamp);

        // The position is captured at bind time; it stays correct because the activity redraws the
        // whole list after every change.
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(view, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return webList.size();
    }

    /**
     * Holds the row's views, looked up once per holder.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        public RadioButton webChecked;              // 记录选中标记
        public ImageView webPic;                    // 关联图标
        public TextView webUrl;                // 关联记录
        public TextView webTimestamp;
        public MyHolder(View itemView) {
            super(itemView);
            webChecked = itemView.findViewById(R.id.play_check);
            webPic = itemView.findViewById(R.id.play_pic);
            webUrl = itemView.findViewById(R.id.play_address);
            webTimestamp = itemView.findViewById(R.id.play_timestamp);
        }
    }

    //创建一个回调接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
