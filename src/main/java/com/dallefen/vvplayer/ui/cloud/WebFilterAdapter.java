/*
 * Binds each DbWebFilter in a shared list to a row that has an enable checkbox, an AND/OR switch,
 * a negation switch, the filter text, a memo and a formatted timestamp. Toggling a control writes
 * straight into the bound DbWebFilter object. Nothing is saved here, so the owning activity has to
 * save the list itself. One chosen position is kept in chooseItem, with -1 meaning none, and is
 * drawn with a light blue background. Click and long click are passed on to listeners that the
 * caller sets.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.db.DbWebFilter;
import com.dallefen.vvplayer.util.TimeUtil;

import java.util.List;

public class WebFilterAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * The same list object the activity holds, stored by reference; the activity's clear and
     * addAll show up here after notifyDataSetChanged.
     */
    private List<DbWebFilter> filterList;
    private static String TAG="WebFilterAdapter";

    private OnItemClickListener onItemClickListener = null;
    private OnItemLongClickListener onItemLongClickListener = null;

    /**
     * Index of the highlighted row, or -1 for none. It is a bare position, so any code that
     * removes rows must reset it.
     */
    private int chooseItem = -1;

    public WebFilterAdapter(List<DbWebFilter> list, Context context) {
        this.filterList = list;
        this.context = context;
    }

    /**
     * Flips enable on the filter at position without notifying the adapter, so the row shows the
     * new state only after a rebind.
     */
    public void setEnable(int position) {
        DbWebFilter one = filterList.get(position);
        if (one.enable) one.enable = false;
        else one.enable = true;
    }

    /**
     * Toggle: choosing the chosen position again clears it. For example, with chooseItem 2,
     * setChoose(2) gives -1, and setChoose(4) then gives 4. The caller must call
     * notifyDataSetChanged to redraw.
     */
    public void setChoose(int position) {
        if (chooseItem == position) chooseItem = -1;
        else chooseItem = position;
    }
    public int getChooseItem() {
        return chooseItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return  new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_web_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        MyHolder myHolder = (MyHolder) holder;

        // Both branches set a colour because holders are reused; without the else branch, a
        // recycled row could keep the blue of an earlier chosen row.
        if (chooseItem == position)
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.lightblue));
        else
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.white));

        final DbWebFilter filter = filterList.get(position);
        //先移除监听，避免复用的holder在setChecked时触发旧的回调
        myHolder.filterEnable.setOnCheckedChangeListener(null);
        myHolder.filterEnable.setChecked(filter.enable);
        myHolder.filterPic.setImageResource(R.drawable.ic_filter_list_black_24dp);
        myHolder.filterString.setText(filter.filter);
        myHolder.filterAndOr.setOnCheckedChangeListener(null);
        myHolder.filterAndOr.setChecked(filter.andOr);
        myHolder.filterNot.setOnCheckedChangeListener(null);
        myHolder.filterNot.setChecked(filter.not);
        myHolder.filterMemo.setText(filter.memo);
        String timestamp = TimeUtil.timestampToDate(filter.timestamp);
        myHolder.filterTimestamp.setText(timestamp);

        // Each listener captures the filter for this bind, so a toggle changes only that object;
        // the next bind replaces the listener for the new item.
        myHolder.filterEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log.e(TAG, "setOnCheckedChangeListener() position=" + position);
                filter.enable = isChecked;
            }
        });

        myHolder.filterAndOr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                filter.andOr = isChecked;
            }
        });

        myHolder.filterNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                filter.not = isChecked;
            }
        });

        // The position is the one passed at bind time. It stays correct only while the list is
        // redrawn after every change, as the activity does with notifyDataSetChanged.
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(view, position);
                }
            });
        }

        if (onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return onItemLongClickListener.onItemLongClick(view, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return filterList.size();
    }

    /**
     * Looks up each row view once, when the holder is created, so each bind only sets values.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        public CheckBox filterEnable;
        public ImageView filterPic;                     // 关联图标
        public TextView filterString;                   // 关联记录
        public SwitchCompat filterAndOr;                // AND/OR开关
        public SwitchCompat filterNot;                  // 取反开关
        public TextView filterMemo;
        public TextView filterTimestamp;

        public MyHolder(View itemView) {
            super(itemView);
            filterEnable = itemView.findViewById(R.id.filter_enable);
            filterPic = itemView.findViewById(R.id.filter_pic);
            filterString = itemView.findViewById(R.id.filter_string);
            filterAndOr = itemView.findViewById(R.id.switch_and_or);
            filterNot = itemView.findViewById(R.id.switch_not);
            filterMemo = itemView.findViewById(R.id.filter_memo);
            filterTimestamp = itemView.findViewById(R.id.filter_timestamp);
        }
    }

    //创建一个回调接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }
}
