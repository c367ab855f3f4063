/*
 * Stand-in for libsecure_portal, the product's native VPN engine (not held by this project).
 * It keeps the state that the SDK's commands set, answers reads from it, checks a stand-in TF
 * card's PIN, signs and encrypts with the JDK's own algorithms, and serves the local proxy port:
 * POST /_inner/<cmd> runs a command over HTTP, any other connection is relayed to the gateway named
 * by the last session_set_vpn. It does not speak SSL or SM ciphers to the gateway.
 */
package com.garvira.stubs.nativelib;

import com.garvira.sportal.jni.LibSecurePortal;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps one lazily created instance whose synchronized run method dispatches each command by name
 * and stores the JSON of set commands, which state() and later commands read back. exeCmd parses
 * the parameter, treating null or empty as {}, turns any exception into ERR_BAD_PARAM, and adds
 * _errcode when it is missing. It then copies the UTF-8 reply into out, cut to the smaller of
 * outSize and out.length; serveProxy finds the end of that reply by the first zero byte in its
 * fresh 64 KB buffer. getPort mode 0x10 opens the shared proxy port once, mode 0x11 opens a new
 * relay port on every call, and other modes or failures give 0. Each accepted socket and each
 * relay direction runs on its own daemon thread. The crypt commands derive an AES-GCM key with
 * PBKDF2 and keep the salt and IV in a 28-byte tail, returned as cipher_tail for files and put
 * ahead of the ciphertext for buffers.
 */
public class SecurePortalEngine {
	public static final int ERR_UNKNOWN_CMD = 0x0F000300;
	public static final int ERR_BAD_PARAM = 0x0F000301;
	public static final int ERR_PIN = 0x0F000302;
	public static final int ERR_CRYPT = 0x0F000303;

	private static SecurePortalEngine instance;

	public static synchronized SecurePortalEngine instance() {
		return instance == null ? (instance = new SecurePortalEngine()) : instance;
	}

	private final Properties settings = new Properties();
	/** The last parameters of each set command, by command name. */
	private final Map<String, JSONObject> state = new HashMap<String, JSONObject>();
	private final Map<String, String> fingerprints = new HashMap<String, String>();
	private boolean tunnelEnabled = true;
	private KeyPair cardKey;
	private ServerSocket proxy;
	private final SecureRandom random = new SecureRandom();

	private SecurePortalEngine() {
		try (InputStream ins = SecurePortalEngine.class.getResourceAsStream("engine.properties")) {
			settings.load(ins);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** What the last call of a set command handed the engine, or {} when none came. */
	public synchronized JSONObject state(String cmd) {
		JSONObject json = state.get(cmd);
		return json != null ? json : new JSONObject();
	}

	// ---------------------------------------------------------------- commands

	public int exeCmd(String cmd, String param, byte[] out, int outSize) {
		JSONObject rsp = new JSONObject();
		int ret;
		try {
			ret = run(cmd, new JSONObject(param == null || param.isEmpty() ? "{}" : param), rsp);
		} catch (Exception ex) {
			ret = ERR_BAD_PARAM;
			rsp = new JSONObject();
			put(rsp, "_errmsg", String.valueOf(ex.getMessage()));
		}
		if (!rsp.has("_errcode")) {
			put(rsp, "_errcode", ret);
		}
		if (out != null) {
			byte[] bytes = rsp.toString().getBytes(StandardCharsets.UTF_8);
			System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, Math.min(outSize, out.length)));
		}
		return ret;
	}

	private synchronized int run(String cmd, JSONObject req, JSONObject rsp) throws Exception {
		switch (cmd) {
			case "sys_set_oem":
			case "sys_set_info":
			case "session_set_vpn":
			case "session_set_bypass":
			case "session_set_userdata":
			case "session_set_ncdata":
			case "tunnel_set_option":
				state.put(cmd, req);
				return 0;
			case "ssl_certificate_set":
				return setCertificate(req, rsp);
			case "ssl_fingerprint_put":
				if (req.optString("fingerprint").isEmpty()) {
					return error(rsp, ERR_BAD_PARAM, "no fingerprint");
				}
				fingerprints.put(req.optString("host") + ":" + req.optString("port"), req.optString("fingerprint"));
				return 0;
			case "ssl_fingerprint_check":
				String pinned = fingerprints.get(req.optString("host") + ":" + req.optString("port"));
				return pinned != null && pinned.equalsIgnoreCase(req.optString("fingerprint")) ? 0 : error(rsp, ERR_BAD_PARAM, "fingerprint mismatch");
			case "sys_set_ssl_smx":
				if (!checkPin(req, rsp)) {
					return ERR_PIN;
				}
				state.put(cmd, req);
				return 0;
			case "sys_ssl_sign_cert":
				return signCert(req, rsp);
			case "session_get_whoami":
				return state("session_set_userdata").optInt("uid", 0);
			case "vspace_erase":
				File vspace = new File(state("sys_set_info").optString("app_priv_path"), "vspace");
				deleteTree(vspace);
				return vspace.exists() ? error(rsp, ERR_CRYPT, "erase failed") : 0;
			case "sys_get_hook":
				JSONObject user = state("session_set_userdata");
				put(rsp, "net", user.optInt("uid", 0) > 0 ? user.optInt("net_hook_enable", 1) : 0);
				return 0;
			case "session_set_tunnel":
				return setTunnel(req, rsp);
			case "get_debug":
				return Integer.parseInt(System.getProperty("sportal.engine.debug", settings.getProperty("debug", "0")));
			case "vspace_crypt_file":
				return cryptFile(req, rsp);
			case "vspace_crypt_buffer":
				return cryptBuffer(req, rsp);
			default:
				return error(rsp, ERR_UNKNOWN_CMD, "unknown command " + cmd);
		}
	}

	private static int error(JSONObject rsp, int code, String msg) {
		put(rsp, "_errcode", code);
		put(rsp, "_errmsg", msg);
		return code;
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	private int setCertificate(JSONObject req, JSONObject rsp) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(req.optString("pfx_base64"))),
					req.optString("password").toCharArray());
			state.put("ssl_certificate_set", req);
			return 0;
		} catch (Exception ex) {
			return error(rsp, ERR_BAD_PARAM, "certificate not loaded: " + ex.getMessage());
		}
	}

	private boolean checkPin(JSONObject req, JSONObject rsp) {
		if (!settings.getProperty("tfcard.pin").equals(req.optString("pin"))) {
			error(rsp, ERR_PIN, "PIN incorrect");
			return false;
		}
		return true;
	}

	private int signCert(JSONObject req, JSONObject rsp) throws Exception {
		if (!checkPin(req, rsp)) {
			return ERR_PIN;
		}
		if (cardKey == null) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
			gen.initialize(256);
			cardKey = gen.generateKeyPair();
		}
		String pem = "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(cardKey.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----";
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(cardKey.getPrivate());
		signer.update(pem.getBytes(StandardCharsets.UTF_8));
		put(rsp, "pem", pem);
		put(rsp, "signature", Base64.getEncoder().encodeToString(signer.sign()));
		return 0;
	}

	private int setTunnel(JSONObject req, JSONObject rsp) {
		int set = req.optInt("state", 0);
		boolean was = tunnelEnabled;
		if (set == 1 || set == 2) {
			tunnelEnabled = set == 1;
		}
		put(rsp, "tunnel_enable", tunnelEnabled ? 1 : 0);
		if (was != tunnelEnabled) {
			LibSecurePortal.jniNotifyCallback("tunnel_state", rsp.toString());
		}
		return 0;
	}

	// ---------------------------------------------------------------- crypto

	/** cipher tail: salt(16) + iv(12), base64; data: AES-GCM with a key derived from the password. */
	private byte[] crypt(boolean enc, byte[] data, String password, byte[] tail) throws Exception {
		byte[] salt = new byte[16], iv = new byte[12];
		if (enc) {
			random.nextBytes(salt);
			random.nextBytes(iv);
			System.arraycopy(salt, 0, tail, 0, 16);
			System.arraycopy(iv, 0, tail, 16, 12);
		} else {
			System.arraycopy(tail, 0, salt, 0, 16);
			System.arraycopy(tail, 16, iv, 0, 12);
		}
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher.doFinal(data);
	}

	private int cryptFile(JSONObject req, JSONObject rsp) {
		try {
			boolean enc = "1".equals(req.optString("encrypt"));
			String password = new String(Base64.getDecoder().decode(req.optString("password")), StandardCharsets.UTF_8);
			byte[] data = Files.readAllBytes(new File(req.optString("src_file")).toPath());
			byte[] tail = enc ? new byte[28] : Base64.getDecoder().decode(req.optString("cipher_tail"));
			byte[] result = crypt(enc, data, password, tail);
			Files.write(new File(req.optString("dst_file")).toPath(), result);
			if (enc) {
				put(rsp, "cipher_tail", Base64.getEncoder().encodeToString(tail));
			}
			return 0;
		} catch (Exception ex) {
			return error(rsp, ERR_CRYPT, "crypt failed: " + ex);
		}
	}

	private int cryptBuffer(JSONObject req, JSONObject rsp) {
		try {
			boolean enc = "1".equals(req.optString("encrypt"));
			byte[] data = Base64.getDecoder().decode(req.optString("base64"));
			byte[] tail = new byte[28];
			byte[] result;
			if (enc) {
				byte[] sealed = crypt(true, data, req.optString("password"), tail);
				result = new byte[28 + sealed.length];
				System.arraycopy(tail, 0, result, 0, 28);
				System.arraycopy(sealed, 0, result, 28, sealed.length);
			} else {
				System.arraycopy(data, 0, tail, 0, 28);
				result = crypt(false, java.util.Arrays.copyOfRange(data, 28, data.length), req.optString("password"), tail);
			}
			put(rsp, "base64", Base64.getEncoder().encodeToString(result));
			return 0;
		} catch (Exception ex) {
			return error(rsp, ERR_CRYPT, "crypt failed: " + ex);
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	// ---------------------------------------------------------------- ports

	public int getPort(int mode, String host, int port) {
		try {
			if (mode == 0x10) {
				synchronized (this) {
					if (proxy == null) {
						proxy = listen(null, 0);
					}
					return proxy.getLocalPort();
				}
			} else if (mode == 0x11) {
				return listen(host, port).getLocalPort();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/** A loopback server whose connections go to host:port, or through the proxy when host is null. */
	private ServerSocket listen(final String host, final int port) throws Exception {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				try {
					final Socket client = server.accept();
					daemon(() -> {
						try {
							if (host == null) {
								serveProxy(client);
							} else {
								relay(client, new Socket(host, port), new byte[0]);
							}
						} catch (Exception ex) {
							close(client);
						}
					});
				} catch (Exception ex) {
					return;
				}
			}
		});
		return server;
	}

	private void serveProxy(Socket client) throws Exception {
		InputStream ins = client.getInputStream();
		byte[] prefix = "POST /_inner/".getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		while (seen.size() < prefix.length) {
			int b = ins.read();
			if (b < 0) {
				close(client);
				return;
			}
			seen.write(b);
			if (b != prefix[seen.size() - 1]) {
				JSONObject vpn = state("session_set_vpn");
				relay(client, new Socket(vpn.optString("vpn_host"), vpn.optInt("vpn_port")), seen.toByteArray());
				return;
			}
		}
		// the rest of the request line and the headers
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
			int b = ins.read();
			if (b < 0) {
				break;
			}
			head.write(b);
		}
		String text = head.toString("ISO-8859-1");
		String cmd = text.substring(0, text.indexOf(' '));
		int length = 0;
		for (String line : text.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		byte[] body = ins.readNBytes(length);
		byte[] out = new byte[65536];
		exeCmd(cmd, new String(body, StandardCharsets.UTF_8), out, out.length);
		int n = 0;
		while (n < out.length && out[n] != 0) {
			n++;
		}
		OutputStream outs = client.getOutputStream();
		outs.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + n
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		outs.write(out, 0, n);
		outs.flush();
		close(client);
	}

	private static void relay(final Socket a, final Socket b, byte[] first) throws Exception {
		b.getOutputStream().write(first);
		daemon(() -> pump(a, b));
		daemon(() -> pump(b, a));
	}

	private static void pump(Socket from, Socket to) {
		byte[] buf = new byte[16384];
		try {
			InputStream ins = from.getInputStream();
			OutputStream outs = to.getOutputStream();
			int n;
			while ((n = ins.read(buf)) > 0) {
				outs.write(buf, 0, n);
				outs.flush();
			}
		} catch (Exception ex) {
			// either side closed
		}
		close(from);
		close(to);
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (Exception ex) {
			// already closed
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "engine-stand-in");
		t.setDaemon(true);
		t.start();
	}
}
