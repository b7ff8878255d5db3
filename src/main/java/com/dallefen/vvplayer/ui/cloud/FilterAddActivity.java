/*
 * Form screen that creates one web filter record for the current user. The add button rejects an
 * empty filter and one whose user and filter text match a stored record, then saves a DbWebFilter
 * through LitePal. After a successful save it returns the record to the caller as the "filter"
 * extra with RESULT_OK and finishes. The up arrow returns RESULT_CANCELED without saving.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbWebFilter;

import org.litepal.crud.DataSupport;

public class FilterAddActivity extends AppCompatActivity {

    private static final String TAG = "FilterAddActivity";

    private EditText editFilter;
    private CheckBox checkEnable;
    private Switch switchAndOr;
    private Switch switchNot;
    private EditText editMemo;
    private Button btnAddFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter_add);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);               // 显示返回按钮
            actionBar.setDisplayHomeAsUpEnabled(true);          // 让导航按钮显示出来
            actionBar.setTitle("Filter Add");
        }

        editFilter = findViewById(R.id.edit_filter);
        checkEnable = findViewById(R.id.check_enable);
        switchAndOr = findViewById(R.id.switch_and_or);
        switchNot = findViewById(R.id.switch_not);
        editMemo = findViewById(R.id.edit_memo);
        btnAddFilter = findViewById(R.id.button_add_filter);

        btnAddFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strFilter = editFilter.getText().toString();
                // Only a zero-length string is rejected, so a filter of spaces is accepted.
                if (strFilter.length() == 0) {
                    String msg = "alert! filter is blank.";
                    Toast.makeText(FilterAddActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                String userName = GlobalConfig.getInstance().userName;
                // Exact match on the username and filter columns; on a duplicate the screen stays
                // open with the entered values intact.
                DbWebFilter dbWebFilter = DataSupport.where("username=? AND filter=?",userName,strFilter).findFirst(DbWebFilter.class);
                if(dbWebFilter!=null){
                    String msg = "alert! filter existed.";
                    Toast.makeText(FilterAddActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                String memo = editMemo.getText().toString();

                DbWebFilter addFilter = new DbWebFilter();
                // A new filter always starts unchecked; the timestamp is the save time in
                // milliseconds.
                addFilter.checked = false;
                addFilter.userName = userName;
                addFilter.enable = checkEnable.isChecked();
                addFilter.andOr = switchAndOr.isChecked();
                addFilter.not = switchNot.isChecked();
                addFilter.filter = strFilter;
                addFilter.memo = memo;
                addFilter.timestamp = System.currentTimeMillis();

                // On a failed save the activity stays open, so the user can try again.
                boolean result = addFilter.save();
                if ( result == true ) {
                    String msg = "congratulations! succeed.";
                    Toast.makeText(FilterAddActivity.this, msg, Toast.LENGTH_SHORT).show();
                } else {
                    String msg = "sorry! failed.";
                    Toast.makeText(FilterAddActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent();
                Bundle bundle = new Bundle();   //创建Bundle对象
                // The caller reads the saved record back under the key "filter", which requires
                // DbWebFilter to be Serializable.
                bundle.putSerializable("filter",addFilter);    //装入数据
                intent.putExtras(bundle);       //数据放入intent中
                setResult(RESULT_OK, intent);
                finish();

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            // Returns the launching intent as the result with RESULT_CANCELED; nothing is saved.
            case android.R.id.home: {
                Intent intent = getIntent();
                setResult(RESULT_CANCELED, intent);
                finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
