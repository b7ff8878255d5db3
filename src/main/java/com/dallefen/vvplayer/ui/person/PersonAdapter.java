/*
 * Shows a list of DbUserInfo rows in a RecyclerView, one item_person layout per row.
 * onCreateViewHolder inflates a row and MyHolder caches its child views. onBindViewHolder then
 * copies one list entry into those views, using either a parsed URI or a nickname-based drawable
 * for the avatar. The row's radio button only mirrors each entry's checked flag: the caller
 * changes those flags and then calls a notify method. Taps are reported back through the
 * OnItemClickListener set on the adapter.
 */
package com.dallefen.vvplayer.ui.person;

import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.db.DbUserInfo;
import com.dallefen.vvplayer.util.PersonUtil;

import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter {

    private static String TAG = "PersonAdapter";

    /**
     * Holds the caller's own list object, not a copy, so items the caller adds, removes or
     * replaces show up here once the caller makes a notify call.
     */
    private List<DbUserInfo> personList;
    /**
     * Stays null until setOnItemClickListener is called, and only rows bound after that get a
     * click handler.
     */
    private OnItemClickListener onItemClickListener=null;

    public PersonAdapter(List<DbUserInfo> personList) {
        this.personList = personList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person,parent,false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        final MyHolder holder = (MyHolder) viewHolder;
        DbUserInfo person = personList.get(position);
        holder.personChecked.setChecked(person.checked);
        Log.e(TAG, "person.avatarUrl="+person.avatarUrl );
        // Both branches set an image, so a recycled row never keeps the avatar of the entry it
        // showed before. Null and empty URLs both take the nickname drawable.
        if(person.avatarUrl!=null && person.avatarUrl.length()!=0){
            Uri imageAvatarUri = Uri.parse(person.avatarUrl);
            holder.personAvatar.setImageURI(imageAvatarUri);
        }else{
            int resource_id = PersonUtil.nickname_avatar(person.nickName);
            holder.personAvatar.setImageResource(resource_id);
        }
        holder.personNickname.setText("昵称："+person.nickName);
        holder.personUsername.setText("账号："+person.userName);
        holder.personPhone.setText("电话："+person.phone);
        holder.personMemo.setText("备注："+person.memo);
        // A click handler is attached only if a listener was set before this bind. The handler
        // passes the row's current adapter position, which stays right after rows move; a row
        // whose position is pending after a data change (NO_POSITION) passes nothing.
        if (onItemClickListener!=null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = holder.getAdapterPosition();
                    if (current != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(v, current);
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so changing the list without a notify call leaves the view and
        // the count out of step.
        return personList.size();
    }

    public class MyHolder extends RecyclerView.ViewHolder{

        public RadioButton personChecked;
        public ImageView personAvatar;
        public TextView personNickname;
        public TextView personUsername;
        public TextView personPhone;
        public TextView personMemo;

        /**
         * Looks up each child once per inflated row, so rebinding a recycled row does no view
         * searches.
         */
        public MyHolder(View itemView) {
            super(itemView);
            personChecked = itemView.findViewById(R.id.person_check);
            personAvatar = itemView.findViewById(R.id.person_avatar);
            personNickname = itemView.findViewById(R.id.person_nickname);
            personUsername = itemView.findViewById(R.id.person_username);
            personPhone = itemView.findViewById(R.id.person_phone);
            personMemo = itemView.findViewById(R.id.person_memo);
        }
    }

    public interface OnItemClickListener{
        void onItemClick(View view,int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener=onItemClickListener;
    }

}
