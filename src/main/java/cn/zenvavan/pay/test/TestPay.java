/*
 * Console checks, run by hand, for the UnionPay channel clients. Each channel test parses one of
 * the config strings into a PosConfig, wraps it in a PcTestPos, builds the HuaShi, TongLian or
 * YiTong client over that pos and signs in. It then puts track-2 data and a PIN on a Card, passes
 * the card through pos.encrypt and sends transactions, printing isOK, respCode and result for
 * each. The TongLian and YiTong tests finish by advancing the pos batch number. testKey recomputes
 * a master key check value offline, testDecode feeds fixed bytes to HuaShi.decode, and main runs
 * only testHuaShi.
 */
package cn.zenvavan.pay.test;

import android.annotation.TargetApi;
import android.os.Build;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;
import cn.zenvavan.pay.UnionPay.channel.TongLian;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pay.Util;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

import java.util.ArrayList;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class TestPay {
    /**
     * Newline-separated "Name = value" settings; each string is handed whole to the PosConfig
     * constructor.
     */
    private static final String TongLianConf =
            "Channel=TongLian\n" +
                    "TerminalNo = K2000300264\n" +
                    "MerchantNo = 000000000000000\n" +
                    "BatchNo = 000000\n" +
                    "UserID = 000\n" +
                    "Server = 203.0.113.1:9901\n" +
                    "MainKey = YOUR_MAIN_KEY\n"
            ;


    private static final String HuaShiConf =
                    "Channel=HuaShi\n" +
                    "TerminalNo = 77777770\n" +
                    "MerchantNo = 555555555555555\n" +
                    "BatchNo = 000002\n" +
                    "UserID = 010\n" +
                    "Server = 203.0.113.2:10004\n" +
                    "MainKey = YOUR_MAIN_KEY\n"
            ;


    /**
     * Same settings as HuaShiConf apart from TerminalNo.
     */
    private static final String HuaShiLiCaiConf =
            "Channel=HuaShi\n" +
                    "TerminalNo = 77777773\n" +
                    "MerchantNo = 555555555555555\n" +
                    "BatchNo = 000002\n" +
                    "UserID = 010\n" +
                    "Server = 203.0.113.2:10004\n" +
                    "MainKey = YOUR_MAIN_KEY\n"
            ;



    private static final String YiTongConf =
                   "Channel=YiTong\n" +
                    "TerminalNo = 01001794\n" +
                    "MerchantNo = 870451007800026\n" +
                    "BatchNo = 000002\n" +
                    "UserID = 010\n" +
                    "Server = 203.0.113.3:6665\n" +
                    "MainKey = YOUR_MAIN_KEY\n";

    /**
     * Byte-wise XOR that truncates to the shorter array, so a 16-byte and a 20-byte input give 16
     * bytes; neither input is modified.
     */
    private static byte[] xor(byte[] b1,byte[] b2){
        int len=Math.min(b1.length,b2.length);
        byte[] r=new byte[len];
        for(int i=0;i<len;i++){
            r[i]= (byte) (b1[i]^b2[i]);
        }
        return r;
    }




    /**
     * Recomputes the check value for an encrypted master key. The first 16 bytes are XORed with a
     * fixed 16-byte random value and decrypted with a 16-byte transport key. The resulting key
     * encrypts eight zero bytes, and the first 4 bytes of that result are printed next to the
     * 4-byte check value taken from the input.
     */
    static void testKey() throws Exception {
        /*
         * 主密钥密文+校验码前4字节
         */
        String s="228F59A263766B322A8C58A562756A3D40826A58";
        System.out.println("主密钥密文+校验码:"+s);
        System.out.println("主密钥密文:"+s.substring(0,32));
        // The 40 hex digits split into 32 digits (16 bytes) of ciphertext and 8 digits (4 bytes)
        // of check value; bs holds all 20 bytes.
        String check=s.substring(32);
        System.out.println("校验码:"+check);
        byte[] bs= HEX.hexToBytes(s);

        byte[] tk = new byte[]{(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01
                ,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01
        };

        byte[] ran = new byte[]{(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05
                ,(byte)0x06,(byte)0x07,(byte)0x08,(byte)0x09
                ,(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x07
        };
        System.out.println("传输密钥:"+HEX.bytesToHex(tk));
        System.out.println("随机数:"+HEX.bytesToHex(ran));

        // Only the 16 ciphertext bytes take part in the XOR, leaving the check value out.
        byte[] pre=Arrays.copyOf(bs,16);

        //主密钥密文前16字节与随机数异或
        pre=xor(pre,ran);
        System.out.println();
        System.out.println("主密钥用随机数异或后:"+HEX.bytesToHex(pre));


        //用传输密钥解密得到主密钥的明文
        byte[] key=DES.autoDecrypt(tk, pre);
        System.out.println("用传输密钥解密后得到主密钥明文:"+HEX.bytesToHex(key)+"(计算正确)");


        //用主密钥加密8个0
        byte[] z0 = new byte[8];
        z0 = DES.autoEncrypt(key,z0);
        System.out.println("用主密钥加密后的8个0:"+HEX.bytesToHex(z0));

        //校验码的前4字节
        String cpre=HEX.bytesToHex(z0).substring(0,8);
        System.out.println("前4字节:"+cpre);
        System.out.println("校验码"+check+" != 计算结果"+cpre);

    }



    /**
     * Signs in, then sends a pre-authorisation for a magnetic-stripe card, with a 3-second pause
     * between the two requests.
     */
    private static void testHuaShi() throws Exception {
        ArrayList<byte[]> allUp = new ArrayList<byte[]>();

        String track2="6227594325183289=17031010000001800000";
        String pin="123456";

        PosConfig conf=new PosConfig(HuaShiConf);
        final PcTestPos pos=new PcTestPos(conf);

        HuaShi c =new HuaShi(pos);
        TradingItem r;

        System.out.println("====开始签到==========================");
        r = c.doQianDao("010");
        System.out.println("签到:" + r.isOK + " " + r.respCode + " " + r.result);

        Card card = new Card();
        card.pin = pin;
        card.magneticCardData2 = track2;
        // The card is reassigned to whatever pos.encrypt returns, and the later transaction uses
        // that returned object; pin and track 2 are set before the call.
        card = pos.encrypt(card);

        Thread.sleep(3000);

        System.out.println("====预授权==========================");
        r = c.doPreAuth(card,"100");
        System.out.println("预授权:" + r.isOK + " " + r.respCode + " " + r.result);

    }
    /**
     * Runs sign-in, a balance query and sign-out, in that order, over one TongLian client, then
     * advances the batch number stored in the pos.
     */
    private static void testTongLian() throws Exception {
        ArrayList<byte[]> allUp = new ArrayList<byte[]>();

        String track2="6227594325183289=17031010000001800000";
        String pin="123456";

        PosConfig conf=new PosConfig(TongLianConf);

        final PcTestPos pos=new PcTestPos(conf);

        TongLian c =new TongLian(pos);
        TradingItem r;

        System.out.println("====开始签到==========================");
        r = c.doQianDao("010");
        System.out.println("签到:" + r.isOK + " " + r.respCode + " " + r.result);

        Thread.sleep(2000);

        System.out.println("====开始查余额==========================");
        Card card = new Card();
        card.pin = "123456";
        card.magneticCardData2 = track2;
        card = pos.encrypt(card);
        r = c.doChaXunYuE(card);
        allUp.add(r.up);
        System.out.println("查询余额:" + r.isOK + " " + r.respCode + " " + r.result);

        System.out.println("====开始签退==========================");
        r = c.doQianTui("100");
        System.out.println("签退:" + r.isOK + " " + r.respCode + " " + r.result);

        // The batch number is parsed as a decimal long and increased by one, so "000002" becomes
        // 3, then passed to Util.to with 6 and stored back through setParam. A non-numeric BatchNo
        // throws NumberFormatException.
        String BatchNo = pos.getBatchNo();
        BatchNo = Util.to(Long.parseLong(BatchNo) + 1, 6);
        pos.setParam("BatchNo", BatchNo);

    }


    /**
     * Signs in, queries the balance, waits two seconds, then makes a purchase with amount "1000".
     * It keeps r.down from the purchase in xiaofeiData and finishes by advancing the batch number
     * as testTongLian does.
     */
    private static void testYiTong() throws Exception {
        ArrayList<byte[]> allUp = new ArrayList<byte[]>();

        String track2="4563511100123858709=20045200000045600";
        String pin="000000";

        PosConfig conf=new PosConfig(YiTongConf);
        final PcTestPos pos=new PcTestPos(conf);

        YiTong c =new YiTong(pos);
        TradingItem r;

        System.out.println("====开始签到==========================");
        r = c.doQianDao("010");
        System.out.println("签到:"+r.isOK+" "+r.respCode+" "+r.result);

        System.out.println("====开始查余额==========================");
        Card card = new Card();
        card.pin = pin;
        card.magneticCardData2 = track2;
        card = pos.encrypt(card);
        r = c.doChaXunYuE(card);
        allUp.add(r.up);
        System.out.println("查询余额:" + r.isOK + " " + r.respCode + " " + r.result);



        Thread.sleep(2000);

        byte[] xiaofeiData=null;





        System.out.println("====开始消费=磁卡=========================");
        // A new Card is built and encrypted again for the purchase rather than reusing the one
        // sent with the balance query.
        card =new Card();
        card.pin = pin;
        card.magneticCardData2 = track2;
        card = pos.encrypt(card);
        r = c.doXiaoFei(card, "1000");
        allUp.add(r.up);
        xiaofeiData=r.down;
        System.out.println("消费:" + r.isOK + " " + r.respCode + " " + r.result);

        String BatchNo=pos.getBatchNo();
        BatchNo= Util.to(Long.parseLong(BatchNo)+1,6);
        pos.setParam("BatchNo",BatchNo);
    }

    /**
     * Parses a fixed hex string and hands the bytes to HuaShi.decode under the HuaShi config. Only
     * decode is called, with no sign-in first.
     */
    static void testDecode() throws PayException {
        byte[] bs= HEX.hexToBytes("9F2608AA64CBF7901C34C49F2701809F101907360103A0B000010A0100000000006A3813F59F3704B3619B4B9F36020068950580800408009A031508119C01009F02060000000001005F2A02015682027C009F1A0201569F03060000000000009F3303C060009F34036003029F3501219F1E04777777708408A00000033301010357196227594325183289D19082010000099200000F5A0862275943251832895F340100501650424F432051554153494352454449549F121650424F432051554153494352454449544F08A000000333010103");
        PosConfig conf=new PosConfig(HuaShiConf);
        final PcTestPos pos=new PcTestPos(conf);

        HuaShi c =new HuaShi(pos);
        c.decode(bs);
    }

    /**
     * Only testHuaShi runs; the other test methods are not called from here.
     */
    public static void main(String[] argv) throws Exception {
        testHuaShi();
    }


}
