/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.db.struct;

/** A field of the schema. Types: 0 text, 1 bit, 2 int, 3 time in seconds, 4 time in milliseconds. */
public class FieldInfo {
    private final String name;
    private final int type;
    private final int sn;

    public FieldInfo(String name, int type, int sn) {
        this.name = name;
        this.type = type;
        this.sn = sn;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getSn() {
        return sn;
    }

    public boolean isBitField() {
        return type == 1;
    }

    public boolean isIntField() {
        return type == 2 || type == 3;
    }

    public boolean isInt64Field() {
        return type == 4;
    }
}
