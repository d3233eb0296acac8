/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

import com.zhongsou.search.core.SearchSystem;

/** A result as the server sends it: int count, then per entry int length, UTF-8 bytes, int count. */
public class Hits {
    private byte[] data;

    public Hits(SearchSystem ss, Term term) {
    }

    public void bytes2Me(byte[] data) {
        this.data = data;
    }

    public byte[] getDataBuf() {
        return data;
    }
}
