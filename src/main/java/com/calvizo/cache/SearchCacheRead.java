/*
 * Adds a read-through cache in front of a search system: result-producing calls check the cache
 * first and fall back to the wrapped system, while every other call passes straight to `sc._ss`.
 * Each cached call serializes the `Term` with `toByteArrayForCache()` into a key and asks
 * `sc.query` for it. On a hit, it rebuilds the result object from the stored bytes without
 * contacting the server. On a miss, it runs the real call and stores the result's `getDataBuf()`
 * under that key. Only the `emptyServer` overloads call `sc.clearAll()`; adding, deleting and
 * committing articles leave cached entries untouched.
 */
package com.calvizo.cache;

import com.zhongsou.common.VConvert;
import com.zhongsou.search.core.SearchSystem;
import com.zhongsou.search.core.article.Article;
import com.zhongsou.search.core.conf.Configuration;
import com.zhongsou.search.core.conf.SpecialIdxParser;
import com.zhongsou.search.core.db.struct.FieldInfos;
import com.zhongsou.search.core.net.control.BaseConn;
import com.zhongsou.search.core.net.control.IndexConn;
import com.zhongsou.search.core.net.control.QueryConn;
import com.zhongsou.search.core.query.ClusterHits;
import com.zhongsou.search.core.query.CubeHits;
import com.zhongsou.search.core.query.GroupHits;
import com.zhongsou.search.core.query.Hits;
import com.zhongsou.search.core.query.Term;
import com.zhongsou.search.core.query.WamHits;
import com.zhongsou.search.core.query.WordCloudHits;
import com.zhongsou.search.core.query.XWord;
import com.zhongsou.search.core.server.state.ServerIdxThreadStates;
import com.zhongsou.search.core.server.state.ServerRegisterState;

import java.util.List;

/**
 * 可读的包装cache functions
 *
 */
public class SearchCacheRead extends SearchSystem {
    /**
     * Supplies both the byte cache (`query`, `save`, `clearAll`) and the wrapped system `_ss` that
     * every method delegates to; it is set once by the constructor.
     */
    SearchCache sc;

    /**
     * The wrapper keeps no state of its own beyond `sc`, so any number of these objects can share
     * one cache.
     */
    public SearchCacheRead(SearchCache sc) {
        this.sc = sc;
    }

    // all follow are delegation functions
    public Configuration getCfg() {
        return sc._ss.getCfg();
    }

    public ServerRegisterState queryRegisterState() throws Exception {
        return sc._ss.queryRegisterState();
    }

    public void testServerConnection() throws Exception{
        sc._ss.testServerConnection();
    }
    public void testServerConnection(BaseConn conn) throws Exception{
        sc._ss.testServerConnection(conn);
    }
    public ServerIdxThreadStates queryServerAddState() throws Exception {
        return sc._ss.queryServerAddState();
    }
    public ServerIdxThreadStates queryServerAddState(QueryConn conn)
            throws Exception {
        return sc._ss.queryServerAddState(conn);
    }

    public FieldInfos descDb() throws Exception {
        return sc._ss.descDb();
    }

    public FieldInfos descDb(QueryConn conn) throws Exception {
        return sc._ss.descDb(conn);
    }

    public void createDb(FieldInfos infos) throws Exception {
        sc._ss.createDb(infos);
    }

    public void createDb(IndexConn conn, FieldInfos infos)
            throws Exception {
        sc._ss.createDb(conn, infos);
    }

    public void addArticle(Article article) throws Exception {
        sc._ss.addArticle(article);
    }

    public void addArticle(IndexConn conn, Article article) throws Exception {
        sc._ss.addArticle(conn, article);
    }

    public void addArticle(List<Article> articles) throws Exception {
        sc._ss.addArticle(articles);
    }
    public void addArticle(IndexConn conn, List<Article> articles) throws Exception {
        sc._ss.addArticle(conn, articles);
    }

    /**
     * Synchronized on this wrapper, so `commit`, `commit(conn)` and `feedFlush` called through the
     * same instance never overlap; the other methods take no lock here.
     */
    public synchronized void commit() throws Exception {
        sc._ss.commit();
    }

    public synchronized void commit(IndexConn conn) throws Exception {
        sc._ss.commit(conn);
    }
    public void stopServer() throws Exception {
        sc._ss.stopServer();
    }
    public FieldInfos getInfos() {
        return sc._ss.getInfos();
    }
    public void stopIdxThread() {
        sc._ss.stopIdxThread();
    }
    public SpecialIdxParser getSpecialIdxParser(){
        return sc._ss.getSpecialIdxParser();
    }

    public int delArticle(Term term) throws Exception{
        return sc._ss.delArticle(term);
    }
    public int delArticle(QueryConn conn,Term term) throws Exception{
        return sc._ss.delArticle(conn,term);
    }

    /**
     * Accepts any query type. The key depends only on the serialized term, so two equal terms
     * share one cache entry.
     */
    public Hits query(Term term) throws Exception {
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        // A hit rebuilds the `Hits` with the same `_ss` and term it would have had from the
        // server, then loads the cached bytes with `bytes2Me`.
        if (data != null) {
            Hits h = new Hits(sc._ss, term);
            h.bytes2Me(data);
            return h;
        }
        // Only reached on a miss; this is the single point where the server is actually queried
        // for this term.
        Hits h = sc._ss.query(term);
        // A null result is returned without being stored, so the same term goes back to the server
        // on every later call.
        if (h == null)
            return null;
        // The bytes saved here are exactly what `bytes2Me` reads back on a later hit, so the two
        // must stay in the same format.
        sc.save(bb, h.getDataBuf());
        return h;
    }
    /**
     * Same flow as `query(Term)`, but the miss goes over the caller's connection; on a hit, `conn`
     * is not used at all.
     */
    public Hits query(QueryConn conn, Term term) throws Exception {
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            Hits h = new Hits(sc._ss, term);
            h.bytes2Me(data);
            return h;
        }
        Hits h = sc._ss.query(conn, term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }
    public Hits distinct(Term term) throws Exception {
        // Rejects terms whose query type is not 2, the type the error message ties to
        // `Term.setDisinct()`; the check comes before any cache lookup, so a wrongly prepared term
        // is never cached.
        if (term.getQueryType() != 2) {
            throw new Exception("Please call Term.setDisinct() first");
        }

        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            Hits h = new Hits(sc._ss, term);
            h.bytes2Me(data);
            return h;
        }
        Hits h = sc._ss.distinct(term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }
    /**
     * Connection overload of `distinct`: the same type-2 check and the same cache key as the
     * overload without a connection, so both overloads share cached results.
     */
    public Hits distinct(QueryConn conn, Term term) throws Exception {
        if (term.getQueryType() != 2) {
            throw new Exception("Please call Term.setDisinct() first");
        }

        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            Hits h = new Hits(sc._ss, term);
            h.bytes2Me(data);
            return h;
        }
        Hits h = sc._ss.distinct(conn, term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }

    public Hits collectKeyWords(Term term) throws Exception {
        // Requires query type 4, the one the message ties to `Term.setKeyWordsQuery()`; apart from
        // that the flow matches `query`.
        if (term.getQueryType() != 4) {
            throw new Exception("Please call Term.setKeyWordsQuery() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            Hits h = new Hits(sc._ss, term);
            h.bytes2Me(data);
            return h;
        }
        Hits h = sc._ss.collectKeyWords(term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }
    public Hits collectKeyWords(QueryConn conn, Term term) throws Exception {
        if (term.getQueryType() != 4) {
            throw new Exception("Please call Term.setKeyWordsQuery() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            Hits h = new Hits(sc._ss, term);
            h.bytes2Me(data);
            return h;
        }
        Hits h = sc._ss.collectKeyWords(conn, term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }

    /**
     * Caches a bare count rather than a hits buffer. The stored value is the eight-byte form from
     * `VConvert.long2Bytes`, decoded with `bytes2Long` on a hit.
     */
    public long count(Term term) throws Exception {
        byte[] bb = term.toByteArrayForCache();
        // flip the key so counts are cached apart from hits of the same term
        for (int i = 0; i < 32; i++)
            bb[i] ^= 0xFF;
        byte[] data = sc.query(bb);
        if (data != null) {
            return VConvert.bytes2Long(data);
        }
        // `count` returns a primitive, so unlike the other cached calls there is no null case;
        // every result, zero included, is saved.
        long h = sc._ss.count(term);
        sc.save(bb, VConvert.long2Bytes(h));
        return h;
    }
    /**
     * Connection overload of `count`, with the same key inversion, so both overloads read and
     * write the same entry.
     */
    public long count(QueryConn conn, Term term) throws Exception {
        byte[] bb = term.toByteArrayForCache();
        // flip the key so counts are cached apart from hits of the same term
        for (int i = 0; i < 32; i++)
            bb[i] ^= 0xFF;
        byte[] data = sc.query(bb);
        if (data != null) {
            return VConvert.bytes2Long(data);
        }
        long h = sc._ss.count(conn, term);
        sc.save(bb, VConvert.long2Bytes(h));
        return h;
    }

    public WordCloudHits wordcloud(Term term) throws Exception {
        // Requires query type 5, the one the message ties to `Term.setWordCloud()`.
        if (term.getQueryType() != 5) {
            throw new Exception("Please call Term.setWordCloud() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            // `WordCloudHits` is built from `_ss` alone, without the term, before the cached bytes
            // are loaded into it.
            WordCloudHits h = new WordCloudHits(sc._ss);
            h.bytes2Me(data);
            return h;
        }
        WordCloudHits h = sc._ss.wordcloud(term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }
    public WordCloudHits wordcloud(QueryConn conn, Term term) throws Exception {
        if (term.getQueryType() != 5) {
            throw new Exception("Please call Term.setWordCloud() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            WordCloudHits h = new WordCloudHits(sc._ss);
            h.bytes2Me(data);
            return h;
        }
        WordCloudHits h = sc._ss.wordcloud(conn, term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }

    public WamHits wam(Term term) throws Exception {
        // Requires query type 6, the one the message ties to `Term.setWAM()`.
        if (term.getQueryType() != 6) {
            throw new Exception("Please call Term.setWAM() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            // `WamHits`, `ClusterHits`, `GroupHits` and `CubeHits` load cached data through
            // `byte2Me`, whereas `Hits` and `WordCloudHits` use `bytes2Me`.
            WamHits h = new WamHits(sc._ss);
            h.byte2Me(data);
            return h;
        }
        WamHits h = sc._ss.wam(term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }
    public WamHits wam(QueryConn conn, Term term) throws Exception {
        if (term.getQueryType() != 6) {
            throw new Exception("Please call Term.setWAM() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            WamHits h = new WamHits(sc._ss);
            h.byte2Me(data);
            return h;
        }
        WamHits h = sc._ss.wam(conn, term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }

    public ClusterHits cluster(Term term) throws Exception {
        // Requires query type 7, the one the message ties to `Term.setCluster()`; the hit, miss
        // and null handling match `wam`.
        if (term.getQueryType() != 7) {
            throw new Exception("Please call Term.setCluster() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            ClusterHits h = new ClusterHits(sc._ss);
            h.byte2Me(data);
            return h;
        }
        ClusterHits h = sc._ss.cluster(term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }
    public ClusterHits cluster(QueryConn conn, Term term) throws Exception {
        if (term.getQueryType() != 7) {
            throw new Exception("Please call Term.setCluster() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            ClusterHits h = new ClusterHits(sc._ss);
            h.byte2Me(data);
            return h;
        }
        ClusterHits h = sc._ss.cluster(conn, term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }

    public GroupHits group(Term term) throws Exception {
        // Requires query type 1, the one the message ties to `Term.setGroup()`.
        if (term.getQueryType() != 1) {
            throw new Exception("Please call Term.setGroup() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            GroupHits h = new GroupHits(sc._ss);
            h.byte2Me(data);
            return h;
        }
        GroupHits h = sc._ss.group(term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }
    public GroupHits group(QueryConn conn, Term term) throws Exception {
        if (term.getQueryType() != 1) {
            throw new Exception("Please call Term.setGroup() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            GroupHits h = new GroupHits(sc._ss);
            h.byte2Me(data);
            return h;
        }
        GroupHits h = sc._ss.group(conn, term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }

    /**
     * Requires query type 3, the one the message ties to `Term.setCube()`; this method and its
     * connection overload share cache entries for equal terms.
     */
    public CubeHits cube(Term term) throws Exception {
        if (term.getQueryType() != 3) {
            throw new Exception("Please call Term.setCube() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            CubeHits h = new CubeHits(sc._ss);
            h.byte2Me(data);
            return h;
        }
        CubeHits h = sc._ss.cube(term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }
    public CubeHits cube(QueryConn conn, Term term) throws Exception {
        if (term.getQueryType() != 3) {
            throw new Exception("Please call Term.setCube() first");
        }
        byte[] bb = term.toByteArrayForCache();
        byte[] data = sc.query(bb);
        if (data != null) {
            CubeHits h = new CubeHits(sc._ss);
            h.byte2Me(data);
            return h;
        }
        CubeHits h = sc._ss.cube(conn, term);
        if (h == null)
            return null;
        sc.save(bb, h.getDataBuf());
        return h;
    }

    public String getCharset() {
        return sc._ss.getCharset();
    }

    /**
     * The server is emptied before the cache is cleared. If `_ss.emptyServer()` throws, `clearAll`
     * is skipped and the earlier cached results stay in place.
     */
    public void emptyServer() throws Exception {
        sc._ss.emptyServer();
        // Clearing drops every cached entry, including count entries, so the next calls go back to
        // the emptied server.
        sc.clearAll();
    }
    /**
     * Same ordering as `emptyServer()`, but the server is emptied over the given index connection.
     */
    public void emptyServer(IndexConn conn) throws Exception {
        sc._ss.emptyServer(conn);
        sc.clearAll();
    }
    public synchronized void feedFlush() throws Exception {
        sc._ss.feedFlush();
    }

    /**
     * Connections come from the wrapped system, so a connection passed to any overload here talks
     * to the same server that fills the cache.
     */
    public QueryConn createQueryConn() throws Exception {
        return sc._ss.createQueryConn();
    }
    public IndexConn createIndexConn() throws Exception {
        return sc._ss.createIndexConn();
    }

    public void waitUntilFeedOver() throws Exception {
        sc._ss.waitUntilFeedOver();
    }

    /**
     * Tokenizing is not cached; each call reaches the server.
     */
    public List<XWord> tokenText(String text) throws Exception {
        return sc._ss.tokenText(text);
    }
    public List<XWord> tokenText(QueryConn conn,String text) throws Exception {
        return sc._ss.tokenText(conn,text);
    }
    /**
     * `fingerPrint` also bypasses the cache and returns whatever the wrapped system produces for
     * the text.
     */
    public String fingerPrint(String text) throws Exception {
        return sc._ss.fingerPrint(text);
    }
    public String fingerPrint(QueryConn conn, String text) throws Exception {
        return sc._ss.fingerPrint(conn,text);
    }
}
