/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

import com.zhongsou.search.core.SearchSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout: int bucket count, the same again, int article total, the field's 2 name bytes, then per
 * bucket a long key and an int count.
 */
public class GroupHits {
    protected final SearchSystem ss;
    protected final List<GroupHit> hits = new ArrayList<GroupHit>();
    private byte[] data;
    private int total;

    public GroupHits(SearchSystem ss) {
        this.ss = ss;
    }

    /** Keeps the bytes and returns them positioned after the header's name bytes, at nameBytes. */
    ByteBuffer read(byte[] data, int nameBytes) {
        this.data = data;
        hits.clear();
        ByteBuffer b = ByteBuffer.wrap(data);
        total = b.getInt(8);
        b.position(12 + nameBytes);
        return b;
    }

    public void byte2Me(byte[] data) throws Exception {
        ByteBuffer b = read(data, 2);
        for (int i = b.getInt(0); i > 0; i--) {
            hits.add(new GroupHit(Long.toString(b.getLong()), b.getInt()));
        }
    }

    public byte[] getDataBuf() {
        return data;
    }

    public int size() {
        return hits.size();
    }

    public GroupHit get(int i) {
        return hits.get(i);
    }

    public int getTotalOfArticle() {
        return total;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (GroupHit hit : hits) {
            sb.append(hit.getKey()).append('\t').append(hit.getNum()).append('\n');
        }
        return sb.toString();
    }
}
