/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core;

import com.zhongsou.common.ByteBuffer;
import com.zhongsou.common.VConvert;
import com.zhongsou.search.core.article.Article;
import com.zhongsou.search.core.conf.Configuration;
import com.zhongsou.search.core.conf.FeedInfo;
import com.zhongsou.search.core.conf.SpecialIdxParser;
import com.zhongsou.search.core.db.struct.FieldInfo;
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

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The search server, kept in memory: a schema, the queued articles and the searchable ones.
 * Each overload that takes a connection does what the one without it does. A stopped server
 * answers a search with no result (null).
 */
public class SearchSystem {
    private static SearchSystem instance;

    public FeedInfo feedinfo;
    private Configuration cfg;
    private FieldInfos infos;
    private List<Article> queued;
    private List<Article> searchable;
    private boolean running;
    private boolean indexing;
    private SpecialIdxParser parser;

    public SearchSystem() {
    }

    private SearchSystem(Configuration cfg) throws Exception {
        this.cfg = cfg;
        feedinfo = new FeedInfo();
        queued = new ArrayList<Article>();
        searchable = new ArrayList<Article>();
        running = true;
        indexing = true;
        parser = new SpecialIdxParser();
        if (cfg.getFeedPath() != null) load(cfg.getFeedPath());
    }

    /** Makes the one server; with a feed file set, its schema and articles are loaded. */
    public static void init(Configuration cfg) throws Exception {
        instance = new SearchSystem(cfg);
    }

    public static SearchSystem getInstance() {
        return instance;
    }

    /** Feed: a first line of tab-separated NAME:TYPE, the sort field first; then one article a line. */
    private void load(String path) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        String[] head = lines.get(0).split("\t");
        FieldInfos fis = new FieldInfos(0);
        for (int i = 0; i < head.length; i++) {
            String[] nt = head[i].split(":");
            fis.add(new FieldInfo(nt[0], VConvert.str2Int(nt[1]), i));
        }
        createDb(fis);
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) continue;
            String[] values = line.split("\t");
            Article a = new Article();
            for (int i = 0; i < values.length; i++) a.set(fis.get(i).getName(), values[i]);
            addArticle(a);
        }
        commit();
    }

    public Configuration getCfg() {
        return cfg;
    }

    public ServerRegisterState queryRegisterState() throws Exception {
        return new ServerRegisterState(running);
    }

    public void testServerConnection() throws Exception {
        if (!running) throw new Exception("the search server is stopped");
    }

    public void testServerConnection(BaseConn conn) throws Exception {
        testServerConnection();
    }

    public ServerIdxThreadStates queryServerAddState() throws Exception {
        return new ServerIdxThreadStates(indexing, queued.size());
    }

    public ServerIdxThreadStates queryServerAddState(QueryConn conn) throws Exception {
        return queryServerAddState();
    }

    public FieldInfos descDb() throws Exception {
        return infos;
    }

    public FieldInfos descDb(QueryConn conn) throws Exception {
        return descDb();
    }

    public void createDb(FieldInfos infos) throws Exception {
        this.infos = infos;
    }

    public void createDb(IndexConn conn, FieldInfos infos) throws Exception {
        createDb(infos);
    }

    public void addArticle(Article article) throws Exception {
        queued.add(article);
    }

    public void addArticle(IndexConn conn, Article article) throws Exception {
        addArticle(article);
    }

    public void addArticle(List<Article> articles) throws Exception {
        queued.addAll(articles);
    }

    public void addArticle(IndexConn conn, List<Article> articles) throws Exception {
        addArticle(articles);
    }

    /** Makes the queued articles searchable. */
    public void commit() throws Exception {
        searchable.addAll(queued);
        queued.clear();
    }

    public void commit(IndexConn conn) throws Exception {
        commit();
    }

    public void feedFlush() throws Exception {
        commit();
    }

    /** The queue is indexed at once here, so nothing waits when this returns. */
    public void waitUntilFeedOver() throws Exception {
        commit();
    }

    public void stopServer() throws Exception {
        running = false;
    }

    public void stopIdxThread() {
        indexing = false;
    }

    public FieldInfos getInfos() {
        return infos;
    }

    public SpecialIdxParser getSpecialIdxParser() {
        return parser;
    }

    public int delArticle(Term term) throws Exception {
        int before = searchable.size();
        searchable.removeIf(term::matches);
        return before - searchable.size();
    }

    public int delArticle(QueryConn conn, Term term) throws Exception {
        return delArticle(term);
    }

    public void emptyServer() throws Exception {
        queued.clear();
        searchable.clear();
    }

    public void emptyServer(IndexConn conn) throws Exception {
        emptyServer();
    }

    /** The searchable articles that match the term, newest first by the sort field. */
    private List<Article> find(Term term) {
        List<Article> res = new ArrayList<Article>();
        for (Article a : searchable) {
            if (term.matches(a)) res.add(a);
        }
        for (FieldInfo fi : infos) {
            if (fi.getSn() != infos.getSortno()) continue;
            final String sort = fi.getName();
            res.sort(Comparator.comparingLong((Article a) -> VConvert.str2Long(a.get(sort))).reversed());
        }
        return res;
    }

    /** Entries of the Hits layout: int count, then per entry int length, UTF-8 bytes, int count. */
    private static byte[] entries(List<String> keys, List<Integer> nums) {
        ByteBuffer b = new ByteBuffer(1024);
        b.append(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            byte[] kb = keys.get(i).getBytes(StandardCharsets.UTF_8);
            b.append(kb.length);
            b.append(kb);
            b.append(nums.get(i).intValue());
        }
        return b.array();
    }

    /** The articles as entries, each its values tab-separated in schema order, counted once. */
    private Hits articles(Term term, List<Article> arts) {
        List<String> lines = new ArrayList<String>();
        for (Article a : arts) {
            StringBuilder sb = new StringBuilder();
            for (FieldInfo fi : infos) sb.append(a.get(fi.getName())).append('\t');
            lines.add(sb.toString());
        }
        Hits h = new Hits(this, term);
        h.bytes2Me(entries(lines, Collections.nCopies(lines.size(), 1)));
        return h;
    }

    /** The values of the target field, or its words when words is set, with their counts. */
    private byte[] counted(Term term, boolean words) {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (Article a : find(term)) {
            String v = a.get(term.getTargetFieldInHeader());
            if (v == null) continue;
            for (String w : words ? v.trim().split("\\s+") : new String[] {v}) counts.merge(w, 1, Integer::sum);
        }
        return entries(new ArrayList<String>(counts.keySet()), new ArrayList<Integer>(counts.values()));
    }

    public Hits query(Term term) throws Exception {
        if (!running) return null;
        return articles(term, find(term));
    }

    public Hits query(QueryConn conn, Term term) throws Exception {
        return query(term);
    }

    public long count(Term term) throws Exception {
        return find(term).size();
    }

    public long count(QueryConn conn, Term term) throws Exception {
        return count(term);
    }

    /** The matching articles, keeping the first of each value of the target field. */
    public Hits distinct(Term term) throws Exception {
        if (!running) return null;
        List<Article> res = new ArrayList<Article>();
        Set<String> seen = new HashSet<String>();
        for (Article a : find(term)) {
            if (seen.add(a.get(term.getTargetFieldInHeader()))) res.add(a);
        }
        return articles(term, res);
    }

    public Hits distinct(QueryConn conn, Term term) throws Exception {
        return distinct(term);
    }

    public Hits collectKeyWords(Term term) throws Exception {
        if (!running) return null;
        Hits h = new Hits(this, term);
        h.bytes2Me(counted(term, true));
        return h;
    }

    public Hits collectKeyWords(QueryConn conn, Term term) throws Exception {
        return collectKeyWords(term);
    }

    public WordCloudHits wordcloud(Term term) throws Exception {
        if (!running) return null;
        WordCloudHits h = new WordCloudHits(this);
        h.bytes2Me(counted(term, true));
        return h;
    }

    public WordCloudHits wordcloud(QueryConn conn, Term term) throws Exception {
        return wordcloud(term);
    }

    public WamHits wam(Term term) throws Exception {
        if (!running) return null;
        WamHits h = new WamHits(this);
        h.byte2Me(counted(term, false));
        return h;
    }

    public WamHits wam(QueryConn conn, Term term) throws Exception {
        return wam(term);
    }

    public ClusterHits cluster(Term term) throws Exception {
        if (!running) return null;
        ClusterHits h = new ClusterHits(this);
        h.byte2Me(counted(term, false));
        return h;
    }

    public ClusterHits cluster(QueryConn conn, Term term) throws Exception {
        return cluster(term);
    }

    /**
     * The matching articles by bucket of the target field: key = begin + floor((v - begin) / step) * step,
     * with v in milliseconds (a type 3 value times 1000), written back in the field's own unit.
     */
    private TreeMap<Long, List<Article>> buckets(Term term) {
        FieldInfo fi = infos.find(term.getTargetFieldInHeader());
        long begin = term.getTermHeader().getGroupBeginValue();
        long step = term.getTermHeader().getGroupStepValue();
        long unit = fi.getType() == 3 ? 1000L : 1L;
        TreeMap<Long, List<Article>> buckets = new TreeMap<Long, List<Article>>();
        for (Article a : find(term)) {
            String v = a.get(fi.getName());
            if (v == null) continue;
            long key = (begin + Math.floorDiv(VConvert.str2Long(v) * unit - begin, step) * step) / unit;
            buckets.computeIfAbsent(key, k -> new ArrayList<Article>()).add(a);
        }
        return buckets;
    }

    /** The group header: bucket count twice, article total, then the field names. */
    private static ByteBuffer header(TreeMap<Long, List<Article>> buckets, String names) {
        int total = 0;
        for (List<Article> l : buckets.values()) total += l.size();
        ByteBuffer b = new ByteBuffer(1024);
        b.append(buckets.size());
        b.append(buckets.size());
        b.append(total);
        b.append(names.getBytes(StandardCharsets.US_ASCII));
        return b;
    }

    public GroupHits group(Term term) throws Exception {
        if (!running) return null;
        TreeMap<Long, List<Article>> buckets = buckets(term);
        ByteBuffer b = header(buckets, term.getTargetFieldInHeader());
        for (Map.Entry<Long, List<Article>> e : buckets.entrySet()) {
            b.append(e.getKey().longValue());
            b.append(e.getValue().size());
        }
        GroupHits h = new GroupHits(this);
        h.byte2Me(b.array());
        return h;
    }

    public GroupHits group(QueryConn conn, Term term) throws Exception {
        return group(term);
    }

    public CubeHits cube(Term term) throws Exception {
        if (!running) return null;
        TreeMap<Long, List<Article>> buckets = buckets(term);
        FieldInfo gf = infos.find(term.getTargetFieldInHeader());
        FieldInfo sf = infos.find(term.getTermHeader().getSubField());
        ByteBuffer b = header(buckets, gf.getName() + sf.getName());
        Map<String, Integer> totals = new TreeMap<String, Integer>();
        for (Map.Entry<Long, List<Article>> e : buckets.entrySet()) {
            appendKey(b, gf, e.getKey().toString());
            b.append(e.getValue().size());
            Map<String, Integer> subs = new TreeMap<String, Integer>();
            for (Article a : e.getValue()) {
                String v = a.get(sf.getName());
                if (v != null) subs.merge(v, 1, Integer::sum);
            }
            appendCounts(b, sf, subs);
            for (Map.Entry<String, Integer> s : subs.entrySet()) totals.merge(s.getKey(), s.getValue(), Integer::sum);
        }
        appendCounts(b, sf, totals);
        CubeHits h = new CubeHits(this);
        h.byte2Me(b.array());
        return h;
    }

    public CubeHits cube(QueryConn conn, Term term) throws Exception {
        return cube(term);
    }

    /** Their number twice, then each key and its count. */
    private void appendCounts(ByteBuffer b, FieldInfo fi, Map<String, Integer> counts) throws Exception {
        b.append(counts.size());
        b.append(counts.size());
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            appendKey(b, fi, e.getKey());
            b.append(e.getValue().intValue());
        }
    }

    /** A key by its field's type: long, int, byte, or charset string as int length+1, bytes and a 0. */
    private void appendKey(ByteBuffer b, FieldInfo fi, String key) throws Exception {
        if (fi.isInt64Field()) {
            b.append(VConvert.str2Long(key));
        } else if (fi.isIntField()) {
            b.append(VConvert.str2Int(key));
        } else if (fi.isBitField()) {
            b.append((byte) VConvert.str2Int(key));
        } else {
            byte[] kb = key.getBytes(getCharset());
            b.append(kb.length + 1);
            b.append(kb);
            b.append((byte) 0);
        }
    }

    public String getCharset() {
        return feedinfo.getCharset();
    }

    public QueryConn createQueryConn() throws Exception {
        return new QueryConn();
    }

    public IndexConn createIndexConn() throws Exception {
        return new IndexConn();
    }

    public List<XWord> tokenText(String text) throws Exception {
        List<XWord> words = new ArrayList<XWord>();
        for (String w : text.trim().split("\\s+")) {
            if (!w.isEmpty()) words.add(new XWord(w));
        }
        return words;
    }

    public List<XWord> tokenText(QueryConn conn, String text) throws Exception {
        return tokenText(text);
    }

    /** The hex MD5 of the text's UTF-8 bytes. */
    public String fingerPrint(String text) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }

    public String fingerPrint(QueryConn conn, String text) throws Exception {
        return fingerPrint(text);
    }
}
