/*
 * Shows each PageUrl's url and filter in a RecyclerView row, highlights one selected position, and
 * reports row taps to an optional listener. The list is held by reference, so changes made to it
 * elsewhere appear once the adapter is notified. select is an index into that same list, with -1
 * meaning none.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;

import java.util.List;

/**
 * Binds the page's accepted URLs from WebPageFragment's list, which is shared by reference.
 */
public class PageUrlAdapter extends RecyclerView.Adapter {
    private List<PageUrl> listUrl;
    private OnItemListener onItemListener = null;
    // 选中的位置，-1 表示未选中
    private int select = -1;

    public PageUrlAdapter(List<PageUrl> listUrl) {
        this.listUrl = listUrl;
    }

    /**
     * Every row is redrawn, because both the old and the new selected rows must change background.
     * Passing -1 clears the highlight.
     */
    public void setSelect(int select) {
        this.select = select;
        notifyDataSetChanged();
    }

    public int getSelect() {
        return select;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_url, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        MyHolder myHolder = (MyHolder) holder;
        final PageUrl item = listUrl.get(position);

        // Both branches set a color because holders are recycled. If only the selected case set
        // lightblue, a recycled row could keep the highlight at another position.
        if (select == position)
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.lightblue));
        else
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.white));

        myHolder.pageUrl.setText(item.url);
        myHolder.pageFilter.setText(item.filter);

        // The listener field is read at click time, so a listener set after binding still receives
        // clicks. position and item are the values captured when this row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemListener != null) {
                    onItemListener.onClick(view, position, item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listUrl.size();
    }

    /**
     * Caches the two text views so binding does not search the view tree on every call.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        public TextView pageUrl;
        public TextView pageFilter;

        public MyHolder(View itemView) {
            super(itemView);
            pageUrl = itemView.findViewById(R.id.page_url);
            pageFilter = itemView.findViewById(R.id.page_filter);
        }
    }

    public interface OnItemListener {
        void onClick(View v, int pos, PageUrl item);
    }

    /**
     * Passing null stops click reporting.
     */
    public void setOnItemListener(OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }
}
