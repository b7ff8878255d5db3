/*
 * Shows details of one local file (path, type, read/write flags, size, modification time and, for
 * videos or images, a duration and preview) and lets the user open it with one of four handlers or
 * mark it as a favourite. onCreate takes the file either from an in-app "path" extra or from an
 * outside intent's data Uri, which showOuterFile resolves to a path. Both show methods fill the
 * views and pick a default handler in the chooseType field. checkOpenType highlights that
 * handler's button, and openFile dispatches on the same value. Favourite state lives in LitePal
 * DbPlayFavorite rows keyed by the current user name and the file path; toggleFavorite flips it
 * and getFavorite re-reads it to choose the star icon.
 */
package com.dallefen.vvplayer.ui.local;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbPlayFavorite;
import com.dallefen.vvplayer.util.FileUtil;
import com.dallefen.vvplayer.util.MapTable;
import com.dallefen.vvplayer.util.PathUtil;
import com.dallefen.vvplayer.util.VideoUtil;

import java.io.File;
import java.util.HashMap;

import org.litepal.crud.DataSupport;

public class FileDetailActivity extends AppCompatActivity {
    private final static String TAG = "FileDetailActivity";

    /**
     * Handler codes stored in chooseType; checkOpenType and openFile both branch on these values.
     */
    public final static int TYPE_SYS_APP = 0;
    public final static int TYPE_VIDEO_PLAYER = 1;
    public final static int TYPE_VR1_PLAYER = 2;
    public final static int TYPE_VR2_PLAYER = 3;
    //文件后缀和媒体类型的查找表
    private static HashMap<String, String> fileTypeMap = new HashMap<String, String>();

    /**
     * Path of the shown file, set from the "path" extra or by showOuterFile from the intent Uri.
     * It stays null when that Uri cannot be resolved, which openFile, toggleFavorite and
     * getFavorite each check before using it.
     */
    private String filePath = null;

    private TextView    textViewFilePath = null;
    private TextView    textViewFileType = null;
    private TextView    textViewFileAttr = null;
    private TextView    textViewFileSize = null;
    private TextView    textViewFileTime = null;
    private TextView    textViewVideoDuration = null;
    private ImageView   imageViewVideoThumbnail = null;

    private ImageView   buttonFavorite = null;  //收藏
    private ImageView   buttonSysApp = null;    //系统应用打开
    private ImageView   buttonVideoPlayer = null;
    private ImageView   buttonVR1Player = null;
    private ImageView   buttonVR2Player = null;

    /**
     * Currently selected handler. The show methods set a default from the media type, and each
     * handler button overwrites it when clicked.
     */
    private int chooseType = TYPE_SYS_APP;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("文件详情页");
        }

        //获取控件
        textViewFilePath = findViewById(R.id.txt_path);
        textViewFileType = findViewById(R.id.txt_type);
        textViewFileAttr = findViewById(R.id.txt_attr);
        textViewFileSize = findViewById(R.id.txt_size);
        textViewFileTime = findViewById(R.id.txt_time);
        textViewVideoDuration = findViewById(R.id.txt_video_duartion);
        imageViewVideoThumbnail = findViewById(R.id.img_video_thumbnail);
        buttonFavorite = findViewById(R.id.btn_favorite);
        buttonSysApp = findViewById(R.id.btn_sys_app);
        buttonVideoPlayer = findViewById(R.id.btn_video_player);
        buttonVR1Player = findViewById(R.id.btn_vr1_player);
        buttonVR2Player = findViewById(R.id.btn_vr2_player);

        Intent intent = getIntent();
        // The extra is read as a Serializable and cast to String; openFile sends paths to the
        // player activities under the same "path" key.
        filePath = (String)intent.getSerializableExtra("path");
        if (filePath == null) { //表示路径不是应用内部路径，是从外部打开文件
            String type = intent.getType();
            Uri uri = intent.getData();
            showOuterFile(type, uri);
        } else {
            showInnerFile(filePath);
        }

        //控件设置长按响应
        buttonSysApp.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(FileDetailActivity.this, "系统应用，打开文件", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        buttonVideoPlayer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(FileDetailActivity.this, "视频播放器，打开文件", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        buttonVR1Player.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(FileDetailActivity.this, "VR全景播放器，打开文件", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        buttonVR2Player.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(FileDetailActivity.this, "VR双屏播放器，打开文件", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        buttonFavorite.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(FileDetailActivity.this, "收藏文件，可在收藏记录中打开", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        //控件设置点击响应
        buttonSysApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = TYPE_SYS_APP;
                checkOpenType(chooseType);
                openFile(chooseType, filePath);
            }
        });
        buttonVideoPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = TYPE_VIDEO_PLAYER;
                checkOpenType(chooseType);
                openFile(chooseType, filePath);
            }
        });
        buttonVR1Player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = TYPE_VR1_PLAYER;
                checkOpenType(chooseType);
                openFile(chooseType, filePath);
            }
        });
        buttonVR2Player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = TYPE_VR2_PLAYER;
                checkOpenType(chooseType);
                openFile(chooseType, filePath);
            }
        });
        buttonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggle first, then query the database again, so the icon follows the stored
                // state rather than an assumed one.
                toggleFavorite(filePath);
                if (getFavorite(filePath)) {
                    buttonFavorite.setImageResource(R.drawable.ic_star_black_24dp);
                } else {
                    buttonFavorite.setImageResource(R.drawable.ic_star_border_black_24dp);
                }
            }
        });

        // Initial icon; an unresolved path gets the outline star because getFavorite returns false
        // for null.
        if (getFavorite(filePath)) {
            buttonFavorite.setImageResource(R.drawable.ic_star_black_24dp);
        } else {
            buttonFavorite.setImageResource(R.drawable.ic_star_border_black_24dp);
        }

    }
    //初始化文件后缀和媒体类型的查找表
    protected void initFileTypeTable()
    {
        fileTypeMap.put("ts", "video");
        fileTypeMap.put("mp4", "video");
        fileTypeMap.put("mkv", "video");
        fileTypeMap.put("avi", "video");
        fileTypeMap.put("flv", "video");
        fileTypeMap.put("f4v", "video");
        fileTypeMap.put("jpg", "image");
        fileTypeMap.put("png", "image");
        fileTypeMap.put("webp", "image");
    }
    //显示外部文件信息，从外部应用打开文件时使用
    protected void showOuterFile(String type, Uri uri)
    {
        // The raw Uri is shown before resolving, so the path view has text even when no file path
        // can be derived.
        textViewFilePath.setText(uri.toString());

        filePath = PathUtil.getPath(this, uri);
        textViewFileType.setText(type);

        // On failure the method returns before filling attributes or calling checkOpenType, so
        // chooseType keeps TYPE_SYS_APP and this code highlights no button until one is clicked.
        if (filePath == null) {
            Toast.makeText(this, "请返回！can't get path, type="+type+" uri="+uri.toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(filePath);
        // Permission text is a leading "-" followed by "r" or "-" and then "w" or "-"; a readable
        // but not writable file gives "-r-".
        String attr = "-";
        if(file.canRead()) {
            attr += "r";
        } else {
            attr += "-";
        }

        if(file.canWrite()) {
            attr += "w";
        } else {
            attr += "-";
        }
        textViewFileAttr.setText(attr);

        long file_size = file.length();
        String str_size = FileUtil.getSizeString(file_size);

        textViewFileSize.setText(str_size);

        long file_time = file.lastModified();
        String str_time = FileUtil.getTimeString(file_time);
        textViewFileTime.setText(str_time);
        //没有类型或类型中没有'/'时，按未知类型处理
        int slash = (type == null) ? -1 : type.indexOf('/');
        String big_type = (slash < 0) ? "" : type.substring(0, slash);

        // Videos default to the in-app player and get their duration and thumbnail from VideoUtil.
        // Images default to the system app, show a duration of "0" and decode the file itself as
        // the preview; decodeFile yields null when it cannot decode, which clears the image.
        if (big_type.equals("video")) {
            chooseType = TYPE_VIDEO_PLAYER;
            Long totalTime = VideoUtil.ffGetVideoTotalTime(file);  //时长
            String duration = VideoUtil.durationToString(totalTime);
            textViewVideoDuration.setText(duration);
            imageViewVideoThumbnail.setImageBitmap(VideoUtil.ffGetVideoThumbnail(file));
        } else if (big_type.equals("image")) {
            chooseType = TYPE_SYS_APP;
            textViewVideoDuration.setText("0");
            Bitmap bitmap = BitmapFactory.decodeFile(this.filePath);
            imageViewVideoThumbnail.setImageBitmap(bitmap);
        } else {
            chooseType = TYPE_SYS_APP;
        }
        checkOpenType(chooseType);
    }

    //显示内部文件信息
    protected void showInnerFile(String path)
    {
        // Shows the field, which onCreate has set to the same value as path.
        textViewFilePath.setText(this.filePath);

        File file = new File(path);

        String file_name = file.getName();
        String file_suffix;

        // The suffix keeps its dot: "clip.MP4" gives ".MP4", and a name without a dot gives "".
        int pos = file_name.lastIndexOf(".");
        if (pos < 0) {
            file_suffix = "";
        } else {
            file_suffix = file_name.substring(pos);
        }

        // Temporary text, replaced below once the MIME type is known.
        textViewFileType.setText(file_suffix);

        String attr = "-";
        if (file.canRead()) {
            attr += "r";
        } else {
            attr += "-";
        }

        if (file.canWrite()) {
            attr += "w";
        } else {
            attr += "-";
        }
        textViewFileAttr.setText(attr);

        long file_size = file.length();
        String str_size = FileUtil.getSizeString(file_size);

        textViewFileSize.setText(str_size);

        long file_time = file.lastModified();
        String str_time = FileUtil.getTimeString(file_time);
        textViewFileTime.setText(str_time);

        //文件类型
        String lowcase_suffix = file_suffix.toLowerCase();
        String mime_type = MapTable.getMIMETypeBySuffix(lowcase_suffix);
        String show_type = String.format("%s(%s)", lowcase_suffix, mime_type);
        textViewFileType.setText(show_type);

        // Takes the text before the first slash of the MIME type; the branches below set the same
        // defaults and previews as in showOuterFile.
        String big_type = mime_type.substring(0, mime_type.indexOf('/'));
        if (big_type.equals("video")) {
            chooseType = TYPE_VIDEO_PLAYER;
            Long totalTime = VideoUtil.ffGetVideoTotalTime(file);  //时长
            String duration = VideoUtil.durationToString(totalTime);
            textViewVideoDuration.setText(duration);
            imageViewVideoThumbnail.setImageBitmap(VideoUtil.ffGetVideoThumbnail(file));
        } else if (big_type.equals("image")) {
            chooseType = TYPE_SYS_APP;
            textViewVideoDuration.setText("0");
            Bitmap bitmap = BitmapFactory.decodeFile(this.filePath);
            imageViewVideoThumbnail.setImageBitmap(bitmap);
        } else {
            chooseType = TYPE_SYS_APP;
        }
        checkOpenType(chooseType);
    }
    //检查用户选择后的状态
    protected void checkOpenType(int chooseType)
    {
        // Exactly one of the four buttons turns lightblue and the rest whitesmoke; a value outside
        // the four codes leaves every background unchanged.
        if (chooseType == TYPE_SYS_APP) {
            buttonSysApp.setBackgroundColor(getResources().getColor(R.color.lightblue));
            buttonVideoPlayer.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
            buttonVR1Player.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
            buttonVR2Player.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
        } else if (chooseType == TYPE_VIDEO_PLAYER) {
            buttonSysApp.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
            buttonVideoPlayer.setBackgroundColor(getResources().getColor(R.color.lightblue));
            buttonVR1Player.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
            buttonVR2Player.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
        } else if (chooseType == TYPE_VR1_PLAYER) {
            buttonSysApp.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
            buttonVideoPlayer.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
            buttonVR1Player.setBackgroundColor(getResources().getColor(R.color.lightblue));
            buttonVR2Player.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
        } else if (chooseType == TYPE_VR2_PLAYER) {
            buttonSysApp.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
            buttonVideoPlayer.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
            buttonVR1Player.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
            buttonVR2Player.setBackgroundColor(getResources().getColor(R.color.lightblue));
        }
    }
    //打开文件
    protected void openFile(int chooseType, String filePath)
    {
        // an outer Uri that could not be resolved has no file to open
        if (filePath == null) {
            Toast.makeText(this, "请返回！can't get path", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any value other than the first three codes falls through to the VR2 branch.
        if (chooseType == TYPE_SYS_APP) {
            //系统打开方式
            MapTable.openFile(this, filePath);
        } else if (chooseType == TYPE_VIDEO_PLAYER) {
            //视频播放器方式打开
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            // Each player activity receives the path under the "path" key, the same key onCreate
            // reads.
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", filePath);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (chooseType == TYPE_VR1_PLAYER) {
            //VR全景播放器打开方式
            Intent intent = new Intent(this, VR1PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", filePath);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            //VR双屏播放器打开方式
            Intent intent = new Intent(this, VR2PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", filePath);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    //标题栏返回按钮
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The up arrow, enabled in onCreate, closes this screen; other items go to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up a favourite row for the current user name and this path. If there is none, it
     * inserts one marked as a local source with the current time in milliseconds; if one exists,
     * it deletes it. A null path does nothing.
     */
    private void toggleFavorite(String playUrl) {
        if(playUrl==null) return;
        String tips = "收藏："+playUrl;
        Log.e(TAG, tips);
        String userName = GlobalConfig.getInstance().userName;
        // findFirst gives null when no row matches, which selects the insert branch below.
        DbPlayFavorite dbPlayFavorite = DataSupport.where("userName=? and play_address=?", userName, playUrl).findFirst(DbPlayFavorite.class);
        //还没收藏过，添加收藏
        if(dbPlayFavorite==null){
            dbPlayFavorite = new DbPlayFavorite();
            dbPlayFavorite.userName = userName;
            dbPlayFavorite.src_type = DbPlayFavorite.SRC_LOCAL;
            dbPlayFavorite.play_address = playUrl;
            dbPlayFavorite.timestamp = System.currentTimeMillis();
            dbPlayFavorite.save();
            Toast.makeText(this, "已添加收藏: "+playUrl, Toast.LENGTH_SHORT).show();
        }
        //已收藏，则再次点击删除收藏记录
        else{
            dbPlayFavorite.delete();
            Toast.makeText(this, "已删除收藏: "+playUrl, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when a favourite row exists for the current user and this path; a null path
     * returns false without querying.
     */
    private boolean getFavorite(String playUrl) {
        if(playUrl==null) return false;
        String tips = "收藏："+playUrl;
        Log.e(TAG, tips);
        String userName = GlobalConfig.getInstance().userName;
        DbPlayFavorite dbPlayFavorite = DataSupport.where("userName=? and play_address=?", userName, playUrl).findFirst(DbPlayFavorite.class);
        return (dbPlayFavorite != null);
    }
}
