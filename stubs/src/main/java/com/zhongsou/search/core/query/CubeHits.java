/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

import com.zhongsou.search.core.SearchSystem;
import com.zhongsou.search.core.db.struct.FieldInfo;
import com.zhongsou.search.core.db.struct.FieldInfos;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout: the group header with 4 name bytes (group field, sub field); per bucket its key, count,
 * sub-hit count twice, then each sub-hit's key and count; then the totals per sub key (their number
 * twice, then key and total). Keys are written by their field's type.
 */
public class CubeHits extends GroupHits {
    public CubeHits(SearchSystem ss) {
        super(ss);
    }

    @Override
    public void byte2Me(byte[] data) throws Exception {
        ByteBuffer b = read(data, 4);
        FieldInfos fis = ss.getInfos();
        FieldInfo gf = fis.find(new String(data, 12, 2, "US-ASCII"));
        FieldInfo sf = fis.find(new String(data, 14, 2, "US-ASCII"));
        for (int i = b.getInt(0); i > 0; i--) {
            String key = readKey(b, gf);
            int num = b.getInt();
            int subNum = b.getInt();
            b.getInt();
            List<GroupHit> subs = new ArrayList<GroupHit>(subNum);
            for (int j = 0; j < subNum; j++) {
                subs.add(new GroupHit(readKey(b, sf), b.getInt()));
            }
            hits.add(new CubeHit(key, num, subs));
        }
    }

    private String readKey(ByteBuffer b, FieldInfo fi) throws Exception {
        if (fi.isInt64Field()) return Long.toString(b.getLong());
        if (fi.isIntField()) return Integer.toString(b.getInt());
        if (fi.isBitField()) return Integer.toString(b.get());
        byte[] kb = new byte[b.getInt()];
        b.get(kb);
        return new String(kb, 0, kb.length - 1, ss.getCharset());
    }

    @Override
    public CubeHit get(int i) {
        return (CubeHit) hits.get(i);
    }
}
