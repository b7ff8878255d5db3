/*
 * Lets the user pick, add, edit or delete stored users. loadData reads every DbUserInfo row
 * through LitePal and flags the one whose userName matches GlobalConfig. The adapter shares that
 * personList, and checkedPosition indexes the selected row for taps, edit, delete and the up
 * button. Each change of selection writes the chosen user into GlobalConfig and saves it. Every
 * list change is followed by a notify call on the adapter so the rows are rebound.
 */
package com.dallefen.vvplayer.ui.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbUserInfo;

import java.util.List;

import org.litepal.crud.DataSupport;

public class PersonListActivity extends AppCompatActivity {

    private static final String TAG = "PersonListActivity";
    private RecyclerView recyclerView;
    private PersonAdapter adapter;
    private List<DbUserInfo> personList;
    private LinearLayoutManager layoutManager;
    /**
     * Index of the selected row in personList. It starts at 0 and keeps that value when no stored
     * name matches the configured one.
     */
    private int checkedPosition;

    /**
     * Request codes for the screens started from the menu, matched in onActivityResult.
     */
    public static final int ADD_PERSON = 1;
    public static final int EDIT_PERSON = 2;
    public static final int DEL_PERSON = 3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.persons_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_list);
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Persons");
        }
        checkedPosition=0;
        // Must run before the adapter is built, because it assigns the personList that the adapter
        // keeps.
        loadData();
        recyclerView = findViewById(R.id.person_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new PersonAdapter(personList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new PersonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clearing every flag before setting one leaves a single checked row.
                // notifyDataSetChanged then rebinds both the old and the new selection.
                for(int i=0; i<personList.size(); i++)
                    personList.get(i).checked=false;
                personList.get(position).checked=true;
                checkedPosition=position;
                // The userInfo set here is what PersonViewModel.reloadUser reads back for the
                // profile screen.
                GlobalConfig.getInstance().userName=personList.get(position).userName;
                GlobalConfig.getInstance().userInfo=personList.get(position);
                GlobalConfig.getInstance().save();
                adapter.notifyDataSetChanged();
                String tips= "switch person ->"+personList.get(position).userName;
                Toast.makeText(PersonListActivity.this,tips,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button returns true without calling super, so only doBackward handles it; the
            // other cases fall through to super.
            case android.R.id.home:
                doBackward();
                return true;
            case R.id.add_person:
                addPerson();
                break;
            case R.id.delete_person:
                deletePerson();
                break;
            case R.id.edit_person:
                editPerson();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void doBackward() {
        Intent intent = this.getIntent();
        // Returns the selected row as the person extra on the intent that started this screen,
        // with RESULT_OK.
        intent.putExtra("person", personList.get(checkedPosition));
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private boolean loadData(){
        String userName = GlobalConfig.getInstance().userName;
        personList = DataSupport.findAll(DbUserInfo.class);
        Log.e("PersonListActivity", "person count="+personList.size());
        for(int i=0; i<personList.size(); i++){
            DbUserInfo oneUser =  personList.get(i);
            // Every row whose name matches is flagged, and checkedPosition ends on the last match.
            // For rows a, b, c with configured name b, row 1 is flagged and checkedPosition
            // becomes 1.
            if(oneUser.userName.equals(userName)){
                oneUser.checked=true;
                checkedPosition=i;
            }else{
                oneUser.checked=false;
            }
        }
        return true;
    }

    private boolean addPerson(){
        Intent intent=new Intent(this, PersonAddActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("xxx", "yyy");
        intent.putExtras(bundle);
        this.startActivityForResult(intent, ADD_PERSON);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new user goes to the end of the list, and the selection and GlobalConfig stay as they
        // were.
        if (requestCode == ADD_PERSON && resultCode == Activity.RESULT_OK ) {
            Bundle bundle = data.getExtras();
            DbUserInfo dbUserInfo = (DbUserInfo) bundle.getSerializable("person");
            Log.e("PersonListActivity", "add person id="+dbUserInfo.id +"; name="+dbUserInfo.userName +"; saved="+dbUserInfo.isSaved() );
            personList.add(dbUserInfo);
            adapter.notifyDataSetChanged();
        }
        // The edited copy replaces the selected row, is flagged checked and becomes the configured
        // user, and only that row is rebound.
        if (requestCode == EDIT_PERSON && resultCode == Activity.RESULT_OK ) {
            Bundle bundle = data.getExtras();
            DbUserInfo dbUserInfo = (DbUserInfo) bundle.getSerializable("person");
            Log.e("PersonListActivity", "edit person id="+dbUserInfo.id +"; name="+dbUserInfo.userName +"; saved="+dbUserInfo.isSaved() );
            personList.set(checkedPosition, dbUserInfo);
            dbUserInfo.checked=true;
            GlobalConfig.getInstance().userName=dbUserInfo.userName;
            GlobalConfig.getInstance().userInfo=dbUserInfo;
            GlobalConfig.getInstance().save();
            adapter.notifyItemChanged(checkedPosition);
        }
    }

    private boolean deletePerson(){
        // Refuses to delete the last remaining user, so a selected row always exists afterwards.
        if(personList.size()==1) {
            Toast.makeText(this, "delete person failed! one person must be keep. ", Toast.LENGTH_SHORT).show();
            return false;
        }
        DbUserInfo dbUserInfo=personList.get(checkedPosition);
        personList.remove(checkedPosition);
        // Clamps the index after removal. With three rows, deleting index 2 moves the selection to
        // index 1, while deleting index 0 keeps index 0, which is now the former second row.
        if(checkedPosition>=personList.size()) checkedPosition=personList.size() -1;
        DbUserInfo newUser = personList.get(checkedPosition);
        newUser.checked=true;
        // Removes the stored record through LitePal after the list has been updated; the newly
        // selected user then becomes the configured one.
        dbUserInfo.delete();
        GlobalConfig.getInstance().userName=personList.get(checkedPosition).userName;
        GlobalConfig.getInstance().userInfo=personList.get(checkedPosition);
        GlobalConfig.getInstance().save();
        adapter.notifyDataSetChanged();
        Toast.makeText(this, "delete person", Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean editPerson(){
        Intent intent=new Intent(this, PersonEditActivity.class);
        // The edit screen gets the selected row under the key person and returns its edited copy
        // under the same key.
        intent.putExtra("person",personList.get(checkedPosition));
        this.startActivityForResult(intent, EDIT_PERSON);
        return true;
    }

}
