// Stand-in for a UnionPay debit IC card with electronic cash (PBOC/qPBOC) on an NFC reader; its image is the card data in DA.main.
package cn.zenvavan.stub.card;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import cn.zenvavan.util.data.HEX;

/**
 * Answers APDUs from the card image (records, FCI, AIP/AFL of DA.main) and its state (ATC, EC balance, log):
 * <ul>
 * <li>SELECT by name: PSE 1PAY.SYS.DDF01, PPSE 2PAY.SYS.DDF01, the AID A000000333010101 or a leading part of it
 * (5 bytes or more); any other name 6A82.</li>
 * <li>READ RECORD: the PSE directory (SFI 1), the records of the AFL, the transaction log (SFI 11, newest first);
 * else 6A83. GET DATA: 9F79 EC balance, 9F78 single limit, 9F6D reset threshold, 9F4F log format, 9F36 ATC; else 6A88.</li>
 * <li>GPO (PDOL data in 83, else 6700) counts the ATC up. A terminal that offers full PBOC (9F66 byte 1 bit 7) gets
 * format 1 (AIP, AFL). Otherwise qPBOC, format 2 with the cryptogram: ARQC when the terminal asks to go online
 * (9F66 byte 2 bit 8) or the amount is over the EC balance, else TC: an offline EC purchase.</li>
 * <li>GENERATE AC (CDOL1 data, after an ARQC CDOL2 data, else 6700): the first gives the type asked for, TC being an
 * offline EC purchase when the balance covers it (else ARQC); the second TC when the issuer's response code (8A)
 * is 3030 ("00"), else AAC. An offline EC purchase takes the amount off 9F79 and logs it.</li>
 * <li>Cryptograms are {@link #mac}(DOL data, AIP, ATC). EXTERNAL AUTHENTICATE takes ARPC = mac(ARQC, ARC), else 6300.
 * Issuer script PUT DATA 04DA(9F79/9F78/9F6D) carries value and the first 4 bytes of mac(header, ATC, ARQC, value),
 * else 6988.</li>
 * <li>No INTERNAL AUTHENTICATE and no fDDA signature (9F4B): the image has no ICC private key.</li>
 * </ul>
 */
public class BankCard {
	/** Card key shared with the issuer: 2-key 3DES (K1 K2 K1). */
	private static final byte[] KEY = HEX.hexToBytes("404142434445464748494A4B4C4D4E4F4041424344454647");
	private static final String AID = "A000000333010101", AIP = "7C00", AFL = "08010100100103011007070018010400";
	private static final String PDOL = "9F66049F02069F03069F1A0295055F2A029A039C019F3704DF6001";
	private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F37049F21039F4E14";
	private static final String CDOL2 = "8A029F02069F03069F1A0295055F2A029A039C019F37049F2103";
	private static final String DIR = "4F08A000000333010101500A50424F432044454249549F12104343422050424F43322E302043415244870101";
	private static final String FCI = "8408A000000333010101A555500A50424F432044454249548701019F381B" + PDOL
			+ "5F2D027A689F1101019F12104343422050424F43322E302043415244BF0C099F4D020B0ADF610102";
	private static final String OK = "9000";
	private static final Map<Tag, BankCard> ON_READER = new WeakHashMap<Tag, BankCard>();

	private final Map<Integer, String> records = new HashMap<Integer, String>();
	private final Map<String, String> data = new HashMap<String, String>();
	private final LinkedList<String> logs = new LinkedList<String>();
	private int atc = 0x20;
	/** Selected: "PSE", "PPSE" or "APP"; terminal data of the transaction (null when none is open); last ARQC. */
	private String df;
	private Map<String, String> tx;
	private String arqc;

	public BankCard() {
		this("6236682920005588668");
	}

	/** pan: the card number (19 digits) in 57 and 5A; the certificates stay those of the card data (6236682920005588668). */
	public BankCard(String pan) {
		rec(0x0101, "57", pan + "D26022207511020000F", "5F20", "484F55204A494E");
		rec(0x0201, "5F24", "260228", "5A", pan + "F", "9F07", "FF00", "8E", "000000000000000002031F00",
				"9F0D", "D86004A800", "9F0E", "0010980000", "9F0F", "D86804F800", "5F28", "0156");
		rec(0x0202, "8C", CDOL1, "8D", CDOL2, "5F25", "160217", "5F30", "0220", "5F34", "01", "9F08", "0020",
				"9F49", "9F3704", "9F4A", "82");
		rec(0x0203, "8F", "04", "9F32", "03");
		rec(0x0207, "90", "64C455C64508C91499C19C25CD602181B4ABB8E91139372E020D36FE9694CCD87621755E694EBB782154985EA98DC"
				+ "14207972B7A5CF646CA10DAE6ED48A73B99BE2260B7752E351BFDD67A8DFBC95888F9B4EEB4E36EF2C156A151043B930E93776CFDCD2C"
				+ "B5E601C29A7DE9A6077CA424F612D119CC2D96332E7F140D6D35CE5473DEA5415A9C1ADA631AB4939FE78D35934C7D2DF54E210911261"
				+ "56D0BF9D27BB423690F99DD83F0EF0F2613B4BC386A3D7ADC757D54CEBFB043FA8C323616A6B6E988EE6FC697AC97CC0F0383F453B3B3"
				+ "E43CCB4B6AF831AD2EFD246FDA235AEB002B6B71E563894F01CB918D4CC095453F928ED99A67");
		rec(0x0301, "9F61", "353130313036313937373036313835393535", "9F62", "04");
		rec(0x0302, "93", "26C32750EEC42E6602C8C370C61BC1D10C72A9394C48FC5FF92F449DA00845DAC0100EA07C052A5A91CEB9C3F01A41"
				+ "BDC2F70D2D533BD1F16AEC32C6561E119488626349EC574924BB6758E96379BBDB88627B33B22EA44654F46D7591554304D9916C18877"
				+ "DD0BA1B2A37AECDC7F52FB481228B7D75F800A77B140D816E4EFD073E119607174733899D5A6DF6AD43CA8EFFC730D89B0C645912403B"
				+ "2826353A7DCD5A89CA239D7BE06FE14DB500BA57");
		rec(0x0303, "9F46", "4879B2D3B89B9E63D19C70714837712F68DF859AF645998E2068DFE062934FC1A509106EF32919147C728A31BE909"
				+ "BDEFADB10F9826850392D004B1645B629F786DCC66FF78ADF6B63491DA3CA38BBC11234D19B3AA3AF9B546485176F279718B22223C5FC"
				+ "CCD74C6DBC4014EDBAB192DAF26C5ADA0E77A076586AD30A075EBD91B179382E32C4E57C5E333D3DEA751A878FB18C0D05E920E73AED6"
				+ "9B9B780EAD9B89CD408CF398679C56011CA66DDF5", "9F47", "03", "9F48",
				"6E15B0F9DEB9F39CCB02EA7956BCE7D6C7CA6F7A5A168D51E747A4896CDB2B077C84B0B54933D9602299");
		rec(0x0304, "9F14", "00", "9F23", "00");
		data.put("9F79", "000000000598");
		data.put("9F78", "000000030000");
		data.put("9F6D", "000000000000");
		data.put("9F4F", "9A039F21039F02069F03069F1A025F2A029F4E149C019F3602");
	}

	private void rec(int sfiRec, String... tv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tv.length; i += 2) sb.append(tlv(tv[i], tv[i + 1]));
		records.put(sfiRec, tlv("70", sb.toString()));
	}

	/** The card is held to the reader: a tag with this UID (hex) and the IsoDep the host reads it through. */
	public IsoDep tap(String uid) {
		Tag tag = Tag.createMockTag(HEX.hexToBytes(uid), new int[] { 3 /* ISO_DEP */ }, new Bundle[] { new Bundle() }, 0);
		ON_READER.put(tag, this);
		df = null;
		tx = null;
		arqc = null;
		return IsoDep.get(tag);
	}

	/** Shared card/issuer MAC: 3DES CBC over the hex data padded with 80 00.., IV 0; the last block as hex. */
	public static String mac(String hex) {
		byte[] d = HEX.hexToBytes(hex + "80");
		try {
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(new byte[8]));
			byte[] e = c.doFinal(Arrays.copyOf(d, (d.length + 7) / 8 * 8));
			return HEX.bytesToHex(Arrays.copyOfRange(e, e.length - 8, e.length));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] transceive(byte[] apdu) {
		String c = HEX.bytesToHex(apdu);
		String in = apdu.length > 5 ? c.substring(10, Math.min(c.length(), 10 + 2 * (apdu[4] & 0xFF))) : "";
		int p1 = apdu[2] & 0xFF;
		String r;
		switch (c.substring(0, 4)) {
		// In this stub P1 and P2 are not read, so the data of any SELECT is taken as a DF name.
		// ISO 7816-4 keeps P1 04 for selection by name and uses P2 to choose first or next
		// occurrence and the kind of answer.
		case "00A4": r = select(in); break;
		// Here only the upper five bits of P2 (the SFI) are used, and P1 is always taken as the
		// record number. In ISO 7816-4 the low three bits of P2 say how P1 is read, with 100
		// meaning by record number.
		case "00B2": r = readRecord(p1, (apdu[3] & 0xFF) >> 3); break;
		case "80CA": r = getData(c.substring(4, 8)); break;
		case "80A8": r = gpo(in); break;
		case "80AE": r = generateAc(p1, in); break;
		case "0082": r = externalAuthenticate(in); break;
		case "04DA": r = putData(c.substring(0, 10), in); break;
		default: r = "6D00";
		}
		return HEX.hexToBytes(r);
	}

	private String select(String name) {
		String fci;
		if (name.equals(HEX.bytesToHex("1PAY.SYS.DDF01".getBytes()))) {
			df = "PSE";
			fci = tlv("84", name) + tlv("A5", "8801015F2D027A68");
		} else if (name.equals(HEX.bytesToHex("2PAY.SYS.DDF01".getBytes()))) {
			df = "PPSE";
			fci = tlv("84", name) + tlv("A5", tlv("BF0C", tlv("61", DIR)));
		} else if (name.length() >= 10 && AID.startsWith(name)) {
			df = "APP";
			fci = FCI;
		} else {
			return "6A82";
		}
		tx = null;
		arqc = null;
		return tlv("6F", fci) + OK;
	}

	private String readRecord(int rec, int sfi) {
		String r = null;
		if ("PSE".equals(df) && sfi == 1 && rec == 1) r = tlv("70", tlv("61", DIR));
		else if ("APP".equals(df) && sfi == 11) r = rec >= 1 && rec <= logs.size() ? logs.get(rec - 1) : null;
		else if ("APP".equals(df)) r = records.get(sfi << 8 | rec);
		return r == null ? "6A83" : r + OK;
	}

	private String getData(String tag) {
		String v = "9F36".equals(tag) ? atc() : data.get(tag);
		return "APP".equals(df) && v != null ? tlv(tag, v) + OK : "6A88";
	}

	private String gpo(String in) {
		if (!"APP".equals(df) || tx != null) return "6985";
		tx = in.startsWith("83") ? dol(PDOL, in.substring(4)) : null;
		if (tx == null) return "6700";
		atc++;
		String ttq = tx.get("9F66");
		if ((Integer.parseInt(ttq.substring(0, 2), 16) & 0x40) != 0) return tlv("80", AIP + AFL) + OK;
		long amount = Long.parseLong(tx.get("9F02"));
		String cid = (Integer.parseInt(ttq.substring(2, 4), 16) & 0x80) != 0 || amount > balance() ? "80" : "40";
		if ("40".equals(cid)) purchase(amount);
		String r = tlv("82", AIP) + tlv("94", AFL) + tlv("9F36", atc()) + tlv("9F27", cid)
				+ tlv("9F26", mac(in.substring(4) + AIP + atc())) + tlv("9F10", iad(cid));
		tx = null;
		return tlv("77", r) + OK;
	}

	private String generateAc(int p1, String in) {
		if (tx == null) return "6985";
		boolean second = arqc != null;
		Map<String, String> d = dol(second ? CDOL2 : CDOL1, in);
		if (d == null) return "6700";
		tx.putAll(d);
		String cid;
		if (second) {
			cid = "3030".equals(d.get("8A")) ? "40" : "00";
		} else if ((p1 & 0xC0) == 0x40 && Long.parseLong(d.get("9F02")) <= balance()) {
			cid = "40";
			purchase(Long.parseLong(d.get("9F02")));
		} else {
			cid = (p1 & 0xC0) == 0 ? "00" : "80";
		}
		String ac = mac(in + AIP + atc());
		if ("80".equals(cid)) arqc = ac;
		else tx = null;
		return tlv("80", cid + atc() + ac + iad(cid)) + OK;
	}

	private String externalAuthenticate(String in) {
		if (arqc == null || tx == null || in.length() != 20) return "6985";
		// In this stub the ARPC is the CBC MAC of ARQC and ARC. EMV ARPC method 1 instead
		// enciphers, under the session key, the ARQC XORed with the ARC padded with zero bytes.
		return mac(arqc + in.substring(16)).equals(in.substring(0, 16)) ? OK : "6300";
	}

	private String putData(String header, String in) {
		if (in.length() <= 8) return "6700";
		String tag = header.substring(4, 8), v = in.substring(0, in.length() - 8);
		if (arqc == null || !data.containsKey(tag) || "9F4F".equals(tag)) return "6985";
		if (!mac(header + atc() + arqc + v).startsWith(in.substring(v.length()))) return "6988";
		data.put(tag, v);
		return OK;
	}

	/** Offline EC purchase: the amount comes off 9F79 and the transaction goes first in the log (format 9F4F). */
	private void purchase(long amount) {
		data.put("9F79", String.format("%012d", balance() - amount));
		tx.put("9F36", atc());
		StringBuilder sb = new StringBuilder();
		for (String[] it : items(data.get("9F4F"))) {
			String v = tx.get(it[0]);
			sb.append(v != null ? v : String.format("%0" + it[1] + "d", 0));
		}
		logs.addFirst(sb.toString());
	}

	private long balance() {
		return Long.parseLong(data.get("9F79"));
	}

	private String atc() {
		return String.format("%04X", atc);
	}

	/** Issuer application data: length 07, key index 01, cryptogram version 01, CVR 03 + CID + 0000, 01. */
	private static String iad(String cid) {
		return "07010103" + cid + "000001";
	}

	/** DOL entries as {tag, value length in hex digits}. */
	private static List<String[]> items(String dol) {
		List<String[]> l = new ArrayList<String[]>();
		for (int p = 0; p < dol.length();) {
			int n = (Integer.parseInt(dol.substring(p, p + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			l.add(new String[] { dol.substring(p, p + n), "" + 2 * Integer.parseInt(dol.substring(p + n, p + n + 2), 16) });
			p += n + 2;
		}
		return l;
	}

	/** Splits DOL data by the DOL; null when its length does not fit. */
	private static Map<String, String> dol(String dol, String in) {
		Map<String, String> m = new HashMap<String, String>();
		int q = 0;
		for (String[] it : items(dol)) {
			int n = Integer.parseInt(it[1]);
			if (q + n > in.length()) return null;
			m.put(it[0], in.substring(q, q += n));
		}
		return q == in.length() ? m : null;
	}

	private static String tlv(String tag, String v) {
		int n = v.length() / 2;
		return tag + (n > 0xFF ? String.format("82%04X", n) : n > 0x7F ? String.format("81%02X", n) : String.format("%02X", n)) + v;
	}

	/** IsoDep of a card from {@link #tap}: transceive goes to the card once connect() was called, as on a device. */
	@Implements(IsoDep.class)
	public static class ShadowCardIsoDep extends ShadowIsoDep {
		@RealObject
		private IsoDep isoDep;

		@Override
		@Implementation
		protected byte[] transceive(byte[] apdu) throws IOException {
			if (!isConnected()) throw new IllegalStateException("Call connect() first!");
			return ON_READER.get(isoDep.getTag()).transceive(apdu);
		}
	}
}
