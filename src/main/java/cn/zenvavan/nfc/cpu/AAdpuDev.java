/*
 * Builds ISO 7816 command APDUs as hex strings for a contact-less CPU card and sends each through
 * the abstract byte-level doCmd, which a subclass implements over the actual transport. The String
 * overload of doCmd turns the hex into bytes, so every helper shares one send path. Nearly every
 * helper calls CmdResult.check(0x9000) on the reply, so any other status word stops the operation
 * with an exception, and returns the response data without the status bytes.
 */
package cn.zenvavan.nfc.cpu;

import android.nfc.tech.IsoDep;

import cn.zenvavan.nfc.cpu.CpuCard.CmdResult;

/**
 * ISO Dep command
 * 
 */
public abstract class AAdpuDev {
	/**
	 * Sends one raw APDU and returns its status word together with the response data; each helper
	 * below ends up here.
	 */
	public abstract CmdResult doCmd(byte[] cmd) throws CpuCardException;

	/**
	 * Only the first 10 hex characters, the five header bytes, reach the console; the full hex
	 * string is then converted to bytes and sent.
	 */
	public CmdResult doCmd(String cmd) throws CpuCardException {
		// Only the header (CLA INS P1 P2 Lc) is printed: the data may hold keys, PINs or MACs.
		System.out.println("send cmd:" + cmd.substring(0, Math.min(cmd.length(), 10)));
		return doCmd(HEX.hexToBytes(cmd));
	}

	/**
	 * 获取应答
	 */
	public CmdResult getRespose(int len) throws CpuCardException {
		// GET RESPONSE with Le as one byte, e.g. len 0x1C gives "00C000001C"; the status is not
		// checked here, so the caller must inspect it.
		String cmd = "00C00000" + HEX.toBeHex(len, 1);
		return doCmd(cmd);
	}

	/**
	 * 读取记录文件
	 */
	public byte[] readRecorde(int sfi, int index) throws CpuCardException {
		// The SFI goes into the high five bits of P2 and the low bits 100 mark P1 as a record
		// number, e.g. sfi 1 and index 1 give P2 0x0C and "00B2010C00".
		sfi = sfi << 3 | 0x04;
		String cmd = "00B2" + HEX.toBeHex(index, 1) + HEX.toBeHex(sfi, 1)
				+ "00";
		CmdResult r = doCmd(cmd);
		r.check(0x9000);

		return r.rdata;
	}
	
	public byte[] readRecorde_unipay(int sfi, int index) throws CpuCardException {
		// Unlike readRecorde, this expects the SFI already shifted into the high bits and only ORs
		// in 0x04, so passing 0x0C keeps P2 0x0C.
		sfi = sfi | 0x04;
		String cmd = "00B2" + HEX.toBeHex(index, 1) + HEX.toBeHex(sfi, 1)
				+ "00";
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
		
		return r.rdata;
	}

	/**
	 * 获取历史字节
	 */
	public byte[] getHistoricalBytes(IsoDep isoDep) {
		return isoDep.getHistoricalBytes();
	}

	/**
	 * 获取随机数
	 */
	public byte[] getRandom(int len) throws CpuCardException {
		// GET CHALLENGE: the card returns len random bytes, with len sent as one byte.
		String cmd = "00840000" + HEX.toBeHex(len, 1);
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
		return r.rdata;
	}

	/**
	 * 外部认证
	 */
	public void externalAuthentication(int id, byte[] mac)
			throws CpuCardException {
		// The key id goes in P2 and Lc is the MAC length, followed by the MAC bytes.
		String cmd = "008200" + HEX.toBeHex(id, 1)
				+ HEX.toBeHex(mac.length, 1) + HEX.bytesToHex(mac);
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
	}

	/**
	 * 外部认证 用主密钥认证
	 */
	public void mainExternalAuthentication(byte[] mac) throws CpuCardException {
		externalAuthentication(1, mac);
	}

	/**
	 * 选择文件
	 * @param fileID 文件ID
	 * @return 文件目录信息
	 */
	public byte[] selectFile(int fileID) throws CpuCardException {
		// Select by file identifier: P1 00, Lc fixed at 02, then the two-byte id.
		String cmd = "00A4000002" + HEX.toBeHex(fileID, 2);
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
		return r.rdata;
	}

	/**
	 * 选择文件
	 * @param fileName 文件名
	 * @return 文件目录信息
	 */
	public byte[] selectFile(String fileName) throws CpuCardException {
		byte[] d = null;
		try {
			d = fileName.getBytes("UTF8");
		} catch (Exception e) {
		}
		return selectFile(d);
	}

	/**
	 * 选择文件
	 * @param fileName 文件名
	 * @return 文件目录信息
	 */
	public byte[] selectFile(byte[] fileName) throws CpuCardException {
		// Select by name: P1 04 and a one-byte Lc, followed by the name bytes.
		String cmd = "00A40400" + HEX.toBeHex(fileName.length, 1)
				+ HEX.bytesToHex(fileName);
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
		return r.rdata;
	}

	/**
	 * 创建目录 密钥文件\main key\pin1\pin2\
	 * @param size 目录大小，不使用时为256
	 */
	public void createDirectory(int dirID, int size) throws CpuCardException {
		// A size of zero or less falls back to 256, which is written as the two bytes 0100.
		if (size <= 0) {
			size = 256;
		}

		String cmd = "80E0" + HEX.toBeHex(dirID, 2) + "0838"
				+ HEX.toBeHex(size, 2) + "F0F0FFFFFF";
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
	}

	/**
	 * 清除本目录
	 */
	public void clearDirectory(IsoDep isoDep) throws CpuCardException {
		// The command is built from constants only; no parameter affects it.
		String cmd = "800E000000";
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
	}

	/**
	 * 增加主密钥
	 */
	public void addMainKey(byte[] key) throws CpuCardException {
		addExternalAuthenticationKey(1, key);
	}

	/**
	 * 覆盖原密钥
	 */
	public void setMainKey(byte[] key) throws CpuCardException {
		setExternalAuthenticationKey(1, key);
	}

	/**
	 * 创建交易密钥文件
	 */
	public void createKeyFile(int size) throws CpuCardException {
		// A size of zero or less falls back to 80.
		if (size <= 0) {
			size = 80;
		}
		String cmd = "80E00000073F" + HEX.toBeHex(size, 2) + "FFF0FFFF";
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
	}

	/**
	 * 增加外部认证密钥
	 */
	public void addExternalAuthenticationKey(int id, byte[] mac)
			throws CpuCardException {
		// Only 8- or 16-byte keys are accepted; any other length throws code 8 before anything is
		// sent. Lc adds 5 for the "39F0F0FFFF" header that precedes the key, so a 16-byte key
		// gives Lc 0x15.
		if (mac.length != 8 && mac.length != 16) {
			throw new CpuCardException(8);
		}
		String cmd = "80D401" + HEX.toBeHex(id, 1)
				+ HEX.toBeHex(mac.length + 5, 1) + "39F0F0FFFF"
				+ HEX.bytesToHex(mac);

		CmdResult r = doCmd(cmd);
		r.check(0x9000);
	}

	/**
	 * 覆盖原秘钥
	 */
	public void setExternalAuthenticationKey(int id, byte[] mac)
			throws CpuCardException {
		if (mac.length != 8 && mac.length != 16) {
			throw new CpuCardException(8);
		}
		// Here Lc is just the key length, because no header bytes precede the key.
		String cmd = "80D439" + HEX.toBeHex(id, 1)
				+ HEX.toBeHex(mac.length, 1) + HEX.bytesToHex(mac);

		CmdResult r = doCmd(cmd);
		r.check(0x9000);
	}

	/**
	 * 增加加密密钥
	 */
	public void addDesEncryptKey(int id, byte[] des) throws CpuCardException {
		if (des.length != 8 && des.length != 16) {
			throw new CpuCardException(8);
		}
		String cmd = "80D401" + HEX.toBeHex(id, 1)
				+ HEX.toBeHex(des.length + 5, 1) + "30F0F00101"
				+ HEX.bytesToHex(des);

		CmdResult r = doCmd(cmd);
		r.check(0x9000);

	}

	/**
	 * 增加解密密钥
	 */
	public void addDesDecryptKey(int id, byte[] des) throws CpuCardException {
		if (des.length != 8 && des.length != 16) {
			throw new CpuCardException(8);
		}
		String cmd = "80D401" + HEX.toBeHex(id, 1)
				+ HEX.toBeHex(des.length + 5, 1) + "31F0F00101"
				+ HEX.bytesToHex(des);

		CmdResult r = doCmd(cmd);
		r.check(0x9000);
	}

	/**
	 * DES加密
	 */
	public byte[] desEncrypt(int id, byte[] src) throws CpuCardException {
		// Exactly one 8-byte block; P1 00 selects encryption, and the decrypt variant uses 01.
		if (src.length != 8) {
			throw new CpuCardException(8);
		}

		String cmd = "008800" + HEX.toBeHex(id, 1) + "08"
				+ HEX.bytesToHex(src);
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
		return r.rdata;
	}

	/**
	 * DES解密
	 */
	public byte[] desDecrypt(int id, byte[] src) throws CpuCardException {
		if (src.length != 8) {
			throw new CpuCardException(8);
		}
		String cmd = "008801" + HEX.toBeHex(id, 1) + "08"
				+ HEX.bytesToHex(src);
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
		return r.rdata;
	}

	/**
	 * 创建二进制文件
	 */
	public void createBinFile(int id, byte[] data) throws CpuCardException {
		// Two steps: create the file, then UPDATE BINARY addressed by short file id (0x80 + id) at
		// offset 0. If the create fails, check throws and the write is never sent.
		String cmd = "80E000" + HEX.toBeHex(id, 1) + "072800"
				+ HEX.toBeHex(data.length, 1) + "00F0FFFF";
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
		String cmd1 = "00D6" + HEX.toBeHex(0x80 + id, 1) + "00"
				+ HEX.toBeHex(data.length, 1) + HEX.bytesToHex(data);
		CmdResult r1 = doCmd(cmd1);
		r1.check(0x9000);
	}

	/**
	 * 读取二进制文件
	 */
	public byte[] readBinFile(int id, int len) throws CpuCardException {
		// READ BINARY from offset 0, addressed by short file id through P1 = 0x80 + id.
		String cmd = "00B0" + HEX.toBeHex(0x80 + id, 1) + "00"
				+ HEX.toBeHex(len, 1);
		CmdResult r = doCmd(cmd);
		r.check(0x9000);
		return r.rdata;
	}

	/**
	 * 读取银联卡数据
	 * 
	 * @param file_sfi 数据标签 (十六进制)
	 * @throws CpuCardException
	 */
	public byte[] readUnionPayCardData(String file_sfi) throws CpuCardException {
		// GET DATA: the caller's hex tag is inserted as given in P1 P2, and Le is 00.
		String cmd = "80CA" + file_sfi + "00";
		CmdResult cr = doCmd(cmd);
		cr.check(0x9000);
		return cr.rdata;
	}

}
