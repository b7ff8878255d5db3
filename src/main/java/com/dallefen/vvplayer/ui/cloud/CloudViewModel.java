/*
 * Holds two LiveData values that are set once, in the constructor: a placeholder text and a fixed
 * list of three categories. The list's order is the tab order, and its type strings select the
 * fragments in CategoryPagerAdapter.
 */
package com.dallefen.vvplayer.ui.cloud;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

public class CloudViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private MutableLiveData<List<CloudCategory>> mListCategory;

    /**
     * Appends to the given list in tab order: types index, page, url, with their titles as tab
     * labels.
     */
    public void initCloudCategory(List<CloudCategory> listCategory) {
        CloudCategory cloudCategory;
        cloudCategory = new CloudCategory("首页","index");
        listCategory.add(cloudCategory);
        cloudCategory = new CloudCategory("视频网页","page");
        listCategory.add(cloudCategory);
        cloudCategory = new CloudCategory("播放地址","url");
        listCategory.add(cloudCategory);
    }

    /**
     * setValue is used here, so the ViewModel must be created on the main thread; the values are
     * in place before any observer attaches.
     */
    public CloudViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is Cloud fragment");

        List<CloudCategory> listCategory = new ArrayList<CloudCategory>();
        initCloudCategory(listCategory);

        mListCategory = new MutableLiveData<List<CloudCategory>>();
        mListCategory.setValue(listCategory);
    }

    public LiveData<String> getText() {
        return mText;
    }

    public LiveData<List<CloudCategory>> getCategories() { return mListCategory; }

}
