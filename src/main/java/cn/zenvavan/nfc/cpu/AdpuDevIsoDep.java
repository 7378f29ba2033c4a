package cn.zenvavan.nfc.cpu;

import android.nfc.tech.IsoDep;

import java.util.Arrays;

import cn.zenvavan.nfc.cpu.CpuCard.CmdResult;

public class AdpuDevIsoDep extends AAdpuDev {
	private final IsoDep isoDep;

	public AdpuDevIsoDep(IsoDep isoDep) {
		this.isoDep = isoDep;
	}

	@Override
	public CmdResult doCmd(final byte[] cmd) throws CpuCardException {
		// Commands are logged by their header and replies by their status word: the data may hold
		// keys, PINs, MACs, the card number or track 2.
		CpuCardLog.getIns().log("CMD:"+HEX.bytesToHex(Arrays.copyOf(cmd, Math.min(cmd.length, 5))));
		byte[] rs = null;
		try {
			rs = isoDep.transceive(cmd);
			if (rs != null) {
				CpuCardLog.getIns().log("  R:"+HEX.bytesToHex(Arrays.copyOfRange(rs, Math.max(rs.length - 2, 0), rs.length)));
			}
			// 2 bytes for status info like 90 00
			if (rs == null || rs.length < 2) {
				throw new CpuCardException(1);
			}
			System.out.println("read:" + HEX.bytesToHex(Arrays.copyOfRange(rs, rs.length - 2, rs.length)));
			// The status word is the last two bytes, high byte first. For example, a reply ending
			// 90 00 gives 0x9000.
			int code = (rs[rs.length - 2] & 0xff) << 8;
			code = code | (rs[rs.length - 1] & 0xff);

			// Drops the status word so rdata holds only the data.
			rs = Arrays.copyOf(rs, rs.length - 2);
			return new CmdResult(code, rs);
		} catch (Exception ex) {
			
			// This also catches the short-reply exception above, so every failure is rethrown in
			// the message form.
			CpuCardLog.getIns().log("EXP:"+ex.getClass()+" "+ex);
			
			ex.printStackTrace();
			String errInfo = "unknow err.";
			if (rs == null) {
				errInfo = "data==null";
			} else {
				errInfo = "err rdata:" + HEX.bytesToHex(rs);
			}
			throw new CpuCardException(errInfo);
		}

	}
}
