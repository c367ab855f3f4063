/*
 * Stand-in for the SSL VPN gateway, a server this project cannot have. It listens on a loopback
 * port chosen at start and answers the SDK's framed JSON messages from the accounts, auth servers,
 * user data, NC config and apps of gateway.json (settings() may be changed by a run; portal_refused
 * makes it refuse the portal). After nc_authorize the link carries packet frames, and an ICMP echo
 * request gets its reply. A token server's (sub_type 16) second step takes the 360ID stand-in's
 * token of the ticket's user. It speaks no SSL: the native engine stand-in relays plain bytes to it.
 */
package com.garvira.stubs.gateway;

import com.garvira.stubs.secid.SecIDStandIn;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs a loopback server on a free port and gives each accepted connection its own daemon thread,
 * which reads frames made of a 4-byte tag, a 4-byte length equal to the payload size plus 4, a
 * 4-byte word that is skipped, and then the payload. A message frame carries JSON whose msgid
 * selects a branch of handle; a GatewayError thrown there becomes errcode and errmsg, and the data
 * object is sent with whatever was put into it before the error. The handle method and the public
 * query methods share the instance lock, so all connections see the same tickets, codes and bound
 * users. A login creates a ticket keyed by 16 random bytes in Base64; for sub_types 9, 14 and 16
 * the ticket stays PENDING until a later step brings the matching code or token. The userdata,
 * hostbind, logout, app and nc_authorize messages need an ACTIVE ticket and otherwise answer
 * ERR_OFFLINE. A packet frame gets an echo reply, or nothing at all.
 */
public class GatewayStandIn {
	public static final int TAG_MESSAGE = 0x01000001;
	public static final int TAG_PACKET = 0x0100000A;
	public static final int ERR_NO_USER = 0x02000001;
	public static final int ERR_PASSWORD = 0x02000002;
	public static final int ERR_CODE = 0x02000003;
	public static final int ERR_REQUEST = 0x02000400;
	public static final int ERR_OFFLINE = 0x02000404;

	public enum TicketState { PENDING, ACTIVE, ENDED }

	private static class Ticket {
		JSONObject account;
		int type;
		TicketState state;
		String code;
	}

	private final JSONObject settings;
	private final ServerSocket server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Set<String> bound = new HashSet<String>();

	public static GatewayStandIn start() throws Exception {
		try (InputStream ins = GatewayStandIn.class.getResourceAsStream("gateway.json")) {
			return new GatewayStandIn(new JSONObject(new String(ins.readAllBytes(), StandardCharsets.UTF_8)));
		}
	}

	private GatewayStandIn(JSONObject settings) throws Exception {
		this.settings = settings;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					daemon(() -> serve(s));
				} catch (Exception ex) {
					return;
				}
			}
		});
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The settings in use; a run may change them. */
	public JSONObject settings() {
		return settings;
	}

	/** The last one-time code sent to a phone number or email address. */
	public synchronized String lastCode(String target) {
		return codes.get(target);
	}

	public synchronized TicketState ticketState(String ticket) {
		Ticket t = tickets.get(ticket);
		return t == null ? null : t.state;
	}

	/** Ends every ticket of the user, as when the gateway takes the user offline. */
	public synchronized void takeOffline(String username) {
		for (Ticket t : tickets.values()) {
			if (t.account.optString("username").equals(username)) {
				t.state = TicketState.ENDED;
			}
		}
	}

	public void stop() {
		try {
			server.close();
		} catch (Exception ex) {
			// closed
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream ins = new DataInputStream(socket.getInputStream());
			DataOutputStream outs = new DataOutputStream(socket.getOutputStream());
			while (true) {
				int tag = ins.readInt();
				byte[] payload = new byte[ins.readInt() - 4];
				ins.readInt();
				ins.readFully(payload);
				if (tag == TAG_MESSAGE) {
					JSONObject req = new JSONObject(new String(payload, StandardCharsets.UTF_8));
					JSONObject rsp = new JSONObject();
					rsp.put("msgid", req.optString("msgid"));
					rsp.put("errcode", 0);
					rsp.put("errmsg", "");
					JSONObject data = new JSONObject();
					try {
						handle(req.optString("msgid"), req.optJSONObject("data"), data);
					} catch (GatewayError err) {
						rsp.put("errcode", err.code);
						rsp.put("errmsg", err.getMessage());
					}
					rsp.put("data", data);
					write(outs, TAG_MESSAGE, rsp.toString().getBytes(StandardCharsets.UTF_8));
				} else if (tag == TAG_PACKET) {
					byte[] reply = echoReply(payload);
					if (reply != null) {
						write(outs, TAG_PACKET, reply);
					}
				}
			}
		} catch (Exception ex) {
			// the client closed the link
		}
	}

	private static void write(DataOutputStream outs, int tag, byte[] payload) throws Exception {
		synchronized (outs) {
			outs.writeInt(tag);
			outs.writeInt(payload.length + 4);
			outs.writeInt(0);
			outs.write(payload);
			outs.flush();
		}
	}

	private static class GatewayError extends Exception {
		final int code;

		GatewayError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private synchronized void handle(String msgid, JSONObject req, JSONObject rsp) throws Exception {
		switch (msgid) {
			case "portal":
				if (settings.optBoolean("portal_refused")) {
					throw new GatewayError(ERR_REQUEST, "不支持的请求");
				}
				rsp.put("carrier_types", settings.optInt("carrier_types"));
				rsp.put("auth_list", settings.getJSONArray("auth_servers"));
				break;
			case "login":
				login(req, rsp);
				break;
			case "sac_code_send":
				Ticket pending = ticket(req, TicketState.PENDING);
				pending.code = String.format("%06d", random.nextInt(1000000));
				codes.put(req.optString("code_target"), pending.code);
				break;
			case "userdata":
				Ticket t = ticket(req, TicketState.ACTIVE);
				if (t.account.optBoolean("host_bind") && !bound.contains(t.account.optString("username"))) {
					rsp.put("needs_bind", 1);
				} else {
					copy(settings.getJSONObject("userdata"), rsp);
				}
				break;
			case "hostbind":
				bound.add(ticket(req, TicketState.ACTIVE).account.optString("username"));
				break;
			case "login_renew":
				JSONObject login = new JSONObject(req.optString("login_json"));
				Ticket known = tickets.get(login.optString("ticket"));
				if (known == null || !account(login.optString("username"), login.optString("password")).equals(known.account)) {
					throw new GatewayError(ERR_OFFLINE, "会话不存在");
				}
				known.state = TicketState.ACTIVE;
				break;
			case "logout":
				ticket(req, TicketState.ACTIVE).state = TicketState.ENDED;
				break;
			case "app_list":
				ticket(req, TicketState.ACTIVE);
				JSONArray apps = new JSONArray();
				JSONArray all = settings.getJSONArray("apps");
				for (int i = 0; i < all.length(); i++) {
					if (all.getJSONObject(i).optString("pkgname").equals(req.optString("pkgname"))) {
						apps.put(all.getJSONObject(i));
					}
				}
				rsp.put("apps", apps);
				break;
			case "app_fetch":
				ticket(req, TicketState.ACTIVE);
				byte[] content = null;
				JSONArray listed = settings.getJSONArray("apps");
				for (int i = 0; i < listed.length(); i++) {
					JSONObject app = listed.getJSONObject(i);
					if (app.optString("pkgname").equals(req.optString("pkgname")) && app.optLong("mtime") == req.optLong("mtime")) {
						content = Base64.getDecoder().decode(app.optString("content"));
					}
				}
				if (content == null) {
					throw new GatewayError(ERR_REQUEST, "应用不存在");
				}
				int offset = Math.min(req.optInt("offset"), content.length);
				int length = Math.min(req.optInt("length"), content.length - offset);
				rsp.put("size", content.length);
				rsp.put("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(content, offset, offset + length)));
				break;
			case "nc_authorize":
				Ticket nc = ticket(req, TicketState.ACTIVE);
				if (!nc.account.optString("username").equals(req.optString("username"))) {
					throw new GatewayError(ERR_REQUEST, "用户不匹配");
				}
				copy(settings.getJSONObject("nc"), rsp);
				break;
			default:
				throw new GatewayError(ERR_REQUEST, "不支持的请求");
		}
	}

	private static void copy(JSONObject from, JSONObject to) throws Exception {
		for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
			String key = it.next();
			to.put(key, from.get(key));
		}
	}

	private void login(JSONObject req, JSONObject rsp) throws Exception {
		JSONObject server = null;
		JSONArray servers = settings.getJSONArray("auth_servers");
		for (int i = 0; i < servers.length(); i++) {
			if (servers.getJSONObject(i).optString("name").equals(req.optString("auth_server"))) {
				server = servers.getJSONObject(i);
			}
		}
		if (server == null) {
			server = servers.getJSONObject(0);
		}
		Ticket t;
		if (req.optInt("step") > 0) {
			t = ticket(req, TicketState.PENDING);
			if (t.type == 16 ? !tokenValid(t, req) : t.code == null || !t.code.equals(req.optString("auth_vcode"))) {
				throw new GatewayError(ERR_CODE, "验证码错误");
			}
			t.code = null;
			t.state = TicketState.ACTIVE;
			rsp.put("ticket", req.optString("ticket"));
		} else {
			t = new Ticket();
			t.account = account(req.optString("username"), req.optString("password"));
			int type = server.optInt("sub_type");
			t.type = type;
			t.state = (type == 9 || type == 14 || type == 16) ? TicketState.PENDING : TicketState.ACTIVE;
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			String ticket = Base64.getEncoder().encodeToString(bytes);
			tickets.put(ticket, t);
			rsp.put("ticket", ticket);
			if (t.state == TicketState.PENDING && type != 16) {
				rsp.put("vcode_target", t.account.optString(type == 9 ? "phone" : "email"));
			}
		}
		rsp.put("uid", t.state == TicketState.ACTIVE ? t.account.optInt("uid") : 0);
	}

	/** A 360ID token of the ticket's user, from this period or the one before it. */
	private static boolean tokenValid(Ticket t, JSONObject req) {
		String user = t.account.optString("username");
		long period = System.currentTimeMillis() / 1000 / SecIDStandIn.TOKEN_PERIOD;
		String token = req.optString("auth_vcode");
		return user.equals(req.optString("username"))
				&& (token.equals(SecIDStandIn.token(user, period)) || token.equals(SecIDStandIn.token(user, period - 1)));
	}

	private JSONObject account(String username, String password) throws GatewayError {
		JSONArray accounts = settings.optJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.optJSONObject(i);
			if (a.optString("username").equals(username)) {
				if (!a.optString("password").equals(password)) {
					throw new GatewayError(ERR_PASSWORD, "用户名或密码错误");
				}
				return a;
			}
		}
		throw new GatewayError(ERR_NO_USER, "用户不存在");
	}

	private Ticket ticket(JSONObject req, TicketState state) throws GatewayError {
		Ticket t = tickets.get(req.optString("ticket"));
		if (t == null || t.state != state) {
			throw new GatewayError(ERR_OFFLINE, "用户已下线");
		}
		return t;
	}

	/** The reply to an IPv4 ICMP echo request, or null for any other packet. */
	static byte[] echoReply(byte[] p) {
		if (p.length < 28 || (p[0] & 0xF0) != 0x40 || p[9] != 1) {
			return null;
		}
		int ihl = (p[0] & 0x0F) * 4;
		if (p[ihl] != 8) {
			return null;
		}
		byte[] r = p.clone();
		System.arraycopy(p, 16, r, 12, 4);
		System.arraycopy(p, 12, r, 16, 4);
		r[ihl] = 0;
		checksum(r, ihl, r.length - ihl, ihl + 2);
		checksum(r, 0, ihl, 10);
		return r;
	}

	private static void checksum(byte[] b, int from, int len, int at) {
		b[at] = 0;
		b[at + 1] = 0;
		long sum = 0;
		for (int i = 0; i < len; i += 2) {
			sum += ((b[from + i] & 0xFF) << 8) | (i + 1 < len ? (b[from + i + 1] & 0xFF) : 0);
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xFFFF) + (sum >> 16);
		}
		b[at] = (byte) (~sum >> 8);
		b[at + 1] = (byte) ~sum;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "gateway-stand-in");
		t.setDaemon(true);
		t.start();
	}
}
