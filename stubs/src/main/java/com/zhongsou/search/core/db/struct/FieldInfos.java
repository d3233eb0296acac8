/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.db.struct;

import java.util.ArrayList;

/** The schema: its fields, and the sn of the field that results are sorted by. */
public class FieldInfos extends ArrayList<FieldInfo> {
    private final int sortno;

    public FieldInfos(int sortno) {
        this.sortno = sortno;
    }

    public FieldInfo find(String name) {
        for (FieldInfo fi : this) {
            if (fi.getName().equals(name)) return fi;
        }
        return null;
    }

    public int getSortno() {
        return sortno;
    }
}
