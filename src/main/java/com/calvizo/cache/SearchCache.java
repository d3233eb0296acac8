/*
 * Keeps named, directory-backed caches of search results: each cache maps the MD5 hex of a term's
 * serialized bytes to a data file under the web application's WEB-INF directory or the working
 * directory. It also hands out SearchSystem wrappers that read, update or refresh through that
 * cache. init must run before getInstance or getSsIns can find a cache by name. initialize
 * rebuilds the in-memory index from the files already on disk, and after that save, update, query,
 * clear and clearAll change the index and the files under the instance lock.
 */
package com.calvizo.cache;

import com.calvizo.cache.data.DataBody;
import com.zhongsou.search.core.SearchSystem;
import com.zhongsou.search.core.conf.Configuration;
import com.zhongsou.search.core.query.GroupHits;
import com.zhongsou.search.core.query.Term;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;

public class SearchCache{
    SearchSystem _ss;
    String _datapath;
    int updatedays;
    //second limit if zero ignore this limit
    int secondLimit;
    protected SearchCache(SearchSystem ss){
        this._ss=ss;
    }
    /**
     * Registry of caches by name; calling init again with the same name replaces the earlier
     * instance in the map.
     */
    static Hashtable<String,SearchCache> scmap=new Hashtable<String, SearchCache>(8);
    public static final int CACHE_READ=1;
    public static final int CACHE_UPDATE=2;
    public static final int CACHE_FRESH=3;
    

    public static SearchCache init(String name,SearchSystem ss,String dataPath,int updatedays)throws Exception{
    	return init(name,ss,dataPath,updatedays, 0);
    }

    /**
     * The cache is built and indexed before it is registered, so a name only becomes visible once
     * initialize has succeeded; if initialize throws, nothing is stored.
     */
    public static SearchCache init(String name,SearchSystem ss,String dataPath,int updatedays,int secondLimit)throws Exception{
    	SearchCache sc=new SearchCache(ss);
        sc.initialize(dataPath,updatedays,secondLimit);
        scmap.put(name, sc);
        return sc;
    }

    public static SearchCache getInstance(String name){
        if(scmap==null)return null;
        return scmap.get(name);
    }
    /**
     * 获取一个用于缓存的SearchSystem
     * mode 只能是下面几个 值
     *   SearchCache.CACHE_READ
     *   SearchCache.CACHE_UPDATE
     *   SearchCache.CACHE_FRESH
     * @param name
     * @param mode
     * @return
     * @throws Exception
     */
    public static SearchSystem getSsIns(String name,int mode)throws Exception{

        // Each call returns a new wrapper around the shared cache, so the wrappers share one index
        // and one directory.
        SearchCache sc=scmap.get(name);
        if(sc==null){
            throw new Exception("there is no such a cache named :"+name);
        }
        if(mode==SearchCache.CACHE_READ){
            return new SearchCacheRead(sc);
        }
        if(mode==SearchCache.CACHE_UPDATE){
            return new SearchCacheUpdate(sc);
        }
        if(mode==SearchCache.CACHE_FRESH){
            return new SearchCacheFresh(sc);
        }
        throw new Exception("unknow mode for search cache :"+mode);
    }

    /**
     * 获得环境的临时文件的存放路径
     * @return
     * @throws Exception
     */
    public String getTempPath()throws Exception{
        String res=null;
        ClassLoader cl=this.getClass().getClassLoader();
        String classname=this.getClass().getName().replace('.', '/')+".class";
        if(cl!=null){
            URL url=cl.getResource(classname);
            if(url!=null){
                String path=url.getFile();
                // Example: for a resource path
                // "file:/opt/app/WEB-INF/lib/x.jar!/com/calvizo/cache/SearchCache.class",
                // fileStrPosition is 0 and begin is 5, so the substring keeps the leading slash
                // and yields "/opt/app/", which becomes "/opt/app/WEB-INF/" plus a separator.
                int fileStrPosition =path.indexOf("file:/");
                int begin=0;
                int end=path.length();
                if (fileStrPosition >= 0)
                    begin = fileStrPosition + 5;
                end = path.indexOf("WEB-INF/");
                if(end>0){
                    String rf=path.substring(begin,end);
                    res=new File(rf+"WEB-INF/").getAbsolutePath()+File.separator;
                }else{
                	// Without WEB-INF in the path, the working directory is used: "/work/." loses
                	// its final dot and becomes "/work/".
                	res=new File(".").getAbsolutePath();
                    res=res.substring(0,res.length()-1);
                }
            }
        }
        // Resource URLs are percent-encoded, so spaces and non-ASCII directory names are decoded
        // here; a plus sign is a plus in a path, not a space. If there is no class loader or
        // resource, res stays null.
        return URLDecoder.decode(res.replace("+", "%2B"), "UTF-8");
    }
    /**
     * Index from the MD5 hex of serialized term bytes to a file name inside _datapath; every
     * method that touches it is synchronized.
     */
    HashMap<String,String> datamap=new HashMap<String,String>(1024);
    public String getByteArrayMd5(byte[] bb)throws Exception{
        MessageDigest md=MessageDigest.getInstance("MD5");
        byte[] aa= md.digest(bb);
        //aa的长度应该是16
        StringBuffer sb=new StringBuffer(32);
        String s=null;
        for (int i = 0; i < aa.length; i++) {
            // Masking with 0xff turns a negative byte into 0..255, and single-digit values get a
            // leading zero, so byte 0x0a gives "0a"; the 16-byte digest becomes 32 hex characters.
            s=Integer.toHexString(aa[i] & 0xff);
            if(s.length()<2){
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }
    private synchronized void initialize(String dataPath,int updatedays,int secondLimit)throws Exception{
        this.updatedays=updatedays;
        this.secondLimit=secondLimit;
        // dataPath is taken relative to the temp path, and a trailing separator is added so that
        // later string joins such as _datapath+t+".dat" land inside the directory.
        this._datapath=getTempPath()+dataPath;
        if(_datapath.endsWith(File.separator)==false)_datapath+=File.separator;
        
        File f=new File(_datapath);
        f.mkdirs();
        datamap.clear();
        File[] fs=new File(_datapath).listFiles();
        if(fs==null)return;
        // Each file's stored term bytes are hashed again to restore its key, so the index is
        // rebuilt from the files on disk on each initialize; a file that DataBody cannot read
        // makes initialize throw.
        for(int i=0;i<fs.length;i++){
            DataBody db=DataBody.readFrom(fs[i]);
            datamap.put(getByteArrayMd5(db.getTermBA()), fs[i].getName());
        }
    }


    /**
     * 清空所有的缓存数据
     * @throws Exception
     */
    public synchronized void clearAll()throws Exception{
        datamap.clear();
        File[] fs=new File(_datapath).listFiles();
        if(fs==null)return;
        for(int i=0;i<fs.length;i++){
            fs[i].delete();
        }
    }
    /**
     * 清空该条件下的所有缓存数据
     * @param term
     * @throws Exception
     */
    public synchronized void clear(Term term)throws Exception{
        // Count entries are stored under a key whose first 32 bytes were flipped, so this key does
        // not match them.
        String key=getByteArrayMd5(term.toByteArrayForCache());
        String fn=datamap.get(key);
        if(fn!=null){
            datamap.remove(key);
            File f=new File(_datapath,fn);
            if(f.exists())f.delete();
        }
    }
    //值查询数据库
    public synchronized byte[] query(byte[] bb)throws Exception{
        String fn=datamap.get(getByteArrayMd5(bb));
        if(fn==null)return null;
        File f=new File(_datapath,fn);
        if(!f.exists())return null;
        // Example: with secondLimit 100 and a file last modified 150 seconds ago, d is 150, so the
        // file is deleted and the call misses; the index entry stays, so later lookups find no
        // file and return null until update writes the file again.
        if (secondLimit > 0) {
			long ft = f.lastModified();
			long d = (System.currentTimeMillis() - ft)/1000;
			if (d > secondLimit) {
				f.delete();
				return null;
			}
		}
        DataBody db=DataBody.readFrom(f);
        // Comparing the stored term bytes with the requested ones means a file whose term differs
        // from the request under the same MD5 key is reported as a miss.
        if(db.isSameTerm(bb)){
            return db.getDataBA();
        }else{
            return null;
        }
    }
    //值查询数据库 返回 文件名称
    public synchronized String queryfn(byte[] bb)throws  Exception{
        String fn=datamap.get(getByteArrayMd5(bb));
        return fn;
    }
    //文件name读取 数据
    public synchronized DataBody readfile(String fn)throws Exception{
        return DataBody.readFrom(new File(_datapath ,fn));
    }
    /**
     * Last timestamp handed out; it keeps new file names and stored times strictly increasing
     * within this instance.
     */
    long baseT=0;
    /**
     * 保存缓存数据
     * @param bb
     * @param dataBuf
     * @throws Exception
     */
    public synchronized void save(byte[] bb,byte[] dataBuf)throws Exception{
        long t=System.currentTimeMillis();
        // Example: two saves in the same millisecond 1000 write "1000.dat" and then, since
        // t<=baseT, "1001.dat", so the second does not overwrite the first.
        if(t<=baseT){
            baseT+=1;
            t=baseT;
        }else{
            baseT=t;
        }
        DataBody db=new DataBody(t, bb, dataBuf);
        db.saveTo(_datapath+t+".dat");
        datamap.put(getByteArrayMd5(bb), t+".dat");
    }
    /**
     * Rewrites an existing file under its old name with a new timestamp; the index is left as it
     * is because the key and the name stay the same.
     */
    public synchronized void update(String fn,byte[] bb,byte[] dataBuf)throws Exception{
        long t=System.currentTimeMillis();
        if(t<=baseT){
            baseT+=1;
            t=baseT;
        }else{
            baseT=t;
        }
        DataBody db=new DataBody(t, bb, dataBuf);
        db.saveTo(_datapath +fn);
    }

    /**
     * 返回数据的相隔天数
     * @return
     */
    public long  getUpdateDays(){
        return updatedays;
    }
    /**
     * Demo: registers cache "default" with 5 update days and a 100-second limit, runs a grouped
     * query through a read wrapper, prints the result and then removes that term's entry.
     */
    public static void main(String[] argv)throws Exception{
        Configuration cfg=new Configuration();
        SearchSystem.init(cfg);
        SearchSystem ss=SearchSystem.getInstance();
        SearchCache.init("default", ss, "cache\\default", 5, 100);
        SearchSystem ss0=SearchCache.getSsIns("default", SearchCache.CACHE_READ);
        Term term= new Term(ss0,Term.Sorter.date,Term.Counter.exact);
        term.andText("TX", "动车追尾");
        term.setGroup("RQ", 3600L*88*1000, 1000L*3600*24);
        GroupHits hits=ss0.group(term);
        System.out.println("hits.getTotalOfArticle()"+hits.getTotalOfArticle());

        System.out.println(hits);

        SearchCache.getInstance("default").clear(term);
    }
}
