/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

import com.zhongsou.search.core.SearchSystem;

/** The values of a field with the number of articles holding each. */
public class WamHits extends Hits {
    public WamHits(SearchSystem ss) {
        super(ss, null);
    }

    public void byte2Me(byte[] data) {
        bytes2Me(data);
    }
}
