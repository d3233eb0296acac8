/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

public class XWord {
    private final String word;

    public XWord(String word) {
        this.word = word;
    }

    public String toString() {
        return word;
    }
}
