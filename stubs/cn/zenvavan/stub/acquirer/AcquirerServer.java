// Stand-in for the acquirer host (收单主机) of the HuaShi, YiTong and TongLian channels: an ISO 8583 server on 127.0.0.1 with its terminals, keys, cards and transactions.
package cn.zenvavan.stub.acquirer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.PayInputStream;
import cn.zenvavan.pay.PayOutputStream;
import cn.zenvavan.pay.UnionPay.test_ch.HuaShi_test;
import cn.zenvavan.pay.UnionPay.test_ch.YinLian_test;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pay.iso8583.Body;
import cn.zenvavan.pay.iso8583.Field;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

/**
 * Frames as Util.doNet (2-byte big-endian length). One server serves the terminals of one channel (format, header,
 * MAC, keys as its channel class). Main key download (by authorization code; YiTong: by management card id, terminal
 * and merchant) delivers the terminal's main key under the transfer key as HuaShiJni.setKey reads it (YiTong: under
 * the management card's key, as YiTongManagerCard.decodeTMK reads it); sign-in issues fresh work keys in field 62
 * (encrypted under the main key: HuaShi PIK and MAK with check values, YiTong PIK, MAK and ADK with 3-byte check
 * values, TongLian PIK, MAK and ADK); MACed requests are checked and answered with a MAC; YiTong track 2 is restored
 * with the ADK; PIN blocks are checked against the card table; balances follow purchase, void, refund,
 * reversal, pre-auth completion and scan payments the customer paid (payScanned). Codes: 00, 03 unknown terminal,
 * 09 order waiting, 12, 14 unknown card, 25 unknown original, 51 insufficient funds, 55 wrong PIN, A0 MAC error.
 * Run (HuaShi, terminal and card of TestPay.testHuaShi): java cn.zenvavan.stub.acquirer.AcquirerServer &lt;port&gt; &lt;main key hex&gt;
 */
public class AcquirerServer {
	// ---- channel-specific part: message format, header, MAC, main key transport, work keys ----
	private static final byte[] TRANSFER_KEY = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private static final byte[] MASK = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 2, 3, 4, 5, 6, 7 };
	/** HuaShi, YiTong or TongLian */
	private final String channel;
	private final Field[] fields;
	/** TPDU (5 bytes) + header (6 bytes, TongLian 7) before the MTI; MAC length (TongLian 16 hex characters) */
	private final int headLen, macLen;
	/** YiTong management cards: card id -> card key */
	private final HashMap<String, byte[]> cardKeys = new HashMap<String, byte[]>();

	/** The MAC as it stands at the end of msg */
	private byte[] mac(byte[] msg, byte[] mak) throws PayException {
		byte[] d = Arrays.copyOfRange(msg, headLen, msg.length - macLen);
		if ("TongLian".equals(channel)) {
			return Util.string2bytes(HEX.bytesToHex(Util.tongLianMac(d, mak)));
		}
		return "YiTong".equals(channel) ? Util.yiTongMac(d, mak) : Util.yinlianMac(d, mak);
	}

	private String readMti(PayInputStream in) throws PayException {
		in.mark(0);
		String mti = fields[0].compressed ? in.readBCD_c(4) : Util.bytes2string(in.readBytes(4));
		in.reset();
		return mti;
	}

	/** Field 62 of the main key download: the main key under the transfer key or the management card's key, and its check value */
	private byte[] deliverTmk(Terminal k) throws Exception {
		if ("YiTong".equals(channel)) {
			return join(DES.autoEncrypt(cardKeys.get(k.authCode), k.tmk), check(k.tmk));
		}
		return join(Util.xor(DES.autoEncrypt(TRANSFER_KEY, k.tmk), MASK), check(k.tmk));
	}

	/** Field 62 of the sign-in: fresh work keys under the main key */
	private byte[] workKeys(Terminal t) throws Exception {
		t.pik = key(16);
		if ("HuaShi".equals(channel)) {
			t.mak = key(8);
			return join(DES.autoEncrypt(t.tmk, t.pik), check(t.pik), DES.autoEncrypt(t.tmk, t.mak), new byte[8], check(t.mak));
		}
		t.mak = key(16);
		t.adk = key(16);
		if ("TongLian".equals(channel)) {
			return join(DES.autoEncrypt(t.tmk, t.pik), DES.autoEncrypt(t.tmk, t.mak), DES.autoEncrypt(t.tmk, t.adk));
		}
		return join(DES.autoEncrypt(t.tmk, t.pik), Arrays.copyOf(check(t.pik), 3), DES.autoEncrypt(t.tmk, t.mak),
				Arrays.copyOf(check(t.mak), 3), DES.autoEncrypt(t.tmk, t.adk), Arrays.copyOf(check(t.adk), 3));
	}

	/** Track 2; YiTong: the 16 digits before the last 1-2 come under the ADK (YiTongPos.encrypt) */
	private String track2(String s, Terminal t) throws Exception {
		if (s == null || !"YiTong".equals(channel)) {
			return s;
		}
		int e = s.length() - ((s.length() & 1) == 1 ? 1 : 2);
		return s.substring(0, e - 16) + HEX.bytesToHex(DES.autoDecrypt(t.adk, HEX.hexToBytes(s.substring(e - 16, e)))) + s.substring(e);
	}
	// ----

	/** The channels' field tables, read through subclasses */
	private static class HuaShiFormat extends HuaShi_test {
		static final Field[] FIELDS = fitems;

		private HuaShiFormat() {
			super(null);
		}
	}

	private static class YinLianFormat extends YinLian_test {
		static final Field[] FIELDS = fitems;

		private YinLianFormat() {
			super(null);
		}
	}

	private static class Terminal {
		String no, merchant, authCode;
		byte[] tmk, pik, mak, adk;
	}

	private static class Account {
		String pin;
		long balance;
	}

	/** A recorded transaction; state A accepted, W waiting for payment, C cancelled (voided, reversed, completed) */
	private static class Txn {
		String op, pan, rrn;
		long amount, refunded;
		boolean debit;
		char state;
	}

	private final ServerSocket server;
	private final SecureRandom random = new SecureRandom();
	private final HashMap<String, Terminal> terminals = new HashMap<String, Terminal>();
	private final HashMap<String, Account> accounts = new HashMap<String, Account>();
	/** by terminal + batch + trace, by reference number, by authorization code */
	private final HashMap<String, Txn> byTrace = new HashMap<String, Txn>(), byRrn = new HashMap<String, Txn>(),
			byAuth = new HashMap<String, Txn>();
	private int seq;
	private int drop;

	/** Listens on 127.0.0.1:port (0: ephemeral) for HuaShi terminals */
	public AcquirerServer(int port) throws IOException {
		this(port, "HuaShi");
	}

	/** Listens on 127.0.0.1:port (0: ephemeral) for terminals of the channel HuaShi, YiTong or TongLian */
	public AcquirerServer(int port, String channel) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.channel = channel;
		boolean c = !"TongLian".equals(channel);
		fields = c ? HuaShiFormat.FIELDS : YinLianFormat.FIELDS;
		headLen = c ? 11 : 12;
		macLen = c ? 8 : 16;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized AcquirerServer terminal(String no, String merchant, String authCode, String mainKey) {
		Terminal t = new Terminal();
		t.no = no;
		t.merchant = merchant;
		t.authCode = authCode;
		t.tmk = HEX.hexToBytes(mainKey);
		terminals.put(no, t);
		return this;
	}

	/** YiTong: a management card with its id and key (hex); terminal(..., cardId, ...) lets it download that main key */
	public synchronized AcquirerServer managerCard(String cardId, String key) {
		cardKeys.put(cardId, HEX.hexToBytes(key));
		return this;
	}

	/** A card (PAN) or a payment code (pin null) with its balance in fen */
	public synchronized AcquirerServer card(String pan, String pin, long balance) {
		Account a = new Account();
		a.pin = pin;
		a.balance = balance;
		accounts.put(pan, a);
		return this;
	}

	/** The customer scans the QR code of a waiting order and pays it from a card: 00, 25 no waiting order, 14, 51 */
	public synchronized String payScanned(String qr, String pan) {
		Txn o = byRrn.get(qr.substring(qr.lastIndexOf('/') + 1));
		Account ac = accounts.get(pan);
		if (o == null || o.state != 'W') {
			return "25";
		}
		if (ac == null) {
			return "14";
		}
		if (ac.balance < o.amount) {
			return "51";
		}
		ac.balance -= o.amount;
		o.pan = pan;
		o.debit = true;
		o.state = 'A';
		return "00";
	}

	public synchronized long balance(String pan) {
		return accounts.get(pan).balance;
	}

	/** The next n requests are processed but get no reply (a reply lost on the way) */
	public synchronized void dropReplies(int n) {
		drop = n;
	}

	public AcquirerServer start() {
		Thread th = new Thread(this::serve, "AcquirerServer");
		th.setDaemon(true);
		th.start();
		return this;
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] req = new byte[in.readUnsignedShort()];
				in.readFully(req);
				byte[] rep = handle(req);
				synchronized (this) {
					if (drop > 0) {
						drop--;
						continue;
					}
				}
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeShort(rep.length);
				out.write(rep);
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized byte[] handle(byte[] req) throws Exception {
		PayInputStream in = new PayInputStream(req);
		String tpdu = in.readBCD_c(10);
		String head = in.readBCD_c(headLen * 2 - 10);
		String mti = readMti(in);
		Body q = new Body(fields);
		q.read(in);
		Body a = new Body(fields);
		a.setType(Util.to(Integer.parseInt(mti) + 10, 4));
		for (int i : new int[] { 2, 3, 4, 11, 14, 25, 41, 42, 49, 60 }) {
			a.setField(i, q.get(i));
		}
		a.setField(12, Util.getTime());
		a.setField(13, Util.getDate());
		Terminal t = terminals.get(q.get(41));
		boolean macOk = q.get(64) != null && t != null && t.mak != null
				&& Arrays.equals(mac(req, t.mak), Arrays.copyOfRange(req, req.length - macLen, req.length));
		String code = q.get(64) != null && !macOk ? "A0" : process(mti, q, a, t);
		a.setField(39, code);
		if (macOk) {
			a.setField(64, "0000000000000000");
		}
		PayOutputStream out = new PayOutputStream();
		out.writeBCD_c(tpdu.substring(0, 2) + tpdu.substring(6) + tpdu.substring(2, 6));
		out.writeBCD_c(head);
		a.toByteArray(out);
		if (macOk) {
			out.set(out.size() - macLen, mac(out.toByteArray(), t.mak));
		}
		return out.toByteArray();
	}

	private String process(String mti, Body q, Body a, Terminal t) throws Exception {
		if ("0800".equals(mti) && q.get(60).startsWith("99")) { // main key download
			for (Terminal k : terminals.values()) {
				if (k.authCode.equals(q.get(20)) && (!"YiTong".equals(channel) || k.no.equals(q.get(41)) && k.merchant.equals(q.get(42)))) {
					a.setField(41, k.no);
					a.setField(42, k.merchant);
					a.setField(62, Util.bytes2string(deliverTmk(k)));
					return "00";
				}
			}
			return "03";
		}
		if (t == null || !t.merchant.equals(q.get(42))) {
			return "03";
		}
		if ("0800".equals(mti)) { // sign-in
			a.setField(62, Util.bytes2string(workKeys(t)));
			return "00";
		}
		if ("0820".equals(mti)) { // sign-out
			t.pik = t.mak = null;
			return "00";
		}
		String batch = q.get(60).substring(2, 8);
		if ("0400".equals(mti)) { // reversal of the request with this trace number
			return cancel(byTrace.get(t.no + batch + q.get(11)), null);
		}
		String op = mti + q.get(3) + q.get(25);
		long amount = q.get(4) != null ? Long.parseLong(q.get(4)) : 0;
		Txn o = byRrn.get(q.get(37));
		if ("020030000000".equals(op)) { // result query
			return o == null || o.amount != amount ? "25" : o.state == 'W' ? "09" : "00";
		}
		if ("022020000000".equals(op)) { // refund
			if (o == null || !o.debit || o.state != 'A' || o.refunded + amount > o.amount) {
				return "25";
			}
			o.refunded += amount;
			accounts.get(o.pan).balance += amount;
			return "00";
		}
		if (q.get(47) != null) { // scan payment: the customer scans the QR code of the order
			o = record(t, q, a, op, null, amount, 'W');
			a.setField(62, "qr://acquirer/" + o.rrn);
			return "00";
		}
		String pan = q.get(62) != null ? q.get(62) : q.get(2) != null ? q.get(2) : q.get(35) != null ? track2(q.get(35), t).split("D")[0] : null;
		Account ac = accounts.get(pan);
		if (ac == null) {
			return "14";
		}
		if (q.get(52) != null && !ac.pin.equals(pin(q.get(52), pan, t.pik))) {
			return "55";
		}
		if (q.get(62) == null) {
			a.setField(2, pan);
			a.setField(44, "00000000001" + "00000000002");
		}
		switch (op) {
		case "020031000000": // balance
			a.setField(54, "1002156C" + Util.to(ac.balance, 12));
			return "00";
		case "020000000000": // purchase (card or payment code)
		case "020000000006": // pre-auth completion
			Txn auth = byAuth.get(q.get(38));
			if (op.endsWith("06") && (auth == null || !auth.pan.equals(pan) || auth.state != 'A')) {
				return "25";
			}
			if (ac.balance < amount) {
				return "51";
			}
			ac.balance -= amount;
			record(t, q, a, op, pan, amount, 'A').debit = true;
			if (auth != null) {
				auth.state = 'C';
			}
			return "00";
		case "010003000006": // pre-auth
			if (ac.balance < amount) {
				return "51";
			}
			o = record(t, q, a, op, pan, amount, 'A');
			a.setField(38, Util.to(seq, 6));
			byAuth.put(Util.to(seq, 6), o);
			return "00";
		case "020020000000": // void of a purchase
			return cancel(byTrace.get(t.no + q.get(61)), "020000000000");
		case "010020000006": // pre-auth revocation
			return cancel(byAuth.get(q.get(38)), "010003000006");
		case "020020000006": // pre-auth completion revocation
			return cancel(o, "020000000006");
		}
		return "12";
	}

	/** Cancels a transaction: of kind op and accepted, or for a reversal (op null) any state, then 00 again; credits back what it debited */
	private String cancel(Txn o, String op) {
		if (o == null || op != null && (!op.equals(o.op) || o.state != 'A')) {
			return "25";
		}
		if (o.state == 'A' && o.debit) {
			accounts.get(o.pan).balance += o.amount - o.refunded;
		}
		o.state = 'C';
		return "00";
	}

	private Txn record(Terminal t, Body q, Body a, String op, String pan, long amount, char state) {
		Txn o = new Txn();
		o.op = op;
		o.pan = pan;
		o.amount = amount;
		o.state = state;
		o.rrn = Util.to((long) ++seq, 12);
		a.setField(37, o.rrn);
		byTrace.put(t.no + q.get(60).substring(2, 8) + q.get(11), o);
		byRrn.put(o.rrn, o);
		return o;
	}

	/** The PIN in a PIN block (Util.pin2pan encrypted with the PIK) */
	private static String pin(String block, String pan, byte[] pik) throws Exception {
		byte[] pb = Util.xor(DES.autoDecrypt(pik, HEX.hexToBytes(block)), Util.toBCD("0000" + pan.substring(pan.length() - 13, pan.length() - 1)));
		String s = HEX.bytesToHex(pb);
		return s.substring(2, 2 + Math.min(14, Integer.parseInt(s.substring(0, 2), 16)));
	}

	/** Check value: the first 4 bytes of 8 zero bytes encrypted with the key */
	private static byte[] check(byte[] key) throws Exception {
		return Arrays.copyOf(DES.autoEncrypt(key, new byte[8]), 4);
	}

	private byte[] key(int n) {
		byte[] k = new byte[n];
		random.nextBytes(k);
		return k;
	}

	private static byte[] join(byte[]... parts) {
		byte[] rs = new byte[0];
		for (byte[] p : parts) {
			int n = rs.length;
			rs = Arrays.copyOf(rs, n + p.length);
			System.arraycopy(p, 0, rs, n, p.length);
		}
		return rs;
	}

	public static void main(String[] args) throws Exception {
		AcquirerServer s = new AcquirerServer(Integer.parseInt(args[0]));
		s.terminal("77777770", "555555555555555", "000000", args[1]).card("6227594325183289", "123456", 100000).start();
		System.out.println("AcquirerServer on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
