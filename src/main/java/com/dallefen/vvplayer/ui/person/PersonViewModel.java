/*
 * Exposes the current user as LiveData, seeded from GlobalConfig when the ViewModel is created and
 * refreshed by reloadUser; a fixed text LiveData sits alongside it.
 */
package com.dallefen.vvplayer.ui.person;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbUserInfo;

public class PersonViewModel extends ViewModel {

    private static String TAG="PersonViewModel";

    private MutableLiveData<String> mText;

    private MutableLiveData<DbUserInfo> userInfoMutableLiveData ;

    public PersonViewModel() {

        mText = new MutableLiveData<>();
        mText.setValue("This is Person fragment");

        userInfoMutableLiveData = new MutableLiveData<DbUserInfo>();
        userInfoMutableLiveData.setValue(null);

        loadUserInfo();
    }

    /**
     * Leaves the value null and returns false when GlobalConfig holds no user.
     */
    private boolean loadUserInfo(){
        if(GlobalConfig.getInstance().userInfo==null){
            return false;
        }
        Log.e(TAG, "dbUserInfo id="+GlobalConfig.getInstance().userInfo.id+ ", name="+GlobalConfig.getInstance().userInfo.userName);
        userInfoMutableLiveData.setValue(GlobalConfig.getInstance().userInfo);
        return true;
    }

    public LiveData<String> getText() {
        return mText;
    }

    public LiveData<DbUserInfo> getUserInfo() {
        return userInfoMutableLiveData;
    }

    public void reloadUser(){
        // postValue sets the value later on the main thread and notifies observers even when the
        // same object is posted again, so the screen refreshes either way.
        userInfoMutableLiveData.postValue(GlobalConfig.getInstance().userInfo);
    }
}
