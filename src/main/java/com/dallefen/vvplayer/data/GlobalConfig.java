/*
 * Keeps the current user name, that user's DbUserInfo row and fetched NetVersionInfo in one lazily
 * created instance, and syncs the user name with the first DbBasicConfig row through LitePal. load
 * copies the stored name in, loadUserInfo then finds the DbUserInfo row with that name, so load
 * (or setting userName) must come first, and save writes the name back.
 */
package com.dallefen.vvplayer.data;

import android.util.Log;

import com.dallefen.vvplayer.data.net.NetVersionInfo;
import com.dallefen.vvplayer.db.DbBasicConfig;
import com.dallefen.vvplayer.db.DbUserInfo;

import org.litepal.crud.DataSupport;

public class GlobalConfig {
    public static String TAG=GlobalConfig.class.getSimpleName();
    private static GlobalConfig instance=null;
    public String userName;

    public DbUserInfo userInfo=null;
    public NetVersionInfo versionInfo=null;



    private GlobalConfig() {
    }

    /**
     * With no DbBasicConfig row yet it returns false and leaves userName as it was.
     */
    public boolean load(){//加载数据
        DbBasicConfig dbBasicConfig=DataSupport.findFirst(DbBasicConfig.class);
        if(dbBasicConfig==null){
            return false;
        }
        Log.e(TAG,"DbBasicConfig userName="+dbBasicConfig.userName);
        getInstance().userName=dbBasicConfig.userName;
        return true;
    }

    public boolean loadUserInfo(){  //加载用户信息
        Log.e(TAG,"select * from dbUserInfo where userName="+userName);
        DbUserInfo dbUserInfo = DataSupport.where("userName=?",userName).findFirst(DbUserInfo.class);
        if(dbUserInfo==null){
            return false;
        }else{
            Log.e(TAG,"dbUserInfo id="+dbUserInfo.id+", name="+dbUserInfo.userName);
            userInfo=dbUserInfo;
            return true;
        }
    }

    /**
     * Updates only an existing row: with none it creates nothing and returns false, otherwise it
     * returns the result of LitePal's save.
     */
    public boolean save(){//保存数据
        DbBasicConfig dbBasicConfig=DataSupport.findFirst(DbBasicConfig.class);
        if(dbBasicConfig==null){
            return false;
        }
        dbBasicConfig.userName=userName;
        return dbBasicConfig.save();
    }

    public static GlobalConfig getInstance(){
        if(instance==null)instance=new GlobalConfig();
        return instance;
    }
}
