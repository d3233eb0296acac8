/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

/** A bucket: its key in decimal and its number of articles. */
public class GroupHit {
    private final String key;
    private final int num;

    public GroupHit(String key, int num) {
        this.key = key;
        this.num = num;
    }

    public String getKey() {
        return key;
    }

    public int getNum() {
        return num;
    }
}
