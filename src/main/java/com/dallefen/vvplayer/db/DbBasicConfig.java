package com.dallefen.vvplayer.db;

import org.litepal.crud.DataSupport;

/**
 * LitePal table; GlobalConfig reads and writes the userName of its first row.
 */
public class DbBasicConfig extends DataSupport {
    public int id;
    public String userName;
    public String partnerCode;
}
