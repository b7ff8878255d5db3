/*
 * A row view that inflates its own layout into itself and takes its title and icon from XML
 * attributes. Code can set the right-hand text, and a click passes that current text to the
 * registered listener.
 */
package com.dallefen.vvplayer.ui.person;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallefen.vvplayer.R;

/**
 * 个人页的一行：左侧图标和标题（布局中设置），右侧描述文字；点击时把右侧文字交给监听器
 */
public class ItemView extends LinearLayout {

    private TextView mRightDesc;
    private itemClickListener listener;

    public interface itemClickListener {
        void itemClick(String text);
    }

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_item, this, true);
        ImageView icon = findViewById(R.id.item_icon);
        TextView title = findViewById(R.id.item_title);
        mRightDesc = findViewById(R.id.item_right_desc);

        // Reads the custom attributes declared for this view. recycle returns the TypedArray once
        // both values have been read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ItemView);
        title.setText(ta.getString(R.styleable.ItemView_itemTitle));
        icon.setImageResource(ta.getResourceId(R.styleable.ItemView_itemIcon, 0));
        ta.recycle();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so it reflects the latest setRightDesc. With no
                // listener, clicks do nothing.
                if (listener != null) listener.itemClick(mRightDesc.getText().toString());
            }
        });
    }

    public void setRightDesc(String text) {
        mRightDesc.setText(text);
    }

    public void setItemClickListener(itemClickListener listener) {
        this.listener = listener;
    }
}
