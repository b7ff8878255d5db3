/*
 * A form screen that creates a user record. Confirm validates the user name, copies the other
 * fields into person, and saves it through LitePal. It then returns the record to the caller as a
 * Serializable "person" extra with RESULT_OK. The up button cancels with RESULT_CANCELED. person
 * and checkUserName are protected so the edit screen can load an existing record and skip the name
 * check while reusing the same confirm handler.
 */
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

    // 保存的用户：新增时是新建的，编辑时(PersonEditActivity)是传入的
    protected DbUserInfo person = new DbUserInfo();

    protected EditText editUserName;
    protected EditText editNickName;
    protected EditText editPassword;
    protected EditText editPhone;
    protected EditText editTerminalId;
    protected EditText editAvatarUrl;
    protected EditText editBackgroundUrl;
    protected EditText editMemo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form must be inflated before the lookups below. The edit subclass relies on these
        // fields being set once super.onCreate returns.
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
                // checkUserName must run first: besides validating, it is what copies the user
                // name into person on the add screen.
                if (!checkUserName()) {
                    return;
                }

                // Each field is copied as typed, so an empty box stores an empty string rather
                // than null.
                person.nickName = editNickName.getText().toString();
                person.password = editPassword.getText().toString();
                person.phone = editPhone.getText().toString();
                person.terminalId = editTerminalId.getText().toString();
                person.avatarUrl = editAvatarUrl.getText().toString();
                person.backgroudUrl = editBackgroundUrl.getText().toString();
                person.memo = editMemo.getText().toString();
                // save returns false on failure. The screen then stays open with the entered
                // values so the user can try again.
                if (!person.save()) {
                    Toast.makeText(PersonAddActivity.this, "sorry! failed.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(PersonAddActivity.this, "congratulations! succeed.", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("person", person);
                intent.putExtras(bundle);
                // The result must be set before finish so the caller receives RESULT_OK together
                // with the "person" extra.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    // 用户名不能为空，也不能与已有用户重名
    protected boolean checkUserName() {
        String userName = editUserName.getText().toString();
        // Only a zero-length name is rejected. A name made only of spaces passes, because nothing
        // trims it.
        if (userName.length() == 0) {
            Toast.makeText(this, "alert! user name is blank.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // An exact-match lookup on userName. Any existing row with that name blocks the save.
        if (DataSupport.where("userName=?", userName).findFirst(DbUserInfo.class) != null) {
            Toast.makeText(this, "alert! user name existed.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The name is assigned only after both checks pass, so a rejected name never reaches
        // person.
        person.userName = userName;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The incoming intent is handed back unchanged with RESULT_CANCELED.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
