/*
 * Robolectric tests for the shared utility classes: device identity, crash capture and upload,
 * package and permission queries, and file helpers. The crash test runs in two dependent stages.
 * The handler first writes sp_error.txt under the card path, then commitError uploads that text to
 * a local HTTP server on a free port. The other tests work against Robolectric's package manager,
 * a self-made zip file and a PKCS12 keystore written to app storage.
 */
package com.garvira.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPErrorHandler;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CommUtilsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// External storage is reported as mounted before each test, because the crash log is read
		// back under getSdCardPath().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void deviceInfoKeepsItsDevid() {
		Map<String, String> info = SPDeviceUtil.getDeviceInfo(app);
		assertEquals("Android", info.get("os"));
		assertEquals(app.getPackageName(), info.get("package_name"));
		assertTrue(info.get("devid").matches("[0-9a-f]{32}"));
		// A null context still yields the same devid, so after the first call the id is held
		// beyond the context; the next line shows where it is persisted.
		assertEquals(info.get("devid"), SPDeviceUtil.getDeviceInfo(null).get("devid"));
		assertEquals(info.get("devid"), app.getSharedPreferences("sportal_devinfo", 0).getString("devid", ""));
	}

	@Test
	public void crashIsWrittenAndCommitted() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handedOn = new Throwable[1];
		// The lambda records whatever reaches the default handler. assertSame below shows the
		// crash handler passes the very same throwable on after writing its log.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		IllegalStateException boom = new IllegalStateException("boom");
		try {
			SPErrorHandler.instance().uncaughtException(Thread.currentThread(), boom);
		} finally {
			// Restored in finally so that later tests keep the runner's own handler.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertSame(boom, handedOn[0]);
		String text = new String(SPFileUtil.readFile(SPFileUtil.getSdCardPath() + "/sp_error.txt"), "UTF-8");
		assertTrue(text.contains("MODEL="));
		assertTrue(text.contains("IllegalStateException: boom"));

		final BlockingQueue<String> bodies = new ArrayBlockingQueue<String>(1);
		// Port 0 lets the OS choose a free port. The queue holds one URL-decoded request body for
		// the assertions below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/crash", exchange -> {
			InputStream ins = exchange.getRequestBody();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ins.transferTo(baos);
			bodies.offer(URLDecoder.decode(baos.toString("UTF-8"), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// Uploads the crash text saved above as a form body, with the custom data first as
			// custdata and then the error text. It must therefore run after uncaughtException has
			// written the file.
			SPErrorHandler.commitError(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/crash", "user=1");
			// Waits at most 10 s; a null body makes the next assertion fail.
			String body = bodies.poll(10, TimeUnit.SECONDS);
			assertTrue(body.startsWith("custdata=user=1&error="));
			assertTrue(body.contains("IllegalStateException: boom"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void systemInfo() throws Exception {
		PackageManager pm = app.getPackageManager();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.signed";
		other.signatures = new Signature[]{new Signature("abcd"), new Signature("ef01")};
		shadowOf(pm).installPackage(other);
		// The hex text of each signature is joined in order, so abcd and ef01 give abcdef01. An
		// unknown package gives null instead of throwing.
		assertEquals("abcdef01", SPSystemUtil.getSignature(app, "com.example.signed"));
		assertNull(SPSystemUtil.getSignature(app, "com.example.absent"));

		File apk = new File(app.getCacheDir(), "app.apk");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(apk));
		ZipEntry dex = new ZipEntry("classes.dex");
		dex.setTime(1700000000123L);
		zos.putNextEntry(dex);
		zos.write(1);
		zos.close();
		PackageInfo self = pm.getPackageInfo(app.getPackageName(), 0);
		// Points the app's own package at the self-made zip, so that getAppPackTime reads the
		// classes.dex entry time from it.
		self.applicationInfo.sourceDir = apk.getPath();
		shadowOf(pm).installPackage(self);
		// The expected time lacks the trailing 123 ms, because zip entry times are not stored to
		// the millisecond.
		assertEquals(1700000000000L, SPSystemUtil.getAppPackTime(app));

		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		assertTrue(SPSystemUtil.hasPermissions(app, Manifest.permission.INTERNET));
		// Every listed permission must be granted, so the ungranted CAMERA makes the result false.
		assertFalse(SPSystemUtil.hasPermissions(app, Manifest.permission.INTERNET, Manifest.permission.CAMERA));
		assertEquals(app.getPackageName(), SPSystemUtil.getProcessName(app));
	}

	@Test
	public void filesObjectsCopiesAndKeystores() throws Exception {
		assertTrue(SPFileUtil.readAssetsText(app, "sportal_conf.json").contains("app_identify"));
		// A missing asset yields an empty string rather than an error.
		assertEquals("", SPFileUtil.readAssetsText(app, "missing.txt"));

		String dir = app.getFilesDir().getPath();
		SPFileUtil.writeFile(dir + "/a.bin", new byte[]{1, 2});
		// Appends {9,3,4} from offset 1 with length 0, and the file ends as {1,2,3,4}. The leading
		// 9 is skipped, and a zero length takes the rest of the array.
		SPFileUtil.appendFile(dir + "/a.bin", new byte[]{9, 3, 4}, 1, 0);
		assertArrayEquals(new byte[]{1, 2, 3, 4}, SPFileUtil.readFile(dir + "/a.bin"));
		// Copying a file to a directory path creates that path and keeps the file name.
		SPFileUtil.copyFileOrDirectory(dir + "/a.bin", dir + "/copy/sub");
		assertArrayEquals(new byte[]{1, 2, 3, 4}, SPFileUtil.readFile(dir + "/copy/sub/a.bin"));

		SPFileUtil.writeObject(app, "obj.bin", "kept");
		assertEquals("kept", SPFileUtil.<String>readObject(app, "obj.bin"));
		SPFileUtil.deletePrivateFile(app, "obj.bin");
		assertNull(SPFileUtil.readObject(app, "obj.bin"));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setEntry("k", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
				new KeyStore.PasswordProtection("secret".toCharArray()));
		File p12 = new File(dir, "cert.p12");
		FileOutputStream outs = new FileOutputStream(p12);
		ks.store(outs, "secret".toCharArray());
		outs.close();
		// The PKCS12 store opens only with the password that sealed it.
		assertTrue(SPFileUtil.checkKeyStoreCertFile(p12.getPath(), "secret"));
		assertFalse(SPFileUtil.checkKeyStoreCertFile(p12.getPath(), "wrong"));
	}
}
