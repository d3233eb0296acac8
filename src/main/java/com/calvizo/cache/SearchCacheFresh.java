/*
 * Wraps a SearchCache as a SearchSystem in which every query goes to the underlying search system
 * and the result is then written into the cache, so wrappers in read mode later see it. Each
 * method serializes the term, runs the matching call on sc._ss, and returns a null result without
 * touching the cache. Otherwise it asks queryfn whether the key already has a file: an existing
 * file is rewritten in place by update, and a new one is created by save. Methods that need a
 * particular kind of term check getQueryType first and throw before any search runs.
 */
package com.calvizo.cache;

import com.zhongsou.common.VConvert;
import com.zhongsou.search.core.net.control.QueryConn;
import com.zhongsou.search.core.query.ClusterHits;
import com.zhongsou.search.core.query.CubeHits;
import com.zhongsou.search.core.query.GroupHits;
import com.zhongsou.search.core.query.Hits;
import com.zhongsou.search.core.query.Term;
import com.zhongsou.search.core.query.WamHits;
import com.zhongsou.search.core.query.WordCloudHits;

/**
 * Always queries the search system and stores the fresh result in the cache.
 */
public class SearchCacheFresh extends SearchCacheRead{
    public SearchCacheFresh(SearchCache sc){
        super(sc);
    }
    
    public Hits query(Term term)throws Exception{
        // The same bytes serve both as the source of the MD5 key and as the term copy stored in
        // the file, which SearchCache.query later compares against the request.
        byte[] bb=term.toByteArrayForCache();
        Hits h =sc._ss.query(term);
        // A null result leaves any file already cached for this key as it was, so later reads can
        // still return the older data.
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        // Reusing the known file name keeps the existing index entry valid; save would write a new
        // timestamped file and point the key at it instead.
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
    /**
     * Runs the search over the given connection, but the key is built from the term alone, so
     * results served through different connections share one cache entry.
     */
    public Hits query(QueryConn conn,Term term)throws Exception{
        byte[] bb=term.toByteArrayForCache();
        Hits h=sc._ss.query(conn,term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }

    public Hits distinct(Term term)throws Exception{
        // Query type 2 marks a distinct term; any other type fails here before serialization or
        // search.
        if(term.getQueryType()!=2)throw new Exception("Please call Term.setDisinct() first");
        byte[] bb=term.toByteArrayForCache();
        Hits h =sc._ss.distinct(term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
    public Hits distinct(QueryConn conn,Term term)throws Exception{
        // Same type check as the form without a connection, so both forms store under identical
        // keys.
        if(term.getQueryType()!=2)throw new Exception("Please call Term.setDisinct() first");
        byte[] bb=term.toByteArrayForCache();
        Hits h=sc._ss.distinct(conn,term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
	@Override
	public Hits collectKeyWords(Term term) throws Exception {
		// Keyword collection requires query type 4, checked before the term is serialized.
		if(term.getQueryType()!=4)throw new Exception("Please call Term.setKeyWordsQuery() first");
        byte[] bb=term.toByteArrayForCache();
        Hits h =sc._ss.collectKeyWords(term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
	}
	@Override
	public Hits collectKeyWords(QueryConn conn, Term term) throws Exception {
		if(term.getQueryType()!=4)throw new Exception("Please call Term.setKeyWordsQuery() first");
        byte[] bb=term.toByteArrayForCache();
        Hits h =sc._ss.collectKeyWords(conn,term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
	}
    public long count(Term term)throws Exception{
        byte[] bb=term.toByteArrayForCache();
        // Flipping every bit of the first 32 bytes gives the count its own MD5 key, so it never
        // overwrites the hits stored for the same term; the serialized term must hold at least 32
        // bytes or this loop throws.
        for(int i=0;i<32;i++)bb[i]^=0xFF;//转置 相当于 count标志
        // The count is a primitive long, so there is no null case and every count is cached,
        // stored in the byte form that VConvert.long2Bytes produces.
        long h =sc._ss.count(term);
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, VConvert.long2Bytes(h));
        }else{
            sc.save(bb, VConvert.long2Bytes(h));
        }
        return h;
    }
    public long count(QueryConn conn,Term term)throws Exception{
        byte[] bb=term.toByteArrayForCache();
        // The flipped key matches the one built by count(Term), so both forms read and write the
        // same entry.
        for(int i=0;i<32;i++)bb[i]^=0xFF;//转置 相当于 count标志
        long h=sc._ss.count(conn, term);
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb,VConvert.long2Bytes(h));
        }else{
            sc.save(bb,VConvert.long2Bytes(h));
        }
        return h;
    }
    public WordCloudHits wordcloud(Term term)throws Exception {
        // Word cloud terms carry query type 5; any other type throws before the search.
        if(term.getQueryType()!=5)throw new Exception("Please call Term.setWordCloud() first");
        byte[] bb=term.toByteArrayForCache();
        WordCloudHits h =sc._ss.wordcloud(term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
    public WordCloudHits wordcloud(QueryConn conn,Term term)throws Exception {
        if(term.getQueryType()!=5)throw new Exception("Please call Term.setWordCloud() first");
        byte[] bb=term.toByteArrayForCache();
        WordCloudHits h=sc._ss.wordcloud(conn, term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }

    public WamHits wam(Term term)throws Exception{
        // WAM terms carry query type 6; any other type throws before the search.
        if(term.getQueryType()!=6)throw new Exception("Please call Term.setWAM() first");
        byte[] bb=term.toByteArrayForCache();
        WamHits h =sc._ss.wam(term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
    public WamHits wam(QueryConn conn, Term term)throws Exception{
        if(term.getQueryType()!=6)throw new Exception("Please call Term.setWAM() first");
        byte[] bb=term.toByteArrayForCache();
        WamHits h=sc._ss.wam(conn,term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }

    public ClusterHits cluster(Term term)throws Exception {
        // Cluster terms carry query type 7; any other type throws before the search.
        if(term.getQueryType()!=7)throw new Exception("Please call Term.setCluster() first");
        byte[] bb=term.toByteArrayForCache();
        ClusterHits h =sc._ss.cluster(term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
    public ClusterHits cluster(QueryConn conn,Term term)throws Exception{
        if(term.getQueryType()!=7)throw new Exception("Please call Term.setCluster() first");
        byte[] bb=term.toByteArrayForCache();
        ClusterHits h=sc._ss.cluster(conn, term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
    
    public GroupHits group(Term term)throws Exception {
        // Group terms carry query type 1, the kind the demo in SearchCache builds with setGroup.
        if(term.getQueryType()!=1)throw new Exception("Please call Term.setGroup() first");
        byte[] bb=term.toByteArrayForCache();
        GroupHits h =sc._ss.group(term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
    public GroupHits group(QueryConn conn,Term term)throws Exception{
        if(term.getQueryType()!=1)throw new Exception("Please call Term.setGroup() first");
        byte[] bb=term.toByteArrayForCache();
        GroupHits h=sc._ss.group(conn, term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }    
    
    public CubeHits cube(Term term)throws Exception{
        // Cube terms carry query type 3; any other type throws before the search.
        if(term.getQueryType()!=3)throw new Exception("Please call Term.setCube() first");
        byte[] bb=term.toByteArrayForCache();
        CubeHits h =sc._ss.cube(term);
        if(h==null)return null;
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
    public CubeHits cube(QueryConn conn, Term term)throws Exception {
        if(term.getQueryType()!=3)throw new Exception("Please call Term.setCube() first");
        byte[] bb=term.toByteArrayForCache();
        CubeHits h =sc._ss.cube(conn,term);
        if(h==null)return null;

        // The lookup comes only after a successful search, so the index is read and written only
        // when there is data to store.
        String fn=sc.queryfn(bb);
        if(fn!=null){
            sc.update(fn, bb, h.getDataBuf());
        }else{
            sc.save(bb, h.getDataBuf());
        }
        return h;
    }
}
