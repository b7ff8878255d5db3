/*
 * Gives the user one text box for a video address and a row of icon buttons that act on it:
 * download, favorite, play, play as VR panorama, play as VR split screen, and open the download,
 * favorite or play history lists. Each button's long press only shows a hint toast, and its short
 * press reads the current box text. Download and favorite write a per-user row to the LitePal
 * database, and play and VR start a player activity with the text under "url". The three list
 * screens are started for a result, and onActivityResult puts the returned "address" back into the
 * box and the clipboard. A banner ad is built and loaded every time the view is created, and its
 * callbacks only log.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dm.sdk.ads.banner.CommonBannerAdListener;
import com.dm.sdk.ads.banner.CommonBannerAdView;
import com.dm.sdk.common.util.AdError;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbPlayFavorite;
import com.dallefen.vvplayer.db.DbVodDownload;
import com.dallefen.vvplayer.service.DownloadStatus;
import com.dallefen.vvplayer.ui.person.DownloadListActivity;
import com.dallefen.vvplayer.ui.person.PlayFavoriteActivity;
import com.dallefen.vvplayer.ui.person.PlayHistoryActivity;

import org.litepal.crud.DataSupport;

/**
 * 输入播放地址，直接播放
 *
 */
public class PlayUrlFragment extends Fragment implements CommonBannerAdListener {
    private static final String TAG = "PlayUrlFragment";

    // playList
    private static final int PLAY_LIST = 1;
    // 收藏列表
    private static final int FAVORITE_LIST = 2;
    // 下载列表
    private static final int DOWNLOAD_LIST = 3;

    /**
     * Takes no arguments and sets no state, so every instance starts out the same.
     */
    public static PlayUrlFragment newInstance() {
        return new PlayUrlFragment();
    }

    /**
     * Built anew in each onCreateView with this fragment as its listener, so the ad callbacks
     * below fire on this object.
     */
    private CommonBannerAdView bannerAdView;
    private FrameLayout frameBannerview = null;
    /**
     * The one input that every URL action reads when clicked. onActivityResult overwrites it with
     * an address picked in a list screen.
     */
    private EditText editTextUrl = null;

    private ImageView imageViewDownloadUrl = null;
    private ImageView imageViewDownloadList = null;

    private ImageView imageViewFavoriteUrl = null;
    private ImageView imageViewFavoriteList = null;

    private ImageView imageViewPlayUrl = null;
    private ImageView imageViewPlayList = null;

    private ImageView imageViewVR1Url = null;
    private ImageView imageViewVR2Url = null;

    /**
     * Wires up every button before returning the view, so a tap never reaches a listener that is
     * not yet set. The local context is read once here, and all the anonymous listeners close over
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = null;
        Context context = getContext();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        convertView = inflater.inflate(R.layout.category_url_fragment, container, false);

        editTextUrl = convertView.findViewById(R.id.input_url);

        imageViewDownloadUrl = convertView.findViewById(R.id.download_url);
        imageViewDownloadList = convertView.findViewById(R.id.download_list);

        imageViewFavoriteUrl = convertView.findViewById(R.id.favorite_url);
        imageViewFavoriteList = convertView.findViewById(R.id.favorite_list);

        imageViewPlayUrl = convertView.findViewById(R.id.play_url);
        imageViewPlayList = convertView.findViewById(R.id.play_list);

        imageViewVR1Url = convertView.findViewById(R.id.VR1_url);
        imageViewVR2Url = convertView.findViewById(R.id.VR2_url);

        // 下载url
        imageViewDownloadUrl.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true marks the long press as handled, so Android does not also run the
            // click listener and start a download when the press ends. The other long-press
            // handlers follow the same pattern.
            @Override
            public boolean onLongClick(View v) {
                String info = "输入url，下载视频。";
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();

                return true;
            }
        });
        imageViewDownloadUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUrl = editTextUrl.getText().toString();
                // Only a truly empty box is rejected, so text of only spaces still goes on to
                // recordDownload. The same check guards the favorite, play and VR buttons.
                if (strUrl.length() <= 0) {
                    String info = "input url please.";
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    return;
                }

                // 记录下载历史
                recordDownload(strUrl);
            }
        });

        // 下载列表
        imageViewDownloadList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String info = "下载列表，下载管理器。";
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();

                return true;
            }
        });
        imageViewDownloadList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so the row the user picks comes back to onActivityResult.
                // The request code DOWNLOAD_LIST picks that branch, and "in" tells the list screen
                // which caller opened it.
                Intent intent = new Intent(context, DownloadListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("in", "PlayUrlFragment");
                intent.putExtras(bundle);
                startActivityForResult(intent, DOWNLOAD_LIST);
            }
        });

        // 收藏url
        imageViewFavoriteUrl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String info = "输入url，加入收藏列表。";
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();

                return true;
            }
        });
        imageViewFavoriteUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the download button; a non-empty text goes on to recordFavorite,
                // which adds a row or refreshes the existing one.
                String strUrl = editTextUrl.getText().toString();
                if (strUrl.length() <= 0) {
                    String info = "input url please.";
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    return;
                }

                // 记录收藏历史
                recordFavorite(strUrl);
            }
        });

        // 收藏列表
        imageViewFavoriteList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String info = "收藏列表，收藏管理器。";
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();

                return true;
            }
        });
        imageViewFavoriteList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code FAVORITE_LIST makes the returned address land in the FAVORITE_LIST
                // branch of onActivityResult.
                Intent intent = new Intent(context, PlayFavoriteActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("in", "PlayUrlFragment");
                intent.putExtras(bundle);
                startActivityForResult(intent, FAVORITE_LIST);
            }
        });

        // 播放url
        imageViewPlayUrl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String info = "输入url，播放视频。";
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();

                return true;
            }
        });
        imageViewPlayUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUrl = editTextUrl.getText().toString();
                if (strUrl.length() <= 0) {
                    String info = "input url please.";
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The player receives the raw box text under "url" with no format check. It is
                // started with a plain startActivity, so nothing comes back to onActivityResult.
                Intent intent = new Intent(context, NetVideoPlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("url", strUrl);
                intent.putExtras(bundle);

                // 启动播放界面
                context.startActivity(intent);
            }
        });

        // 播放列表
        imageViewPlayList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String info = "播放列表，播放记录管理器。";
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();

                return true;
            }
        });
        imageViewPlayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code PLAY_LIST makes the returned address land in the first branch of
                // onActivityResult.
                Intent intent = new Intent(context, PlayHistoryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("in", "PlayUrlFragment");
                intent.putExtras(bundle);
                startActivityForResult(intent, PLAY_LIST);
            }
        });

        // 播放url VR全景
        imageViewVR1Url.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String info = "输入url，播放视频--VR全景。";
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();

                return true;
            }
        });
        imageViewVR1Url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUrl = editTextUrl.getText().toString();
                if (strUrl.length() <= 0) {
                    String info = "input url please.";
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same flow as the play button, but the url goes to the panorama VR player.
                Intent intent = new Intent(context, NetVR1PlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("url", strUrl);
                intent.putExtras(bundle);

                // 启动播放界面
                context.startActivity(intent);
            }
        });

        // 播放url VR双屏
        imageViewVR2Url.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String info = "输入url，播放视频--VR双屏。";
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();

                return true;
            }
        });
        imageViewVR2Url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUrl = editTextUrl.getText().toString();
                if (strUrl.length() <= 0) {
                    String info = "input url please.";
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same flow again, sending the url to the split-screen VR player.
                Intent intent = new Intent(context, NetVR2PlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("url", strUrl);
                intent.putExtras(bundle);

                // 启动播放界面
                context.startActivity(intent);
            }
        });

        // 广告
        Log.e(TAG, "onCreateView");
        // The ad lives in its own frame inside the inflated layout, so it does not change the
        // positions of the URL buttons.
        frameBannerview = convertView.findViewById(R.id.frame_bannerview);
        bannerAdView = new CommonBannerAdView(getActivity(), "YOUR_AD_APP_ID", "YOUR_AD_POS_ID", this, "+350");
        frameBannerview.addView(bannerAdView);
        // Loading starts only after the view has been added to the frame. The result arrives
        // through onAdReceive or onNoAd.
        bannerAdView.loadAd();

        return convertView;
    }

    /**
     * Only logs; all view setup has already been done in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated");

    }

    /**
     * The three request codes are handled the same way, so the user can refill the box from any
     * list screen. When the returned intent is null, nothing changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLAY_LIST) {
            Log.e(TAG, "PLAY_LIST return");

            if (data != null) {
                String address = data.getStringExtra("address");

                // An empty address leaves both the box and the clipboard as they were. For
                // example, an address of length 0 skips the block, while any longer one is shown,
                // copied and toasted.
                if (address.length() > 0) {
                    editTextUrl.setText(address);

                    // Copying the address to the system clipboard lets the user paste it into
                    // another app as well as use it here.
                    ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", address);
                    cm.setPrimaryClip(mClipData);

                    Toast.makeText(getContext(), "已填空/已拷贝，url=" + address, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == FAVORITE_LIST) {
            Log.e(TAG, "FAVORITE_LIST return");

            if (data != null) {
                String address = data.getStringExtra("address");

                if (address.length() > 0) {
                    editTextUrl.setText(address);

                    ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", address);
                    cm.setPrimaryClip(mClipData);

                    Toast.makeText(getContext(), "已填空/已拷贝，url=" + address, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == DOWNLOAD_LIST) {
            Log.e(TAG, "DOWNLOAD_LIST return");

            if (data != null) {
                String address = data.getStringExtra("address");

                if (address.length() > 0) {
                    editTextUrl.setText(address);

                    ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", address);
                    cm.setPrimaryClip(mClipData);

                    Toast.makeText(getContext(), "已填空/已拷贝，url=" + address, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // 记录收藏历史
    private void recordFavorite(String playUrl) {
        // The click handlers only pass non-empty text, so this null check matters only for other
        // callers.
        if (playUrl == null) {
            return;
        }

        String tips = "收藏：" + playUrl;
        Log.e(TAG, tips);

        // Favorites are kept per user name, so the same address saved under two users makes two
        // rows.
        String userName = GlobalConfig.getInstance().userName;

        // Looks up by user and address together so the same address is never stored twice for one
        // user.
        DbPlayFavorite dbPlayFavorite = DataSupport
                .where("userName=? and play_address=?", userName, playUrl)
                .findFirst(DbPlayFavorite.class);

        // On the first save the row is tagged as a network source, and its add time is stamped.
        if (dbPlayFavorite == null) {
            dbPlayFavorite = new DbPlayFavorite();
            dbPlayFavorite.userName = userName;
            dbPlayFavorite.src_type = DbPlayFavorite.SRC_NET;
            dbPlayFavorite.play_address = playUrl;
            dbPlayFavorite.timestamp = System.currentTimeMillis();

            dbPlayFavorite.save();

            Toast.makeText(getContext(), "已添加收藏: " + playUrl, Toast.LENGTH_SHORT).show();
        } else {
            // An existing row keeps its fields; only its timestamp moves to now. Saving the same
            // address twice therefore leaves one row with the later time.
            dbPlayFavorite.timestamp = System.currentTimeMillis();

            dbPlayFavorite.save();

            Toast.makeText(getContext(), "已更新收藏: " + playUrl, Toast.LENGTH_SHORT).show();
        }
    }

    // 记录下载历史
    private void recordDownload(String playUrl) {
        // Same null guard and per-user lookup as recordFavorite, but keyed on the url column of
        // the download table.
        if (playUrl == null) {
            return;
        }

        String tips = "下载：" + playUrl;
        Log.e(TAG, tips);

        String userName = GlobalConfig.getInstance().userName;

        DbVodDownload dbVodDownload = DataSupport
                .where("userName=? and url=?", userName, playUrl)
                .findFirst(DbVodDownload.class);

        if (dbVodDownload == null) {
            dbVodDownload = new DbVodDownload();
            dbVodDownload.userName = userName;
            dbVodDownload.url = playUrl;
            // A new entry starts in the WAIT_DOWNLOAD state. This method only queues the row and
            // does not start any transfer.
            dbVodDownload.downloadStatus = DownloadStatus.WAIT_DOWNLOAD.getCode();
            dbVodDownload.timestamp = System.currentTimeMillis();

            dbVodDownload.save();

            Toast.makeText(getContext(), "已添加下载: " + playUrl, Toast.LENGTH_SHORT).show();
        }
        else {
            // Unlike favorites, an existing download row is left untouched, and its timestamp is
            // not refreshed.
            Toast.makeText(getContext(), "已存在，不必重复添加！ " + playUrl, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The ad listener callbacks only write to the log, so an ad failure never changes the URL
     * screen.
     */
    @Override
    public void onNoAd(AdError adError) {
        Log.d(TAG, "出错了 , 错误码 :" + adError.getErrorCode() + ",错误信息: " + adError.getErrorMsg());
    }

    @Override
    public void onAdClicked() {
        Log.d(TAG, "广告被点击了");
    }

    @Override
    public void onAdReceive() {
        Log.d(TAG, "广告加载完成");
    }

    @Override
    public void onAdPresent() {
        Log.d(TAG, "广告展现了");
    }

    @Override
    public void onReward() {

        Log.d(TAG, "广告激励任务完成");
    }
}
