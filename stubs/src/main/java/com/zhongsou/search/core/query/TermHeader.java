/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

/** What a term asks for: its query type, target field and, for group and cube, the buckets in milliseconds. */
public class TermHeader {
    int queryType;
    String field;
    long begin;
    long step;
    String subField;

    void set(int queryType, String field, long begin, long step, String subField) {
        this.queryType = queryType;
        this.field = field;
        this.begin = begin;
        this.step = step;
        this.subField = subField;
    }

    public long getGroupBeginValue() {
        return begin;
    }

    public long getGroupStepValue() {
        return step;
    }

    public String getSubField() {
        return subField;
    }
}
