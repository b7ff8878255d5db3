/*
 * Builds the edit form on top of the add screen. After the parent sets up the fields, it replaces
 * person with the "person" extra and fills the form from it. It also locks the user name and turns
 * off the duplicate-name check, so the parent's confirm handler saves into the passed-in record.
 */
package com.dallefen.vvplayer.ui.person;

import android.os.Bundle;

import com.dallefen.vvplayer.db.DbUserInfo;

/**
 * 编辑传入的 "person"；保存到该用户的记录（id 不变），并以 "person" 返回（RESULT_OK）
 */
public class PersonEditActivity extends PersonAddActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Person Edit");

        // person is replaced here, before any click, so the parent's confirm handler writes into
        // this record instead of a new one.
        person = (DbUserInfo) getIntent().getSerializableExtra("person");
        editUserName.setText(person.userName);
        // 播放记录、收藏等按用户名关联，用户名不可修改
        editUserName.setEnabled(false);
        editNickName.setText(person.nickName);
        editPassword.setText(person.password);
        editPhone.setText(person.phone);
        editTerminalId.setText(person.terminalId);
        editAvatarUrl.setText(person.avatarUrl);
        editBackgroundUrl.setText(person.backgroudUrl);
        editMemo.setText(person.memo);
    }

    // 用户名不变，不再检查
    @Override
    protected boolean checkUserName() {
        // Returning true without touching person keeps the userName that was loaded with the
        // record.
        return true;
    }
}
