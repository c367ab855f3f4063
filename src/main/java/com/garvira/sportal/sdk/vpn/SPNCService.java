/*
 * Runs an Android VPN client that authorizes against a gateway through a local relay socket, opens
 * a tun interface and moves IP packets between the two. A start intent carries an SPNCDataInfo; a
 * helper thread copies it into fields and precomputes route tables, then starts one worker thread
 * that runs run(). The worker keeps a bit set in mState, first getting the gateway link
 * (handshake) and then the tun device (openTun), retrying with a delay and an error budget. Once
 * both bits are set it polls both sides, framing tun packets with a 12-byte header toward the
 * gateway and unframing gateway data back into the tun. State changes go out as local broadcasts
 * and in the static tunnelStatus.
 */
package com.garvira.sportal.sdk.vpn;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.widget.Toast;

import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPPool;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.net.SPIPRouteItem;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPNetItemInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPNCConfigActivity;
import com.garvira.sportal.service.PortalSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SPNCService extends VpnService implements Runnable {
	public static final String START_SERVICE = "startnc";
	public static final String NC_DATA = "ncdata";
	
	/**
	 * Bits of mState; STATE_RUN (value 3) means both the gateway link and the tun device are up.
	 */
	private static final int STATE_SSL   = 0x01;
	private static final int STATE_TUN   = 0x02;
	private static final int STATE_RUN   = STATE_SSL|STATE_TUN;
	/**
	 * Shared snapshot of the current tunnel (address, routes, DNS, byte counters), filled by
	 * openTun and cleared whenever the tun closes or the service stops.
	 */
	public static SPTunStatus tunnelStatus = new SPTunStatus();
	/**
	 * When false, system DNS servers left after the gateway's own servers are still routed and, on
	 * older releases, added to the tun.
	 */
	public static boolean DNS_GATEWAY = false; // DNS通过隧道
	
	private static SPLog mLog = SPLog.getLogp("[NC]");
	/**
	 * Static so getTunState and getErrorCode can read the latest values from any thread without a
	 * service instance.
	 */
	private static AtomicInteger mTunState = new AtomicInteger(0);
	private static AtomicInteger mErrorCode = new AtomicInteger(0);

	private int mState;
	private String mVpnHost;
	private String mVpnIP;
	private int mVpnPort;
	private byte[] mTicket;
	private String mUsername;
	private SPNCIFConfigInfo mIFConfig;
	private List<SPIPCIDR> mSvcRouteList = new ArrayList<SPIPCIDR>();
	private List<SPServiceInfo> mSvcList = new ArrayList<SPServiceInfo>();
	private boolean mLoginRenew = false;
	private boolean mToastMsg = true;
	/**
	 * Derived in parseUserData; the worker gives up once consecutive failed connect steps exceed
	 * it.
	 */
	private int mMaxErrorTimes = 0;
	private boolean mInetBlocking = false;
	private List<SPIPCIDR> mInetBlockingRouteList = new ArrayList<SPIPCIDR>();
	/**
	 * Address ranges of the configured services, extended with the gateway's DNS servers after
	 * each successful handshake.
	 */
	private SPIPPool    mInetBlockingBlackPool = new SPIPPool();
	private List<String> mAllowedPkgNames = new ArrayList<String>();
	private List<String> mBypassPkgNames = new ArrayList<String>();
	private List<String> mBypassIPs = new ArrayList<String>();
	
	private SocketChannel mSSLConn;
	/**
	 * Receive buffer for gateway frames; mSSLLen counts the bytes it holds from index 0 that are
	 * not yet written to the tun.
	 */
	private byte []mSSLData;
	private int    mSSLLen;
	
	/**
	 * Tun MTU; openTun may raise it to 1280 on some 4.4 releases and the change then stays for
	 * later opens.
	 */
	private int mMTU = 1400;
	private boolean mTunFixMSS = true;
	private ParcelFileDescriptor mTunFD;
	private FileInputStream mTunIns;
	private FileOutputStream mTunOuts;
	private byte []mTunData;
	private PendingIntent mPendingIntent;
	
	public static void setRunning(boolean r) {
		mRunning.set(r);
	}
	public static int getTunState() {
		return mTunState.get();
	}
	public static int getErrorCode() {
		return mErrorCode.get();
	}
	
	@Override
    public void onCreate() {
		mLog.d("SPNCService.onCreate");
        super.onCreate();
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLog.d("SPNCService.onStartCommand flags=%d, startId=%d", flags, startId);
		if (intent != null) {
			final SPNCDataInfo ncdata = (SPNCDataInfo)intent.getSerializableExtra(NC_DATA);
			if (START_SERVICE.equals(intent.getAction()) && ncdata != null) {
				new Thread(){
					public void run(){
						parseUserData(ncdata);
						startNC(); 
					}
				}.start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		stopNC();
		super.onTaskRemoved(rootIntent);
	}	
	
	@Override
	public void onRevoke() {
		mLog.d("SecVpnService.onRevoke");
		stopNC();
		super.onRevoke();
	}	

	private void startKeepAlive() {
	}
	private void stopKeepAlive() {
	}
	/**
	 * Broadcasts only when the value differs from the last published one, so repeated calls with
	 * the same state (as the connect loop makes) send nothing. The tun address is added only for
	 * STATE_TUN, which is published after handshake has set mIFConfig.
	 */
	private synchronized void publishState(int newState) {
		if (mTunState.get() != newState) {
			mTunState.set(newState);
			mLog.d("SPNCService.publishState %d", mTunState.get());
			tunnelStatus.status = newState;
			Bundle extras = new Bundle();
			extras.putInt("com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE", mTunState.get());
			extras.putInt("com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE", mErrorCode.get());
			if (mTunState.get() == STATE_TUN) {
				extras.putString("com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP", mIFConfig.ipaddr);
			}
			SPIntentUtil.sendLocalBroadcast(this, "com.garvira.sportal.sdk.vpn.MSG_ACTION", extras);
		}
	}

	/**
	 * Must run before startNC, because the worker's handshake and openTun read the host, ticket,
	 * package lists and route tables set here.
	 */
	private void parseUserData(SPNCDataInfo ncdata) {
		mLoginRenew = ncdata.autoLogin;
		mToastMsg = ncdata.toastMsg;
		mTicket = ncdata.ticket;
		mUsername = ncdata.username;
		mVpnHost = ncdata.vpn_host;
		mVpnIP = SPIPUtil.nameToIP(ncdata.vpn_host);
		mVpnPort = ncdata.vpn_port;
		mSvcList.clear();
		mSvcList.addAll(ncdata.svcList);
		mAllowedPkgNames.clear();
		mAllowedPkgNames.addAll(ncdata.allowedPkgNames);
		mBypassPkgNames.clear();
		mBypassPkgNames.addAll(ncdata.bypassPkgNames);
		mBypassIPs.clear();
		mBypassIPs.addAll(ncdata.bypassIPs);
		// Each connect attempt makes two steps (link, then tun), so e.g. errorTimes 3 gives 7;
		// with errorTimes 0 the value is 1, which fails the greater-than-2 test in run() and
		// disables the limit.
		mMaxErrorTimes = ncdata.errorTimes*2+1;

		// for route
		SPIPPool expool = SPIPPool.exclusionPool();
		expool.pushIP(mVpnIP);
		for (String ip : mBypassIPs) {
			expool.pushIP(ip);
		}

		// for dns, system DNS servers are kept out of the routes
		SPIPPool pool = new SPIPPool();
		final Set<String> sysDnsList = SPIPUtil.getSystemDnsList();
		for (String dns : sysDnsList) {
			expool.pushIP(dns);
		}
		
		// for routeMode
		mInetBlocking = ncdata.inetBlockingEnable;
		// In blocking mode everything is routed into the tun except the exclusions and the
		// black-list ranges; otherwise only the service ranges are routed.
		if (mInetBlocking) {
			for (SPIPRange iprange : ncdata.inetBlockingBlackList) {
				expool.pushIPRange(iprange.start, iprange.end);
			}
			pool.setExclusions(expool.getIPRanges());
			pool.pushIPRange(0L, 4294967295L);
			mInetBlockingRouteList.clear();
			mInetBlockingRouteList.addAll(pool.combine().makeRouteTable());
			mInetBlockingBlackPool.clear();
			// Service ranges are collected separately here, not routed, and later extended with
			// the gateway DNS servers in handshake.
			for (SPServiceInfo svc : ncdata.svcList) {
				mInetBlockingBlackPool.pushIPRange(svc.ip_start, svc.ip_end);
			}
			mInetBlockingBlackPool.combine();
		} else {
			pool.setExclusions(expool.getIPRanges());
			for (SPServiceInfo svc : ncdata.svcList) {
				pool.pushIPRange(svc.ip_start, svc.ip_end);
			}
			mSvcRouteList.clear();
			mSvcRouteList.addAll(pool.combine().makeRouteTable());
		}
	}

	/**
	 * mRestarting keeps stopNC from calling stopSelf while the old worker is torn down; join lets
	 * its own final stopNC run before the new worker starts.
	 */
	private void startNC() {
		// A restart waits for the old worker to end, and keeps the service running.
		mRestarting = true;
		stopNC();
		if (mWorker != null) {
			try {mWorker.join();} catch (InterruptedException ex) {}
		}
		mRestarting = false;
		mRunning.set(true);
        mWorker = new Thread(this);
        mWorker.start();
	}
	/**
	 * Stops the worker loop and resets state. It also runs when nothing was running, so the
	 * service stops, unless it is restarting, and publishes state 0.
	 */
	private void stopNC() {
		stopKeepAlive();
		// Sockets and tun are closed only on the first call after a run, but stopSelf, the state-0
		// broadcast and the status reset happen on every call.
		if (mRunning.get()) {
			mRunning.set(false);
			mState = 0;
			closeRemote();
			closeTun();
		}
		if (!mRestarting) {
			stopSelf();
		}
		publishState(0);
		tunnelStatus.clear();
	}
	
	/**
	 * Toasts must be shown on the main thread, so the call is posted there; nothing shows when the
	 * start data turned toasts off.
	 */
	private void toastMsg(final String text) {
		if (mToastMsg) {
			SPIntentUtil.runOnMainThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(SPNCService.this, text, Toast.LENGTH_SHORT).show();
				}
			}, 0);
		}
	}
	
	/**
	 * Static, so setRunning from outside and a new service instance both see and stop the same
	 * worker.
	 */
	private static AtomicBoolean mRunning = new AtomicBoolean(false);
	private static Thread mWorker;
	private volatile boolean mRestarting = false;
	@Override
	public void run() {
		int errorTimes = 0;
		long lastTime = 0;
		int step;
		mState = 0;
		mErrorCode.set(0);
		// Buffers are made per run; 16384 bytes for tun reads matches the 12-byte header plus the
		// 16372-byte read size in readLocalTun.
		mSSLData = new byte[64*1024];
		mTunData = new byte[16384];
		publishState(0);
		while (mRunning.get()) {
			// Both bits set means the tunnel is up; a failed read or write clears a bit and the
			// next pass falls into the reconnect branch.
			if ((mState&STATE_RUN) == STATE_RUN) {
				// Both sides are polled without blocking on every pass, so a busy gateway cannot
				// starve the tun device. It sleeps briefly only when neither had data.
				int remote = readRemoteGateway();
				if (readLocalTun() == 0 && remote == 0) {
					SPSystemUtil.sleepEx(1, 0);
				}
			} else if (!mRunning.get()) {
				break;
			} else {
				publishState(STATE_SSL);
				// lastTime is nonzero only after a failed step, so a failure makes the next
				// attempt wait 3 s, while after a success (lastTime 0) the next step runs at once.
				if (System.currentTimeMillis()-lastTime < 3000) {
					SPSystemUtil.sleepEx(3000);
				}
				if (mRunning.get()) {
					step = STATE_SSL;
					mLog.v("SecVpnService.state = 0x%04X", mState);
					// Only one step runs per pass: the link first, then the tun; a lost link alone
					// reconnects without reopening the tun unless handshake saw a new address.
					if ((mState & STATE_SSL) == 0) {
						toastMsg("正在连接VPN服务器");
						handshake();
					} else if ((mState & STATE_TUN) == 0) {
						step = STATE_TUN;
						openTun();
					}
					// build connection
					if ((mState&STATE_RUN) == STATE_RUN) {
						mErrorCode.set(0);
						publishState(STATE_TUN);
						startKeepAlive();
						toastMsg("连接VPN服务器成功");
					}
					// step is the bit this pass tried to set; if it is still clear the step
					// failed, so e.g. a failed handshake leaves step 1 unset and records the time.
					lastTime = ((mState&step)==0) ? System.currentTimeMillis() : 0;
					// Any pass that ends without both bits counts, including a successful
					// handshake whose tun is not yet open; a full success resets the count to 0.
					errorTimes = ((mState&STATE_RUN) == STATE_RUN)? 0 : (errorTimes+1);
					mLog.d("errorTimes=%d, mMaxErrorTimes=%d", errorTimes, mMaxErrorTimes);
					// Example: mMaxErrorTimes 7 stops the worker on the eighth consecutive counted
					// pass and publishes state 3 before leaving the loop.
					if (mMaxErrorTimes > 2 && errorTimes > mMaxErrorTimes) {
						toastMsg("连接VPN失败：错误超过重试次数");
						publishState(3);
						mRunning.set(false);
						SPSystemUtil.sleepEx(500);
					}
				}
			}
		}
		// Teardown runs here too, because a loop ended by the error limit or setRunning(false) has
		// not closed anything yet.
		closeRemote();
		closeTun();
		stopNC();
		toastMsg("VPN连接退出");
	}
	
	/**
	 * Sets STATE_SSL only on errcode 0; on every other path the link is closed at the end, leaving
	 * the bit clear so run() counts a failure.
	 */
	private void handshake() {
		mLog.d("SecVpnService.handshake");
		
		if (!SPNetUtil.isNetworkAvailable(this)) return; // 网络未连接
    	try {
    		final int relay_port = SPLibBridge.getProxyPort();
			// A link left by a failed read or write is closed before it is replaced.
			closeRemote();
			// The gateway is reached through a relay on the loopback port reported by the native
			// library, not by connecting to mVpnHost directly.
			mSSLConn = SocketChannel.open(new InetSocketAddress("127.0.0.1", relay_port));
			mSSLConn.configureBlocking(true);
			final GatewayLink glink = new GatewayLink(mSSLConn.socket());
			final GatewayRsp rsp = GatewayAgentAuth.ncAuthorize(glink, mTicket, mUsername);
			mLog.v("SecVpnService.handshake app_port=%d, server-rsp=%08X", mSSLConn.socket().getLocalPort(), rsp.errcode);
			mErrorCode.set(rsp.errcode);
			if (rsp.errcode == 0) {
				mState |= STATE_SSL;
				mSSLLen = 0;
				// Authorization runs blocking; switching to non-blocking afterward lets
				// readRemoteGateway return 0 when no data waits.
				mSSLConn.configureBlocking(false);
				// check if configure changed
				SPNCIFConfigInfo ifconfig = (SPNCIFConfigInfo)rsp.getData();
				// A different assigned address clears STATE_TUN so the worker rebuilds the tun
				// with the new address; the same address keeps the open tun.
				if (mIFConfig == null || !mIFConfig.ipaddr.equals(ifconfig.ipaddr)) {
					mState &= ~STATE_TUN;
				}
				mIFConfig = ifconfig;
				tunnelStatus.ipaddr = mIFConfig.ipaddr;
				mLog.v("SecVpnService.handshake ip=%s", mIFConfig.ipaddr);
				
				// save local routeList
				SPIPPool expool = SPIPPool.exclusionPool();
				expool.pushIP(mVpnIP); // Must bypass VPN server
				for (String sysdns : SPIPUtil.getSystemDnsList()) {
					expool.pushIP(sysdns);
				}
				SPIPPool pool = new SPIPPool();
				pool.setExclusions(expool.getIPRanges());
				// Each server route is an address and a mask; the end address is derived from both
				// so it can be pushed as a range and merged into CIDR routes.
				for (String[] route : mIFConfig.routes) {
					long startIp = SPIPUtil.ipToLong(route[0]);
					long endIp = SPIPUtil.getEndAddress(startIp, SPIPUtil.ipToLong(route[1]));
					pool.pushIPRange(startIp, endIp);
				}
				mIFConfig.routeList.clear();
				mIFConfig.routeList.addAll(pool.combine().makeRouteTable());
			
				// for internet blocking
				if (mInetBlocking) {
					for (String dns : mIFConfig.dns) {
						mInetBlockingBlackPool.pushIP(dns);
					}
					mInetBlockingBlackPool.combine();
					mLog.v("mInetBlockingBlackPool %s", mInetBlockingBlackPool.toString());
				}
				return;
			}
			
			// login-renew for user offline error
			if ((rsp.errcode&0xFFFF) == 0x0404) {
				if (mLoginRenew) {
					PortalSession session = PortalSession.instance(this);
					GatewayAgentAuth.loginRenew(mVpnIP, mVpnPort, null, session.makeLoginJSon());
				} else {
					toastMsg("连接VPN失败：用户已下线");
					stopNC();
				}
			}
		} catch (Exception ex) { 
			mLog.i(ex);
		}
		closeRemote();
	}

	private void openTun() {
		mLog.d("SecVpnService.openTun");
		try {
			// The connection list is read before anything else so the process list used for
			// blocking mode reflects the state before the tun goes up.
			List<SPNetItemInfo> connList = SPNetItemInfo.loadNetConnList(this, false);
			closeTun();
			
			List<String> routeTable = new ArrayList<String>();
			if (SPApplication.isOEM_MPolicyZJ()) {
				mTunFixMSS = false;
			} else { 
				mTunFixMSS = true;
			}
			
			// SSLVPN mode
			StringBuilder logmsg = new StringBuilder();
			logmsg.append("NCTunnel: SSLVPN-").append(mIFConfig.ipaddr);
			logmsg.append("\nAddr: ").append(mIFConfig.ipaddr).append("/").append(32);
			logmsg.append("\nMtu: ").append(mMTU);
			android.net.VpnService.Builder builder = new android.net.VpnService.Builder();
			// workaround for Android 4.4 mtu bug
			String release = Build.VERSION.RELEASE;
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				if (!release.startsWith("4.4.3") && !release.startsWith("4.4.4") && !release.startsWith("4.4.5") && !release.startsWith("4.4.6")) {
					// This particular Build number needs higher MTU for some reason
					if (mMTU < 1280) {
						mLog.d("SecVpnService.openTun, Forcing MTU to 1280 instead of %d to workaround Android Bug #70916", mMTU);
						mMTU = 1280;
					}
				}
			}
			builder.setMtu(mMTU);
			builder.addAddress(mIFConfig.ipaddr, 32);
			// Route mode has a fixed priority: internet blocking first, then service-based routes
			// when the gateway asks for automatic routing, else the gateway's own route list.
			final List<SPIPCIDR> routes;
			if (mInetBlocking) {
				logmsg.append("\nrouteMode: internet blocking");
				routes = mInetBlockingRouteList;
			} else if (mIFConfig.routeAuto) {
				logmsg.append("\nrouteMode: by services");
				routes = mSvcRouteList;
			} else {
				logmsg.append("\nrouteMode: vpn-server");
				routes = mIFConfig.routeList;
			}
			for (SPIPCIDR cidr : routes) {
				final String ip = SPIPUtil.longToIP(cidr.address);
				// A route the builder rejects is logged and skipped, so one bad entry does not
				// stop the tun from opening.
				try {
					builder.addRoute(ip, cidr.prefix);
					mLog.v("Add route: %s/%d (%s)", ip, cidr.prefix, SPIPUtil.cidrToRoute(cidr));
				} catch (Exception ex) {
					mLog.d(ex);
				}
			}
			
			// check DNS
			final Set<String> sysDnsList = SPIPUtil.getSystemDnsList(); // 重要：最终要修改此列表，用于兼容性处理
			List<String> routedDnsList = new ArrayList<String>();
			if (mIFConfig.dns != null && mIFConfig.dns.length > 0) {
				for (String dns : mIFConfig.dns) {
					logmsg.append("\ndns: ").append(dns);
					// A DNS server equal to the gateway address gets no /32 route, so its traffic
					// does not enter the tun; it is still set as a DNS server.
					if (!dns.equals(mVpnIP)) {
						builder.addRoute(dns, 32);
						routedDnsList.add(dns); // for DNS route by IF0 for internet communications
					}
					builder.addDnsServer(dns);
					// Removing tunnel DNS servers leaves sysDnsList with only the system servers
					// that the tunnel does not serve, which the branches below use.
					sysDnsList.remove(dns); //移除已在隧道数据分发的DNS
				}
				
				if (!DNS_GATEWAY) { // 剩下的DNS加入兼容性处理内
					// let application know back up dns by TUNNEL for application resolve domain 
					for (String dns : sysDnsList) {
						if (Build.VERSION.SDK_INT < 25) {
							logmsg.append("\ndns: ").append(dns);
							builder.addDnsServer(dns);
						}
						routedDnsList.add(dns); // 必加入兼容性处理，不能加到上面循环内
					}
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setNonBlocking(builder);
				allowAFFamilies(builder);
				// The platform builder does not accept allowed and disallowed applications
				// together, so the bypass list is used only when no allowed package was added.
				if (!setAllowedPackageNames(builder)) {
					setBypassPackageNames(builder);
				}
				// workaround for samsung devices
				if (!DNS_GATEWAY) {
					if ("samsung".equalsIgnoreCase(Build.BRAND)) {
						for (String ip : sysDnsList) {
							mLog.v("Samsung Android 5.0+ devices ignore DNS servers outside the VPN range. To enable DNS resolution a route to your DNS Server (%s) has been added.", ip);
							routedDnsList.add(ip); // 重要：Dns分发IF0必须放在此处
						}
					}
				}
			}
			builder.setSession("SSLVPN - " + mIFConfig.ipaddr);
			
			if (mPendingIntent == null) {
				Intent intent = new Intent(getBaseContext(), SPNCConfigActivity.class);
				mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
			builder.setConfigureIntent(mPendingIntent);
			
			// establish returns null when the VPN is not prepared for this app or was revoked,
			// which takes the failure branch below.
			mTunFD = builder.establish();
			if (mTunFD != null) {
				mTunIns = new FileInputStream(mTunFD.getFileDescriptor());
				mTunOuts = new FileOutputStream(mTunFD.getFileDescriptor());
				mLog.i(logmsg.toString());
				mState |= STATE_TUN;
				// Hands the address, services and DNS list to the native side so its relay handles
				// the tunnel traffic to match the routes just set.
				SPLibBridge.setNCConfig(mVpnHost, mVpnPort, mIFConfig.ipaddr, DNS_GATEWAY, mSvcList, routedDnsList, routeTable);
				mErrorCode.set(0);
				
				// for tunnel status
				tunnelStatus.clear();
				tunnelStatus.vpn_host = mVpnHost;
				tunnelStatus.vpn_port = mVpnPort;
				tunnelStatus.ipaddr = mIFConfig.ipaddr;
				tunnelStatus.mtu = mMTU;
				tunnelStatus.ctime = System.currentTimeMillis();
				tunnelStatus.dns.addAll(routedDnsList);
				for (SPIPCIDR cidr : routes) {
					tunnelStatus.routes.add(SPIPUtil.cidrToRoute(cidr));
				}
				for (String ip : routedDnsList) {
					tunnelStatus.routes.add(new SPIPRouteItem(ip, "255.255.255.255"));
				}
			} else {
				mErrorCode.set(0x0F020003);
				toastMsg("启动NC失败");
				mLog.i("Build VpnService failed.");
				mLog.v(logmsg.toString());
			}
			
			// kill all applications
			if (mInetBlocking) {
				int myPid = android.os.Process.myPid();
				String myPkgName = getPackageName();
				for (SPNetItemInfo item : connList) {
					if (item.pid != myPid && !myPkgName.equals(item.pkgname)) {
						SPSystemUtil.killProcess(this, item.pid, item.pkgname);
					}
				}
			}
		} catch (Exception ex) {
			mErrorCode.set(0x0F020003);
			toastMsg("启动NC失败");
			mLog.d(ex);
			closeTun();
		}
	}

	@TargetApi(21)
	private void setNonBlocking(android.net.VpnService.Builder builder) {
		builder.setBlocking(false);
	}
	
	@TargetApi(21)
	private void allowAFFamilies(android.net.VpnService.Builder builder) {
		builder.allowFamily(OsConstants.AF_INET);
	}
	
	@TargetApi(21)
	private boolean setBypassPackageNames(android.net.VpnService.Builder builder) {
		boolean successed = false;
		// Proxy Filter Application
		if (mBypassPkgNames != null && mBypassPkgNames.size() > 0) {
			for (String pkgName : mBypassPkgNames) {
				try {
					builder.addDisallowedApplication(pkgName);
					successed = true;
				} catch (Exception ex) {}
			}
		}
		return successed;
	}
	
	@TargetApi(21)
	private boolean setAllowedPackageNames(android.net.VpnService.Builder builder) {
		boolean successed = false;
		// Proxy Filter Application
		if (mAllowedPkgNames != null && mAllowedPkgNames.size() > 0) {
			for (String pkgName : mAllowedPkgNames) {
				try {
					builder.addAllowedApplication(pkgName);
					successed = true;
				} catch (Exception ex) {}
			}
		}
		return successed;
	}
	
	/**
	 * Resetting the native config with an empty address and null lists runs even when no tun is
	 * open.
	 */
	private void closeTun() {
		mLog.i("closeTun");
		SPLibBridge.setNCConfig(mVpnHost, mVpnPort, "", false, null, null, null);
		if (mTunFD != null) {
			try {mTunFD.close();} catch (Exception ex) {}
			mTunFD = null;
		}
		mTunIns = null;
		mTunOuts = null;
		tunnelStatus.clear();
	}
	private void closeRemote() {
		mLog.i("closeRemote");
		if (mSSLConn != null) {
			try {mSSLConn.close();} catch (Exception ex) {}
			mSSLConn = null;
		}
	}
	
	private int readLocalTun() {
		try {
			int c, len = 0;
			while (true) {
				// leave 12 bytes in front for the tunnel frame header
				c = mTunIns.read(mTunData, 12, 16372);
				// Drains the tun until a read returns no data; the result is the total packet
				// bytes sent this pass, 0 when idle.
				if (c < 1) break;
				len += c;
				ByteBuffer buffer = ByteBuffer.wrap(mTunData);
				if (mTunFixMSS) {
					SPIPUtil.fixIPPacketMSS(mTunData, 12, c);
				}
				buffer.position(0);
				// Frame header is tag, payload length plus 4, and a zero word; e.g. a 100-byte
				// packet gives a second word of 104 and a 112-byte frame.
				buffer.putInt(GatewayLink.TAG_PACKET).putInt(c+4).putInt(0);
				buffer.position(0).limit(c+12);
				try {
					// A non-blocking channel may take part of the frame, so the rest is sent too.
					while (buffer.hasRemaining()) {
						mSSLConn.write(buffer);
					}
					tunnelStatus.bytesUp.addAndGet(c+12);
				} catch (Exception ex) {
					mLog.v(ex);
					mLog.d("SSL write exception");
					mState &= ~STATE_SSL;
					mErrorCode.set(0x0F020001);
					return -1;
				}
			}
			if (len >= 0) return len;
		} catch (Exception ex) {
			mLog.v(ex);
		}
		mState &= ~STATE_TUN;
		mErrorCode.set(0x0F020003);
		return -1;
	}
	
	private int readRemoteGateway() {
		try {
			int c, tag, len;
			ByteBuffer buffer = ByteBuffer.wrap(mSSLData, mSSLLen, mSSLData.length-mSSLLen);
			c = mSSLConn.read(buffer);
			if (c > 0) {
				mSSLLen += c;
				// Loops while at least one full header is buffered, so several frames from one
				// read are all delivered.
				while (mRunning.get() && mSSLLen >= 12) {
					buffer.position(0);
					tag = buffer.getInt();
					// Subtracting 4 undoes the length encoding used on send, giving the payload
					// size after the 12-byte header.
					len = buffer.getInt() -4;
					if (len < 0) {
						mLog.d("runReadRemote, mRLen=%d, tag=0x%08x, len=%d", mSSLLen, tag, len);
						mLog.d("SSL read error");
						mState &= ~STATE_SSL;
						return -1;
					} else if (len > mSSLLen - 12) {
						break;	
					}
					try {
						mTunOuts.write(mSSLData, 12, len);
						tunnelStatus.bytesDown.addAndGet(len+12);
					} catch (Exception ex) {
						mLog.v(ex);
						mState &= ~STATE_TUN;
						mErrorCode.set(0x0F020003);
						return -1;
					}
					// Example: with 300 bytes buffered and a 100-byte payload, bytes 112 to 299
					// are compacted to the front and mSSLLen becomes 188.
					buffer.position(12+len); //not flip() which set position(0)
					buffer.limit(mSSLLen);
					buffer.compact();
					mSSLLen = mSSLLen - 12 - len;
				}
			} else if (c == 0) {
				// no data available
			} else {
				mLog.d("SSL read error count=%d", c);
				mState &= ~STATE_SSL;
				mErrorCode.set(0x0F020001);
			}
			return c;
		} catch (Exception ex) {
			mLog.v(ex);
		}
		mState &= ~STATE_SSL;
		mErrorCode.set(0x0F020001);
		return -1;
	}
}
