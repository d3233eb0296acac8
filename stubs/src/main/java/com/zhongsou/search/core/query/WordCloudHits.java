/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

import com.zhongsou.search.core.SearchSystem;

/** The words of a field with their counts. */
public class WordCloudHits extends Hits {
    public WordCloudHits(SearchSystem ss) {
        super(ss, null);
    }
}
