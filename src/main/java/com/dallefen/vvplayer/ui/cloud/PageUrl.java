/*
 * Pairs a filter string with a URL, both set by the constructor.
 */
package com.dallefen.vvplayer.ui.cloud;

public class PageUrl {
    public String filter;
    public String url;

    PageUrl(String filter, String url){
        this.filter = filter;
        this.url = url;
    }
}
