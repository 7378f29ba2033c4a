// Stand-in for a YiTong management card (商户管理卡, CPU card) on an NFC reader: PIN, card file and a card key that decrypts main keys.
package cn.zenvavan.stub.card;

import android.nfc.tech.IsoDep;

import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

/**
 * Held to the reader through BankCard's IsoDep plumbing ({@link #tap}, BankCard.ShadowCardIsoDep). Answers:
 * <ul>
 * <li>SELECT by file id 4F01 (card file) or 1001 (key file); else 6A82.</li>
 * <li>VERIFY (0020) with the PIN (BCD, an odd PIN padded with 0): 9000; else 63Cx with the tries left, 6983 when none
 * are left. A new tap clears the verification.</li>
 * <li>READ BINARY of SFI 15 (00B095..) in the card file after the PIN: staff no (5 bytes), issue date (4), expiry
 * (4), state (1), internal card no (8), rights (1); 6982 before the PIN.</li>
 * <li>DES init (801A) in the key file after the PIN: 9000, else 6985; DES calculation (80FA) after it: the data
 * decrypted with the card key (3DES ECB), else 6985.</li>
 * </ul>
 */
public class ManagementCard extends BankCard {
	private final String pin, file;
	private final byte[] key;
	private int tries = 3;
	private boolean verified, init;
	private String df;

	/** cardId: internal card number, 16 hex digits; key: 16 bytes hex */
	public ManagementCard(String cardId, String pin, String key) {
		this.pin = (pin.length() & 1) != 0 ? pin + "0" : pin;
		this.key = HEX.hexToBytes(key);
		file = "0000001001" + "20240101" + "20341231" + "01" + cardId + "01";
	}

	@Override
	public IsoDep tap(String uid) {
		verified = init = false;
		df = null;
		return super.tap(uid);
	}

	@Override
	public byte[] transceive(byte[] apdu) {
		String c = HEX.bytesToHex(apdu);
		String in = apdu.length > 5 ? c.substring(10, 10 + 2 * (apdu[4] & 0xFF)) : "";
		String r = "6D00";
		switch (c.substring(0, 4)) {
		case "00A4":
			df = "4F01".equals(in) || "1001".equals(in) ? in : null;
			init = false;
			r = df != null ? "9000" : "6A82";
			break;
		case "0020":
			verified = tries > 0 && pin.equals(in);
			tries = verified ? 3 : Math.max(tries - 1, 0);
			r = verified ? "9000" : tries > 0 ? "63C" + tries : "6983";
			break;
		case "00B0":
			// In this stub P2 and Le are not read and the whole file always comes back. ISO 7816-4
			// READ BINARY with a short EF in P1 starts at the offset given in P2.
			r = !verified ? "6982" : "4F01".equals(df) && (apdu[2] & 0xFF) == 0x95 ? file + "9000" : "6A82";
			break;
		case "801A":
			init = verified && "1001".equals(df);
			r = init ? "9000" : "6985";
			break;
		case "80FA":
			try {
				r = init ? HEX.bytesToHex(DES.autoDecrypt(key, HEX.hexToBytes(in))) + "9000" : "6985";
			} catch (Exception e) {
				r = "6700";
			}
			break;
		}
		return HEX.hexToBytes(r);
	}
}
