/*
 * Holds one cache entry (a timestamp, a term key and an optional data payload) and writes it to,
 * or reads it from, its own file. saveTo writes length-prefixed fields in a fixed order, and
 * readFrom must read them back in exactly that order. A missing payload is stored as length zero.
 */
package com.calvizo.cache.data;

import com.zhongsou.common.VConvert;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Cache 的Data 文件对就的数据结构 用于读写
 * 
 */
public class DataBody {
	public DataBody(long timeValue, byte[] termBytes, byte[] dataBytes) {
		this.timevalue = timeValue;
		this.term = termBytes;
		this.data = dataBytes;
	}

	/**
	 * format： 先8个字节的timevalue，4个字节的term长度 , 然后是Term的数据 
	 * 如果有data的数据，增加4个字节，标识data数据的长度，如果没有data，长度是0
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public void saveTo(String fileName) throws Exception {
		OutputStream os = new FileOutputStream(new File(fileName));
		// A null term fails here on its length, and the catch below then deletes the file and
		// rethrows.
		try {
			//timevalue
			os.write(VConvert.long2Bytes(this.timevalue));
			//term	
			os.write(VConvert.int2Bytes(this.term.length));
			os.write(this.term);
			// data
			if (this.data == null) {
				os.write(VConvert.int2Bytes(0));
			} else {
				os.write(VConvert.int2Bytes(this.data.length));
				os.write(this.data);
			}
		} catch (Exception e) {
			// A half-written file is removed, so that it is not read back as an entry.
			os.close();
			new File(fileName).delete();
			throw e;
		}

		os.close();
	}

	public static DataBody readFrom(File file) throws Exception {
		// readFully throws EOFException when the file ends before a field does.
		DataInputStream is = new DataInputStream(new FileInputStream(file));
		try {
			// One 8-byte buffer serves all three header reads; the two length reads overwrite only
			// its first four bytes.
			byte[] len = new byte[8];
			int count = 0;
			// timevalue
			is.readFully(len, 0, 8);
			long timevalue = VConvert.bytes2Long(len);
			// term len
			is.readFully(len, 0, 4);
			count = VConvert.bytes2Int(len);
			byte[] term = new byte[count];
			is.readFully(term, 0, count);
			// data len
			byte[] data = null;
			is.readFully(len, 0, 4);
			count = VConvert.bytes2Int(len);
			// Zero gives null rather than an empty array, so a saved empty payload is read back as
			// null.
			if (count == 0) {
				data = null;
			} else {
				data = new byte[count];
				is.readFully(data, 0, count);
			}

			return new DataBody(timevalue, term, data);
		} finally {
			is.close();
		}
	}

	public byte[] getTermBA() {
		return this.term;
	}

	public long getTimeValue() {
		return this.timevalue;
	}

	public byte[] getDataBA() {
		return this.data;
	}

	private static String toHex(byte[] buffer) {
		StringBuffer sb = new StringBuffer(32);
		String s = null;
		for (int i = 0; i < buffer.length; i++) {
			// Masking with 0xFF keeps negative bytes positive. A single digit is padded, so 0x0A
			// gives "0a".
			s = Integer.toHexString(buffer[i] & 0xFF);
			if (s.length() < 2) {
				sb.append('0');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 是否是同一个Term
	 * 
	 * @param bytes
	 * @return true: 匹配对，false：不匹配
	 */
	public boolean isSameTerm(byte[] bytes) {
		if (bytes == null) {
			return false;
		}
		if (this.term == null) {
			return false;
		}
		// Null on either side never matches, while two empty terms do.
		if (bytes.length != this.term.length) {
			return false;
		}
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != this.term[i]) {
				return false;
			}
		}
		return true;
	}

	long timevalue;
	byte[] term;
	byte[] data;

}
