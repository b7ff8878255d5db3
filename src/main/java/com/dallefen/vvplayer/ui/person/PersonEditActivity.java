package com.dallefen.vvplayer.ui.person;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.db.DbUserInfo;

/**
 * 编辑传入的 "person"；保存到该用户的记录（id 不变），并以 "person" 返回（RESULT_OK）
 */
public class PersonEditActivity extends AppCompatActivity {

    private static final String TAG = "PersonEditActivity";

    private DbUserInfo person;
    private EditText editUserName;
    private EditText editNickName;
    private EditText editPassword;
    private EditText editPhone;
    private EditText editTerminalId;
    private EditText editAvatarUrl;
    private EditText editBackgroundUrl;
    private EditText editMemo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_form);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Person Edit");
        }

        editUserName = findViewById(R.id.edit_user_name);
        editNickName = findViewById(R.id.edit_nick_name);
        editPassword = findViewById(R.id.edit_password);
        editPhone = findViewById(R.id.edit_phone);
        editTerminalId = findViewById(R.id.edit_terminal_id);
        editAvatarUrl = findViewById(R.id.edit_avatar_url);
        editBackgroundUrl = findViewById(R.id.edit_background_url);
        editMemo = findViewById(R.id.edit_person_memo);
        Button btnConfirm = findViewById(R.id.button_person_confirm);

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

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                person.nickName = editNickName.getText().toString();
                person.password = editPassword.getText().toString();
                person.phone = editPhone.getText().toString();
                person.terminalId = editTerminalId.getText().toString();
                person.avatarUrl = editAvatarUrl.getText().toString();
                person.backgroudUrl = editBackgroundUrl.getText().toString();
                person.memo = editMemo.getText().toString();
                if (!person.save()) {
                    Toast.makeText(PersonEditActivity.this, "sorry! failed.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(PersonEditActivity.this, "congratulations! succeed.", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.putExtra("person", person);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
