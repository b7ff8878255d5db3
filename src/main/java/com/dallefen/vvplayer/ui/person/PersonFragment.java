/*
 * Builds the profile screen: a header with a blurred background and a circular avatar, the current
 * user's name, and a column of ItemView rows. onActivityCreated observes the PersonViewModel user.
 * Each value it delivers is kept in the dbUserInfo field, written into the name fields and then
 * read by loadUserImages to load the header images through Glide. Each row click starts an
 * activity for a result with its own request code. When the person list returns, onActivityResult
 * asks the ViewModel to reload the user, which runs the observer again.
 */
package com.dallefen.vvplayer.ui.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.data.StartCounter;
import com.dallefen.vvplayer.db.DbUserInfo;
import com.dallefen.vvplayer.util.PersonUtil;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class PersonFragment extends Fragment {

    private static String TAG = "PersonFragment";
    private PersonViewModel personViewModel;
    private TextView mUserName;
    private ImageView mHBack;
    private ImageView mHHead;
    private ItemView mUserInfo;
    private ItemView mPlayHistory;
    private ItemView mFavoriteList;
    private ItemView mBuyList;
    private ItemView mDownloadList;
    private ItemView mSettings;
    private ItemView mAbout;
    /**
     * Last user delivered by the observer. It is null until then, or when no user is configured,
     * and in that case the header falls back to default drawables.
     */
    private DbUserInfo dbUserInfo=null ;

    /**
     * Request codes passed to startActivityForResult; their distinct values let onActivityResult
     * tell which screen returned.
     */
    public static final int CHOOSE_PERSON = 1;
    public static final int PLAY_HISTORY = 2;
    public static final int PLAY_FAVORITE = 3;
    public static final int DOWNLOAD_LIST = 4;
    public static final int SHOW_SETTINGS = 5;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProviders.of(this) is scoped to this fragment, so this lookup and the one in
        // onActivityCreated return the same instance.
        personViewModel = ViewModelProviders.of(this).get(PersonViewModel.class);
        View root = inflater.inflate(R.layout.fragment_person, container, false);

        mHBack = root.findViewById(R.id.h_back);
        mHHead = root.findViewById(R.id.h_head);

        mUserName = root.findViewById(R.id.user_i);
        mUserInfo =  root.findViewById(R.id.user_info);
        mPlayHistory = root.findViewById(R.id.play_history);
        mFavoriteList = root.findViewById(R.id.favorite_record);
        mBuyList = root.findViewById(R.id.buy_record);
        mDownloadList = root.findViewById(R.id.download_list);
        mSettings = root.findViewById(R.id.settings);
        mAbout = root.findViewById(R.id.about);

        // The about row shows the version string held by StartCounter.
        mAbout.setRightDesc(StartCounter.getInstance().version);

        // The row views must be found first, because setItemActions attaches listeners to each of
        // them.
        setItemActions();
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        personViewModel = ViewModelProviders.of(this).get(PersonViewModel.class);
        Log.e(TAG, "onActivityCreated()" );
        // Tied to the view's lifecycle, so the observer is dropped when the view is destroyed and
        // a new one is added the next time the view is created. LiveData hands an active observer
        // its current value, so the first user, or null, arrives here without a reload.
        personViewModel.getUserInfo().observe(getViewLifecycleOwner(), new Observer<DbUserInfo>() {
            @Override
            public void onChanged(DbUserInfo userInfo) {
                Log.e(TAG, "personViewModel.observe()" );
                dbUserInfo=userInfo;
                // With a null user the text fields keep their layout text, but loadUserImages
                // still runs so the header gets its default images.
                if(dbUserInfo!=null){
                    mUserName.setText(userInfo.userName);
                    mUserInfo.setRightDesc(userInfo.nickName);
                }
                loadUserImages();
            }
        });
    }

    private void loadUserImages(){

        // A blur radius of 5 is applied to the background in both branches, whether it loads a URL
        // or the bg_h01 drawable.
        MultiTransformation multi = new MultiTransformation(new BlurTransformation(5));
        // Reads the field once into a local so all checks below see the same object.
        DbUserInfo dbUserInfo = this.dbUserInfo;
        if(dbUserInfo!=null && dbUserInfo.backgroudUrl!=null && dbUserInfo.backgroudUrl.length() != 0){
            Glide.with(this).load(dbUserInfo.backgroudUrl).apply(RequestOptions.bitmapTransform(multi)).into(mHBack);
        }else{
            Glide.with(this).load(R.drawable.bg_h01).apply(RequestOptions.bitmapTransform(multi)).into(mHBack);
        }
        // A URL avatar is circle-cropped, with the generic avatar drawable shown while loading and
        // on error. Without a URL, the nickname-based drawable is used for the image, placeholder
        // and error alike, or the generic one when there is no user.
        if(dbUserInfo!=null && dbUserInfo.avatarUrl != null && dbUserInfo.avatarUrl.length() != 0){
            Glide.with(this).load(dbUserInfo.avatarUrl).apply(
                    new RequestOptions().circleCrop()
                            .placeholder(R.drawable.avatar).error(R.drawable.avatar)
            ).into(mHHead);
        }else{
            int resource_id = R.drawable.avatar;
            if(dbUserInfo!=null) resource_id = PersonUtil.nickname_avatar(dbUserInfo.nickName);
            Glide.with(this).load(resource_id).apply(
                    new RequestOptions().circleCrop()
                            .placeholder(resource_id).error(resource_id)
            ).into(mHHead);
        }
    }

    private void setItemActions(){
        mUserInfo.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                Context context=getContext();
                Intent intent=new Intent(context, PersonListActivity.class);
                Bundle bundle = new Bundle();
                // Hands the current user name from GlobalConfig to the list screen under the key
                // person.
                bundle.putSerializable("person", GlobalConfig.getInstance().userName);
                intent.putExtras(bundle);
                // Starting the request from the fragment rather than its activity brings the
                // result to this fragment's onActivityResult.
                startActivityForResult(intent, CHOOSE_PERSON);
            }
        });
        mPlayHistory.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                Context context=getContext();
                Intent intent=new Intent(context, PlayHistoryActivity.class);
                Bundle bundle = new Bundle();
                // Tags the launch with this fragment's name under the key in.
                bundle.putSerializable("in", "PersonFragment");
                intent.putExtras(bundle);
                startActivityForResult(intent, PLAY_HISTORY);
            }
        });
        mFavoriteList.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                Context context=getContext();
                Intent intent=new Intent(context, PlayFavoriteActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("in", "PersonFragment");
                intent.putExtras(bundle);
                startActivityForResult(intent, PLAY_FAVORITE);
            }
        });
        mBuyList.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                // This row only shows a fixed notice and starts nothing.
                Toast.makeText(getContext(),"开发中，敬请期待！",Toast.LENGTH_SHORT).show();
            }
        });
        mDownloadList.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                Context context=getContext();
                Intent intent=new Intent(context, DownloadListActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivityForResult(intent, DOWNLOAD_LIST);
            }
        });
        mSettings.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                Context context=getContext();
                Intent intent=new Intent(context, SettingsActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivityForResult(intent, SHOW_SETTINGS);
            }
        });
        mAbout.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                // Shows whatever text ItemView passes to the callback.
                Toast.makeText(getContext(),text,Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // PersonListActivity writes the chosen user into GlobalConfig before returning, so
        // reloading from it picks up the new selection, also when it was left by Back.
        if(requestCode==CHOOSE_PERSON){
            personViewModel.reloadUser();
        }
        // The history, favorite and settings results only log their address extra, and a download
        // list result is not handled at all.
        if(requestCode==PLAY_HISTORY && resultCode==Activity.RESULT_OK && data!= null ){
            String address = data.getStringExtra("address");
            Log.e(TAG, "address="+address );
        }
        if(requestCode==PLAY_FAVORITE && resultCode==Activity.RESULT_OK && data!= null ){
            String address = data.getStringExtra("address");
            Log.e(TAG, "address="+address );
        }
        if(requestCode==SHOW_SETTINGS && resultCode==Activity.RESULT_OK && data!= null ){
            String address = data.getStringExtra("address");
            Log.e(TAG, "address="+address );
        }
    }

}
