/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.article;

import java.util.HashMap;
import java.util.Map;

/** One document: its field values by field name. */
public class Article {
    private final Map<String, String> values = new HashMap<String, String>();

    public void set(String field, String value) {
        values.put(field, value);
    }

    public String get(String field) {
        return values.get(field);
    }
}
