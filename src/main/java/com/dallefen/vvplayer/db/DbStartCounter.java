package com.dallefen.vvplayer.db;

import java.sql.Timestamp;

import org.litepal.crud.DataSupport;

/**
 * LitePal row of a version with a launch count and a java.sql.Timestamp.
 */
public class DbStartCounter extends DataSupport {
    public int id;
    public String version;
    public int count;
    public Timestamp timestamp;

}
