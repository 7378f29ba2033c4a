/*
 * Reads the electronic-cash balance and gathers contactless card data for a purchase, sending
 * APDUs through an AAdpuDev and keeping tag values as hex strings in a HashMap. Both public paths
 * select the payment directory by name. They take the application from its 4F entry, or else probe
 * fixed candidates, and then select that application. The transaction path fills terminal tags and
 * sends GET PROCESSING OPTIONS. It then reads AFL records when an AFL is returned, derives missing
 * tags from track 2 and returns two packed tag strings joined by a comma.
 */
package cn.zenvavan.nfc.cpu;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pay.nfc.TLV;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class UnionPayCard_q {
	private static final Random RAN=new SecureRandom();
	public static String getECAmout(AAdpuDev dev) throws CpuCardException {
		String s=null;
		byte[] bs =null;
		byte[] aid =null;


		HashMap map =new HashMap();
		bs =dev.selectFile("2PAY.SYS.DDF01");
		TLV.anaTag(bs, map);
		s =(String) map.get("BF0C");
		TLV.decodeBF0C(HEX.hexToBytes(s), map);
		s=(String) map.get("4F");
		if(s==null){
			// Candidates are the fixed prefix followed by 01, 02, 03 and 06, in that order, such
			// as A000000333010101. The first one that selects is used, failures are ignored, and
			// if none succeeds the bare prefix is kept.
			int[] ns=new int[]{1,2,3,6};
			
			aid=HEX.hexToBytes("A0000003330101");
			for(int n:ns){
				String tid ="A0000003330101"+HEX.toBeHex(n, 1);
				try{
	            dev.selectFile(HEX.hexToBytes(tid));
	            aid=HEX.hexToBytes(tid);
	            break;
				}catch(Exception ex){
					
				}
			}
		}else{
			aid=HEX.hexToBytes(s);
		}
		
		bs =dev.selectFile(aid);
		
		byte[] rs =dev.readUnionPayCardData("9F79");
        TLV.anaTag(rs, map);
		return (String) map.get("9F79");
	}
	
	/**
	 * Stores the whole returned byte array as hex under name, without TLV parsing, and only when
	 * name is not already in map, so a value read from the records is kept.
	 */
	private static void doReadData(AAdpuDev dev,HashMap map,String name) throws CpuCardException{
		if(!map.containsKey(name)){
			byte[] bs=dev.readUnionPayCardData(name);
			map.put(name,HEX.bytesToHex(bs));
		}
	}
	
	public static String readBankCardInfo_qPBOC(AAdpuDev dev,String Amount,String TerminalNo,String MerchantName) throws  CpuCardException, PayException {
		return readBankCardInfo_qPBOC(dev,Amount,TerminalNo,MerchantName,false,null);
	}
	
	/**
	 * A non-null aidFix replaces the directory lookup, although the directory is still selected
	 * and parsed into map. With findAids set, a BF0C holding more than one entry returns an AID
	 * list instead of transaction data.
	 */
	public static String readBankCardInfo_qPBOC(AAdpuDev dev,String Amount,String TerminalNo,String MerchantName,boolean findAids,String aidFix) throws  CpuCardException, PayException {
		System.out.println("=============start readBankCardInfo_qPBOC");
		Amount=Util.checkAmount12(Amount);
		HashMap map =new HashMap();
		map.put("9F66", "26B00000");
		map.put("9F02",Amount);
		map.put("9F03","000000000000");
		map.put("9F1A", "0156");
		map.put("5F2A", "0156");
		map.put("9F09", "0020");
		map.put("9F35", "22");
		map.put("9F27", "80");
		map.put("DF60", "00");
		// The test runs after Util.checkAmount12, so only the normalized all-zero form selects
		// type 31 instead of 00.
		if("000000000000".equals(Amount)){
			map.put("9C", "31");
		}else{
			map.put("9C", "00");
		}
		
		map.put("9A",Util.getYYMMDD());
		map.put("9F21",Util.getTime());
		map.put("9F4E",UnionPayCard.getMerchantName20(MerchantName));
		map.put("EFA0", "07");
		map.put("9F33", "606800");
		
		try {
			map.put("9F1E", HEX.bytesToHex(TerminalNo.getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] bs = new byte[4];
        RAN.nextBytes(bs);
		map.put("9F37",HEX.bytesToHex(bs));
		
		byte[] tsi=new byte[2];
		
		byte[] aid=HEX.hexToBytes("A0000003330101");
		bs =dev.selectFile("2PAY.SYS.DDF01");
		TLV.anaTag(bs, map);
		if(aidFix != null){
			aid=HEX.hexToBytes(aidFix);
		}else{
		String s =(String) map.get("BF0C");
		// With no BF0C, the candidate probing below is skipped and the bare fixed AID is used.
		if( s != null){
			System.out.println("BFOC>>>>"+s);
			if(findAids){
			try{
				HashMap<String,String> tmap =UnionPayCard.getBF0C_map(s);
				if(tmap.size() > 1){
					return UnionPayCard.toAidMapStr(tmap);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			}
		TLV.decodeBF0C(HEX.hexToBytes(s), map);
		s=(String) map.get("4F");
		if(s==null){
			int[] ns=new int[]{1,2,3,6};
			
			for(int n:ns){
				String tid ="A0000003330101"+HEX.toBeHex(n, 1);
				try{
                dev.selectFile(HEX.hexToBytes(tid));
                aid=HEX.hexToBytes(tid);
                break;
				}catch(Exception ex){
					
				}
			}
		}else{
			aid=HEX.hexToBytes(s);
		}
		}
		}
		
		System.out.println("aid :"+HEX.bytesToHex(aid));
		bs =dev.selectFile(aid);
		TLV.anaTag(bs, map);
		// The PDOL is taken straight from the select response, and an empty array is decoded when
		// it is absent.
		byte[] tmp = TLV.findByTag(bs, 0x9f38);
		byte[] pdol =null;
		pdol=(tmp == null)?new byte[0]:tmp;
		
		map.put("95","0000000000");

		System.out.println("PDOL:"+HEX.bytesToHex(pdol));
		TLV.DolItem[] dols =TLV.decodeDOL(pdol);
		
		String gcmd =TLV.makePol(dols, map);
		gcmd="83"+HEX.toBeHex(gcmd.length()/2, 1)+gcmd;
		
		String gpo_cmd ="80A80000"+HEX.toBeHex(gcmd.length()/2, 1)+gcmd;
		CpuCard.CmdResult r  = dev.doCmd(gpo_cmd);
		System.out.println("GPO_R:"+r);
		r.check(0x9000);
		if((r.rdata[0] & 0xff) == 0x80){
			String ts=HEX.bytesToHex(r.rdata).substring(4);
			map.put("82", ts.substring(0, 4));
			map.put("94",ts.substring(4));
		}else{
		
		TLV.anaTag(r.rdata, map);
		}
		String aflHex=(String) map.get("94");
		// The GPO response may carry no AFL; then no records are read, and the required tags must
		// come from the GPO response itself.
		if(aflHex != null){
		byte[] afl=HEX.hexToBytes(aflHex);
		System.out.println("读取AFL指定的记录===========");
		int p=0;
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
		}
		
		doReadData(dev, map, "9F36");
		
		// These five tags are required; doReadData above supplies 9F36 when the records did not.
		if(!TLV.haveAllTag(map, "82,9F36,57,9F10,9F26")){
			throw new PayException("not found:82,9F36,57,9F10,9F26");
		}
		
		try{
			// The track 2 separator '=' becomes 'D'. With 57 = 12345D6789..., 5A becomes 12345F,
			// with the odd length padded by F, and 5F24 becomes 6789. Any failure here, such as a
			// missing separator, becomes a PayException.
			String s=(String)map.get("57");
			s=s.replace('=', 'D');
			int i =s.indexOf('D');
			if(map.get("5A") == null){
				String t =s.substring(0, i);
				if((t.length() & 1) == 1){
					System.out.println("card trim len:F");
					t =t+"F";
				}
				map.put("5A",t);
			}
			if(map.get("5F24") == null){
				map.put("5F24",s.substring(i+1,i+5));
			}
		}catch(Exception ex){
			throw new PayException("not found tag 57");
		}
		
		if(!map.containsKey("9F06")){
			map.put("9F06",HEX.bytesToHex(aid));
		}
		String s =(String)map.get("8E");
		if(s != null){
			System.out.println("CVM: "+s);
			map.put("9F34", TLV.makeLinkPinOK(s));
		}
		
		// tsi is still two zero bytes, so 9B becomes 0000.
		map.put("9B", HEX.bytesToHex(tsi));
		String t9F63=(String)map.get("9F63");
		String t9F10=(String)map.get("9F10");
		// EFA1 becomes 01 only when 9F10 hex digits 18-21 are 0701 and its digits 32-35 equal 9F63
		// digits 18-21. That 16-bit value must also have its top bit set and bits 4-7 equal to 11,
		// as 80B0 has. Short or non-hex strings leave 00.
		String  efa1="00";
		try{
			          if(t9F63 != null && t9F10 != null){
			        	  String s1=t9F10.substring(18, 22);
			        	  if("0701".equals(s1)){
			        		  s1=t9F10.substring(32, 36);
			        		  if(s1.equals(t9F63.substring(18, 22))){
			        			  int n=Integer.parseInt(s1, 16);
			        			  if(((n>>>15)&1) == 1 &&  ((n>>4)&0xf) ==11){
			        				  efa1 ="01";
			        			  }
			        		  }
			        	  }
			          }
		}catch(Exception ex){					
		}
        map.put("EFA1", efa1);


		// Unlike the offline purchase, this list leaves out 9F74 and 8A, and both lists are packed
		// from the same map.
		String F55="9F26,9F27,9F10,9F37,9F36,95,9A,9C,9F02,5F2A,82,9F1A,9F03,9F33,9F34,9F35,9F1E,9F41,9F63,84,9F09";
		String ex_title="5F24,57,5A,5F34,50,9F12,4F,9F06,84,9F09,EFA0,9B,EFA1";
		TLV.haveAllTag(map, F55+","+ex_title);
		System.out.println(map.keySet());
		String f55=TLV.pack(map, F55);
		String ex =TLV.pack(map, ex_title);
		return f55+","+ex;
	}

}
