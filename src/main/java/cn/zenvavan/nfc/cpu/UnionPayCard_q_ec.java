/*
 * Drives a contactless UnionPay card from the terminal side through an APDU device: it reads the
 * balance and log records, and runs an offline purchase that returns packed tag data. Every path
 * first selects the payment directory by name and finds the application identifier, either from
 * the directory data or by probing candidates. It then selects that application and merges the
 * returned tags into a HashMap keyed by hex tag name. The purchase seeds that same map with
 * terminal values and checks limits read from the card. It then sends GET PROCESSING OPTIONS,
 * reads the AFL records, runs authentication through DA, and packs two tag lists from the map.
 */
package cn.zenvavan.nfc.cpu;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pay.nfc.TLV;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class UnionPayCard_q_ec {

    /**
     * One shared SecureRandom supplies the four-byte unpredictable number for every purchase.
     */
    private static final Random RAN = new SecureRandom();

    /**
     * Leaves the application's SELECT response parsed into map, so callers read card tags from it
     * afterwards; each parsed response overwrites tags of the same name.
     */
    private static void initPSE(AAdpuDev dev, HashMap<String, String> map) throws CpuCardException {
        byte[] aid = null;
        byte[] bs = dev.selectFile("2PAY.SYS.DDF01");
        TLV.anaTag(bs, map);
        String s = map.get("BF0C");
        TLV.decodeBF0C(HEX.hexToBytes(s), map);
        s = map.get("4F");
        if (s == null) {
            // With no 4F tag, each suffix byte is appended to the base AID in this order, and the
            // first candidate whose SELECT does not throw is kept; if all fail, the base AID
            // itself is selected below.
            int[] suffixes = {0x01, 0x02, 0x03, 0x06};
            aid = HEX.hexToBytes("A0000003330101");
            for (int n : suffixes) {
                String tid = "A0000003330101" + HEX.toBeHex(n, 1);
                try {
                    dev.selectFile(HEX.hexToBytes(tid));
                    aid = HEX.hexToBytes(tid);
                    break;
                } catch (Exception e) {
                }
            }
        } else {
            aid = HEX.hexToBytes(s);
        }
        System.out.println("aid :" + HEX.bytesToHex(aid));
        System.out.println("选AID=============");
        bs = dev.selectFile(aid);
        TLV.anaTag(bs, map);
    }

    /**
     * 获取余额
     */
    public static String getBalance(AAdpuDev dev) throws CpuCardException {
        HashMap<String, String> m = new HashMap<String, String>();
        initPSE(dev, m);
        byte[] rs = dev.readUnionPayCardData("9F79");
        TLV.anaTag(rs, m);
        // Returns the hex value parsed for 9F79, or null if the card's response carried no such
        // tag.
        return m.get("9F79");
    }

    public static class ECLogs {
        public String format;
        public String[] logs;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ECLogs{format=");
            sb.append(format).append(";");
            if (logs != null) {
                for (int i = 0; i < logs.length; i++) {
                    sb.append(i).append("=").append(logs[i]).append(";");
                }
            }
            sb.append("}");
            return sb.toString();
        }
    }

    public static ECLogs readLogs(AAdpuDev dev, int maxCount) throws CpuCardException {
        HashMap<String, String> maps = new HashMap<String, String>();
        initPSE(dev, maps);
        byte[] rs = dev.readUnionPayCardData("9F4F");
        TLV.anaTag(rs, maps);

        System.out.println(maps.get("9F4F"));
        ECLogs r = new ECLogs();
        r.format = maps.get("9F4F");

        // At most 10 records are requested; a zero or negative maxCount reads none.
        if (maxCount > 10)
            maxCount = 10;
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < maxCount; i++) {
            // Record numbers start at 1, so index 2 builds "00B2035C00".
            String cmd = "00B2" + HEX.toBeHex(i + 1, 1) + "5C00";
            CpuCard.CmdResult res = dev.doCmd(cmd);
            // Records answered with any other status, or with no data, are skipped, so logs may be
            // shorter than maxCount and array positions need not match record numbers.
            if (res.code == 0x9000) {
                if (res.rdata != null) {
                    list.add(HEX.bytesToHex(res.rdata));
                }
            }
        }

        r.logs = list.toArray(new String[0]);
        return r;
    }

    /**
     * A tag is read only if the map has no value for it yet, so tags already given by SELECT are
     * not requested again.
     */
    private static void readTags(AAdpuDev dev, String tags, HashMap<String, String> map) throws CpuCardException {
        String[] ts = tags.split(",");
        for (String t : ts) {
            if (map.get(t) == null) {
                byte[] rs = dev.readUnionPayCardData(t);
                TLV.anaTag(rs, map);
            }
        }
    }

    /**
     * 获取静态数据认证用的记录数据
     *
     * @param afl 应用文件定位器
     */
    private static String getSdaData(AAdpuDev dev, byte[] afl) {
        StringBuilder sb = new StringBuilder();
        // Each AFL entry is four bytes; the bound keeps p+3 inside the array, and a trailing
        // partial entry is ignored.
        for (int p = 0; p < afl.length - 3; p += 4) {
            int fi = afl[p];
            int st = afl[p + 1] & 0xff;
            // Only as many records as the fourth byte counts are read, starting at the second
            // byte: entry 10 01 03 02 reads records 1 and 2.
            int end = st + (afl[p + 3] & 0xff) - 1;

            for (int i = st; i <= end; i++) {
                try {
                    System.out.println("read===================" + fi + " " + i);
                    byte[] rec = dev.readRecorde_unipay(fi, i);
                    // 去掉记录的标签 70 和长度 (81/82 长格式时多 1/2 字节)
                    int h = (rec[1] & 0x80) != 0 ? 2 + (rec[1] & 0x7F) : 2;
                    // Two hex characters per byte, so h header bytes are dropped as 2*h
                    // characters; a record starting 70 81 gives h=3.
                    sb.append(HEX.bytesToHex(rec).substring(h * 2));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed read ends only the current AFL entry; the outer loop goes on to the
                    // next one.
                    break;
                }
            }
        }
        return sb.toString();
    }

    public static String xiaofei(AAdpuDev dev, String Amount, String TerminalNo, String MerchantName) throws CpuCardException, PayException {
        Amount = Util.checkAmount12(Amount);
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put("9F66", "2A400080");
        maps.put("9F02", Amount);
        maps.put("9F03", "000000000000");
        maps.put("9F1A", "0156");
        maps.put("5F2A", "0156");
        maps.put("9F09", "0020"); // 应用版本号,终端的设置
        maps.put("9F35", "22"); // 终端类型,终端的设置
        maps.put("9F27", "40");
        maps.put("DF60", "00");
        maps.put("9C", "00");
        maps.put("9A", Util.getYYMMDD());
        maps.put("9F21", Util.getTime());
        maps.put("9F4E", UnionPayCard.getMerchantName20(MerchantName));
        maps.put("EFA0", "07");
        maps.put("9F33", "606800");
        try {
            maps.put("9F1E", HEX.bytesToHex(TerminalNo.getBytes("UTF8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] bs = new byte[4];
        RAN.nextBytes(bs);
        maps.put("9F37", HEX.bytesToHex(bs));
        byte[] tsi = new byte[2];

        // The base AID stays in use if the directory response has no BF0C, or has no 4F and no
        // suffixed candidate selects.
        byte[] aid = HEX.hexToBytes("A0000003330101");

        bs = dev.selectFile("2PAY.SYS.DDF01");
        TLV.anaTag(bs, maps);
        String s = maps.get("BF0C");

        if (s != null) {
            TLV.decodeBF0C(HEX.hexToBytes(s), maps);
            s = maps.get("4F");
            if (s == null) {
                int[] suffixes = {0x01, 0x02, 0x03, 0x06};
                for (int n : suffixes) {
                    String tid = "A0000003330101" + HEX.toBeHex(n, 1);
                    try {
                        dev.selectFile(HEX.hexToBytes(tid));
                        aid = HEX.hexToBytes(tid);
                        break;
                    } catch (Exception e) {

                    }
                }
            } else {
                aid = HEX.hexToBytes(s);
            }
        }
        System.out.println("aid :" + HEX.bytesToHex(aid));
        bs = dev.selectFile(aid);
        TLV.anaTag(bs, maps);
        readTags(dev, "9F79,9F78,9F6D", maps);
        // The BCD hex strings are compared as decimal numbers; a missing tag or a non-digit value
        // makes parseLong throw NumberFormatException.
        if (Long.parseLong(Amount) > Long.parseLong(maps.get("9F78"))) {
            throw new CpuCardException("金额超过单笔限额");
        }
        System.out.println("余额:" + maps.get("9F79"));
        // Only the part of the balance above 9F6D can be spent: with 9F79 000000010000 and 9F6D
        // 000000000500, the largest accepted amount is 9500.
        if (Long.parseLong(Amount) > (Long.parseLong(maps.get("9F79")) - Long.parseLong(maps.get("9F6D")))) {
            throw new CpuCardException("余额不足,请先圈存");
        }

        // The PDOL comes from the application's SELECT response; without one, an empty tag 83 is
        // sent.
        byte[] pdol = TLV.findByTag(bs, 0x9f38);
        if (pdol == null)
            pdol = new byte[0];
        maps.put("95", "0000000000"); // TVR

        System.out.println("PDOL:" + HEX.bytesToHex(pdol));
        TLV.DolItem[] dols = TLV.decodeDOL(pdol);
        String gcmd = TLV.makePol(dols, maps);
        // The PDOL data built from map values is wrapped as tag 83 with a one-byte length, and
        // that whole block becomes the GPO body with its own length as Lc.
        gcmd = "83" + HEX.toBeHex(gcmd.length() / 2, 1) + gcmd;

        String gpo_cmd = "80A80000" + HEX.toBeHex(gcmd.length() / 2, 1) + gcmd;
        CpuCard.CmdResult r = dev.doCmd(gpo_cmd);
        System.out.println("GPO_R:" + r);
        r.check(0x9000);

        // A response starting 80 carries AIP and AFL untagged: after the tag and one length byte,
        // the first four hex characters are the AIP and the rest the AFL, so 800A7C00... gives
        // 82=7C00.
        if ((r.rdata[0] & 0xff) == 0x80) {
            String ts = HEX.bytesToHex(r.rdata).substring(4);
            maps.put("82", ts.substring(0, 4));
            maps.put("94", ts.substring(4));
        } else {
            TLV.anaTag(r.rdata, maps);
            // The card's CID (9F27) must be TC: an offline purchase the card approved.
            String cid = maps.get("9F27");
            // The top two bits of the CID must be 01: 40 gives 1 and passes, 80 gives 2 and is
            // rejected. Only template responses reach this check.
            if (cid == null || (Integer.parseInt(cid, 16) >> 6) != 1) {
                throw new PayException("not is TC:" + cid);
            }
        }

        byte[] afl = null;

        String aflHex = maps.get("94");
        if (aflHex != null) {
            afl = HEX.hexToBytes(aflHex);
            System.out.println("读取AFL指定的记录===========");
            // Unlike getSdaData, every record from the second to the third byte of each entry is
            // read, and all its tags are merged into maps.
            for (int p = 0; p < afl.length - 3; p += 4) {
                int fi = afl[p];
                int st = afl[p + 1] & 0xff;
                int end = afl[p + 2] & 0xff;

                for (int i = st; i <= end; i++) {
                    try {
                        System.out.println("read===================" + fi + " " + i);
                        byte[] rec = dev.readRecorde_unipay(fi, i);
                        TLV.anaTag(rec, maps);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            }
        }

        // 脱机认证
        byte[] aip = HEX.hexToBytes(maps.get("82"));
        // The DDA bit is tested first, so a card with both bits set takes DDA; with neither bit
        // set, no offline authentication runs.
        if ((aip[0] & 0x20) != 0) {
            // DDA
            System.out.println("do DDA:");
            maps.put("S_SDA", getSdaData(dev, afl));
            DA.checkIcCardPublickKey(maps);

            String ddol = "9F3704";
            String ts = maps.get("9F69");
            // When 9F69 begins with 01, the DDOL adds amount (6 bytes) and currency (2 bytes)
            // after the 4-byte unpredictable number, and the whole 9F69 value is appended.
            if (ts != null && ts.startsWith("01")) {
                ddol = "9F37049F02065F2A02";
            }
            dols = TLV.decodeDOL(HEX.hexToBytes(ddol));
            String cmd = TLV.makePol(dols, maps);

            if (ts != null && ts.startsWith("01")) {
                cmd += maps.get("9F69");
            }

            maps.put("DDOL_DATA", cmd);
            maps.put("INTERNAL_AUTHENTICAT", maps.get("9F4B"));
            DA.dda(maps);
        } else if ((aip[0] & 0x40) != 0) {
            // SDA
            System.out.println("do SDA:");
            maps.put("S_SDA", getSdaData(dev, afl));
            DA.checkIssuerPublicKey(maps);
            DA.sda(maps);
        }

        if (!TLV.haveAllTag(maps, "82,9F36,57,9F10,9F26")) {
            throw new PayException("not found:82,9F36,57,9F10,9F26");
        }

        // auto fill tags
        try {
            String s1 = maps.get("57");
            s1 = s1.replace('=', 'D');
            // Track-2 data may use = or D as its separator; the digits before it become 5A and the
            // four after it 5F24, unless the card supplied them: …D2512… gives 5F24 2512.
            int i = s1.indexOf('D');
            if (maps.get("5A") == null) {
                String t = s1.substring(0, i);
                if ((t.length() & 1) == 1) {
                    System.out.println("card trim len:F");
                    t += "F"; // 卡号为奇数位时补F
                }
                maps.put("5A", t);
            }
            if (maps.get("5F24") == null) {
                maps.put("5F24", s1.substring(i + 1, i + 5));
            }
        } catch (Exception ex) {
            // A missing 57, or one with no separator, throws inside the try and is reported as
            // PayException.
            throw new PayException("not found tag 57");
        }
        if (!maps.containsKey("9F06")) {
            maps.put("9F06", HEX.bytesToHex(aid));
        }

        String s1 = maps.get("8E");
        if (s1 != null) {
            System.out.println("CVM: " + s1);
            maps.put("9F34", TLV.makeLinkPinOK(s1));
        }

        // tsi is never written, so 9B is always 0000.
        maps.put("9B", HEX.bytesToHex(tsi));

        String t9F63 = maps.get("9F63");
        String t9F10 = maps.get("9F10");
        String efa1 = "00";
        try {
            if (t9F63 != null && t9F10 != null) {
                // EFA1 becomes 01 only if 9F10 characters 18–22 are 0701, its characters 32–36
                // equal 9F63 characters 18–22, and that value has bit 15 set and bits 4–7 equal B;
                // 80B0 qualifies. Strings that are too short throw and leave 00.
                String s11 = t9F10.substring(18, 22);
                if ("0701".equals(s11)) {
                    s11 = t9F10.substring(32, 36);
                    if (s11.equals(t9F63.substring(18, 22))) {
                        int n = Integer.parseInt(s11, 16);
                        if (((n >>> 15) & 1) == 1) {
                            int pos = (n >> 4) & 0xf;
                            if (pos == 0xb)
                                efa1 = "01";
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
        maps.put("EFA1", efa1);

        String F55 = "9F26,9F27,9F10,9F37,9F36,95,9A,9C,9F02,5F2A,82,9F1A,9F03,9F33,9F34,9F35,9F1E,9F41,9F63,84,9F09";
        String ex_title = "5F24,57,5A,5F34,50,9F12,4F,9F06,84,9F09,EFA0,9B,EFA1";
        TLV.haveAllTag(maps, F55 + "," + ex_title);
        System.out.println(maps.keySet());
        String f55 = TLV.pack(maps, F55);
        String ex = TLV.pack(maps, ex_title);

        // Both packed lists are returned as one string joined by a comma.
        return f55 + "," + ex;
    }

}
