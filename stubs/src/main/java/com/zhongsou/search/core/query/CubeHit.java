/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

import java.util.List;

/** A bucket of the group field with its buckets of the sub field. */
public class CubeHit extends GroupHit {
    private final List<GroupHit> subHits;

    public CubeHit(String key, int num, List<GroupHit> subHits) {
        super(key, num);
        this.subHits = subHits;
    }

    public int getSubHitNum() {
        return subHits.size();
    }

    public List<GroupHit> getSubHitList() {
        return subHits;
    }
}
