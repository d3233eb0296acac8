/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.query;

import com.zhongsou.common.ByteBuffer;
import com.zhongsou.common.VConvert;
import com.zhongsou.search.core.SearchSystem;
import com.zhongsou.search.core.article.Article;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query: text conditions, from-settings on numeric fields, and the query type with its header.
 * Query types: 0 plain, 1 group, 2 distinct, 3 cube, 4 key words, 5 word cloud, 6 wam, 7 cluster.
 */
public class Term {
    public enum Sorter { date }

    public enum Counter { exact }

    private final SearchSystem ss;
    private final Sorter sorter;
    private final Counter counter;
    private final TermHeader header = new TermHeader();
    private final List<String[]> texts = new ArrayList<String[]>();
    /** Field settings: 2 name bytes, kind 5 (from), then the start as an int or a long by the field's type. */
    private final Map<String, byte[]> settings = new LinkedHashMap<String, byte[]>();

    public Term(SearchSystem ss, Sorter sorter, Counter counter) {
        this.ss = ss;
        this.sorter = sorter;
        this.counter = counter;
    }

    public void andText(String field, String text) {
        texts.add(new String[] {field, text});
    }

    /** The field's value must be at least value, in the field's own unit. */
    public void andFrom(String field, long value) {
        ByteBuffer b = new ByteBuffer(11);
        b.append(field.getBytes(StandardCharsets.US_ASCII));
        b.append((byte) 5);
        if (ss.getInfos().find(field).isIntField()) {
            b.append((int) value);
        } else {
            b.append(value);
        }
        settings.put(field, b.array());
    }

    /** The live setting of the field, or null; the server reads it anew at each query. */
    public byte[] getFieldTermSetting(String field) {
        return settings.get(field);
    }

    public boolean matches(Article a) {
        for (String[] t : texts) {
            String v = a.get(t[0]);
            if (v == null || !v.contains(t[1])) return false;
        }
        for (Map.Entry<String, byte[]> e : settings.entrySet()) {
            byte[] ft = e.getValue();
            long from = ft.length == 7 ? VConvert.bytes2Int(ft, 3) : VConvert.bytes2Long(ft, 3);
            String v = a.get(e.getKey());
            if (v == null || VConvert.str2Long(v) < from) return false;
        }
        return true;
    }

    public void setGroup(String field, long begin, long step) {
        header.set(1, field, begin, step, null);
    }

    public void setDisinct(String field) {
        header.set(2, field, 0, 0, null);
    }

    public void setCube(String field, long begin, long step, String subField) {
        header.set(3, field, begin, step, subField);
    }

    public void setKeyWordsQuery(String field) {
        header.set(4, field, 0, 0, null);
    }

    public void setWordCloud(String field) {
        header.set(5, field, 0, 0, null);
    }

    public void setWAM(String field) {
        header.set(6, field, 0, 0, null);
    }

    public void setCluster(String field) {
        header.set(7, field, 0, 0, null);
    }

    public int getQueryType() {
        return header.queryType;
    }

    public String getTargetFieldInHeader() {
        return header.field;
    }

    public TermHeader getTermHeader() {
        return header;
    }

    /** This stand-in always answers with every result. */
    public int getAskNum() {
        return 0;
    }

    public int getCube2f_max() {
        return 0;
    }

    /** A new array, equal for equal terms; its fixed part alone is longer than 32 bytes. */
    public byte[] toByteArrayForCache() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(sorter.ordinal());
        o.writeInt(counter.ordinal());
        o.writeInt(header.queryType);
        o.writeLong(header.begin);
        o.writeLong(header.step);
        o.writeUTF(String.valueOf(header.field));
        o.writeUTF(String.valueOf(header.subField));
        o.writeInt(texts.size());
        for (String[] t : texts) {
            o.writeUTF(t[0]);
            o.writeUTF(t[1]);
        }
        o.writeInt(settings.size());
        for (byte[] ft : settings.values()) {
            o.writeInt(ft.length);
            o.write(ft);
        }
        return bo.toByteArray();
    }
}
