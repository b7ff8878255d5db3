/*
 * Label and type string of one cloud tab; the type picks the page fragment in
 * CategoryPagerAdapter.
 */
package com.dallefen.vvplayer.ui.cloud;

public class CloudCategory {
    public String title;
    public String type;

    CloudCategory(String title, String type) { this.title=title; this.type=type; }
}
