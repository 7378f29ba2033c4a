/*
 * Reads the card's electronic-cash balance and log records, and runs an offline electronic-cash
 * purchase, by sending APDUs through an AAdpuDev. Each public path first selects one fixed
 * application through initPSE. TLV.anaTag then fills a HashMap of tag names to hex strings, and
 * later steps read their values from it. A purchase runs in order: limit and balance checks,
 * terminal data, GET PROCESSING OPTIONS, AFL record reads, offline data authentication and
 * GENERATE AC. It returns two packed tag strings joined by a comma.
 */
package cn.zenvavan.nfc.cpu;

import android.nfc.tech.IsoDep;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pay.nfc.TLV;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class UnionPayCard_ec {
	private static final Random RAN=new SecureRandom();
	/**
	 * Selects the fixed application and merges its select response into map, so every later read
	 * runs inside that application and can use tags such as 9F38 from it.
	 */
	private static void initPSE(AAdpuDev dev,HashMap map) throws CpuCardException{
		byte[] pse =HEX.hexToBytes("A0000003330101");
		System.out.println("aid :"+HEX.bytesToHex(pse));
		System.out.println("选AID=============");
		byte[] sf =dev.selectFile(pse);
        TLV.anaTag(sf, map);
       
	}
	public static String getBalance(AAdpuDev dev) throws CpuCardException{
		HashMap map =new HashMap();
		initPSE(dev, map);
		byte[] rs =dev.readUnionPayCardData("9F79");
        TLV.anaTag(rs, map);
		return (String) map.get("9F79");
	}
	public static class ECLogs{
		public String format;
		public String[] logs;
		public String toString() {
			StringBuilder sb=new StringBuilder();
			sb.append("ECLogs{format=").append(format).append(";");
			if(logs!=null){
				for(int i=0;i<logs.length;i++){
					sb.append(i).append("=").append(logs[i]).append(";");
				}
			}
			sb.append("}");
			return sb.toString();
		}
	}
	/**
	 * Records are read by number from 1 up to maxCount, which is capped at 10; zero or a negative
	 * count gives an empty array. A record whose status is not 9000, or that has no data, is
	 * skipped, so logs may be shorter than asked and logs[i] need not be record i+1.
	 */
	public static ECLogs readLogs(AAdpuDev dev,int maxCount) throws CpuCardException {
		HashMap map =new HashMap();
		initPSE(dev, map);
		byte[] rs =dev.readUnionPayCardData("9F4F");
        TLV.anaTag(rs, map);
        System.out.println(map.get("9F4F"));
        ECLogs r=new ECLogs();
		r.format=(String) map.get("9F4F");
		if(maxCount >10){
			maxCount=10;
		}
		ArrayList<String> list =new ArrayList<String>();
        for(int i=0;i < maxCount;i++){
        	
        	// For i = 0 the command is 00B2015C00, because the record number goes in P1 as one
        	// byte.
        	String cmd = "00B2"+HEX.toBeHex(i + 1, 1)+"5C00";
        	
        	CpuCard.CmdResult c =dev.doCmd(cmd);
        	
	        if(c.code == 0x9000 && c.rdata != null){
	        	 
	        		
	        		list.add(HEX.bytesToHex(c.rdata));	
	        		
	        	
	        }
        }
        r.logs =list.toArray(new String[0]);
		return r;
	}
	/**
	 * Reads each tag in the comma list one at a time; a tag already in map, for example from the
	 * select response, is not read again.
	 */
	private static void readTags(AAdpuDev dev,String tags,HashMap map) throws CpuCardException{
		String[] items=tags.split(",");
		for(String s:items){
			if(map.get(s) == null){
				byte[] rs =dev.readUnionPayCardData(s);
		        TLV.anaTag(rs, map);
			}
		}
	}
	/**
	 * Joins, in AFL order, the record bodies named for offline data authentication. A failed read
	 * ends only the current AFL entry, and a trailing entry shorter than four bytes is ignored.
	 */
	private static String getSdaData(AAdpuDev dev,byte[] afl){
		StringBuilder sb =new StringBuilder();
		int p =0;
		// Here the last record is the first record plus the fourth byte minus one, and each record's
		// tag 70 and length (one byte, or 81/82 and one or two more) are dropped before appending.
		while(p < afl.length -3){
			int fi = afl[p];
			int st =afl[p+1];
			st=st&0x00ff;
			int end = afl[p+3];
			end &= 0x00ff;
			// For the entry 08 02 04 02 this gives st = 2 and end = 3, so records 2 and 3 are
			// read.
			end=st+end -1;
			for(int i = st;i<=end;i++){
				try{
					System.out.println("read==================="+fi+" "+i);
					byte[] rec =dev.readRecorde_unipay(fi, i);
					// rec[1] = 0x81 gives h = 3, so six hex digits are dropped; rec[1] = 0x45
					// gives h = 2.
					int h = (rec[1] & 0x80) != 0 ? 2 + (rec[1] & 0x7F) : 2;
					sb.append(HEX.bytesToHex(rec).substring(h * 2));
				}catch(Exception ex){
					ex.printStackTrace();
					break;
				}
			}
			p+=4;
		}
		return sb.toString();
	}
	
	/**
	 * Cards whose tag ID is null or shorter than 10 bytes try UnionPayCard_q_ec first and this
	 * class second; other cards try them the other way round. Only the exception from the first
	 * attempt is printed and swallowed; one from the second attempt reaches the caller.
	 */
	public static String xiaofei(IsoDep card,String Amount,String TerminalNo,String MerchantName) throws  CpuCardException, PayException {
		byte[] id=card.getTag().getId();
		if(id == null || id.length < 10){
			try{
				return UnionPayCard_q_ec.xiaofei(new AdpuDevIsoDep(card), Amount, TerminalNo, MerchantName);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return xiaofei(new AdpuDevIsoDep(card), Amount, TerminalNo, MerchantName);
		}else{
			try{
				return xiaofei(new AdpuDevIsoDep(card), Amount, TerminalNo, MerchantName);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return UnionPayCard_q_ec.xiaofei(new AdpuDevIsoDep(card), Amount, TerminalNo, MerchantName);
		}
	}
	
	public static String xiaofei(AAdpuDev dev, String amount,
			String TerminalNo, String MerchantName) throws CpuCardException,PayException {

		HashMap map =new HashMap();
		initPSE(dev, map);
		readTags(dev, "9F79,9F78,9F6D", map);
		// Both checks parse the raw tag strings with Long.parseLong before the amount is
		// normalized, and a missing tag makes parseLong throw NumberFormatException. The spendable
		// amount is 9F79 minus 9F6D, so with 5000 and 1000 an amount of 4001 is refused.
		if(Long.parseLong(amount) > Long.parseLong((String) map.get("9F78"))){
			throw new CpuCardException("金额超过单笔限额");
		}
		System.out.println("余额:"+map.get("9F79"));
		if(Long.parseLong(amount) > Long.parseLong((String) map.get("9F79"))-Long.parseLong((String) map.get("9F6D"))){
			throw new CpuCardException("余额不足,请先圈存");
		}
		
		map.put("9F66", "7A000000");
		amount=Util.checkAmount12(amount);
		map.put("9F02",amount);
		map.put("9F03","000000000000");
		
		try {
			map.put("9F1E", HEX.bytesToHex(TerminalNo.getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		map.put("9F1A", "0156");
		map.put("5F2A", "0156");
		map.put("9F09", "0020");
		byte[] bs = new byte[4];
        // Each transaction puts a fresh 4-byte SecureRandom value in 9F37.
        RAN.nextBytes(bs);
		map.put("9F37",HEX.bytesToHex(bs));
		map.put("9C", "00");
		map.put("9A",Util.getYYMMDD());
		map.put("9F21",Util.getTime());
		map.put("9F4E",UnionPayCard.getMerchantName20(MerchantName));
		map.put("9F33", "2020B8");
		map.put("9F35", "23");
		map.put("DF60", "00");
		map.put("9F7A", "01");
		map.put("8A", "Y1");
		System.out.println("应用初始化/读应用数据M========");
		String sPdol = (String) map.get("9F38");
		// When 9F38 is absent, a single zero byte is decoded as the PDOL, not an empty array.
		byte[] pdol = new byte[1];
		if(sPdol != null)
			pdol = HEX.hexToBytes(sPdol);
		System.out.println("PDOL:"+HEX.bytesToHex(pdol));
		
		TLV.DolItem[] dols =TLV.decodeDOL(pdol);
		String gcmd =TLV.makePol(dols, map);
		// PDOL data of 10 bytes (20 hex digits) becomes 830A followed by the data, and the GPO Lc
		// is then 0C; both lengths are written as one byte.
		gcmd="83"+HEX.toBeHex(gcmd.length()/2, 1)+gcmd;
		
		String gpo_cmd ="80A80000"+HEX.toBeHex(gcmd.length()/2, 1)+gcmd;
		CpuCard.CmdResult r1  = dev.doCmd(gpo_cmd);
		System.out.println(HEX.bytesToHex(r1.rdata));
		r1.check(0x9000);
		// A response that starts with 80 is format 1. After the tag and one length byte, its first
		// two bytes are the AIP (82) and the rest is the AFL (94). Any other response is parsed as
		// TLV.
		if((r1.rdata[0] & 0xff) == 0x80){
			String ts=HEX.bytesToHex(r1.rdata).substring(4);
			map.put("82", ts.substring(0, 4));
			map.put("94",ts.substring(4));

		}else{
			TLV.anaTag(r1.rdata, map);
		}

		TLV.printAIP((String) map.get("82"));
		byte[] afl=HEX.hexToBytes((String) map.get("94"));
		System.out.println("读取AFL指定的记录===========");
		int p=0;
		// Each 4-byte AFL entry gives the file byte, the first record and the last record; only
		// getSdaData uses the fourth byte. The entry 10 01 03 00 reads records 1 to 3, and a
		// failed read ends that entry only.
		while(p < afl.length -3){
			int fi = afl[p];
			int st =afl[p+1];
			st=st&0x00ff;
			int end = afl[p+2];
			end &= 0x00ff;

			for(int i = st;i<=end;i++){
				try{
					System.out.println("read==================="+fi+" "+i);
					byte[] rec =dev.readRecorde_unipay(fi, i);
					TLV.anaTag(rec, map);
				}catch(Exception ex){
					ex.printStackTrace();
					break;
				}
			}

			p+=4;
		}

		if(map.get("9F74") != null){
			System.out.println("这是电子现金交易:==="+map.get("9F74"));
		}
		byte[] aip=HEX.hexToBytes((String) map.get("82"));
		// DDA is tested first, so a card with both AIP bits set gets DDA only; a card with neither
		// bit set gets no offline authentication.
		if((aip[0] & 0x20) != 0){
			System.out.println("do DDA");
			map.put("S_SDA", getSdaData(dev, afl));
			DA.checkIcCardPublickKey(map);
			
			System.out.println("INTERNAL AUTHENTICATE");
			String ddol =(String) map.get("9F49");
			dols = TLV.decodeDOL(HEX.hexToBytes(ddol));
			String cmd =TLV.makePol(dols, map);
			// The DDOL bytes sent are kept as DDOL_DATA, and the tag 80 response is moved to
			// INTERNAL_AUTHENTICAT before DA.dda(map) is called.
			map.put("DDOL_DATA", cmd);
			cmd="00880000"+HEX.toBeHex(cmd.length()/2, 1)+cmd;
			CpuCard.CmdResult r2 =dev.doCmd(cmd);
			r2.check(0x9000);
	        TLV.anaTag(r2.rdata, map);
	        
	        
	        map.put("INTERNAL_AUTHENTICAT", (String)map.remove("80"));
			DA.dda(map);
		}else if((aip[0] & 0x40) != 0){
			
			System.out.println("do SDA");
			map.put("S_SDA", getSdaData(dev, afl));
			DA.checkIssuerPublicKey(map);
			DA.sda(map);
		}
		
		byte[] tsi=new byte[2];
		// 0x40 | 0x20 | 0x08 = 0x68, so 9B becomes 6800.
		tsi[0] |= 0x40;
		tsi[0] |= 0x20;
		tsi[0] |= 0x08;
		map.put("9B", HEX.bytesToHex(tsi));
		byte[] tvr=new byte[5];
		// A missing 9F08 also fails equals and sets this bit.
		if(!((String) map.get("9F09")).equals((String) map.get("9F08"))) {
			tvr[1] |= 0x80;
		}
		String dat =(String) map.get("9A");
		// The dates are compared as strings, which gives the right order only while 9A, 5F25 and
		// 5F24 share the same YYMMDD form.
		if(map.get("5F25") != null && dat.compareTo((String) map.get("5F25")) < 0){
			tvr[1] |= 0x20;
		}
		dat =(String) map.get("9A");
		// A missing 5F24 sets the same bit as a date after it.
		if(map.get("5F24") == null || dat.compareTo((String) map.get("5F24")) > 0){
			tvr[1] |= 0x40;
		}
		String CDOL1 =(String) map.get("8C");

		map.put("95", HEX.bytesToHex(tvr));
		String gcmd1 =TLV.makePol(TLV.decodeDOL(HEX.hexToBytes(CDOL1)), map);
		// P1 40 asks the card for a TC, and CDOL1 from 8C decides which map values are sent.
		String cmd ="80AE4000"+HEX.toBeHex(gcmd1.length()/2, 1)+gcmd1;
		CpuCard.CmdResult r2 =dev.doCmd(cmd);
		r2.check(0x9000);
		if((r2.rdata[0] & 0xff) == 0x80){
			String ss=HEX.bytesToHex(r2.rdata);
			// In format 1 the CID is byte 2. 0x40 >> 6 = 1 passes, while 0x80 gives 2 and 0x00
			// gives 0, and both of those throw.
			int b = r2.rdata[2] & 0xff;
			if((b>>6) !=0x01){
				throw new PayException("not is TC:"+b);
			}
			// The hex slices take the ATC from bytes 3-4, the cryptogram from bytes 5-12, and the
			// rest of the response as 9F10.
			map.put("9F27", ss.substring(4, 6));
			map.put("9F26", ss.substring(10, 26));
			map.put("9F36", ss.substring(6, 10));
			map.put("9F10", ss.substring(26));
			
		}else{
			TLV.anaTag(r2.rdata, map);
			// In template 77 the CID is 9F27, and it too must be TC.
			String cid =(String) map.get("9F27");
			if(cid == null || (Integer.parseInt(cid, 16)>>6) !=0x01){
				throw new PayException("not is TC:"+cid);
			}
		}
		String F55="9F26,9F27,9F10,9F37,9F36,95,9A,9C,9F02,5F2A,82,9F1A,9F03,9F33,9F1E,84,9F09,9F41,9F34,9F35,9F63,9F74,8A";
		String ex_title="5F24,57,5A,5F34,50,9F12,4F,9F06,84,9F09,EFA0,9B,EFA1";
		TLV.haveAllTag(map, F55+","+ex_title);
		System.out.println(map.keySet());
		// Both lists are packed from the same map, and the caller gets the F55 list, then the
		// ex_title list, joined by one comma.
		String f55=TLV.pack(map, F55);
		String ex =TLV.pack(map, ex_title);
		return f55+","+ex;
	}

	
}
