/*
 * Exposes a fixed text string as read-only LiveData, set once when the ViewModel is constructed.
 */
package com.dallefen.vvplayer.ui.local;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class LocalViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public LocalViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is Local fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
