/*
 * Renders directory-list rows for a ListView. Each row is a map whose "type" chooses a folder or
 * file icon and whose other keys fill the info text. A long-pressed row index kept in select is
 * highlighted. setSelect only stores that index, so the highlight appears when getView next runs.
 */
package com.dallefen.vvplayer.ui.local;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.util.FileUtil;

import java.util.List;
import java.util.Map;

/**
 * 目录列表适配器，每一行是LocalFragment生成的map（type, num, name, path, length, time...）。
 */
public class FilePathAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> list;
    private int select = -1;    //长按选中的行，-1表示未选中

    public FilePathAdapter(Context context, List<Map<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * This only stores the index. Rows pick it up the next time the list calls getView, for
     * example after notifyDataSetChanged.
     */
    public void setSelect(int select) {
        this.select = select;
    }

    public int getSelect() {
        return select;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused when the ListView offers one. Every field below is set on
        // each call because that view may still show another row's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file_path, parent, false);
        }
        ImageView imageViewIcon = convertView.findViewById(R.id.local_item_icon);
        TextView textViewName = convertView.findViewById(R.id.local_item_name);
        TextView textViewInfo = convertView.findViewById(R.id.local_item_info);

        Map<String, Object> map = list.get(position);
        textViewName.setText((String) map.get("name"));
        // The map must hold an Integer "type". Directory rows show "num" plus the items suffix.
        // File rows need Long "length" and "time"; for example, 2048 bytes gives "2.0KB" followed
        // by two spaces and the formatted time.
        if ((Integer) map.get("type") == LocalFragment.TYPE_DIR) {
            imageViewIcon.setImageResource(R.drawable.local_folder);
            textViewInfo.setText(map.get("num") + "项");
        } else {
            imageViewIcon.setImageResource(R.drawable.local_file);
            textViewInfo.setText(FileUtil.getSizeString((Long) map.get("length")) + "  "
                    + FileUtil.getTimeString((Long) map.get("time")));
        }
        //选中行高亮
        convertView.setBackgroundColor(context.getResources().getColor(
                position == select ? R.color.lightblue : R.color.white));
        return convertView;
    }
}
