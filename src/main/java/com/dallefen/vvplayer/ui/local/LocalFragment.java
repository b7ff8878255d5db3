/*
 * Browses the external storage directory as a list. list_init reads a directory, hides dot-named
 * entries, sorts folders before files, wraps each entry in a map and hands the list to a
 * FilePathAdapter. Tapping a folder calls list_init on it, and tapping a file opens
 * FileDetailActivity. The header icons go up one level through parentPath or, at the root, open
 * MemoryStatusActivity. A long press records a selected row in the adapter; the menu's delete
 * action reads that row, deletes the entry, then relists nowPath. Each list_init call replaces
 * nowPath, parentPath, list and adapter together.
 */
package com.dallefen.vvplayer.ui.local;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFragment extends Fragment {
    private LocalViewModel localViewModel;
    private ImageView imageViewNavIcon = null;
    private TextView textViewNavHint = null;
    private TextView textViewNowPath = null;
    private ListView listViewPaths = null;
    private ImageView imageViewNavIconBottom = null;
    private TextView textViewNavHintBottom = null;
    private TextView textViewNowPathBottom = null;
    /**
     * Set once from external storage in onCreateView; set_nav_header compares each path to it by
     * string equality to decide whether a parent level exists.
     */
    private String rootPath = null;
    private String nowPath = null;
    /**
     * Stays null at the root, which the header click listener uses to open the storage screen
     * instead of going up.
     */
    private String parentPath = null;
    /**
     * Holds one map per visible entry in sorted order, so a ListView position indexes straight
     * into it; the click and delete handlers read its "type" and "path" keys.
     */
    private List<Map<String, Object>> list = null;
    private FilePathAdapter adapter = null;
    /**
     * Values stored under each entry's "type" key and compared in the click and delete handlers.
     */
    public static final int TYPE_FILE = 0;//文件
    public static final int TYPE_DIR = 1;//文件夹

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the delete item is not
        // added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.local_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After the delete item is handled, control still falls through to super, so the return
        // value is whatever the base class reports.
        if (item.getItemId() == R.id.delete_one) {
            localDelete();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 删除文件或者目录
     */
    private boolean localDelete() {
        // The row index set by the long-press handler; -1 is treated as nothing selected, and a
        // hint toast is shown instead.
        int chooseItem = this.adapter.getSelect();
        if (-1 != chooseItem) {
            // The stored "type" splits entries: files go to FileUtil.deleteFile and folders to
            // FileUtil.deleteDirectory, both with the entry's absolute path.
            if ((Integer) list.get(chooseItem).get("type") == LocalFragment.TYPE_FILE) {
                String path = (String) list.get(chooseItem).get("path");
                FileUtil.deleteFile(path);
            } else {
                String path = (String) list.get(chooseItem).get("path");
                FileUtil.deleteDirectory(path);
            }
            // Relisting the current folder rebuilds list and adapter so the view matches the
            // directory after the deletion.
            list_init(nowPath);
            return true;
        } else {
            Toast.makeText(this.getContext(), "长按选中后，再点删除按钮。", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        localViewModel = ViewModelProviders.of(this).get(LocalViewModel.class);
        //设置视图
        View root = inflater.inflate(R.layout.fragment_local, container, false);
        //获取控件
        imageViewNavIcon = root.findViewById(R.id.nav_icon_top);
        textViewNavHint = root.findViewById(R.id.nav_hint_top);
        textViewNowPath = root.findViewById(R.id.now_path_top);
        listViewPaths = root.findViewById(R.id.list_path);
        imageViewNavIconBottom = root.findViewById(R.id.nav_icon_bottom);
        textViewNavHintBottom = root.findViewById(R.id.nav_hint_bottom);
        textViewNowPathBottom = root.findViewById(R.id.now_path_bottom);

        //初始化目录列表
        File file = Environment.getExternalStorageDirectory();//获取外存目录
        // Kept as an absolute path string so it can match the path strings later passed to
        // set_nav_header.
        rootPath = file.getAbsolutePath();
        list_init(rootPath);
        //注册事件监听器
        View.OnClickListener listener = new View.OnClickListener(){
            public void onClick(View v) {
                // parentPath is null at the root because set_nav_header clears it there, so the
                // same icons and hints act as "up" below the root and as the storage-details link
                // at the root.
                if (parentPath != null) {
                    list_init(parentPath);
                } else {
                    show_memory_status();
                }
            }
        };
        imageViewNavIcon.setOnClickListener(listener);
        textViewNavHint.setOnClickListener(listener);
        imageViewNavIconBottom.setOnClickListener(listener);
        textViewNavHintBottom.setOnClickListener(listener);
        return root;
    }

    /**
     * 设置导航栏跟路径显示
     */
    void set_nav_header(String path, String parent)
    {
        // Example: with root R, listing R/Music sets nowPath to R/Music and parentPath to R. One
        // header click then relists R, and the next click opens the storage screen.
        if (path.equals(rootPath)) {
            nowPath = path;
            parentPath = null;
            imageViewNavIcon.setImageResource(R.drawable.ic_home_black_24dp);
            textViewNavHint.setText("当前路径");
            textViewNowPath.setText(nowPath);
            imageViewNavIconBottom.setImageResource(R.drawable.ic_home_black_24dp);
            textViewNavHintBottom.setText("当前路径");
            textViewNowPathBottom.setText(nowPath);
        } else {
            nowPath = path;
            parentPath = parent;
            imageViewNavIcon.setImageResource(R.drawable.ic_keyboard_backspace_black_24dp);
            textViewNavHint.setText("返回上一级");
            textViewNowPath.setText(nowPath);
            imageViewNavIconBottom.setImageResource(R.drawable.ic_keyboard_backspace_black_24dp);
            textViewNavHintBottom.setText("返回上一级");
            textViewNowPathBottom.setText(nowPath);
        }
    }

    /**
     * 初始化
     */
    void list_init(String path)
    {
        File file = new File(path);
        set_nav_header(path,file.getParent());//设置导航栏

        //自定义一个文件名过滤器，过滤掉文件名以“.”开头的文件
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Names starting with a dot are hidden both in this listing and in the child
                // counts below.
                return !name.startsWith(".");
            }
        };

        // listFiles returns null when the path cannot be listed as a directory; the list then
        // stays empty and an empty adapter is still installed.
        File[] files = file.listFiles(filter);
        //将所有文件封装成map添加到list中
        list = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        if(files != null) {
            // Folders sort before files, then names are ordered by String.compareTo, which is
            // case-sensitive. For example, folders Music and Alarms with files b.txt and Zed.mp3
            // come out as Alarms, Music, Zed.mp3, b.txt, because uppercase letters sort before
            // lowercase ones.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    if (o1.isDirectory() && o2.isFile())
                        return -1;
                    if (o1.isFile() && o2.isDirectory())
                        return 1;
                    return o1.getName().compareTo(o2.getName());
                }

                public boolean equals(Object o) {
                    return true;
                }
            });

            for (int i = 0; i < files.length; i++) {
                map = new HashMap<String, Object>();
                int type;
                int num;
                if (files[i].isDirectory()) {
                    type = TYPE_DIR;
                    // A folder whose contents cannot be listed (list() returns null) counts as 0;
                    // otherwise num is the number of its non-hidden children.
                    if (files[i].list() == null || files[i].list(filter).length < 1) {
                        num = 0;
                    } else {
                        num = files[i].list(filter).length;
                    }
                } else {
                    type = TYPE_FILE;
                    num = 0;
                }
                // These maps go to the adapter; "length" is the byte size from File.length and
                // "time" is lastModified in epoch milliseconds.
                map.put("type", type);
                map.put("num", num);
                map.put("name", files[i].getName());
                map.put("path", files[i].getAbsolutePath());
                map.put("length", files[i].length());
                map.put("readable", files[i].canRead());
                map.put("writable", files[i].canWrite());
                map.put("time", files[i].lastModified());
                list.add(map);
            }
        }

        // A new adapter is built for each listing, so a long-press selection from the previous
        // listing is not carried over through this list.
        adapter = new FilePathAdapter(this.getContext(), list);
        listViewPaths.setAdapter(adapter);
        //注册列表项的单击事件
        listViewPaths.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The listener reads the field list at click time, which matches the adapter just
            // installed because both are replaced in the same call.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ((Integer)(list.get(position).get("type")) == TYPE_FILE)
                    show_file((String)list.get(position).get("path"));
                else	//如果是子目录，则进一步显示子目录中文件列表
                    list_init((String)list.get(position).get("path"));
            }
        });
        //注册列表项的长按事件
        listViewPaths.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the pressed row for localDelete and refreshes the list so the adapter can
                // reflect it. Returning true consumes the press so onItemClick does not also fire.
                adapter.setSelect(i);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
    }
    /**
     * 显示文件
     */
    void show_file(String path)
    {
        Intent intent = new Intent(this.getContext(), FileDetailActivity.class);
        Bundle bundle = new Bundle();
        // FileDetailActivity receives the absolute file path as a String extra under the key
        // "path".
        bundle.putSerializable("path", path);
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    /**
     * 显示内外存储器空间详情
     */
    void show_memory_status()
    {
        Intent intent = new Intent(this.getContext(), MemoryStatusActivity.class);
        Bundle bundle = new Bundle();
        // The storage root is sent under the same "path" key used for file details.
        bundle.putSerializable("path", rootPath);
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }
}
