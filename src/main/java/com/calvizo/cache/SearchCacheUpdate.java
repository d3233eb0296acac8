/*
 * Serves group and cube queries on a time-typed first sort field from a file cache, refreshing a
 * cached result instead of recomputing it in full. On a cache miss it runs the query through
 * sc._ss and saves the raw result buffer under the term's cache key. On a hit it reads the stored
 * result, moves the term's lower time bound to a step-aligned point a configured number of days
 * before the stored timestamp, reruns the query, and merges old and new hits by key before writing
 * the merged buffer back. Terms the cache path does not accept go to the SearchCacheFresh
 * implementation.
 */
package com.calvizo.cache;

import com.calvizo.cache.data.DataBody;
import com.zhongsou.common.ByteBuffer;
import com.zhongsou.common.VConvert;
import com.zhongsou.search.core.db.struct.FieldInfo;
import com.zhongsou.search.core.db.struct.FieldInfos;
import com.zhongsou.search.core.net.control.QueryConn;
import com.zhongsou.search.core.query.CubeHit;
import com.zhongsou.search.core.query.CubeHits;
import com.zhongsou.search.core.query.GroupHit;
import com.zhongsou.search.core.query.GroupHits;
import com.zhongsou.search.core.query.Term;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SearchCacheUpdate extends SearchCacheFresh
{ 
	/**
	 * Encoding for string sub-hit keys written into merged cube buffers, read from the feed info
	 * once at construction.
	 */
	String charset;
	
	public SearchCacheUpdate(SearchCache sc) {
		super(sc);
		charset = sc._ss.feedinfo.getCharset();
	}
 
	@Override
	public GroupHits group(Term term) throws Exception
	{
		// Type 1 marks a group query; any other type throws instead of falling back.
		if(term.getQueryType() != 1)
			throw new Exception("Please call Term.setGroup() first");
		  
		FieldInfos fis = sc._ss.getInfos();
		FieldInfo fi = fis.find(term.getTargetFieldInHeader());
		if(fi==null || fi.getSn()!=fis.getSortno()) //only the first sort field support cache
			return super.group(term);
		
		byte[] ft = term.getFieldTermSetting(fi.getName());
		if(ft==null)
			return super.group(term);
		
		// Only mode bytes 1 or 5 are cached, and only field types 4 (bound stored as an 8-byte
		// long at ft offset 3) or 3 (bound stored as a 4-byte int of seconds at the same offset).
		if((ft[2]!=5 && ft[2]!=1) || (fi.getType()!=4 && fi.getType()!=3))
			return super.group(term);  
		// Terms with a nonzero ask count always bypass the cache.
		if(term.getAskNum() != 0)
			return super.group(term);
		
		// The cache key is built before ft is rewritten below, and the same bytes are passed to
		// sc.update, so the refreshed entry stays under the original query's key.
		byte[] bb = term.toByteArrayForCache();
		String fn = sc.queryfn(bb);
		// Miss: the full result is stored as-is and returned; a null result is returned without
		// saving.
		if(fn==null) 
		{
			GroupHits h = sc._ss.group(term);
			if(h==null)
				return null;
			sc.save(bb, h.getDataBuf());
			return h;
		}
		
		// The stored body supplies both the old hits and the timestamp that getNewStartTime counts
		// back from.
		DataBody db = sc.readfile(fn);
		
		if(fi.getType() == 4)
		{
			// For type 4 the bound is taken as a long in the same unit as getTimeValue, which
			// getNewStartTime treats as milliseconds.
			long fttime = VConvert.bytes2Long(ft, 3);
			
			//find the new time
			long nt = getNewStartTime(db.getTimeValue(), fttime, term);
			
			//set new time to ft
			byte[] lb = VConvert.long2Bytes(nt);
			// The new bound overwrites ft's bound bytes and the mode byte becomes 5 before the
			// same term is queried again.
			for(int i=0; i<8; i++) ft[3+i] = lb[i];
			ft[2] = 5;
			
			//update to cache
			GroupHits h1 = sc._ss.group(term);
			if(h1==null)
				return null;
			GroupHits h0 = new GroupHits(sc._ss);
			h0.byte2Me(db.getDataBA());
			// Old hits are cut at the original bound fttime, not at nt, and h1 entries replace old
			// entries with equal keys.
			GroupHits h = combineGroupHits(h0, h1, fttime);
			sc.update(fn, bb, h.getDataBuf());
			return h;
		}
		else
		{
			// Type 3 holds seconds, so it is scaled to milliseconds for getNewStartTime, e.g.
			// 1,700,000 s becomes 1,700,000,000 ms.
			long fttime = VConvert.bytes2Int(ft, 3)*1000L;
			
			//find the new time
			long nt = getNewStartTime(db.getTimeValue(), fttime, term);
			
			//set new time to ft
			byte[] lb = VConvert.int2Bytes((int)(nt/1000L));
			// nt is converted back to whole seconds, dropping any sub-second remainder, to fit the
			// 4-byte slot.
			for(int i=0; i<4; i++) ft[3+i] = lb[i];
			ft[2] = 5;
			
			//update to cache
			GroupHits h1 = sc._ss.group(term);
			if(h1==null)
				return null;
			GroupHits h0 = new GroupHits(sc._ss);
			h0.byte2Me(db.getDataBA());
			// Group keys for this type are in seconds, so the cut-off is scaled back down to
			// match.
			GroupHits h = combineGroupHits(h0, h1, fttime/1000L);
			sc.update(fn, bb, h.getDataBuf());
			return h;
		} 
	}
	
	@Override
	public GroupHits group(QueryConn conn, Term term) throws Exception
	{ 
		// Same flow as group(Term) but queries through conn; this variant has no ask-count check.
		if(term.getQueryType() != 1)
			throw new Exception("Please call Term.setGroup() first");
		  
		FieldInfos fis = sc._ss.getInfos();
		FieldInfo fi = fis.find(term.getTargetFieldInHeader());
		if(fi==null || fi.getSn()!=fis.getSortno()) //only the first sort field support cache
			return super.group(conn, term);
		
		byte[] ft = term.getFieldTermSetting(fi.getName());
		if(ft==null)
			return super.group(conn, term);
		
		if((ft[2]!=5 && ft[2]!=1) || (fi.getType()!=4 && fi.getType()!=3))
			return super.group(conn, term);  
		
		byte[] bb = term.toByteArrayForCache();
		String fn = sc.queryfn(bb);
		if(fn==null) 
		{
			GroupHits h = sc._ss.group(conn, term);
			if(h==null)
				return null;
			sc.save(bb, h.getDataBuf());
			return h;
		}
		
		DataBody db = sc.readfile(fn);
		
		if(fi.getType() == 4)
		{
			long fttime = VConvert.bytes2Long(ft, 3);
			
			//find the new time
			long nt = getNewStartTime(db.getTimeValue(), fttime, term);
			
			//set new time to ft
			byte[] lb = VConvert.long2Bytes(nt);
			for(int i=0; i<8; i++) ft[3+i] = lb[i];
			ft[2] = 5;
			
			//update to cache
			GroupHits h1 = sc._ss.group(conn, term);
			if(h1==null)
				return null;
			GroupHits h0 = new GroupHits(sc._ss);
			h0.byte2Me(db.getDataBA());
			GroupHits h = combineGroupHits(h0, h1, fttime);
			sc.update(fn, bb, h.getDataBuf());
			return h;
		}
		else
		{
			long fttime = VConvert.bytes2Int(ft, 3)*1000L;
			
			//find the new time
			long nt = getNewStartTime(db.getTimeValue(), fttime, term);
			
			//set new time to ft
			byte[] lb = VConvert.int2Bytes((int)(nt/1000L));
			for(int i=0; i<4; i++) ft[3+i] = lb[i];
			ft[2] = 5;
			
			//update to cache
			GroupHits h1 = sc._ss.group(conn, term);
			if(h1==null)
				return null;
			GroupHits h0 = new GroupHits(sc._ss);
			h0.byte2Me(db.getDataBA());
			GroupHits h = combineGroupHits(h0, h1, fttime/1000L);
			sc.update(fn, bb, h.getDataBuf());
			return h;
		} 
	}
	
	@SuppressWarnings("unchecked")
	private GroupHits combineGroupHits(GroupHits h0, GroupHits h1, long fttime) throws Exception
	{
		// Builds a buffer with three int header slots at offsets 0, 4 and 8 that are patched after
		// the entries are counted.
		ByteBuffer bb = new ByteBuffer(1024);
		
		//head
		int size = 0;
		bb.append(size);
		int groupTotal = 0;
		bb.append(groupTotal);
		int articleTotal = 0;
		bb.append(articleTotal);
		
		byte[] data0 = h0.getDataBuf();
		// Carries over the two bytes at offset 12 of the stored buffer unchanged, right after the
		// counts.
		bb.append(data0, 12, 2);
		
		// Example with fttime 1000: old keys 900, 1000, 1100 and new keys 1100, 1200 give 1000
		// (old), 1100 (new) and 1200; 900 is dropped, so size is 3.
		HashMap map = new HashMap();
		for(int i=0; i<h0.size(); i++)
		{
			GroupHit hit = h0.get(i);
			if(VConvert.str2Long(hit.getKey()) >= fttime) //remove old time
				map.put(hit.getKey(), hit);
		}
		for(int i=0; i<h1.size(); i++)
		{
			GroupHit hit = h1.get(i);
			map.put(hit.getKey(), hit);
		}
		
		//data
		size = map.size();
		// Entries are written in HashMap iteration order, not sorted by key, each as a long key
		// followed by its count.
		Iterator it = map.values().iterator();
		while(it.hasNext())
		{
			GroupHit hit = (GroupHit) it.next();
			bb.append(VConvert.str2Long(hit.getKey()));
			bb.append(hit.getNum());
			articleTotal += hit.getNum();
		}
		
		//update
		bb.update(size, 0);
		// The second header slot also receives the entry count; groupTotal only reserves that
		// slot.
		bb.update(size, 4);
		bb.update(articleTotal, 8);
		
		GroupHits h = new GroupHits(sc._ss);
		h.byte2Me(bb.array());
		
		return h;
	}

	//new start time
	private long getNewStartTime(long datatime, long termtime, Term term)
	{ 
		// Example: updateDays 0, datatime 10,000,000, begin 0, step 3,600,000 gives t 10,000,000,
		// aligned to 7,200,000; with termtime 5,000,000 the result is 7,200,000.
		long t = datatime - sc.getUpdateDays()*3600L*24*1000L;
		long begin = term.getTermHeader().getGroupBeginValue();
		long step = term.getTermHeader().getGroupStepValue();
		// Aligns t down to the grid begin + k*step; integer division truncates toward zero, so a t
		// below begin moves up toward begin, and a zero step throws ArithmeticException.
		t = begin + ((t-begin)/step)*step;
		
		// The bound never moves earlier than the term's own bound.
		if(t>termtime) return t;
		return termtime;
	}
	
	@Override
	public CubeHits cube(Term term) throws Exception
	{
		// Type 3 marks a cube query.
		if(term.getQueryType() != 3)
			throw new Exception("Please call Term.setCube() first");
		  
		FieldInfos fis = sc._ss.getInfos();
		FieldInfo fi = fis.find(term.getTargetFieldInHeader());
		if(fi==null || fi.getSn()!=fis.getSortno()) //only the first sort field support cache
			return super.cube(term);
		
		byte[] ft = term.getFieldTermSetting(fi.getName());
		if(ft==null)
			return super.cube(term);
		
		if((ft[2]!=5 && ft[2]!=1) || (fi.getType()!=4 && fi.getType()!=3))
			return super.cube(term);  
		// Besides the ask count, a nonzero getCube2f_max also sends the term to the uncached path.
		if(term.getAskNum() != 0 || term.getCube2f_max()!=0)
			return super.cube(term);
		 
		
		byte[] bb = term.toByteArrayForCache();
		String fn = sc.queryfn(bb);
		if(fn==null) 
		{
			CubeHits h = sc._ss.cube(term);
			if(h==null)
				return null;
			sc.save(bb, h.getDataBuf());
			return h;
		}
		
		DataBody db = sc.readfile(fn);
		
		if(fi.getType() == 4)
		{
			long fttime = VConvert.bytes2Long(ft, 3);
			
			//find the new time
			long nt = getNewStartTime(db.getTimeValue(), fttime, term);
			
			//set new time to ft
			byte[] lb = VConvert.long2Bytes(nt);
			for(int i=0; i<8; i++) ft[3+i] = lb[i];
			ft[2] = 5;
			
			//update to cache
			CubeHits h1 = sc._ss.cube(term);
			if(h1==null)
				return null;
			CubeHits h0 = new CubeHits(sc._ss);
			h0.byte2Me(db.getDataBA());
			// Type 4 cube keys are longs, so the 64-bit merge is used; type 3 uses the 32-bit
			// merge with keys in seconds.
			CubeHits h = combineCubeHits_int64(h0, h1, fttime); //remove old time
			sc.update(fn, bb, h.getDataBuf());
			return h;
		}
		else
		{
			long fttime = VConvert.bytes2Int(ft, 3)*1000L;
			
			//find the new time
			long nt = getNewStartTime(db.getTimeValue(), fttime, term);
			
			//set new time to ft
			byte[] lb = VConvert.int2Bytes((int)(nt/1000L));
			for(int i=0; i<4; i++) ft[3+i] = lb[i];
			ft[2] = 5;
			
			//update to cache
			CubeHits h1 = sc._ss.cube(term);
			if(h1==null)
				return null;
			CubeHits h0 = new CubeHits(sc._ss);
			h0.byte2Me(db.getDataBA());
			CubeHits h = combineCubeHits_int32(h0, h1, fttime/1000L);
			sc.update(fn, bb, h.getDataBuf());
			return h;
		} 
	}
	
	@Override
	public CubeHits cube(QueryConn conn, Term term) throws Exception
	{
		// Same flow as cube(Term) but queries through conn; neither the ask count nor
		// getCube2f_max is checked here.
		if(term.getQueryType() != 3)
			throw new Exception("Please call Term.setCube() first");
		  
		FieldInfos fis = sc._ss.getInfos();
		FieldInfo fi = fis.find(term.getTargetFieldInHeader());
		if(fi==null || fi.getSn()!=fis.getSortno()) //only the first sort field support cache
			return super.cube(conn, term);
		
		byte[] ft = term.getFieldTermSetting(fi.getName());
		if(ft==null)
			return super.cube(conn, term);
		
		if((ft[2]!=5 && ft[2]!=1) || (fi.getType()!=4 && fi.getType()!=3))
			return super.cube(conn, term);  
		
		byte[] bb = term.toByteArrayForCache();
		String fn = sc.queryfn(bb);
		if(fn==null) 
		{
			CubeHits h = sc._ss.cube(conn, term);
			if(h==null)
				return null;
			sc.save(bb, h.getDataBuf());
			return h;
		}
		
		DataBody db = sc.readfile(fn);
		
		if(fi.getType() == 4)
		{
			long fttime = VConvert.bytes2Long(ft, 3);
			
			//find the new time
			long nt = getNewStartTime(db.getTimeValue(), fttime, term);
			
			//set new time to ft
			byte[] lb = VConvert.long2Bytes(nt);
			for(int i=0; i<8; i++) ft[3+i] = lb[i];
			ft[2] = 5;
			
			//update to cache
			CubeHits h1 = sc._ss.cube(conn, term);
			if(h1==null)
				return null;
			CubeHits h0 = new CubeHits(sc._ss);
			h0.byte2Me(db.getDataBA());
			CubeHits h = combineCubeHits_int64(h0, h1, fttime);
			sc.update(fn, bb, h.getDataBuf());
			return h;
		}
		else
		{
			long fttime = VConvert.bytes2Int(ft, 3)*1000L;
			
			//find the new time
			long nt = getNewStartTime(db.getTimeValue(), fttime, term);
			
			//set new time to ft
			byte[] lb = VConvert.int2Bytes((int)(nt/1000L));
			for(int i=0; i<4; i++) ft[3+i] = lb[i];
			ft[2] = 5;
			
			//update to cache
			CubeHits h1 = sc._ss.cube(conn, term);
			if(h1==null)
				return null;
			CubeHits h0 = new CubeHits(sc._ss);
			h0.byte2Me(db.getDataBA());
			CubeHits h = combineCubeHits_int32(h0, h1, fttime/1000L);
			sc.update(fn, bb, h.getDataBuf());
			return h;
		} 
	}
	
	@SuppressWarnings("unchecked")
	private CubeHits combineCubeHits_int32(CubeHits h0, CubeHits h1, long fttime) throws Exception
	{
		// Same header scheme as combineGroupHits: three int slots patched after the loop.
		ByteBuffer bb = new ByteBuffer(1024);
		
		//head
		int size = 0;
		bb.append(size);
		int cubeTotal = 0;
		bb.append(cubeTotal);
		int articleTotal = 0;
		bb.append(articleTotal);
		
		byte[] data0 = h0.getDataBuf();
		// Four bytes from offset 12 are copied; bytes 14 and 15 of that range also name the
		// sub-field used below.
		bb.append(data0, 12, 4);
		
		HashMap map = new HashMap();
		for(int i=0; i<h0.size(); i++)
		{
			CubeHit hit = h0.get(i);
			// Cube keys here are int seconds, compared against the cut-off already in seconds.
			if(VConvert.str2Int(hit.getKey()) >= fttime) //remove old time
				map.put(hit.getKey(), hit);
		}
		for(int i=0; i<h1.size(); i++)
		{
			CubeHit hit = h1.get(i);
			map.put(hit.getKey(), hit);
		}
		
		//data
		size = map.size();
		Iterator it = map.values().iterator();
		// The sub-field is looked up by the two-character name at offset 14; if no field matches,
		// fi is null and the isInt64Field call after the loop throws NullPointerException.
		FieldInfo fi = sc._ss.getInfos().find(new String(data0, 14, 2));
		// Totals per sub-key across all kept cube hits, for the trailing summary section.
		HashMap submap = new HashMap(1024);
		while(it.hasNext())
		{
			CubeHit hit = (CubeHit) it.next();
			bb.append(VConvert.str2Int(hit.getKey()));
			bb.append(hit.getNum());
			
			// The sub-hit count is written into two consecutive slots, the same pattern as the
			// header's repeated count.
			bb.append(hit.getSubHitNum());
			bb.append(hit.getSubHitNum());
			List<GroupHit> l = hit.getSubHitList();
			for(int i=0; i<l.size(); i++)
			{
				GroupHit gh = l.get(i);
				if(fi.isInt64Field())
					bb.append(VConvert.str2Long(gh.getKey()));
				else if(fi.isIntField())
					bb.append(VConvert.str2Int(gh.getKey()));
				else if(fi.isBitField())
					bb.append((byte)VConvert.str2Int(gh.getKey()));
				else
				{
					// String keys are written as byte length plus one, the bytes in charset, then
					// a zero terminator; e.g. "ab" gives 3, 'a', 'b', 0.
					String k = gh.getKey();
					byte[] kb = k.getBytes(charset);
					bb.append(kb.length+1);
					bb.append(kb);
					bb.append((byte)0);
				}
				bb.append(gh.getNum());
				
				// A one-element int array serves as a mutable counter, so repeated keys add in
				// place without re-putting; keys seen in two cube hits with counts 2 and 5 total
				// 7.
				int[] vv = (int[])submap.get(gh.getKey());
				if(vv == null)
				{
					vv = new int[1];
					vv[0] = gh.getNum();
					submap.put(gh.getKey(), vv);
				}
				else
				{
					vv[0] += gh.getNum();
				}
			}
			
			articleTotal += hit.getNum();
		}
		
		//update
		bb.update(size, 0);
		bb.update(size, 4);
		bb.update(articleTotal, 8);
		
		//submap
		bb.append(submap.size());
		bb.append(submap.size());
		Iterator it2 = submap.keySet().iterator();
		if(fi.isInt64Field())
		{
			while(it2.hasNext())
			{
				String k = (String) it2.next();
				int[] vv = (int[])submap.get(k);
				bb.append(VConvert.str2Long(k));
				bb.append(vv[0]);
			}
		}
		else if(fi.isIntField())
		{
			while(it2.hasNext())
			{
				String k = (String) it2.next();
				int[] vv = (int[])submap.get(k);
				bb.append(VConvert.str2Int(k));
				bb.append(vv[0]);
			}
		}
		else if(fi.isBitField())
		{
			while(it2.hasNext())
			{
				String k = (String) it2.next();
				int[] vv = (int[])submap.get(k);
				bb.append((byte) VConvert.str2Int(k));
				bb.append(vv[0]);
			}
		}
		else
		{
			while(it2.hasNext())
			{
				String k = (String) it2.next();
				int[] vv = (int[])submap.get(k);
				byte[] kb = k.getBytes(charset);
				bb.append(kb.length+1);
				bb.append(kb);
				bb.append((byte)0);
				bb.append(vv[0]);
			}
		}
		
		CubeHits h = new CubeHits(sc._ss);
		h.byte2Me(bb.array());
		
		return h;
	} 
	
	@SuppressWarnings("unchecked")
	private CubeHits combineCubeHits_int64(CubeHits h0, CubeHits h1, long fttime) throws Exception
	{
		ByteBuffer bb = new ByteBuffer(1024);
		
		//head
		int size = 0;
		bb.append(size);
		int cubeTotal = 0;
		bb.append(cubeTotal);
		int articleTotal = 0;
		bb.append(articleTotal);
		
		byte[] data0 = h0.getDataBuf();
		bb.append(data0, 12, 4);
		
		HashMap map = new HashMap();
		for(int i=0; i<h0.size(); i++)
		{
			CubeHit hit = h0.get(i);
			if(VConvert.str2Long(hit.getKey()) >= fttime) //remove old time
				map.put(hit.getKey(), hit);
		}
		for(int i=0; i<h1.size(); i++)
		{
			CubeHit hit = h1.get(i);
			map.put(hit.getKey(), hit);
		}
		
		//data
		size = map.size();
		Iterator it = map.values().iterator();
		// Same sub-field lookup and null precondition as the 32-bit merge.
		FieldInfo fi = sc._ss.getInfos().find(new String(data0, 14, 2));
		HashMap submap = new HashMap(1024);
		while(it.hasNext())
		{
			CubeHit hit = (CubeHit) it.next();
			bb.append(VConvert.str2Long(hit.getKey()));
			bb.append(hit.getNum());
			
			bb.append(hit.getSubHitNum());
			bb.append(hit.getSubHitNum());
			List<GroupHit> l = hit.getSubHitList();
			for(int i=0; i<l.size(); i++)
			{
				GroupHit gh = l.get(i);
				if(fi.isInt64Field())
					bb.append(VConvert.str2Long(gh.getKey()));
				else if(fi.isIntField())
					bb.append(VConvert.str2Int(gh.getKey()));
				else if(fi.isBitField())
					bb.append((byte)VConvert.str2Int(gh.getKey()));
				else
				{
					String k = gh.getKey();
					byte[] kb = k.getBytes(charset);
					bb.append(kb.length+1);
					bb.append(kb);
					bb.append((byte)0);
				}
				bb.append(gh.getNum());
				// Accumulates per sub-key totals exactly as in the 32-bit merge.
				int[] vv = (int[])submap.get(gh.getKey());
				if(vv == null)
				{
					vv = new int[1];
					vv[0] = gh.getNum();
					submap.put(gh.getKey(), vv);
				}
				else
				{
					vv[0] += gh.getNum();
				}
			}
			
			articleTotal += hit.getNum();
		}
		
		//update
		bb.update(size, 0);
		bb.update(size, 4);
		bb.update(articleTotal, 8);
		
		//submap
		bb.append(submap.size());
		bb.append(submap.size());
		Iterator it2 = submap.keySet().iterator();
		if(fi.isInt64Field())
		{
			while(it2.hasNext())
			{
				String k = (String) it2.next();
				int[] vv = (int[])submap.get(k);
				bb.append(VConvert.str2Long(k));
				bb.append(vv[0]);
			}
		}
		else if(fi.isIntField())
		{
			while(it2.hasNext())
			{
				String k = (String) it2.next();
				int[] vv = (int[])submap.get(k);
				bb.append(VConvert.str2Int(k));
				bb.append(vv[0]);
			}
		}
		else if(fi.isBitField())
		{
			while(it2.hasNext())
			{
				String k = (String) it2.next();
				int[] vv = (int[])submap.get(k);
				bb.append((byte) VConvert.str2Int(k));
				bb.append(vv[0]);
			}
		}
		else
		{
			while(it2.hasNext())
			{
				String k = (String) it2.next();
				int[] vv = (int[])submap.get(k);
				byte[] kb = k.getBytes(charset);
				bb.append(kb.length+1);
				bb.append(kb);
				bb.append((byte)0);
				bb.append(vv[0]);
			}
		}
		
		// Reparsing the hand-built bytes yields the merged hits that the callers both store and
		// return.
		CubeHits h = new CubeHits(sc._ss);
		h.byte2Me(bb.array());
		
		return h;
	} 
	
}
