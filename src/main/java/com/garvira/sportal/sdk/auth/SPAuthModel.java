package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.view.View;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.app.SPLoginPageHolder;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in state machine on the gateway client and the portal session. Stages: 1 connected
 * (portal fetched), 2 a second step is due, 10 signed in with user data. Gateway work runs off the
 * main thread; every callback comes on the main thread.
 */
public class SPAuthModel {
	public interface OnAuthModelCallback {
		void onAuthModelBusy(SPAuthModel model, boolean busy, String msgtext);
		void onAuthModelError(SPAuthModel model, int errcode, String errmsg);
		void onAuthModelStageChanged(SPAuthModel model, int stage);
		void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo newauth);
	}

	private interface Work {
		GatewayRsp run();
	}

	private interface Done {
		void done(GatewayRsp rsp);
	}

	public SPPortalInfo portalInfo;

	private final Context mContext;
	private final OnAuthModelCallback mCallback;
	private final boolean mWithPages;
	private final List<SPLoginPageHolder> mPages = new ArrayList<SPLoginPageHolder>();
	private final List<Integer> mHistory = new ArrayList<Integer>();
	private final List<GatewayBroker> mBrokers = new ArrayList<GatewayBroker>();
	private SPAuthServerInfo mAuthServer = new SPAuthServerInfo();
	private String mUsername = "";
	private int mStage = 0;
	private int mRunning = 0;
	private int mGeneration = 0;

	/** withPages: the model shows the pages added with addPage, one for each stage. */
	public SPAuthModel(Context context, OnAuthModelCallback callback, boolean withPages) {
		mContext = context;
		mCallback = callback;
		mWithPages = withPages;
	}

	public void addPage(SPLoginPageHolder page) {
		if (mWithPages) {
			page.rootView().setVisibility(View.GONE);
			mPages.add(page);
		}
	}

	/** Names the gateway and fetches its portal; stage 1 follows. */
	public void vpnConnect(final String host, final int port) {
		PortalSession.setVpnAddress(host, port, null);
		run("正在连接服务器", new Work() {
			public GatewayRsp run() {
				return GatewayAgentAuth.getPortal(host, port, null);
			}
		}, new Done() {
			public void done(GatewayRsp rsp) {
				portalInfo = (SPPortalInfo) rsp.getData();
				mHistory.clear();
				setStage(1, false);
			}
		});
	}

	/** Picks the portal's auth server of that name, or its first one. */
	public void setAuthServer(String name) {
		SPAuthServerInfo found = null;
		if (portalInfo != null) {
			for (SPAuthServerInfo svr : portalInfo.authList) {
				if (svr.name.equals(name)) {
					found = svr;
				}
			}
			if (found == null && !portalInfo.authList.isEmpty()) {
				found = portalInfo.authList.get(0);
			}
		}
		if (found != null && found != mAuthServer) {
			mAuthServer = found;
			mCallback.onAuthModelAuthChanged(this, found);
		}
	}

	public SPAuthServerInfo currentAuthServer() {
		return mAuthServer;
	}

	public String getUsername() {
		return mUsername;
	}

	/**
	 * Signs in with the current auth server. At stage 2 this is the second step: vcode is the code,
	 * and an empty username keeps the first step's.
	 */
	public void vpnAuth(String username, final String password, String vcode, SPLiteBundle extras) {
		final boolean second = (mStage == 2);
		if (!second || SPStringUtil.opt(username).length() > 0) {
			mUsername = SPStringUtil.opt(username);
		}
		final SPLiteBundle ext = extras != null ? extras : new SPLiteBundle();
		if (SPStringUtil.opt(vcode).length() > 0) {
			ext.put("auth_vcode", vcode);
		}
		final SPAuthServerInfo svr = mAuthServer;
		final String user = mUsername;
		run("正在登录", new Work() {
			public GatewayRsp run() {
				return signIn(svr, user, password, second, ext);
			}
		}, new Done() {
			public void done(GatewayRsp rsp) {
				setStage(((SPUserInfo) rsp.getData()).uid < 1 ? 2 : 10, true);
			}
		});
	}

	private GatewayRsp signIn(SPAuthServerInfo svr, String user, String password, boolean second, SPLiteBundle ext) {
		String host = PortalSession.vpnHost();
		int port = PortalSession.vpnPort();
		String sni = PortalSession.vpnSNI();
		PortalSession session = PortalSession.instance(mContext);
		GatewayRsp rsp = GatewayAgentAuth.login(host, port, sni, "", portalInfo, svr, user, password, second ? 1 : 0, ext);
		if (rsp.errcode != 0) {
			return rsp;
		}
		SPUserInfo me = (SPUserInfo) rsp.getData();
		session.username = user;
		if (!second) {
			session.password = password;
		}
		session.authsvr = svr;
		session.setLogin(me, ext);
		if (me.uid < 1) {
			return rsp;
		}
		// user data, with the device bound first when the gateway asks
		SPLiteBundle dataExtras = new SPLiteBundle().put("app_identify", session.app_identify);
		GatewayRsp data = GatewayAgentAuth.getUserdata(host, port, sni, dataExtras);
		if (data.errcode == 0 && ((SPUserDataInfo) data.getData()).needsBind != 0) {
			if (!GatewayAgentAuth.putHostbind(host, port, sni)) {
				data = GatewayRsp.error("hostbind", 0x0FFFFFFF, "");
			} else {
				data = GatewayAgentAuth.getUserdata(host, port, sni, dataExtras);
			}
		}
		if (data.errcode != 0) {
			session.setLogin(null, null);
			return data;
		}
		SPUserDataInfo userdata = (SPUserDataInfo) data.getData();
		userdata.smxAlgCipher = portalInfo != null ? portalInfo.smxAlgCipher : "";
		// the NC, notification and upgrade flags come from the app's own settings
		JSONObject policy = SPJSONUtil.parseObject(SPortalConf.load(mContext).app_policy);
		userdata.policy.pkgappNCEnable = policy.optInt("nc_enable", 0) != 0;
		userdata.policy.pkgappNotifyEnable = policy.optInt("notify_enable", 0) != 0;
		userdata.policy.pkgappUpgrade = policy.optInt("upgrade_policy", 0);
		session.setUserdata(userdata);
		return rsp;
	}

	/** Runs one request through a broker; the reply goes to callback on the main thread. */
	public GatewayBroker vpnRequest(GatewayReq req, GatewayBroker.BrokerCallback callback) {
		GatewayBroker broker = new GatewayBroker(PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), req, callback);
		mBrokers.add(broker);
		return broker;
	}

	public boolean hasPendingTask() {
		if (mRunning > 0) {
			return true;
		}
		for (GatewayBroker broker : mBrokers) {
			if (broker.isPending()) {
				return true;
			}
		}
		return false;
	}

	/** No reply of the work under way reaches a callback after this. */
	public void vpnAbort() {
		mGeneration++;
		mRunning = 0;
		for (GatewayBroker broker : mBrokers) {
			broker.abort();
		}
		mBrokers.clear();
		fireBusy(false, "");
	}

	public void fireBusy(boolean busy, String text) {
		mCallback.onAuthModelBusy(this, busy, text);
	}

	/** Back to the stage before this one. */
	public void goBack() {
		if (!mHistory.isEmpty()) {
			setStage(mHistory.remove(mHistory.size() - 1), false);
		}
	}

	private void setStage(int stage, boolean keepHistory) {
		if (keepHistory && mStage > 0) {
			mHistory.add(mStage);
		}
		int old = mStage;
		mStage = stage;
		for (SPLoginPageHolder page : mPages) {
			if (page.index() == old && old != stage) {
				page.setPageActived(false);
				page.rootView().setVisibility(View.GONE);
			}
		}
		for (SPLoginPageHolder page : mPages) {
			if (page.index() == stage) {
				page.rootView().setVisibility(View.VISIBLE);
				page.setPageActived(true);
			}
		}
		mCallback.onAuthModelStageChanged(this, stage);
	}

	private void run(String busyText, final Work work, final Done done) {
		final int generation = mGeneration;
		mRunning++;
		fireBusy(true, busyText);
		new Thread("SPAuthModel") {
			public void run() {
				final GatewayRsp rsp = work.run();
				SPIntentUtil.runOnMainThread(new Runnable() {
					public void run() {
						if (generation != mGeneration) {
							return;
						}
						mRunning--;
						fireBusy(false, "");
						if (rsp.errcode != 0) {
							mCallback.onAuthModelError(SPAuthModel.this, rsp.errcode, rsp.errmsg);
						} else {
							done.done(rsp);
						}
					}
				}, 0);
			}
		}.start();
	}
}
