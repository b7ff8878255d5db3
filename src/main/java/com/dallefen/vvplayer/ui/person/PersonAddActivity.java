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

import org.litepal.crud.DataSupport;

/**
 * 新增用户；成功后把保存的用户以 "person" 返回（RESULT_OK）
 */
public class PersonAddActivity extends AppCompatActivity {

    private static final String TAG = "PersonAddActivity";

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
            actionBar.setTitle("Person Add");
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

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = editUserName.getText().toString();
                if (userName.length() == 0) {
                    Toast.makeText(PersonAddActivity.this, "alert! user name is blank.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (DataSupport.where("userName=?", userName).findFirst(DbUserInfo.class) != null) {
                    Toast.makeText(PersonAddActivity.this, "alert! user name existed.", Toast.LENGTH_SHORT).show();
                    return;
                }

                DbUserInfo person = new DbUserInfo();
                person.userName = userName;
                person.nickName = editNickName.getText().toString();
                person.password = editPassword.getText().toString();
                person.phone = editPhone.getText().toString();
                person.terminalId = editTerminalId.getText().toString();
                person.avatarUrl = editAvatarUrl.getText().toString();
                person.backgroudUrl = editBackgroundUrl.getText().toString();
                person.memo = editMemo.getText().toString();
                person.checked = false;
                if (!person.save()) {
                    Toast.makeText(PersonAddActivity.this, "sorry! failed.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(PersonAddActivity.this, "congratulations! succeed.", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("person", person);
                intent.putExtras(bundle);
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
