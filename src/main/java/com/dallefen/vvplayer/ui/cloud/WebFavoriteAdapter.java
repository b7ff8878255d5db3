/*
 * Binds each DbWebFavorite in a list it shares with its caller to a row with a radio button, site
 * icon, address and time. The caller changes the list and calls notifyDataSetChanged, and this
 * adapter only reads it. Row taps are sent through an OnItemClickListener with the position that
 * was bound, and the listener is attached during binding only if one has already been set.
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
import com.dallefen.vvplayer.db.DbWebFavorite;
import com.dallefen.vvplayer.util.TimeUtil;

import java.util.List;

// 网页收藏列表适配器
public class WebFavoriteAdapter extends RecyclerView.Adapter {
    private static String TAG = "WebFavoriteAdapter";

    // 定义接口
    public interface OnItemClickListener {
        void onItemClick (View view , int position);
    }

    /**
     * Held by reference and never copied, so removals and clears made by the owner show here after
     * a notify call.
     */
    private List<DbWebFavorite> webList;

    Context context;

    private OnItemClickListener onItemClickListener =null;

    /**
     * Glide uses the given context to load the icons. The owning activity passes itself.
     */
    public WebFavoriteAdapter(List<DbWebFavorite> webList, Context context) {
        this.webList = webList;
        this.context = context;
    }

    /**
     * Every row is built from the same item layout, whatever the view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_web_history, parent, false);

        return new MyHolder(view);
    }

    /**
     * Each bind resets the radio button, icon, texts and click handler, so a recycled row shows
     * nothing left over from its earlier item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyHolder myHolder = (MyHolder)holder;

        // 取得对象
        DbWebFavorite web = webList.get(position);

        // 绑定控件和值
        myHolder.webChecked.setChecked(web.isChecked());
        Uri uri = Uri.parse(web.url);
        // The icon address keeps only the scheme and host and adds "/favicon.ico", so path and
        // query are dropped. A url without scheme or host puts the text "null" in that place.
        String favicon = uri.getScheme() + "://" + uri.getHost() + "/favicon.ico";
        Log.e(TAG, "favicon: " + favicon);
        Glide.with(context).load(favicon).into(myHolder.webPic);
        myHolder.webUrl.setText("地址：" + web.url);
        String timestamp = TimeUtil.timestampToDate(web.timestamp);
        myHolder.webTimestamp.setText("时间：" + timestamp);

        // 设置点击事件
        if (onItemClickListener !=null) {
            // The listener receives the position captured at bind time. It stays correct because
            // the owner rebinds every row with notifyDataSetChanged after each change.
            myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list, so it drops to 0 right after the owner clears it.
        return webList.size();
    }

    /**
     * Looks up the four child views once when the row is created, so binding does not search the
     * view tree again.
     */
    public class MyHolder extends RecyclerView.ViewHolder {

        public RadioButton webChecked; // 是否已选中
        public ImageView webPic;
        public TextView webUrl;
        public TextView webTimestamp;

        public MyHolder(View itemView) {
            super(itemView);

            // 取出控件
            webChecked = itemView.findViewById(R.id.play_check);
            webPic = itemView.findViewById(R.id.play_pic);
            webUrl = itemView.findViewById(R.id.play_address);
            webTimestamp = itemView.findViewById(R.id.play_timestamp);
        }
    }

    // 创建方法，实例化接口，使其可以被外部调用
    public void setOnItemClickListener (OnItemClickListener onItemClickListener){
        // Rows that were bound before this is called get no click handler until they are bound
        // again.
        this.onItemClickListener = onItemClickListener;
    }
}
