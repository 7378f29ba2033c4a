/*
 * Covers the TLV helpers for EMV card data. anaTag parses BER-TLV into a map or an ordered list,
 * and findByTag fetches a single tag. decodeDOL and makePol build a data answer from a DOL, and
 * pack builds TLV from a map. decodeBF0C, makeLinkPinOK and haveAllTag pick values out of card
 * templates.
 */
package cn.zenvavan.pay.nfc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import cn.zenvavan.util.data.HEX;

public class TLVTest {
	// AID FCI of the card dumped in DA.main (its 6F value)
	static final String FCI = "6F61" + "8408A000000333010101A555500A50424F432044454249548701019F381B9F66049F02069F03069F1A0295055F2A029A039C019F3704DF60015F2D027A689F1101019F12104343422050424F43322E302043415244BF0C099F4D020B0ADF610102";
	static final String PDOL = "9F66049F02069F03069F1A0295055F2A029A039C019F3704DF6001";

	@Test
	public void fciIsParsedWithNestedTemplates() {
		HashMap<String, String> map = new HashMap<String, String>();
		TLV.anaTag(HEX.hexToBytes(FCI), map);
		// Constructed templates are stored with their full value and are also opened. So 6F, and
		// the tags inside it down to 9F4D within BF0C, all land in one map, twelve entries in
		// total.
		assertEquals(FCI.substring(4), map.get("6F"));
		assertEquals("A000000333010101", map.get("84"));
		assertEquals("50424F43204445424954", map.get("50"));
		assertEquals(PDOL, map.get("9F38"));
		assertEquals("9F4D020B0ADF610102", map.get("BF0C"));
		assertEquals("0B0A", map.get("9F4D"));
		assertEquals("02", map.get("DF61"));
		assertEquals(12, map.size());
		assertEquals(PDOL, HEX.bytesToHex(TLV.findByTag(HEX.hexToBytes(FCI), 0x9F38)));
		// A tag that is absent gives null, not an empty array.
		assertNull(TLV.findByTag(HEX.hexToBytes(FCI), 0x9F4B));
	}

	@Test
	public void dolIsFilledToExactLengths() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("9F37", "4B704637");
		// Each DOL entry is a tag and a byte length. The value is looked up in the map by the
		// tag's hex.
		assertEquals("4B704637", TLV.makePol(TLV.decodeDOL(HEX.hexToBytes("9F3704")), map));
		map.put("9F02", "100");      // short: left-padded
		map.put("9A", "26121599");   // long: cut to 3 bytes
		// missing 9F66 is zero-filled
		String pol = TLV.makePol(TLV.decodeDOL(HEX.hexToBytes("9F6604" + "9F0206" + "9A03")), map);
		// The three lengths 4 + 6 + 3 give 13 bytes, so the result has 26 hex digits.
		assertEquals("00000000" + "000000000100" + "261215", pol);
		// no PDOL (one 00 byte, empty or null DOL) gives nothing, so GPO is 80A8000002 8300
		assertEquals("", TLV.makePol(TLV.decodeDOL(new byte[1]), map));
		assertEquals("", TLV.makePol(TLV.decodeDOL(new byte[0]), map));
		assertEquals(0, TLV.decodeDOL(null).length);
	}

	@Test
	public void packRoundTripsWithLongLengthsAndPrivateTags() {
		HashMap<String, String> map = new HashMap<String, String>();
		char[] c200 = new char[400], c300 = new char[600];
		Arrays.fill(c200, 'A');
		Arrays.fill(c300, '5');
		map.put("9F46", new String(c200));
		map.put("90", new String(c300));
		map.put("9F1F", "");
		map.put("EFA1", "01");
		map.put("5F24", "260228");
		// The tag list sets the output order. 9F41 has no value in the map and is left out, and
		// the trailing comma adds nothing.
		String s = TLV.pack(map, "5F24,9F46,9F41,90,9F1F,EFA1,");
		// 200 bytes need the length form 81 C8 and 300 bytes need 82 012C, because lengths above
		// 127 do not fit in a single byte.
		assertTrue(s.startsWith("5F2403260228" + "9F4681C8AAAA"));
		assertTrue(s.contains("9082012C5555"));
		HashMap<String, String> back = new HashMap<String, String>();
		TLV.anaTag(HEX.hexToBytes(s), back);
		// Unpacking returns exactly the same map, including the empty 9F1F value and the two-byte
		// private tag EFA1.
		assertEquals(map, back);

		// the list form keeps order and repeated tags (issuer script with two 86 commands)
		ArrayList<String> list = new ArrayList<String>();
		TLV.anaTag(HEX.hexToBytes("9F180400000001860484DA000086038418FF"), list);
		// The list alternates tag and value and keeps both 86 entries, which a map would merge.
		assertEquals(Arrays.asList("9F18", "00000001", "86", "84DA0000", "86", "8418FF"), list);
	}

	@Test
	public void bf0cChoosesAidByPriorityAndCvmAndTagChecks() {
		HashMap<String, String> map = new HashMap<String, String>();
		// A null template leaves the map without 4F.
		TLV.decodeBF0C(null, map);
		assertNull(map.get("4F"));
		// There are two 61 entries with 87 priorities 02 and 01. The entry with 01 is chosen even
		// though it comes second.
		TLV.decodeBF0C(HEX.hexToBytes("610D4F08A000000333010102870102" + "610D4F08A000000333010101870101"), map);
		assertEquals("A000000333010101", map.get("4F"));
		// 9F34: the card's online PIN rule (42 03) and result 00
		assertEquals("420300", TLV.makeLinkPinOK("00000000000000001E0342031F00"));
		assertTrue(TLV.haveAllTag(map, "4F"));
		// Every tag in the comma list has to be present. 9F26 is not, so the check fails.
		assertFalse(TLV.haveAllTag(map, "4F,9F26"));
	}
}
