/*
 * Logs into a manager card with a PIN over an APDU device, then either reads its internal number
 * or has it decrypt a master key checked against a supplied value. The IsoDep overloads wrap the
 * tag in AdpuDevIsoDep and delegate.
 */
package cn.zenvavan.nfc.cpu;

import android.nfc.tech.IsoDep;

public class YiTongManagerCard {

    private static void login(AAdpuDev dev, String pin) throws CpuCardException {
        CpuCard.CmdResult r = dev.doCmd("00A40000024F01");
        r.check(0x9000);
        System.out.println(HEX.bytesToHex(r.rdata));
        // An odd-length PIN gets a trailing 0, so "12345" is sent as 123450 with Lc 03.
        if ((pin.length() & 1) != 0) {
            pin += "0";
        }
        String cmd = "00200000" + HEX.toBeHex(pin.length() / 2, 1) + pin;
        r = dev.doCmd(cmd);
        r.check(0x9000);
    }

    /**
     * 获取卡内唯一编号
     *
     * @return 8bytes.hex
     */
    public static String getCardID(IsoDep card, String pin) throws CpuCardException {
        AdpuDevIsoDep dev = new AdpuDevIsoDep(card);
        return getCardID(dev, pin);
    }

    public static String getCardID(AAdpuDev dev, String pin) throws CpuCardException {
        login(dev, pin);

        CpuCard.CmdResult r = dev.doCmd("00B0950000");
        r.check(0x9000);
        String s = HEX.bytesToHex(r.rdata);
        System.out.println(s);
        System.out.println("工号:" + s.substring(0, 10));
        System.out.println("发行日期:" + s.substring(10, 18));
        System.out.println("有效期:" + s.substring(18, 26));
        System.out.println("卡状态:" + s.substring(26, 28));
        System.out.println("内部卡号(管理卡号):" + s.substring(28, 44));
        System.out.println("授权业务" + s.substring(44, 46));
        // Returns the 8 bytes at offsets 14–21; a response shorter than 23 bytes makes the
        // printing substrings throw.
        return s.substring(28, 44);
    }

    public static String decodeTMK(IsoDep card, String pin, String tmk) throws CpuCardException {
        return decodeTMK(new AdpuDevIsoDep(card), pin, tmk);
    }

    public static String decodeTMK(AAdpuDev dev, String pin, String tmk) throws CpuCardException {
        login(dev, pin);
        // The first 32 hex characters go to the card; the rest is the check value.
        String check = tmk.substring(32);
        tmk = tmk.substring(0, 32);
        CpuCard.CmdResult r = dev.doCmd("00A40000021001");
        r.check(0x9000);
        r = dev.doCmd("801A080100");
        r.check(0x9000);
        r = dev.doCmd("801A080100");
        String cmd = "80FA8000" + HEX.toBeHex(tmk.length() / 2, 1) + tmk;
        r = dev.doCmd(cmd);
        r.check(0x9000);

        byte[] rk = r.rdata;

        byte[] bs = new byte[8];
        try {
            bs = DES.des3encrypt(rk, bs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println(check + " " + HEX.bytesToHex(bs));
        // 校验值须与解出的主密钥加密8字节0的结果相符
        if (!HEX.bytesToHex(bs).regionMatches(true, 0, check, 0, check.length())) {
            throw new CpuCardException("主密钥校验值不符:" + check);
        }

        String rs = HEX.bytesToHex(rk);
        System.out.println("主密钥已解密:" + rs.length() / 2 + "字节");
        return rs;
    }

}
