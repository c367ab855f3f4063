/*
 * Robolectric tests for sign-in against a GatewayStandIn, covering each auth server kind:
 * single-step password, SMS code, e-mail code and SecID token. SPAuthSDKTask reports each step
 * through a callback, recorded in messages as "id:text", so the tests assert on the order and
 * content of those strings. Follow-up codes go in through vpnVerifyCode. Further tests drive
 * SPLoginActivity's verification page by its view ids, feed it a token from HomeActivity, and
 * check SPAuthViewKit's SD-card PIN prompt along with its remembered-PIN file.
 */
package com.garvira.sportal.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.sportal.TestGateway;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.app.SPLoginActivity;
import com.garvira.sportal.sdk.app.SPLoginPageHolder;
import com.garvira.sportal.service.PortalSession;
import com.garvira.stubs.gateway.GatewayStandIn;
import com.garvira.stubs.nativelib.SecurePortalEngine;
import com.garvira.stubs.secid.SecIDStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SPAuthTest {
	private GatewayStandIn gateway;
	/**
	 * Collects every step report of a test, in order, as "id:text".
	 */
	private final List<String> messages = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		gateway = TestGateway.start();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	/**
	 * Starts a VPN auth with the given server name and credentials. It then requires at least
	 * messageCount messages and no pending request before returning the task for follow-up codes.
	 */
	private SPAuthSDKTask signIn(String server, String user, String password, int messageCount) throws Exception {
		SPAuthSDKTask task = new SPAuthSDKTask(RuntimeEnvironment.getApplication(), (id, text) -> messages.add(id + ":" + text));
		Properties p = new Properties();
		p.setProperty("auth_server", server);
		p.setProperty("auth_username", user);
		p.setProperty("auth_password", password);
		task.vpnAuth("127.0.0.1", gateway.port(), p);
		assertTrue(TestGateway.waitFor(() -> messages.size() >= messageCount && !task.isPending()));
		return task;
	}

	@Test
	public void singleStepSignIn() throws Exception {
		signIn("本地认证", "bob", "bob123", 1);
		// Id 0 with empty text ends a successful sign-in, and the session's user is then uid 1002.
		assertEquals("[0:]", messages.toString());
		assertEquals(1002, PortalSession.instance(null).me().uid);
	}

	@Test
	public void smsCodeSentToKnownTarget() throws Exception {
		SPAuthSDKTask task = signIn("短信认证", "alice", "alice123", 1);
		// The SMS step reports id 33, with the number the code went to as its text.
		assertEquals("[33:13800000000]", messages.toString());
		assertTrue(TestGateway.waitFor(() -> gateway.lastCode("13800000000") != null));
		// User and target are empty because the gateway already knows the target, so only the code
		// it recorded for that number is sent back.
		task.vpnVerifyCode("", "", gateway.lastCode("13800000000"));
		assertTrue(TestGateway.waitFor(() -> messages.size() == 2));
		assertEquals("0:", messages.get(1));
		// Here the engine's stored userdata holds the uid as a string.
		assertEquals("1001", SecurePortalEngine.instance().state("session_set_userdata").optString("uid"));
	}

	@Test
	public void emailCodeSentToTargetTheUserGives() throws Exception {
		SPAuthSDKTask task = signIn("邮件认证", "bob", "bob123", 1);
		// The e-mail step reports id 18 with empty text, so the user must supply the target.
		assertEquals("[18:]", messages.toString());
		// A call with a target and no code asks the gateway to send a code to that address.
		task.vpnVerifyCode("bob", "bob@example.com", "");
		assertTrue(TestGateway.waitFor(() -> gateway.lastCode("bob@example.com") != null && !task.isPending()));
		// Chooses a code that must differ from the sent one: 111111 if the sent code is 000000,
		// and 000000 otherwise.
		task.vpnVerifyCode("", "", "000000".equals(gateway.lastCode("bob@example.com")) ? "111111" : "000000");
		assertTrue(TestGateway.waitFor(() -> messages.size() == 2));
		// The bracketed part is removed before comparing, leaving only the 256 id and the
		// wrong-code text.
		assertEquals("256:验证码错误", messages.get(1).replaceAll("\\[.*\\]", ""));
		task.vpnVerifyCode("", "", gateway.lastCode("bob@example.com"));
		assertTrue(TestGateway.waitFor(() -> messages.size() == 3));
		// After the wrong code, even the correct code meets the invalid-session error.
		assertEquals("256:[02000404]无效的认证会话", messages.get(2));
	}

	@Test
	public void tokenStepTakesSecIDToken() throws Exception {
		SPAuthSDKTask task = signIn("令牌认证", "alice", "alice123", 1);
		// The token step reports id 36 with no target.
		assertEquals("[36:]", messages.toString());
		task.vpnVerifyCode("", "", "abcdef");
		assertTrue(TestGateway.waitFor(() -> messages.size() == 2));
		assertEquals("256:验证码错误", messages.get(1).replaceAll("\\[.*\\]", ""));
		Bundle req = new Bundle();
		req.putString(LibSecIDSDKLite.KEY_SECID_USERNAME, "alice");
		// A valid token is taken directly from SecIDStandIn.answer for alice, without going
		// through any activity.
		task.vpnVerifyCode("", "", SecIDStandIn.answer("generate_token", req).getString(LibSecIDSDKLite.KEY_TOTP_TOKEN));
		assertTrue(TestGateway.waitFor(() -> messages.size() == 3));
		assertEquals("0:", messages.get(2));
		assertEquals(1001, PortalSession.instance(null).me().uid);
	}

	@Test
	public void wrongPasswordAndWrongState() throws Exception {
		SPAuthSDKTask task = signIn("本地认证", "bob", "nope", 1);
		// A wrong password fails at once with id 256 and the gateway's bracketed error.
		assertEquals("[256:[02000002]用户名或密码错误]", messages.toString());
		// A code sent after that failure finds no auth session.
		task.vpnVerifyCode("", "", "123456");
		assertTrue(TestGateway.waitFor(() -> messages.size() == 2));
		assertEquals("256:[02000404]无效的认证会话", messages.get(1));
	}

	/** SPLoginActivity signing alice in through the auth server. */
	private Activity loginActivity(String server) {
		// All connection and credential values arrive as extras, so setup() alone starts the
		// sign-in.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SPLoginActivity.class)
				.putExtra(SPLoginActivity.EXTRA_VPN_HOST, "127.0.0.1").putExtra(SPLoginActivity.EXTRA_VPN_PORT, gateway.port())
				.putExtra(SPLoginActivity.EXTRA_AUTH_SERVER, server)
				.putExtra(SPLoginActivity.EXTRA_USERNAME, "alice").putExtra(SPLoginActivity.EXTRA_PASSWORD, "alice123");
		return Robolectric.buildActivity(SPLoginActivity.class, intent).setup().get();
	}

	@Test
	public void loginActivityVerifiesSmsCode() throws Exception {
		Activity activity = loginActivity("短信认证");
		View page = activity.findViewById(SPResourseKit.getId(activity, "sportal_login_pane_target"));
		TextView request = activity.findViewById(SPResourseKit.getId(activity, "sportal_login_btn_request"));
		// Waits for the target pane to show, the gateway to record a code, and the request
		// button's label to turn into a number (its countdown).
		assertTrue(TestGateway.waitFor(() -> page.isShown() && gateway.lastCode("13800000000") != null
				&& request.getText().toString().matches("\\d+")));
		assertEquals("13800000000", ((EditText) activity.findViewById(SPResourseKit.getId(activity, "sportal_login_edit_target"))).getText().toString());
		// During the countdown the button is disabled and its number is at most 60.
		assertTrue(!request.isEnabled() && Integer.parseInt(request.getText().toString()) <= 60);
		((EditText) activity.findViewById(SPResourseKit.getId(activity, "sportal_login_edit_code"))).setText(gateway.lastCode("13800000000"));
		activity.findViewById(SPResourseKit.getId(activity, "sportal_login_btn_validate")).performClick();
		assertTrue(TestGateway.waitFor(activity::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void codePageIsFreedWhenLeftAndFollowsTheServer() throws Exception {
		Activity activity = loginActivity("短信认证");
		TextView request = activity.findViewById(SPResourseKit.getId(activity, "sportal_login_btn_request"));
		View secid = activity.findViewById(SPResourseKit.getId(activity, "sportal_login_btn_secid"));
		assertTrue(TestGateway.waitFor(() -> request.getText().toString().matches("\\d+")));
		// Leaving the code page with back must reset the request button to enabled with its send
		// label.
		activity.findViewById(SPResourseKit.getId(activity, "sportal_login_img_back")).performClick();
		assertTrue(request.isEnabled());
		assertEquals("发送", request.getText().toString());

		SPAuthModel model = (SPAuthModel) field(activity, "mModel");
		SPLoginPageHolder page = (SPLoginPageHolder) field(activity, "mVerifyPage");
		// Switches the server to token and back to SMS, turning the page on and off each time. The
		// page must follow the last server, showing the request button and hiding the SecID
		// button.
		for (String server : new String[]{"令牌认证", "短信认证"}) {
			model.setAuthServer(server);
			page.setPageActived(true);
			page.setPageActived(false);
		}
		assertEquals(View.VISIBLE, request.getVisibility());
		assertEquals(View.GONE, secid.getVisibility());
	}

	/**
	 * Reads a private field declared on the runtime class itself. getDeclaredField does not look
	 * at superclasses, so an inherited field would throw.
	 */
	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void loginActivityTakesSecIDToken() throws Exception {
		// The login command for alice is run directly on SecIDStandIn before the activity asks for
		// a token.
		SecIDStandIn.install(RuntimeEnvironment.getApplication());
		Bundle account = new Bundle();
		account.putString(LibSecIDSDKLite.KEY_SECID_USERNAME, "alice");
		SecIDStandIn.answer("login", account);
		Activity activity = loginActivity("令牌认证");
		ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		// The assignment inside the condition keeps the launch that ended the wait.
		assertTrue(TestGateway.waitFor(() -> (asked[0] = shadowOf(activity).getNextStartedActivityForResult()) != null));
		// The activity asks SecID with an empty user name.
		assertEquals("", asked[0].intent.getStringExtra(LibSecIDSDKLite.KEY_SECID_USERNAME));
		// HomeActivity, built from the asked intent, produces the reply, and that reply is
		// delivered back to the login activity as its activity result.
		Intent answer = shadowOf(Robolectric.buildActivity(HomeActivity.class, asked[0].intent).setup().get()).getResultIntent();
		shadowOf(activity).receiveResult(asked[0].intent, Activity.RESULT_OK, answer);
		EditText code = activity.findViewById(SPResourseKit.getId(activity, "sportal_login_edit_code"));
		assertEquals(answer.getStringExtra(LibSecIDSDKLite.KEY_TOTP_TOKEN), code.getText().toString());
		// In token mode the code field is filled with the token and its hint changes to the
		// dynamic-password prompt.
		assertEquals("请输入360ID动态口令", code.getHint().toString());
		activity.findViewById(SPResourseKit.getId(activity, "sportal_login_btn_validate")).performClick();
		assertTrue(TestGateway.waitFor(activity::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	private static AlertDialog pinBox() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first search that returns the first view of the given type in preorder, or null when
	 * the tree holds none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void sdcardPinRememberedOrAsked() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Records the PIN that each verifySdcardPin call passes on.
		SPRunnable<String> post = new SPRunnable<String>(null) {
			public void run() { messages.add(mUserObject); }
		};
		SPAuthViewKit.clearCachedPin(activity);
		// With a PIN stored in the file and none given, verifySdcardPin passes the stored PIN on
		// at once, without showing a dialog.
		SPFileUtil.writeObject(activity, "sdcard_pin.bin", "123456");
		SPAuthViewKit.verifySdcardPin(activity, "", "ECC-SM4-SM3", "c", "a", post);
		assertEquals("[123456]", messages.toString());

		// Each round gives a PIN of 000000 so that the dialog appears, then types 123456. The
		// unremembered round must leave no PIN file, and the remembered round must store the typed
		// PIN.
		for (boolean remember : new boolean[]{false, true}) {
			SPAuthViewKit.clearCachedPin(activity);
			SPAuthViewKit.verifySdcardPin(activity, "000000", "ECC-SM4-SM3", "c", "a", post);
			TestGateway.waitFor(() -> true);
			AlertDialog box = pinBox();
			find(box.getWindow().getDecorView(), EditText.class).setText("123456");
			find(box.getWindow().getDecorView(), CheckBox.class).setChecked(remember);
			box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestGateway.waitFor(() -> true);
			if (!remember) {
				assertNull(SPFileUtil.readObject(activity, "sdcard_pin.bin"));
			}
		}
		// Three PINs are passed on: one from the file and one from each dialog round.
		assertEquals("[123456, 123456, 123456]", messages.toString());
		assertEquals("123456", SPFileUtil.<String>readObject(activity, "sdcard_pin.bin"));
	}
}
