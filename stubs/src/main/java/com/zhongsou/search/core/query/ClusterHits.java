/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

import com.zhongsou.search.core.SearchSystem;

/** The values of a field with the number of articles holding each. */
public class ClusterHits extends WamHits {
    public ClusterHits(SearchSystem ss) {
        super(ss);
    }
}
