/*
 * Tests SPLibBridge by reading back, through SecurePortalEngine.state(cmd), the JSON the engine
 * holds for each command the bridge sends. Most tests call a bridge method and then check the
 * field names and value formats in that JSON. Calls that do network or file work run on a worker
 * thread through bg, and values filled in at app start are polled with await. Other tests
 * round-trip encryption, drive the tunnel switch and its broadcasts, and pass real bytes through
 * the proxy mapping and the gateway relay.
 */
package com.garvira.sportal.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.stubs.nativelib.SecurePortalEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SPLibBridgeTest {
	/**
	 * Shared by all tests: cached threads serve bg and the socket servers in the proxy test.
	 */
	private static final ExecutorService worker = Executors.newCachedThreadPool();
	private Application app;
	private SecurePortalEngine engine;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		engine = SecurePortalEngine.instance();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs off the main thread, as the bridge's network calls must. */
	static <T> T bg(Callable<T> call) throws Exception {
		// Waits at most 20 s; a failure inside the call resurfaces from get wrapped in an
		// ExecutionException.
		return worker.submit(call).get(20, TimeUnit.SECONDS);
	}

	/**
	 * Polls up to 250 times, 20 ms apart (about 5 s), until the command's state has the key. It
	 * returns the state either way and leaves any failure to the caller's assertions.
	 */
	static JSONObject await(SecurePortalEngine engine, String cmd, String key) throws Exception {
		for (int i = 0; i < 250 && !engine.state(cmd).has(key); i++) {
			Thread.sleep(20);
		}
		return engine.state(cmd);
	}

	@Test
	public void appStartHandsDeviceInfoAndFingerprintsToLibrary() throws Exception {
		// The device info is sent during app start, so it is polled for rather than read once.
		JSONObject info = await(engine, "sys_set_info", "pkgname");
		assertEquals(app.getPackageName(), info.optString("pkgname"));
		assertEquals("Android", info.optString("os"));
		assertTrue(info.optString("dev_id").matches("[0-9a-f]{32}"));
		// The first pinned fingerprint from the bundled sportal_ssl.conf asset.
		String pinned = new JSONObject(SPFileUtil.readAssetsText(app, "sportal_ssl.conf"))
				.getJSONArray("fingerprints").getJSONObject(0).getString("fingerprint");
		boolean ok = false;
		// Retries up to 100 times, 20 ms apart, with each check on the worker thread, until the
		// pinned value matches.
		for (int i = 0; i < 100 && !ok; i++) {
			ok = bg(() -> SPLibBridge.checkSSLFingerprint("vpn.example.com", 443, "", pinned));
			Thread.sleep(20);
		}
		assertTrue(ok);
		// Changing the first two hex digits fails, and so does another port, so a match needs the
		// exact fingerprint and the same port.
		assertFalse(bg(() -> SPLibBridge.checkSSLFingerprint("vpn.example.com", 443, "", "00" + pinned.substring(2))));
		assertFalse(bg(() -> SPLibBridge.checkSSLFingerprint("vpn.example.com", 8443, "", pinned)));
		// Storing an empty fingerprint reports a nonzero result.
		assertNotEquals(0, (int) bg(() -> SPLibBridge.putSSLFingerprint("h", 1, "")));
	}

	@Test
	public void oemVariantsAndAliases() {
		// Each name pushes its settings to the engine under sys_set_oem, and an alias such as
		// zsh_otp satisfies its OEM check.
		SPApplication.setOEMName("zsh_otp");
		assertTrue(SPApplication.isOEM_Sinopec());
		assertEquals("-1", engine.state("sys_set_oem").optString("vpn_host_ttl"));
		SPApplication.setOEMName("ZJGA");
		assertEquals("mpolicy.zj", engine.state("sys_set_oem").optString("name"));
		assertEquals("ECC-SM4-SM3", engine.state("sys_set_oem").optString("ssl_smx_cipher"));
		SPApplication.setOEMName("jtyh");
		// An empty name leaves the previous OEM in place: the check for jtyh still holds, and its
		// dns_gateway setting is still sent.
		SPApplication.setOEMName("");
		assertTrue(SPApplication.isOEM_Bankcomm());
		assertEquals("1", engine.state("sys_set_oem").optString("dns_gateway"));
		SPApplication.setOEMName("main");
		assertTrue(SPApplication.isOEM_None());
	}

	@Test
	public void tunnelStateSwitchesAndIsReported() {
		final List<String> notes = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) { notes.add(i.getStringExtra("topic")); }
		}, new IntentFilter(LibSecurePortal.ACTION_SESSION_NOTIFY));
		// Three switches are made, but only two tunnel_state notes are expected. Each call returns
		// the state it leaves, and the notes arrive through the main looper, hence the idle.
		SPLibBridge.setTunnelEnabled(true);
		assertFalse(SPLibBridge.setTunnelEnabled(false));
		assertFalse(SPLibBridge.isTunnelEnabled());
		assertTrue(SPLibBridge.setTunnelEnabled(true));
		assertTrue(SPLibBridge.isTunnelEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("tunnel_state", "tunnel_state"), notes);
	}

	@Test
	public void debugLevelComesFromLibrary() {
		// isDebug follows this system property.
		System.setProperty("sportal.engine.debug", "1");
		assertTrue(SPLibBridge.isDebug());
		System.clearProperty("sportal.engine.debug");
		assertFalse(SPLibBridge.isDebug());
		assertTrue(SPLog.level <= SPLog.LEVEL_INFO);
	}

	@Test
	public void sessionDataReachesLibrary() throws Exception {
		// User id 0 with no data turns hooking off and reports whoami 0.
		SPLibBridge.setUserData(0, null, null, null, null, null, null);
		assertFalse(SPLibBridge.isNetHooking());
		assertEquals(0, SPLibBridge.getWhoami());

		Properties usr = new Properties();
		usr.setProperty("username", "alice");
		// Sent base64-encoded, so {} becomes e30=.
		usr.setProperty("login_json", "{}");
		SPServiceInfo svc = new SPServiceInfo();
		// Numeric range ends are sent in dotted form.
		svc.ip_start = 0x0A000000L;
		svc.ip_end = 0x0A0000FFL;
		SPUserPolicy policy = new SPUserPolicy();
		policy.vspaceEnable = true;
		// The list is split on semicolons, trimmed and emptied of blank entries, so ' a; ;b' gives
		// [a, b].
		policy.vspaceWhiteList = " a; ;b";
		policy.inetBlockingBlackList.add(new SPIPRange(0x08080808L, 0x08080809L));
		SPLibBridge.setUserData(7, usr, Collections.singletonList(svc),
				Collections.singletonList(new IPHost("10.0.0.1", "intranet.local")), policy, null, null);
		assertEquals(7, SPLibBridge.getWhoami());
		assertTrue(SPLibBridge.isNetHooking());
		JSONObject user = engine.state("session_set_userdata");
		assertEquals("alice", user.getString("username"));
		assertEquals("e30=", user.getString("login_json"));
		assertEquals("10.0.0.0", user.getJSONArray("service").getJSONObject(0).getString("ip_start"));
		assertEquals("10.0.0.1 intranet.local", user.getJSONArray("hosts").getString(0));
		assertEquals("8.8.8.8-8.8.8.9", user.getJSONArray("inet_blocking_blacks").getString(0));
		assertEquals("[\"a\",\"b\"]", user.getJSONArray("vspace_whites").toString());

		// The bypass is set on the worker thread, and the 80 to 443 port pair is sent as
		// tcp:80-443.
		bg(() -> {
			SPLibBridge.setBypass(Collections.singletonList(new SPInetAddress("1.2.3.4", 80, 443)), Collections.singletonList("com.x"));
			return null;
		});
		assertEquals("tcp:80-443", engine.state("session_set_bypass").getJSONArray("address").getJSONObject(0).getString("port"));
		// The NC config fields reach the engine as strings, so the port arrives as 443 in text.
		SPLibBridge.setNCConfig("gw", 443, "10.9.0.2", true, null, Collections.singletonList("10.0.0.53"), null);
		assertEquals("10.9.0.2", engine.state("session_set_ncdata").getString("ip"));
		assertEquals("443", engine.state("session_set_ncdata").getString("vpn_port"));
		assertEquals("10.0.0.53", engine.state("session_set_ncdata").getJSONArray("dns").getString(0));
	}

	@Test
	public void certificateSmxAndTunnelOptions() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setEntry("k", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
				new KeyStore.PasswordProtection("secret".toCharArray()));
		java.io.ByteArrayOutputStream pfx = new java.io.ByteArrayOutputStream();
		ks.store(pfx, "secret".toCharArray());
		String b64 = Base64.getEncoder().encodeToString(pfx.toByteArray());
		// A base64 PKCS12 blob with its password returns 0; the wrong password gives a nonzero
		// code.
		assertEquals(0, SPLibBridge.setSSLCertificate(b64, "secret", 0));
		assertNotEquals(0, SPLibBridge.setSSLCertificate(b64, "wrong", 0));

		assertEquals(0, SPLibBridge.setSSLSMX("ECC-SM4-SM3", "c", "a", "123456").errcode);
		// A wrong PIN returns a response whose nonzero errcode comes with the engine's message.
		SPMsgRspEmpty bad = SPLibBridge.setSSLSMX("ECC-SM4-SM3", "c", "a", "000000");
		assertNotEquals(0, bad.errcode);
		assertEquals("PIN incorrect", bad.errmsg);

		// The options land in tunnel_set_option as strings: MODE_PROXY_PROXY appears as 16, and
		// the auth bytes {1,2,3} are sent in base64 as AQID.
		assertEquals(0, SPLibBridge.setTunnelOptions(SPLibBridge.MODE_PROXY_PROXY, 8443, 0x12, new byte[]{1, 2, 3}));
		JSONObject opt = engine.state("tunnel_set_option");
		assertEquals("16/8443/1/2/AQID", opt.getString("mode") + "/" + opt.getString("app_port") + "/"
				+ opt.getString("two_way") + "/" + opt.getString("ssl_smx") + "/" + opt.getString("auth"));
	}

	@Test
	public void vspaceErase() throws Exception {
		// The vspace folder lives under app_priv_path from the startup info. Erasing on the worker
		// thread must remove it along with its contents.
		File vspace = new File(await(engine, "sys_set_info", "app_priv_path").getString("app_priv_path"), "vspace");
		new File(vspace, "data").mkdirs();
		bg(() -> {
			SPLibBridge.eraseVSpace();
			return null;
		});
		assertFalse(vspace.exists());
	}

	@Test
	public void encryptFileInPlaceAndToAnotherFile() throws Exception {
		String dir = app.getFilesDir().getPath();
		byte[] plain = "secret file".getBytes();
		SPFileUtil.writeFile(dir + "/f.txt", plain);
		// An empty target encrypts in place, so the file's bytes change.
		assertTrue(SPLibBridge.encryptFile(true, dir + "/f.txt", "", "pw"));
		byte[] sealed = SPFileUtil.readFile(dir + "/f.txt");
		assertFalse(Arrays.equals(plain, sealed));
		// Decrypting with a wrong password fails and leaves the sealed bytes as they were.
		assertFalse(SPLibBridge.encryptFile(false, dir + "/f.txt", null, "bad"));
		assertArrayEquals(sealed, SPFileUtil.readFile(dir + "/f.txt"));
		// A target equal to the source also works in place.
		assertTrue(SPLibBridge.encryptFile(false, dir + "/f.txt", dir + "/f.txt", "pw"));
		assertArrayEquals(plain, SPFileUtil.readFile(dir + "/f.txt"));

		assertTrue(SPLibBridge.encryptFile(true, dir + "/f.txt", dir + "/g.enc", "pw"));
		assertTrue(SPLibBridge.encryptFile(false, dir + "/g.enc", dir + "/h.txt", "pw"));
		assertArrayEquals(plain, SPFileUtil.readFile(dir + "/h.txt"));
		// Only f.txt, g.enc and h.txt may remain; names starting with f.txt. are skipped by the
		// filter and not counted.
		assertEquals(3, new File(dir).list((d, n) -> !n.startsWith("f.txt.")).length);
	}

	@Test
	public void encryptStringRoundTrip() {
		String sealed = SPLibBridge.encryptString(true, "secret text", "pw", null);
		assertNotEquals("secret text", sealed);
		assertEquals("secret text", SPLibBridge.encryptString(false, sealed, "pw", null));
		// A wrong password returns the sealed text unchanged instead of failing.
		assertEquals(sealed, SPLibBridge.encryptString(false, sealed, "bad", null));
	}

	@Test
	public void proxyMappingAndGatewayRelay() throws Exception {
		// Echo server that accepts once and returns the first four bytes it receives.
		ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		worker.submit(() -> {
			try (Socket s = echo.accept()) {
				s.getOutputStream().write(s.getInputStream().readNBytes(4));
			}
			return null;
		});
		// The returned local port forwards to the echo server.
		int port = SPLibBridge.openProxyMapping(0, "127.0.0.1", echo.getLocalPort());
		assertEquals("ping", new String(talk(port, "ping", 4)));

		ServerSocket gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// The gateway address is set on the worker thread. The proxy port then forwards to this
		// listener, which answers got followed by the five bytes.
		bg(() -> {
			SPLibBridge.setVpnAddress("127.0.0.1", gateway.getLocalPort(), "gw.local");
			return null;
		});
		worker.submit(() -> {
			try (Socket s = gateway.accept()) {
				byte[] got = s.getInputStream().readNBytes(5);
				s.getOutputStream().write(("got " + new String(got)).getBytes());
			}
			return null;
		});
		assertEquals("got hello", new String(talk(SPLibBridge.getProxyPort(), "hello", 9)));
		echo.close();
		gateway.close();
	}

	/**
	 * Sends the text and reads n bytes, or fewer if the peer closes; a read gives up after 10 s.
	 */
	private static byte[] talk(int port, String text, int n) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			OutputStream outs = s.getOutputStream();
			outs.write(text.getBytes());
			InputStream ins = s.getInputStream();
			return ins.readNBytes(n);
		}
	}
}
