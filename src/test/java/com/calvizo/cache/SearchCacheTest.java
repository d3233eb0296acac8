/*
 * Checks a named search cache that sits over the in-memory search server. Each test builds a
 * server with a three-field schema, adds committed articles, opens a cache in its own directory
 * under target/test-cache and takes that cache's READ, FRESH or UPDATE wrapper by name. Every
 * query kind in KINDS is asked both through a wrapper and directly of the server, and the answers
 * are compared as strings. A wrapper that answers from its store therefore shows up as a stale
 * answer once change() alters the data. The tests share the fields ss and serial, so server() must
 * run before add(), change() or cache().
 */
package com.calvizo.cache;

import com.calvizo.cache.data.DataBody;
import com.zhongsou.search.core.SearchSystem;
import com.zhongsou.search.core.article.Article;
import com.zhongsou.search.core.conf.Configuration;
import com.zhongsou.search.core.db.struct.FieldInfo;
import com.zhongsou.search.core.db.struct.FieldInfos;
import com.zhongsou.search.core.net.control.QueryConn;
import com.zhongsou.search.core.query.GroupHits;
import com.zhongsou.search.core.query.Hits;
import com.zhongsou.search.core.query.Term;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.*;

public class SearchCacheTest {
    /**
     * Milliseconds in a day, 86 400 000. It is the bucket step of group and cube, and it places
     * articles whole days in the past.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * Read once per test instance, and JUnit 4 makes a new instance for each test method, so each
     * test measures its articles and buckets from its own moment.
     */
    final long now = System.currentTimeMillis();
    /**
     * Set by server(); add(), change() and cache() all act on this one server.
     */
    SearchSystem ss;
    /**
     * Appended to each added text so that the same text never comes twice.
     */
    int serial;

    /**
     * Lets each kind's lambda throw the checked exceptions of the server calls. A null conn picks
     * the overload without a connection.
     */
    interface Call {
        Object run(SearchSystem s, QueryConn conn, Term t) throws Exception;
    }

    /** One cached query kind: how its term is set up and how it is asked, with or without a connection. */
    static class Kind {
        /**
         * Also the message of every assertion made for this kind.
         */
        final String name;
        /**
         * Adds whatever target the kind needs to a term that already requires the word w in TX. It
         * is empty for query and count.
         */
        final Consumer<Term> setup;
        final Call call;

        Kind(String name, Consumer<Term> setup, Call call) {
            this.name = name;
            this.setup = setup;
            this.call = call;
        }

        /** The answer as a comparable string: a result's bytes, or the count. */
        String ask(SearchSystem s, QueryConn conn, Term t) throws Exception {
            Object r = call.run(s, conn, t);
            // Hits and GroupHits are compared by the bytes of their data buffer. Anything else, a
            // count or a null result included, goes through String.valueOf, so a null answer
            // becomes the string "null".
            if (r instanceof Hits) return Arrays.toString(((Hits) r).getDataBuf());
            if (r instanceof GroupHits) return Arrays.toString(((GroupHits) r).getDataBuf());
            return String.valueOf(r);
        }
    }

    /**
     * Order matters: GROUP and CUBE below are taken at index 7 and 8, and
     * wrongQueryTypeIsRefusedBeforeTheCache skips the first two, query and count, whose setup is
     * empty. group and cube bucket RQ by DAY from 0, and cube also counts TX values inside each
     * bucket.
     */
    static final List<Kind> KINDS = Arrays.asList(
            new Kind("query", t -> { }, (s, c, t) -> c == null ? s.query(t) : s.query(c, t)),
            new Kind("count", t -> { }, (s, c, t) -> c == null ? s.count(t) : s.count(c, t)),
            new Kind("distinct", t -> t.setDisinct("TX"), (s, c, t) -> c == null ? s.distinct(t) : s.distinct(c, t)),
            new Kind("collectKeyWords", t -> t.setKeyWordsQuery("TX"),
                    (s, c, t) -> c == null ? s.collectKeyWords(t) : s.collectKeyWords(c, t)),
            new Kind("wordcloud", t -> t.setWordCloud("TX"), (s, c, t) -> c == null ? s.wordcloud(t) : s.wordcloud(c, t)),
            new Kind("wam", t -> t.setWAM("TX"), (s, c, t) -> c == null ? s.wam(t) : s.wam(c, t)),
            new Kind("cluster", t -> t.setCluster("TX"), (s, c, t) -> c == null ? s.cluster(t) : s.cluster(c, t)),
            new Kind("group", t -> t.setGroup("RQ", 0, DAY), (s, c, t) -> c == null ? s.group(t) : s.group(c, t)),
            new Kind("cube", t -> t.setCube("RQ", 0, DAY, "TX"), (s, c, t) -> c == null ? s.cube(t) : s.cube(c, t)));
    static final Kind GROUP = KINDS.get(7);
    static final Kind CUBE = KINDS.get(8);

    /**
     * Three fields at positions 0 to 2: RQ of the caller's type, TX of type 0 and NM of type 4.
     */
    static FieldInfos schema(int rqType) {
        FieldInfos fis = new FieldInfos(0);
        fis.add(new FieldInfo("RQ", rqType, 0));
        fis.add(new FieldInfo("TX", 0, 1));
        fis.add(new FieldInfo("NM", 4, 2));
        return fis;
    }

    /** A new server whose sort field RQ is a time of the given type, with TX text and NM a time in ms. */
    void server(int rqType) throws Exception {
        // Replaces the server instance, so each call starts with no articles, and ss then points
        // at the new one.
        SearchSystem.init(new Configuration());
        ss = SearchSystem.getInstance();
        ss.createDb(schema(rqType));
    }

    /** Adds a searchable article at ms milliseconds (RQ in its field's unit). */
    void add(long ms, String text) throws Exception {
        Article a = new Article();
        // A type 3 RQ holds seconds, so 5 999 ms is stored as "5" by integer division. Any other
        // type keeps the milliseconds, and NM always keeps them.
        a.set("RQ", String.valueOf(ss.getInfos().find("RQ").getType() == 3 ? ms / 1000 : ms));
        a.set("TX", text);
        a.set("NM", String.valueOf(ms));
        ss.addArticle(a);
        // Each article is committed at once, so the next ask already sees it.
        ss.commit();
    }

    /** A change of the server's data that every kind's answer shows. */
    void change() throws Exception {
        // Placed at now, so for group and cube it lands in the current day's bucket.
        add(now, "w new" + serial++);
    }

    SearchCache cache(String name, int secondLimit) throws Exception {
        // clearAll drops entries left in the directory by an earlier run, so every test starts
        // with an empty store.
        SearchCache sc = SearchCache.init(name, ss, "target/test-cache/" + name, 1, secondLimit);
        sc.clearAll();
        return sc;
    }

    /** A server with one article, and the READ wrapper of a new empty cache. */
    SearchSystem read(String name, int secondLimit) throws Exception {
        server(4);
        add(now, "w a");
        cache(name, secondLimit);
        // init registered the cache under name, which is why the wrapper can be looked up here
        // without the returned instance.
        return SearchCache.getSsIns(name, SearchCache.CACHE_READ);
    }

    /** The answer of a plain query on the given server or wrapper. */
    static String query(SearchSystem on) throws Exception {
        return KINDS.get(0).ask(on, null, term(on, t -> { }));
    }

    static File[] files(String name) {
        // Each stored answer is one file here, so the array length counts entries. listFiles gives
        // null if the directory does not exist.
        return new File("target/test-cache/" + name).listFiles();
    }

    static Term term(SearchSystem on, Consumer<Term> setup) {
        Term t = new Term(on, Term.Sorter.date, Term.Counter.exact);
        // Every text added in these tests starts with the word w, so this condition matches all
        // articles and the setup only adds the kind's target.
        t.andText("TX", "w");
        setup.accept(t);
        return t;
    }

    static Map<String, Integer> counts(GroupHits h) {
        Map<String, Integer> m = new HashMap<String, Integer>();
        // A key seen twice keeps the later count.
        for (int i = 0; i < h.size(); i++) m.put(h.get(i).getKey(), h.get(i).getNum());
        return m;
    }

    @Test
    public void namedCachesHandOutTheirWrappers() throws Exception {
        server(4);
        SearchCache sc = cache("named", 0);
        // init registers the instance under its name and creates its directory. getSsIns maps each
        // mode constant to a wrapper class and throws for an unknown name or mode.
        assertSame(sc, SearchCache.getInstance("named"));
        assertTrue(new File("target/test-cache/named").isDirectory());
        assertEquals(SearchCacheRead.class, SearchCache.getSsIns("named", SearchCache.CACHE_READ).getClass());
        assertEquals(SearchCacheUpdate.class, SearchCache.getSsIns("named", SearchCache.CACHE_UPDATE).getClass());
        assertEquals(SearchCacheFresh.class, SearchCache.getSsIns("named", SearchCache.CACHE_FRESH).getClass());
        assertThrows(Exception.class, () -> SearchCache.getSsIns("unknown", SearchCache.CACHE_READ));
        assertThrows(Exception.class, () -> SearchCache.getSsIns("named", 9));
    }

    /** Query then count on the same term also shows that the two are stored apart. */
    @Test
    public void readAnswersFromDiskOnceStored() throws Exception {
        server(4);
        // An article a day back, so the first answer of every kind is asked on data that is not
        // empty.
        add(now - DAY, "w a");
        SearchCache sc = cache("read", 0);
        SearchSystem read = SearchCache.getSsIns("read", SearchCache.CACHE_READ);
        // Both forms, without and with a connection, go through the cache. clearAll before each
        // pass keeps the second pass from reading the first pass's entries.
        for (QueryConn conn : new QueryConn[] {null, ss.createQueryConn()}) {
            sc.clearAll();
            for (Kind k : KINDS) {
                String first = k.ask(read, conn, term(read, k.setup));
                assertEquals(k.name, k.ask(ss, conn, term(ss, k.setup)), first);
                // The first READ ask stored the server's answer. After this change the server
                // answers differently, yet READ keeps returning the stored one.
                change();
                assertEquals(k.name, first, k.ask(read, conn, term(read, k.setup)));
                assertNotEquals(k.name, first, k.ask(ss, conn, term(ss, k.setup)));
            }
        }
        ss.stopServer();
        sc.clearAll();
        // With the server stopped and the store empty, READ has nothing to serve, passes on the
        // server's null and stores nothing.
        assertNull(read.query(term(read, t -> { })));
        assertEquals(0, files("read").length);
    }

    @Test
    public void freshAlwaysAsksAndStores() throws Exception {
        server(4);
        SearchCache sc = cache("fresh", 0);
        SearchSystem read = SearchCache.getSsIns("fresh", SearchCache.CACHE_READ);
        SearchSystem fresh = SearchCache.getSsIns("fresh", SearchCache.CACHE_FRESH);
        for (QueryConn conn : new QueryConn[] {null, ss.createQueryConn()}) {
            sc.clearAll();
            for (Kind k : KINDS) {
                // A change before each FRESH ask, so the answer it gets reflects data that no
                // earlier entry saw.
                change();
                String first = k.ask(fresh, conn, term(fresh, k.setup));
                change();
                // READ returns what FRESH stored. FRESH then asks again after a change, and its
                // new answer both differs and replaces the entry.
                assertEquals(k.name, first, k.ask(read, conn, term(read, k.setup)));
                String second = k.ask(fresh, conn, term(fresh, k.setup));
                assertEquals(k.name, k.ask(ss, conn, term(ss, k.setup)), second);
                assertNotEquals(k.name, first, second);
                assertEquals(k.name, second, k.ask(read, conn, term(read, k.setup)));
            }
        }
        ss.stopServer();
        for (Kind k : KINDS) {
            // count is skipped: it returns a primitive long, boxed by the lambda, so it can never
            // be null.
            if (k != KINDS.get(1)) assertEquals(k.name, "null", k.ask(fresh, null, term(fresh, k.setup)));
        }
    }

    /** group and cube, on a sort field in ms (the int64 merge) and in seconds (the int32 merge). */
    @Test
    public void updateKeepsOldBucketsAndAsksOnlyForRecentOnes() throws Exception {
        // Ten days back and one hour back fall in different day buckets, and both lie inside the
        // 30-day from-limit set below.
        long old = now - 10 * DAY;
        long recent = now - 3600 * 1000L;
        for (int type : new int[] {4, 3}) {
            // For type 3, RQ values and bucket keys are in seconds, so limits and expected keys
            // are divided by this.
            long unit = type == 3 ? 1000L : 1L;
            for (Kind k : new Kind[] {GROUP, CUBE}) {
                for (QueryConn conn : new QueryConn[] {null, new QueryConn()}) {
                    // A new server and a cleared cache for each of the eight combinations, so no
                    // entry carries over between them.
                    server(type);
                    add(old, "w old");
                    add(recent, "w recent");
                    cache("update", 0);
                    SearchSystem update = SearchCache.getSsIns("update", SearchCache.CACHE_UPDATE);
                    Consumer<Term> setup = t -> {
                        // A from-limit on the sort field RQ, in the field's own unit.
                        // updateOffTheSortFieldOrWithoutFromIsFresh covers the cases without it.
                        t.andFrom("RQ", (now - 30 * DAY) / unit);
                        k.setup.accept(t);
                    };
                    // This first UPDATE call stores the full answer; its result is not checked.
                    k.call.run(update, conn, term(update, setup));
                    add(old, "w old 2");
                    add(recent, "w recent 2");
                    GroupHits merged = (GroupHits) k.call.run(update, conn, term(update, setup));
                    Map<String, Integer> expected = new HashMap<String, Integer>();
                    // The old bucket keeps its stored count 1 even though the server now holds two
                    // old articles, while the recent bucket shows the server's 2. For example, old
                    // = 864 000 005 ms gives the key floorDiv(old, DAY) * DAY = 864 000 000, or
                    // 864 000 for type 3.
                    expected.put(String.valueOf(Math.floorDiv(old, DAY) * DAY / unit), 1);
                    expected.put(String.valueOf(Math.floorDiv(recent, DAY) * DAY / unit), 2);
                    String what = k.name + " type " + type + " conn " + conn;
                    assertEquals(what, expected, counts(merged));
                    // 3 = 1 kept from the store + 2 asked of the server.
                    assertEquals(what, 3, merged.getTotalOfArticle());
                    SearchSystem read = SearchCache.getSsIns("update", SearchCache.CACHE_READ);
                    // READ returns the same bytes, so UPDATE stored the merged answer.
                    assertEquals(what, k.ask(read, conn, term(read, setup)), Arrays.toString(merged.getDataBuf()));
                    ss.stopServer();
                    // With the server stopped, UPDATE gives null both with a stored entry and
                    // after clearAll.
                    assertNull(what, k.call.run(update, conn, term(update, setup)));
                    SearchCache.getInstance("update").clearAll();
                    assertNull(what, k.call.run(update, conn, term(update, setup)));
                }
            }
        }
    }

    @Test
    public void updateOffTheSortFieldOrWithoutFromIsFresh() throws Exception {
        SearchSystem read = read("update-fresh", 0);
        SearchSystem update = SearchCache.getSsIns("update-fresh", SearchCache.CACHE_UPDATE);
        for (Kind k : new Kind[] {GROUP, CUBE}) {
            // Groups on NM, which is not the sort field RQ, with the from-limit also on NM.
            Consumer<Term> offSort = t -> {
                t.andFrom("NM", now - 30 * DAY);
                if (k == GROUP) t.setGroup("NM", 0, DAY); else t.setCube("NM", 0, DAY, "TX");
            };
            // For each setup, READ first stores an answer and an old article is then added. UPDATE
            // must give the server's full current answer and store it for READ, whereas a merge
            // would have kept the old bucket's stored count.
            for (Consumer<Term> setup : Arrays.asList(offSort, k.setup)) {
                k.ask(read, null, term(read, setup));
                add(now - 10 * DAY, "w old" + serial++);
                String updated = k.ask(update, null, term(update, setup));
                assertEquals(k.name, k.ask(ss, null, term(ss, setup)), updated);
                assertEquals(k.name, updated, k.ask(read, null, term(read, setup)));
            }
        }
    }

    @Test
    public void wrongQueryTypeIsRefusedBeforeTheCache() throws Exception {
        // read() is called for its server and empty cache; the wrapper it returns is not needed.
        read("wrong", 0);
        for (int mode : new int[] {SearchCache.CACHE_READ, SearchCache.CACHE_FRESH, SearchCache.CACHE_UPDATE}) {
            SearchSystem w = SearchCache.getSsIns("wrong", mode);
            // From distinct on, each kind needs the target its setup adds. A bare term lacks it,
            // so every mode throws, with and without a connection, and no entry is written.
            for (Kind k : KINDS.subList(2, KINDS.size())) {
                for (QueryConn conn : new QueryConn[] {null, new QueryConn()}) {
                    assertThrows(k.name, Exception.class, () -> k.call.run(w, conn, term(w, t -> { })));
                }
            }
        }
        assertEquals(0, files("wrong").length);
    }

    @Test
    public void aSecondInitFindsTheEntriesOnDisk() throws Exception {
        SearchSystem read = read("persist", 0);
        String first = query(read);
        ss.emptyServer();
        // A second name on the same directory, with no second limit passed, finds the first name's
        // entry after the server was emptied. The answer therefore comes from disk and is not
        // asked of the server.
        SearchCache.init("persist-again", ss, "target/test-cache/persist", 1);
        SearchSystem again = SearchCache.getSsIns("persist-again", SearchCache.CACHE_READ);
        assertEquals(first, query(again));
    }

    @Test
    public void anEntryOlderThanTheLimitIsAskedAgain() throws Exception {
        SearchSystem read = read("expiry", 100);
        String first = query(read);
        change();
        assertEquals(first, query(read));
        // Backdating every entry file by 200 s puts it past the 100 s limit, so the next READ asks
        // the server again.
        for (File f : files("expiry")) assertTrue(f.setLastModified(now - 200 * 1000L));
        String asked = query(read);
        assertNotEquals(first, asked);
        assertEquals(query(ss), asked);
    }

    @Test
    public void clearingDropsEntriesAndEmptyServerEmptiesBoth() throws Exception {
        SearchSystem read = read("clear", 0);
        String first = query(read);
        change();
        // Drops only the entry of this term, so the next query is asked and matches the server
        // after the change.
        SearchCache.getInstance("clear").clear(term(read, t -> { }));
        String asked = query(read);
        assertNotEquals(first, asked);
        assertEquals(query(ss), asked);
        // emptyServer through the wrapper empties the server and leaves no cache files.
        read.emptyServer();
        assertEquals(0, ss.count(term(ss, t -> { })));
        assertEquals(0, files("clear").length);
    }

    @Test
    public void otherCallsReachTheServer() throws Exception {
        // This test makes its own server without a schema. createDb through the wrapper must set
        // the schema on ss, as the very same FieldInfos instance.
        SearchSystem.init(new Configuration());
        ss = SearchSystem.getInstance();
        SearchCache.init("pass", ss, "target/test-cache/pass", 1);
        SearchSystem w = SearchCache.getSsIns("pass", SearchCache.CACHE_READ);
        FieldInfos fis = schema(4);
        w.createDb(fis);
        assertSame(fis, ss.descDb());
        Article a = new Article();
        a.set("RQ", String.valueOf(now));
        a.set("TX", "w a");
        w.addArticle(a);
        w.commit();
        assertEquals(1, ss.count(term(ss, t -> { })));
        // delArticle through the wrapper removes the single matching article and returns 1.
        assertEquals(1, w.delArticle(term(w, t -> { })));
        assertEquals(0, ss.count(term(ss, t -> { })));
        // Text services also answer through the wrapper.
        assertEquals("[a, b]", w.tokenText(" a  b ").toString());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", w.fingerPrint("abc"));
    }

    @Test
    public void theSamplePrintsTheTotalAndClearsItsEntry() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The feed path goes in through the search.feed property. The finally block restores
        // System.out and the property even if main throws.
        System.setProperty("search.feed", "stubs/feed.tsv");
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SearchCache.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("search.feed");
        }
        // main prints its label and the total with no separator between them, and a total of 5 is
        // expected.
        assertTrue(printed.toString("UTF-8").startsWith("hits.getTotalOfArticle()5"));
        // main leaves its cache directory without entries.
        assertEquals(0, new File("cache\\default").list().length);
    }

    @Test
    public void dataBodyReadsBackAndAForeignTermIsNotServed() throws Exception {
        File f = new File("target/body.dat");
        // saveTo then readFrom gives back the time value, term bytes and data bytes unchanged.
        new DataBody(7L, new byte[] {1, 2}, new byte[] {3}).saveTo(f.getPath());
        DataBody db = DataBody.readFrom(f);
        assertEquals(7L, db.getTimeValue());
        assertArrayEquals(new byte[] {1, 2}, db.getTermBA());
        assertArrayEquals(new byte[] {3}, db.getDataBA());
        new DataBody(8L, new byte[] {1}, new byte[0]).saveTo(f.getPath());
        // An empty data array reads back as null.
        assertNull(DataBody.readFrom(f).getDataBA());
        // Cutting the file to its first 15 bytes makes readFrom hit the end of the file while
        // reading.
        Files.write(f.toPath(), Arrays.copyOf(Files.readAllBytes(f.toPath()), 15));
        assertThrows(EOFException.class, () -> DataBody.readFrom(f));

        SearchSystem read = read("foreign", 0);
        String first = query(read);
        File entry = files("foreign")[0];
        DataBody stored = DataBody.readFrom(entry);
        // The stored term bytes are replaced while the time and data are kept, so the entry's term
        // differs from the asked one. After change() READ must give a new answer, which shows the
        // entry is not served.
        new DataBody(stored.getTimeValue(), new byte[] {9}, stored.getDataBA()).saveTo(entry.getPath());
        change();
        assertNotEquals(first, query(read));
    }

    @Test
    public void tempPathIsWebInfOrTheWorkingDirectory() throws Exception {
        server(4);
        // By default the temp path is the absolute working directory with a trailing separator.
        assertEquals(new File("").getAbsolutePath() + File.separator, cache("temp", 0).getTempPath());
        Path from = Paths.get("target/classes");
        Path to = Paths.get("target/webapp/WEB-INF/classes");
        // Files.walk lists a directory before its contents, so each directory exists before files
        // are copied into it.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            if (Files.isDirectory(p)) Files.createDirectories(to.resolve(from.relativize(p)));
            else Files.copy(p, to.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
        }
        // A loader with no parent loads SearchCache again from the copy under WEB-INF/classes, so
        // its temp path resolves to WEB-INF. That class is distinct from the SearchCache used
        // elsewhere here, hence the reflection.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {to.toUri().toURL()}, null)) {
            Class<?> c = loader.loadClass(SearchCache.class.getName());
            // init with a null server and the relative directory data creates that directory under
            // WEB-INF.
            Object sc = c.getMethod("init", String.class, loader.loadClass(SearchSystem.class.getName()), String.class,
                    int.class).invoke(null, "web", null, "data", 1);
            assertEquals(new File("target/webapp/WEB-INF").getAbsolutePath() + File.separator,
                    c.getMethod("getTempPath").invoke(sc));
            assertTrue(new File("target/webapp/WEB-INF/data").isDirectory());
        }
    }
}
