/*
 * Reads magnetic-stripe cards through a remote service and turns the raw bytes into track strings.
 * The constructor obtains the service binder, wraps it and registers the caller's package with
 * connect; destory disconnects and drops the proxy. Read methods call checkSelf first, then fetch
 * plain, original or encrypted data. getCardDecodeThreeTrackData chains decoders: it parses
 * length-prefixed records with decodeMagcardPos3 and falls back to the bit-level MagUtil decoder
 * on the plain read.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.magnetic.IMagneticService;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

final class MagneticReaderImp implements MagneticReader {
	static final String SERVICE_NAME  = "service_magnetic";
	
	private IMagneticService mIMagneticService;
	private WeiposImpl parent;
	
	protected MagneticReaderImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		if(parent.checkWeiposService()){
			init();
		}
	}

	/**
	 * connect runs only when a proxy was built, so every proxy held here has been registered under
	 * parent.getPkgName().
	 */
	private void init() throws DeviceStatusException {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder b  = mIWeiposService.getService(MagneticReaderImp.SERVICE_NAME);
			if(b != null){
				mIMagneticService = IMagneticService.Stub.asInterface(b);
				if(mIMagneticService != null){
					mIMagneticService.connect(parent.getPkgName());
				}
			}else{
				if(WeiposImpl.isZh(parent.getContext()))
					parent.sendInitErr(String.format("不支持 %s能力！", "MagneticReader"));
				else
					parent.sendInitErr(String.format("Does not support the ability to %1$s !", "MagneticReader"));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		} 
	}
	
	/**
	 * Nulling the proxy after disconnect means a later read goes through checkSelf and init again,
	 * which reconnects.
	 */
	@Override
	public void destory() {
		if(mIMagneticService != null){
			try {
				mIMagneticService.disconnect(parent.getPkgName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mIMagneticService = null;
		}
	}
	
	
	/**
	 * Same liveness rule as the other managers: a dead or unpingable binder is replaced by a fresh
	 * init, which also calls connect again.
	 */
	private void checkSelf() {
		if(!parent.checkWeiposService()) return;
		if(mIMagneticService != null){
			IBinder ib = mIMagneticService.asBinder();
			if(ib.isBinderAlive() && ib.pingBinder()) return;
		}
		mIMagneticService = null;
		this.init();
		if(mIMagneticService == null)
			parent.logCanNotFoundSubService(this.getClass().getName());
	}

	@Override
	public byte[] readCard() {
		return commReadCard(false);
	}
	
	/**
	 * Returns null when no proxy exists or the remote call throws. isOrg selects readCardOrg
	 * instead of readCard.
	 */
	private byte[] commReadCard(boolean isOrg){
		this.checkSelf();
		if(mIMagneticService != null){
			byte[] data = null;
			try {
				data = isOrg ? mIMagneticService.readCardOrg() : mIMagneticService.readCard();
			}catch (DeadObjectException e1) {
				e1.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			} 
			return data;
		}	
		return null;
	}
	
	/**
	 * MagUtil.decodeIdByMagcardData returns null for reads shorter than 270 bytes, so a short read
	 * yields null rather than an exception.
	 */
	@Override
	public String getCardDecodeData() {
		byte[] data = null;
		String id = null;
		data = readCard();
		if(data != null) id = MagUtil.decodeIdByMagcardData(data);
		return id;
	}

	/**
	 * On devices where isPos2 is true, a successful MagUtil decode of the plain read is returned
	 * at once. Otherwise the original read is parsed as records, and only if that gives nothing,
	 * or all three slots are null, is the plain read decoded with MagUtil.
	 */
	@Override
	public String[] getCardDecodeThreeTrackData() {
		byte[] data = null;
		String[] rs = null;
		if(WeiposImpl.isPos2()){
			data = readCard();
			if(data != null && data.length > 0){
				rs = MagUtil.decode(data);
				if(rs != null) return rs;
			}
		}
		data = readCardOrg();
		if(data != null && data.length > 0){
			rs = decodeMagcardPos3(data);
		}
		if(rs == null || (rs[0] == null && rs[1] == null && rs[2] == null)){
			data = readCard();
			if(data != null && data.length > 0){
				rs = MagUtil.decode(data);
			}
		}
		
		return rs;
	}
	


	/**
	 * Each record is an id byte (1 to 3, stored at index id-1), a length byte and that many UTF-8
	 * bytes. Example: 02 03 '1' '2' '3' sets rs[1] to "123". Parsing stops at end of stream (read
	 * gives -1), an out-of-range id or a short read, and keeps the records already parsed.
	 */
	private String[] decodeFromTLV(byte[] bs) {
		String[] rs = new String[3];
		int id = 0;
		int len = 0;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bs);
			for(;;){
				id = bais.read() - 1;
				len = bais.read();
				if(id < 0 || id > 2 || len < 0) break;
				byte[] ts = new byte[len];
				if(len != bais.read(ts)) break;
				rs[id] = new String(ts,"UTF8");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rs;
	}

	/**
	 * Returns null when the service is missing, returns no data, or throws; dstKeyIdx is passed
	 * through unchanged.
	 */
	@Override
	public String[] getEncrypt3TrackData(byte dstKeyIdx) {
		String[] result = null;
		this.checkSelf();
    	if(mIMagneticService != null){
    		try {
    			byte[] data = mIMagneticService.readEncryptCard(dstKeyIdx);
    			if(data == null) return null;
    			result = decodeFromTLV(data);
    		} catch (RemoteException e) {
    				e.printStackTrace();
    		}
    	}
		return result;
	}

	@Override
	public byte[] readCardOrg() {
		return commReadCard(true);
	}
	
	/**
	 * Uses the same record layout as decodeFromTLV, but decodes with the platform default charset
	 * and does not stop on a short read. An exception inside one record is printed and parsing
	 * continues.
	 */
	static String[] decodeMagcardPos3(byte[] bs){
		String[] result = new String[3];
		int id = 0;
		int len = 0;
		ByteArrayInputStream bais = new ByteArrayInputStream(bs);
		for(;;){
			try {
				id = bais.read() - 1;
				len = bais.read();
				if(id < 0 || id > 2 || len < 0) break;
				byte[] ts = new byte[len];
				bais.read(ts);
				result[id] = new String(ts);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	static class MagUtil{		
		/**
		 * Each character table is indexed by the low bits of a checked value: 4 bits for CS5 and 6
		 * bits for CS7.
		 */
		static final char[] CS5 = "0123456789:;<=>?".toCharArray();
		static final char[] CS7 = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_".toCharArray();
		
		/**
		 * check and check7 accept a value only when its top bit equals the entry at the index
		 * given by its low bits.
		 */
		private static final byte[] mask = new byte[]{1,0,0,1,0,1,1,0,0,1,1,0,1,0,0,1};
		private static final byte[] mask7 = new byte[]{1,0,0,1,0,1,1,0,0,1,1,0,1,0,0,1,0,1,1,0,1,0,0,1,1,0,0,1,0,1,1,0,0,1,1,0,1,0,0,1,1,0,0,1,0,1,1,0,1,0,0,1,0,1,1,0,0,1,1,0,1,0,0,1};
		private static final byte[] keys5  = new byte[mask.length];
		static{
			// keys5[i] holds i with mask[i] placed in bit 4, so check(keys5[i]) is true for every
			// i.
			for(int i=0; i < mask.length; i++){
				keys5[i] = (byte)(mask[i]<<4 | i);
			}
		}
		private static boolean check(int n){
			int v = n & 0x0f;
			return n>>4 == mask[v];
		}
		/**
		 * 0 means rejected; CS5 contains no NUL character, so callers can test for 0
		 * unambiguously.
		 */
		private static char getChar(int b){
			if(MagUtil.check(b)){
				return MagUtil.CS5[b&0x0f];
			}else{
				return 0;
			}
		}
		private static boolean check7(int n){
			int v = n & 0x3f;
			return n>>6 == mask7[v];
		}		
		private static char getChar7(int b){
			if(MagUtil.check7(b)){
				return MagUtil.CS7[b&0x3f];
			}else{
				return 0;
			}
		}
		/**
		 * Returns the index of the first pair of consecutive end bytes, or 0 when there is none,
		 * which the callers' len <= 4 test rejects.
		 */
		private static int getDataLen(byte[] bs, byte end){
			for(int i=0; i<bs.length-1; i++){
				if(bs[i] == end && bs[i+1] == end) return i;
			}
			return 0;
		}
		/**
		 * Bit p sits in byte p>>3 at bit 7-(p&7), most significant first. Each group of 7 bits is
		 * packed with the first bit read as the lowest bit. When start > end, reading runs
		 * backwards from start-1, and any leftover bits short of a full group are dropped.
		 */
		private static byte[] getBit7(byte[] bs, int start, int end){
			byte[] rs;
			byte v;
			int len;
			int b;
			if(start<=end){
				len = (end-start);
				rs = new byte[len/7];
				for(int i=0; i<rs.length; i++){
					int ii = start+i*7;
					v=0;
					for(int ib=0; ib<7; ib++){
						b = (bs[(ii+ib) >> 3]>>(7-((ii+ib)&7)))&1; 
						v |= (b<<ib);
					}
					rs[i] = v;
				}
			}else{
				len = (start-end);
				rs = new byte[len/7];
				for(int i=0; i<rs.length; i++){
					int ii = start-i*7-1;
					v=0;
					for(int ib=0; ib<7; ib++){
	    				b = (bs[(ii-ib) >> 3]>>(7-((ii-ib)&7)))&1;
						v |= (b<<ib);
					}
					rs[i] = v;
				}
			}
			return rs;
		}
	    /**
	     * Example: reading bits 1,1,0,1,0 gives v = 1+2+8 = 11; check passes and CS5[11] is ';'.
	     */
	    private static byte[] getBit5(byte[] bs, int start, int end){
	    	byte[] rs;
			int len;
			byte v;
			int b;
			if(start<=end){
				len = (end-start);
				rs = new byte[len/5];
				for(int i=0; i<rs.length; i++){
					int ii = start+i*5;
					v = 0;
					for(int ib=0; ib<5; ib++){
						b = (bs[(ii+ib) >> 3]>>(7-((ii+ib)&7)))&1;
						v |= (b<<ib);
					}
					rs[i] = v;
				}
			}else{
				len = (start-end);
				rs = new byte[len/5];
				for(int i=0; i<rs.length; i++){
					int ii = start-i*5-1;
					v = 0;
					for(int ib=0; ib<5; ib++){
						b = (bs[(ii-ib) >> 3]>>(7-((ii-ib)&7)))&1;
	    				v |= (b<<ib);
					}
					rs[i] = v;
				}
			}    	
	    	return rs;
	    }
		/**
		 * Counts the leading values that pass check; the whole length if all pass.
		 */
		private static int getDataLen(byte[] bs){
			int rlen = bs.length;
			for(int i=0;i<bs.length;i++){
				if(MagUtil.getChar(bs[i]) == 0){
					rlen = i;
					break;
				}
			}
			return rlen;
		}
		
		private static int getDataLen7(byte[] bs){
			int rlen = bs.length;
			for(int i=0;i<bs.length;i++){
				if(MagUtil.getChar7(bs[i]) == 0){
					rlen = i;
					break;
				}
			}
			return rlen;
		}
		/**
		 * XOR with all ones inverts every bit of each byte in place.
		 */
		private static void not(byte[] bs){
			for(int i=0; i<bs.length; i++){
				bs[i] = (byte) (bs[i] ^ 0xffffffff);
			}
		}
		/**
		 * Cuts the data at the first pair of 0xFF bytes and needs more than 4 bytes before that
		 * point. It inverts the bytes, then tries eight backward start offsets, s down to s-7.
		 * Each offset must begin with ';' followed by a valid character, and the longest text
		 * before '?' or an invalid value wins. If no candidate is longer than 4 characters, a
		 * forward read from bit 0 is tried; anything under 4 characters ends as null.
		 */
		private static String decodeIdByMagcardTrackBData(byte[] bs){
			String rs = null;
			int len = MagUtil.getDataLen(bs,(byte)-1);
			if(len <= 4) return rs;
			bs = Arrays.copyOf(bs,len);
	    	MagUtil.not(bs);
	    	byte[] ts;
			int s = bs.length*8;
			rs = "";
			for(int p=0; p<8; p++){
				ts = MagUtil.getBit5(bs, s-p, 0);
				if(MagUtil.getChar(ts[0]) == ';' && MagUtil.getChar(ts[1])!=0){					
					int rlen = MagUtil.getDataLen(ts);
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for(i = 1;i<rlen;i++){
						char c = MagUtil.getChar(ts[i]);
						if(c == 0 || c == '?') break;
						sb.append(c);
					}
					if(rs.length() < sb.length()) rs = sb.toString();
				}				
			}
			if(rs.length() > 4) return rs;
			ts = MagUtil.getBit5(bs, 0, s);
			if(MagUtil.getChar(ts[0]) == ';' && MagUtil.getChar(ts[1])!=0){
				int rlen = MagUtil.getDataLen(ts);
				StringBuilder sb = new StringBuilder();
				int i = 1;
				for(i = 1;i<rlen;i++){
					char c = MagUtil.getChar(ts[i]);
					if(c == 0 || c == '?') break;
					sb.append(c);
				}
				rs = sb.toString();
			}
			if(rs == null || rs.length() < 4) rs = null;
			return rs;
		}	
		
		/**
		 * Same search as decodeIdByMagcardTrackBData, but with 7-bit groups, the CS7 table and '%'
		 * as the start character.
		 */
		private static String decodeIdByMagcardTrackBData7(byte[] bs){
			String rs = null;
			int len = MagUtil.getDataLen(bs,(byte)-1);
			if(len <= 4) return rs;
			bs = Arrays.copyOf(bs,len);
	    	MagUtil.not(bs);
	    	byte[] ts;
	    	int s = bs.length*8;
			rs = "";
			for(int p=0; p<8; p++){
				ts = MagUtil.getBit7(bs, s-p, 0);
				if(MagUtil.getChar7(ts[0]) == '%' && MagUtil.getChar7(ts[1])!=0){
					int rlen = MagUtil.getDataLen7(ts);
					StringBuilder sb = new StringBuilder();
					int i = 1;
					for(i = 1;i<rlen;i++){
						char c = MagUtil.getChar7(ts[i]);
						if(c == 0 || c == '?') break;
						sb.append(c);
					}
					if(rs.length() < sb.length()) rs = sb.toString();
				}				
			}
			if(rs.length() > 4) return rs;
			ts = MagUtil.getBit7(bs, 0, s);
			if(MagUtil.getChar7(ts[0]) == '%' && MagUtil.getChar7(ts[1])!=0){
				int rlen = MagUtil.getDataLen7(ts);
				StringBuilder sb = new StringBuilder();
				int i = 1;
				for(i = 1;i<rlen;i++){
					char c = MagUtil.getChar7(ts[i]);
					if(c == 0 || c == '?') break;
					sb.append(c);
				}
				rs = sb.toString();
			}
			if(rs == null || rs.length() < 4) rs = null;
			return rs;
		}	
		
		
		private static String decodeIdByMagcardData(byte[] bs){
			if(bs.length < 270) return null;
		    bs = Arrays.copyOfRange(bs, 90, 178);
			return MagUtil.decodeIdByMagcardTrackBData(bs);
		}
		/**
		 * Splits the data into three 88-byte slices: bytes 2-89, 90-177 and 178-265. The middle
		 * slice always goes to rs[1] as 5-bit data. If the first slice does not decode as 7-bit,
		 * the outer slices are tried the other way round: the first as 5-bit for rs[2], the last
		 * as 7-bit for rs[0].
		 */
		public static String[] decode(byte[] bs){
			if(bs == null || bs.length < 270) return null;
			String[] rs = new String[3];
			byte[] tbs = null;
		    tbs = Arrays.copyOfRange(bs, 90, 178);
			rs[1] = MagUtil.decodeIdByMagcardTrackBData(tbs);
			tbs = Arrays.copyOfRange(bs, 2, 90);
			rs[0] = MagUtil.decodeIdByMagcardTrackBData7(tbs);
			if(rs[0] != null){
			    tbs = Arrays.copyOfRange(bs, 178, 266);
			    rs[2] = MagUtil.decodeIdByMagcardTrackBData(tbs);
			}
			else{
		        tbs = Arrays.copyOfRange(bs, 2, 90);
				rs[2] = MagUtil.decodeIdByMagcardTrackBData(tbs);
			    tbs = Arrays.copyOfRange(bs, 178, 266);
				rs[0] = MagUtil.decodeIdByMagcardTrackBData7(tbs);
			}
			return rs;
		}
		
	}

}
