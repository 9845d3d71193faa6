package com.valsario.web;

import com.valsario.base.AbsDownloadTask;
import com.valsario.base.SearchItem;

public class WebDownloadTask extends AbsDownloadTask {

    public WebDownloadTask(String savePath, SearchItem item, Callback callback) {
        super(savePath, item, callback);
    }

    @Override
    public Boolean call() {
        return false;
    }
}
