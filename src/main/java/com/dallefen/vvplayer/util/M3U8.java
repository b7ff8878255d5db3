/*
 * Parses M3U8 playlist text into header tags and a list of media segment entries, and builds a
 * full download address for each segment. parseUrl splits the playlist's own address into scheme,
 * host and port, directory and file name, and parse walks the text line by line, pairing each
 * #EXTINF tag with the URI line that follows it. Each TS entry classifies and splits its URI in
 * TS.parse, and TS.buildUrl then combines it with the playlist fields, so parseUrl must have run
 * on the same M3U8 before buildUrl handles relative URIs.
 */
package com.dallefen.vvplayer.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class M3U8 {

    public String url;          // 原始URL

    // 解析URL
    public String scheme;
    public String host_port;
    public String path;
    public String fileName;
    public String params;


    public List<String> tags = new ArrayList<>();       // 除了TS资源之外的标签

    public List<TS> tsList = new ArrayList<>();         // TS资源列表

    public class TS {
        // 从M3U8文件中读取的原始值
        public String tag;          // 标签
        public String uri;          // TS的URL

        public int uri_type;        // 0:绝对URL，1:相对URL-相对于根，2:相对URL-当前路径
        // 解析URL
        public String scheme;
        public String host_port;
        public String path;
        public String fileName;
        public String params;

        public String downloadUrl;

        public boolean parse() {
            if (uri.startsWith("http://") == true ||
                    uri.startsWith("https://") == true) {
                uri_type = 0;
            } else if (uri.startsWith("/")) {
                uri_type = 1;
            } else {
                uri_type = 2;
            }


            if (uri_type == 0) {
                String part1 = uri;
                params = "";

                int pos = uri.indexOf("?");
                if (pos >= 0) {
                    part1 = uri.substring(0, pos);
                    params = uri.substring(pos+1);
                }

                // The scheme keeps its trailing colon because the cut is made at //, which is why
                // buildUrl writes only // as the separator.
                pos = part1.indexOf("//");
                if (pos < 0) {
                    return false;
                }

                scheme = part1.substring(0, pos);
                part1 = part1.substring(pos+2);

                pos = part1.indexOf("/");
                if (pos < 0) {
                    return false;
                }

                host_port = part1.substring(0, pos);
                part1 = part1.substring(pos);

                pos = part1.lastIndexOf("/");
                if (pos < 0) {
                    return false;
                }

                path = part1.substring(0, pos);
                fileName = part1.substring(pos+1);

            } else if (uri_type == 1) {
                String part1 = uri;
                params = "";

                int pos = part1.indexOf("?");
                if (pos >= 0) {
                    params = part1.substring(pos+1);
                    part1 = part1.substring(0, pos);
                }

                // The URI starts with /, so lastIndexOf finds at least index 0; "/a.ts" gives an
                // empty path and fileName "a.ts".
                pos = part1.lastIndexOf('/');
                path = part1.substring(0, pos);
                fileName = part1.substring(pos+1);

            } else if (uri_type == 2) {
                String part1 = uri;
                params = "";
                int pos = part1.indexOf("?");
                if (pos >= 0) {
                    params = part1.substring(pos+1);
                    part1 = part1.substring(0, pos);
                }
                // The whole relative part, subfolders included, becomes fileName, e.g. "sub/a.ts",
                // which buildUrl later appends to the playlist's directory.
                fileName = part1;
            }

            return true;
        }


        public void buildUrl(M3U8 m3u8) {
            if (uri_type == 0) {
                downloadUrl = uri;
            } else if (uri_type == 1) {
                downloadUrl = String.format("%s//%s%s/%s",
                        m3u8.scheme, m3u8.host_port, path, fileName);

                if (params != null && params.length() > 0) {
                    downloadUrl += "?"+params;
                }
            } else if (uri_type == 2) {
                downloadUrl = String.format("%s//%s%s/%s",
                        m3u8.scheme, m3u8.host_port, m3u8.path, fileName);

                if (params != null && params.length() > 0) {
                    downloadUrl += "?"+params;
                }

            }
        }


    }







    public boolean parseUrl(String url)
    {
        this.url = url;

        String part1 = url;
        params = "";
        int pos = url.indexOf("?");
        if (pos >= 0) {
            part1 = url.substring(0, pos);
            params = url.substring(pos+1);
        }

        pos = part1.indexOf("//");
        if (pos < 0) {
            return false;
        }

        scheme = part1.substring(0, pos);
        part1 = part1.substring(pos+2);

        pos = part1.indexOf("/");
        if (pos < 0) {
            return false;
        }

        host_port = part1.substring(0, pos);
        part1 = part1.substring(pos);

        pos = part1.lastIndexOf("/");
        if (pos < 0) {
            return false;
        }

        path = part1.substring(0, pos);
        fileName = part1.substring(pos+1);

        return true;
    }



    // 逐行解析M3U8内容
    public boolean parse(String content)
    {
        String tmpContent = content;

        String line;
        // ts holds the segment being built; it is set to null after each URI line and recreated by
        // the next #EXTINF or URI line.
        TS ts = new TS();

        while (tmpContent != null && tmpContent.length() != 0) {

            int pos = tmpContent.indexOf("\n");
            if (pos < 0) {
                line = tmpContent;
                tmpContent = "";
            } else {
                line = tmpContent.substring(0, pos);
                tmpContent = tmpContent.substring(pos+1);
            }

            Log.e("M3U8", "line="+line);

            line = line.trim();
            if (line == null || line.length() == 0) {
                continue;
            }

            if (line.charAt(0) == '#') {

                // 标签处理
                if (line.startsWith("#EXTM3U")) {
                    tags.add(line);
                } else if (line.startsWith("#EXT-X-TARGETDURATION")) {
                    tags.add(line);
                } else if (line.startsWith("#EXTINF")) {
                    if (ts == null) {
                        ts = new TS();
                    }
                    ts.tag = line;
                } else {
                    tags.add(line);
                }

            } else {

                // uri处理
                if (ts == null) {
                    ts = new TS();
                }
                ts.uri = line;
                ts.parse();

                Log.e("M3U8", "add ts:"+ts.uri);
                tsList.add(ts);
                ts = null;
            }


        }

        return true;
    }
}
