/*
 * Binds DbVodDownload records to rows of item_download_list, showing a radio button for the
 * checked flag, the status name, segment progress, url, sizes and time. It reads the caller's list
 * directly, so the owner must notify the adapter after changing that list. Row clicks go to the
 * listener set with setOnItemClickListener.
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
import com.dallefen.vvplayer.db.DbVodDownload;
import com.dallefen.vvplayer.service.DownloadStatus;
import com.dallefen.vvplayer.util.TimeUtil;

import java.util.List;

public class DownloadStatusAdapter extends RecyclerView.Adapter {

    private static String TAG = "DownloadStatusAdapter";

    private List<DbVodDownload> downloadList;
    Context context;



    public DownloadStatusAdapter(List<DbVodDownload> downloadList, Context context) {
        this.downloadList = downloadList;
        this.context = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_list, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyHolder mHolder = (MyHolder) holder;

        final DbVodDownload downloadEntity = downloadList.get(position);
        // The checked state is set on every bind, because a recycled holder still shows the
        // previous row's state.
        mHolder.downloadChecked.setChecked(downloadEntity.isChecked());
        mHolder.downloadPic.setImageResource(R.drawable.ic_archive);
        mHolder.downloadStatus.setText(DownloadStatus.getName(downloadEntity.downloadStatus));
        // Shown as segments done over total, for example 12/40.
        mHolder.downloadProgress.setText( downloadEntity.downloadTsNum + "/" + downloadEntity.totalTsNum);
        mHolder.downloadUrl.setText("url：" + downloadEntity.url);
        mHolder.downloadSize.setText("已下：" + downloadEntity.downloadSize);
        mHolder.totalSize.setText("大小：" + downloadEntity.totalSize);

        String ts = TimeUtil.timestampToDate(downloadEntity.timestamp);
        mHolder.downloadTimestamp.setText("时间：" + ts);


        // The listener is read at bind time, so only rows bound after it is set get a click
        // handler.
        if (onItemClickListener != null) {
            //为RecyclerView的每个ViewHolder，设置点击事件回调。
            mHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index captured at bind time; it stays right as long as a
                    // refresh follows each list change.
                    onItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list each time it is asked.
        return downloadList.size();
    }

    //****************************************** 接口回调相关 ********/
    private OnItemClickListener onItemClickListener = null;

    //定义一个回调接口
    public interface OnItemClickListener {
        //Item点击时调用方法
        public void onItemClick(View view, int position);

    }

    //传递DownloadStatusAdapter.OnItemClickListener的实例
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Replaces any earlier listener.
        this.onItemClickListener = listener;
    }

    //************************************** ViewHolder类，即RecyclerView中每一项item视图 *****/
    public class MyHolder extends RecyclerView.ViewHolder  {

        public TextView downloadStatus;
        public RadioButton downloadChecked;
        public TextView downloadProgress;
        public ImageView downloadPic;
        public TextView downloadUrl;
        public TextView downloadSize;
        public TextView totalSize;
        public TextView downloadTimestamp;

        public MyHolder(View view) {
            // Each view is looked up once, when the holder is created, and reused on every later
            // bind.
            super(view);

            downloadStatus = view.findViewById(R.id.download_status);
            downloadChecked = view.findViewById(R.id.download_check);
            downloadProgress = view.findViewById(R.id.download_progress);
            downloadPic = view.findViewById(R.id.download_pic);
            downloadUrl = view.findViewById(R.id.download_url);
            downloadSize = view.findViewById(R.id.download_size);
            totalSize = view.findViewById(R.id.total_size);
            downloadTimestamp = view.findViewById(R.id.download_timestamp);
        }
    }
}
