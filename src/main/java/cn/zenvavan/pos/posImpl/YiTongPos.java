/*
 * Implements the IPos terminal operations for one payment channel. It keeps a parameter map
 * persisted in params.bin under the app's external files directory, and decrypts the work keys
 * delivered by the host with the master key from that map. It then uses those keys to encrypt PIN
 * blocks and track data, compute MACs, and encrypt or decrypt raw data. The constructor must run
 * first, since it sets the storage directory and loads the map. setWorkKey must run before any
 * key-based operation, because pik, mak and adk start out null; the map and the three keys are
 * static, so every instance shares them.
 */
package cn.zenvavan.pos.posImpl;

import android.annotation.TargetApi;
import android.content.Context;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pos.action.util.SDUtil;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.Files;
import cn.zenvavan.util.data.HEX;
import cn.zenvavan.util.data.LEDataInputStream2;
import cn.zenvavan.util.data.LEDataOutputStream;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 易通支付的接口
 */
@TargetApi(9)
public class YiTongPos implements IPos {
    private Context context;
    private final String Channel;
    private final PosConfig conf;

    public YiTongPos(Context context, PosConfig conf) {
        this.context = context;
        this.conf = conf;
        // Channel is read once from conf and later selects the MAC routine in mac and the card
        // encryption scheme in encrypt(Card).
        this.Channel = conf.getConfig("Channel");
        SDUtil.init(this.context);
        // fileRootDir must be assigned before the readFile call below, because every file path is
        // resolved against it.
        this.fileRootDir = new File(this.context.getExternalFilesDir(null), "yitong");
        System.out.println("fileRootDir-->" + this.fileRootDir);
        if (!this.fileRootDir.exists()) {
            this.fileRootDir.mkdirs();
        }

        File masterKeyFile = new File(this.fileRootDir, MasterKeyFile);
        System.out.println("masterKeyFile.exists():" + masterKeyFile.exists());
        // A missing or unreadable params file is caught and printed, leaving the map as it was, so
        // lookups then fall back to conf.
        try {
            byte[] bs = readFile(MasterKeyFile);
            @SuppressWarnings("unchecked")
            HashMap<String, String> t = (HashMap<String, String>) new LEDataInputStream2(bs).readObject();
            // Loaded entries are merged into the static map, replacing any entries with the same
            // key that are already there.
            map.putAll(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain work keys set by setWorkKey; they stay null until that call and are shared by all
     * instances.
     */
    private static byte[] pik, mak, adk;
    private static final String MasterKeyFile = "params.bin";
    private File fileRootDir;

    /**
     * 用主密鑰解密下發的工作密鑰 <br>
     * 長度爲20時取前16個字節; 長度爲19時前16個字節爲密鑰密文, 後3個字節爲CHECK <br>
     * 16個字節且後8個字節全爲0時只取前8個字節
     * 
     * @param bs 密鑰密文
     * @return 密鑰明文
     * @throws Exception
     */
    private byte[] getKey(byte[] bs) throws Exception {
        // A null ciphertext yields a null key, so a key type absent from the delivered map leaves
        // that key null.
        if (bs == null) return null;
        byte[] check = null;
        if (bs.length == 20) {
            bs = Arrays.copyOf(bs, 16);
        }
        else if (bs.length == 19) {
            check = Arrays.copyOfRange(bs, 16, 19);
            bs = Arrays.copyOf(bs, 16);
        }
        // Only a 16-byte ciphertext is checked here, including 19- and 20-byte inputs already cut
        // to 16 above; a ciphertext of any other length goes to decryption unchanged.
        if (bs.length == 16) {
            // 去掉最後的8個零字節
            int i = 8;
            for (; i < bs.length; i++) {
                if (bs[i] != 0) break;
            }
            if (i >= bs.length) {
                bs = Arrays.copyOf(bs, 8);
            }
        }
        // The master key is the hex string stored under MainKey in the saved parameters or in
        // conf; isHasMasterKey reports whether it exists.
        String mainKey = getMasterKey();
        byte[] rs = DES.autoDecrypt(HEX.hexToBytes(mainKey), bs);
        if (check != null) {
            System.out.println("CHECK:" + HEX.bytesToHex(check));
            byte[] zs = new byte[8];
            zs = DES.autoEncrypt(rs, zs);
            System.out.println("ZS   :" + HEX.bytesToHex(zs));
        }
        return rs;
    }

    @Override
    public void setWorkKey(HashMap<String, byte[]> keyMap) throws PayException {
        // Keys are decrypted in the order PIK, MAK, ADK; if a later one fails, the exception is
        // wrapped and the keys already assigned keep their new values.
        try {
            // 解密下發的工作密鑰
            pik = getKey(keyMap.get("PIK"));
            mak = getKey(keyMap.get("MAK"));
            adk = getKey(keyMap.get("ADK"));
        } catch (Exception e) {
            // 發生處理異常 將信息封裝成PayException拋出
            throw new PayException(e.getMessage(), e);
        }
    }

    /**
     * 根據密鑰類型獲取對應密鑰
     * 
     * @param keyName
     *            密鑰名稱
     * @return 密鑰數據
     */
    private byte[] getKey(String keyName) {
        // Any name other than exactly PIK, MAK or ADK returns null, and that null is then handed
        // to DES by encrypt and decrypt.
        if ("PIK".equals(keyName)) {
            return pik;
        }
        else if ("MAK".equals(keyName)) {
            return mak;
        }
        else if ("ADK".equals(keyName)) {
            return adk;
        }
        return null;
    }

    @Override
    public byte[] encrypt(byte[] data, String keyName) throws PayException {
        try {
            byte[] key = getKey(keyName);
            // 對數據加密
            return DES.autoEncrypt(key, data);
        } catch (Exception e) {
            // 加密失敗時將信息封裝成PayException拋出
            throw new PayException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] decrypt(byte[] data, String keyName) throws PayException {
        try {
            byte[] key = getKey(keyName);
            // 對數據解密
            return DES.autoDecrypt(key, data);
        } catch (Exception e) {
            // 解密失敗時將信息封裝成PayException拋出
            throw new PayException(e.getMessage(), e);
        }
    }

    @Override
    public void writeFile(String fileName, byte[] data) {
        // Passing null data deletes the file instead of writing it, so a stored file can be
        // cleared with writeFile(name, null).
        if (data == null) {
            // 刪除文件
            new File(this.fileRootDir, fileName).delete();
        }
        else {
            // 生成文件數據
            Files.writeFile(new File(this.fileRootDir, fileName), data);
        }
    }

    @Override
    public byte[] readFile(String fileName) {
        // 讀取文件
        return Files.readFile(new File(this.fileRootDir, fileName));
    }

    @Override
    public byte[] sendData(byte[] data) {
        // The server address is read from conf on every call, so a changed config takes effect on
        // the next send.
        String serv = conf.getConfig("Server");
        // Any network failure is printed and turned into a null return rather than an exception,
        // so callers must check for null.
        try {
            // 發送請求到服務器
            return Util.doNet(serv, data);
        } catch (Exception e) {
            e.printStackTrace();
            // 通訊異常 返回空
            return null;
        }
    }

    @Override
    public byte[] mac(byte[] data) throws PayException {
        byte[] r = data;
        // The channel string picks the MAC routine, and any unrecognised or null channel falls to
        // Util.yinlianMac; all three routines use mak, so setWorkKey must have run first.
        if ("TongLian".equals(this.Channel)) {
            r = Util.tongLianMac(data, mak);
        }
        else if ("YiTong".equals(this.Channel)) {
            r = Util.yiTongMac(data, mak);
        }
        else {
            r = Util.yinlianMac(data, mak);
        }
        System.out.println("Channel :" + this.Channel);
        System.out.println("MAC_DATA:" + HEX.bytesToHex(data));
        System.out.println("MAC_R   :" + HEX.bytesToHex(r));
        return r;
    }

    @Override
    public PosConfig getConfig() {

        return this.conf;
    }

    @Override
    public String getTerminalNo() {
        return getValue("TerminalNo");
    }

    // 如果参数文件中不存在,就返回conf中的相应内容
    private String getValue(String key) {
        // Values saved through setParam take precedence; conf is consulted only when the map has
        // no entry for the key.
        String r = map.get(key);
        if (r == null) {
            r = this.conf.getConfig(key);
        }
        return r;
    }

    /**
     * Loaded from params.bin by the constructor and shared by all instances; every setParam call
     * rewrites the whole file from it.
     */
    private static HashMap<String, String> map = new HashMap<String, String>();

    private void writeParams() {
        // The full map is serialized and the params file overwritten, so after a setParam the file
        // mirrors the map.
        LEDataOutputStream dos = new LEDataOutputStream();
        dos.writeObject(map);
        writeFile(MasterKeyFile, dos.toByteArray());
    }

    @Override
    public void setParam(HashMap<String, String> map) {
        // Entries in the argument overwrite same-named keys, while keys absent from it are kept.
        YiTongPos.map.putAll(map);
        writeParams();
    }

    @Override
    public void setParam(String key, String value) {
        map.put(key, value);
        writeParams();
    }

    private String getMasterKey() {
        return getValue("MainKey");
    }

    /** 判断当前设备是否注册 */
    public boolean isHasMasterKey() {
        // Returns true only when a non-empty MainKey exists in the saved parameters or, failing
        // that, in conf.
        String masterKey = getMasterKey();
        if (masterKey != null && masterKey.length() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getMerchantNo() {
        return getValue("MerchantNo");
    }

    @Override
    public String getBatchNo() {
        String tmp = getValue("BatchNo");
        // An empty stored batch number counts as missing, so the number then comes from SDUtil.
        if (tmp == null || tmp.length() == 0) {
            tmp = SDUtil.getYiTongBatchNumber();
        }
        System.out.println("getBatchNo:" + tmp);
        return tmp;
    }

    public void setBatchNo(String batchNo) {
        setParam("BatchNo", batchNo);
    }

    @Override
    public String getNumber() {
        // The current counter is formatted and the incremented value is stored for next time: a
        // stored 41 returns Util.to(41, 6), and the next call reads 42.
        int num = SDUtil.getYiTongPosOrderNumber();
        // 生成交易流水號 并將序號遞增
        String r = Util.to(num, 6);
        num++;
        SDUtil.saveYiTongPosOrderNumber(num);
        return r;
    }

    @Override
    public Card encrypt(Card c) {
        // The card is cloned so the caller's Card keeps its plain PIN and track data.
        c = c.clone();

        // Track and account strings have '=' replaced by 'D' before they feed the PIN block or are
        // decoded as hex below.
        if (c.magneticCardData2 != null) {
            c.magneticCardData2 = c.magneticCardData2.replace('=', 'D');
        }
        if (c.magneticCardData3 != null) {
            c.magneticCardData3 = c.magneticCardData3.replace('=', 'D');
        }
        if (c.pan != null) {
            c.pan = c.pan.replace('=', 'D');
        }
        // Here the PIN block is built from track 2 when present, otherwise from pan, and then
        // encrypted with pik; only the PIN changes.
        if ("TongLian".equals(this.Channel)) {
            byte[] bs = Util.pin2pan(c.pin, c.magneticCardData2 != null ? c.magneticCardData2 : c.pan);
            try {
                bs = DES.autoEncrypt(pik, bs);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException(e.getMessage(), e);
            }
            c.pin = HEX.bytesToHex(bs);
        }
        else if ("YiTong".equals(this.Channel)) {
            // PIN采用pik加密, 二磁道中間16位采用adk加密; 沒有二磁道時PIN塊用主賬號
            byte[] bs = Util.pin2pan(c.pin, c.magneticCardData2 != null ? c.magneticCardData2 : c.pan);
            try {
                bs = DES.autoEncrypt(pik, bs);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException(e.getMessage(), e);
            }
            c.pin = HEX.bytesToHex(bs);
            // Without track 2, only the PIN is encrypted and the card is returned early.
            if (c.magneticCardData2 == null) {
                return c;
            }
            String s = c.magneticCardData2;
            bs = HEX.hexToBytes(s);
            // 奇數長度時末尾保留1位, 否則保留2位
            int lastLen = (s.length() & 1) == 1 ? 1 : 2;
            String mid = s.substring(s.length() - lastLen - 16, s.length() - lastLen);
            bs = HEX.hexToBytes(mid);
            try {
                // The 16 hex digits decode to one 8-byte block, which is encrypted with adk.
                bs = DES.autoEncrypt(adk, bs);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException(e.getMessage(), e);
            }
            mid = HEX.bytesToHex(bs);
            // The encrypted block replaces only the middle slice; the leading characters and the
            // last lastLen characters are kept as they were.
            c.magneticCardData2 = s.substring(0, s.length() - lastLen - 16) + mid + s.substring(s.length() - lastLen);
        }
        else {
            // 只用二磁道或主賬號對PIN加密
            if (c.pin != null) {
                // When neither track 2 nor pan is present, the PIN is returned unencrypted, as it
                // is when the PIN itself is null.
                if (c.magneticCardData2 != null) {
                    byte[] bs = Util.pin2pan(c.pin, c.magneticCardData2);
                    try {
                        bs = DES.autoEncrypt(pik, bs);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                    c.pin = HEX.bytesToHex(bs);
                }
                else if (c.pan != null) {
                    byte[] bs = Util.pin2pan(c.pin, c.pan);
                    try {
                        bs = DES.autoEncrypt(pik, bs);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                    c.pin = HEX.bytesToHex(bs);
                }
            }
        }

        return c;
    }
}
