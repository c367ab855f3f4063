/*
 * Runs a VPN portal login in the background and reports an error text, empty on success, plus any
 * newer app package through a listener. login() fetches portal info when none was given and checks
 * the active network against the portal's carrier limits. It then picks an auth server, prepares a
 * crypto card or certificate signature for some server sub types, and logs in through the gateway.
 * On success it stores credentials and user in the shared PortalSession, then loads user data,
 * binding the host if asked, and applies the local app policy. mAppInfo is written by login() on
 * the worker thread and read in onPostExecute.
 */
package com.garvira.sportal.sdk.deprecated;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayAgentAppstore;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.util.List;

import org.json.JSONObject;

public class SPLoginTaskV1 extends AsyncTask<String, String, String> {
    private Context            mContext;
    private SPPortalInfo       mPortalInfo;
    private String             mEMark = "";
    private String             mAuthSvrName = "";
    private String             mUsername = "";
    private String             mPassword = "";
    private String             mSdcardPin = "";
    private SPLiteBundle       mExtras = null;
    private OnLoginListener    mListener;
    /**
     * Newest matching app package found by the upgrade check; stays null when no upgrade applies,
     * and is passed to onLoginFinish.
     */
    private      SPAppInfo     mAppInfo = null;
    /**
     * Builds the message for a network the portal refuses, naming only the first matching type,
     * checked in order: WIFI, then the three carriers, else an unknown-network label. For example,
     * netinfo with both the WIFI and a carrier bit set is reported as WIFI.
     */
    public static String disallowedNetworkMsg(int netinfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("[0F000011]您所使用的网络『");
        if ((netinfo & SPNetUtil.NET_WIFI) > 0) {
            sb.append("WIFI");
        } else if ((netinfo & SPNetUtil.NET_CHINA_MOBILE) > 0) {
            sb.append("中国移动");
        } else if ((netinfo & SPNetUtil.NET_CHINA_TELECOM) > 0){
            sb.append("中国电信");
        } else if ((netinfo & SPNetUtil.NET_CHINA_UNICOM) > 0){
            sb.append("中国联通");
        } else {
            sb.append("未知网络");
        }
        sb.append("』不被允许登录。");

        return sb.toString();
    }


    public SPLoginTaskV1(Context context, SPPortalInfo portal, String emark, String authsvr,
                       String username, String password, String sdcardPin,
                       SPLiteBundle extras, OnLoginListener listener) {
        // The application context is kept so the task does not hold on to the caller's Activity
        // while it runs.
        mContext = context.getApplicationContext();
        mPortalInfo = portal;
        mEMark = emark;
        mAuthSvrName = authsvr;
        mUsername = username;
        mPassword = password;
        mSdcardPin = sdcardPin;
        // A null bundle or listener is replaced by an empty bundle or a no-op listener, so later
        // code calls them without null checks.
        mExtras = extras != null ? extras : new SPLiteBundle();
        mListener = listener != null ? listener : new OnLoginListener() {
            @Override
            public void onLoginFinish(String result, SPAppInfo appinfo) { }
            @Override
            public void onLoginBusy(boolean busy) { }
        };
    }

    public String login() {
        PortalSession session = PortalSession.instance(mContext);
        String vpn_host = PortalSession.vpnHost();
        int vpn_port = PortalSession.vpnPort();
        String vpn_sni = PortalSession.vpnSNI();

        PLog.i("LOGIN vpn=[%s/%s]:%d, username='%s'", vpn_host, vpn_sni, vpn_port,
               SPStringUtil.ellipsize(mUsername, 32));

        GatewayRsp rsp;
        // Portal info is fetched only when none was passed in; a failed fetch ends the login
        // unless an emark is set, in which case the login goes on with null portal info.
        if (mPortalInfo == null) {
            rsp = GatewayAgentAuth.getPortal(vpn_host, vpn_port, vpn_sni);
            if (rsp.errcode == 0) {
                mPortalInfo = (SPPortalInfo)rsp.getData();
            } else if (TextUtils.isEmpty(mEMark)) {
                return rsp.errmsg;
            }
        }
        // The network check applies only when the portal sets carrier types. Login passes if
        // netinfo shares a bit with the mask or has NET_OTHER set.
        if (mPortalInfo != null && mPortalInfo.carrierTypes > 0) {
            int netinfo = SPNetUtil.getActiveNetInfo(mContext);
            int mask = SPPortalInfo.terminalMask(mPortalInfo.carrierTypes);
            PLog.v("term_limit=0x%08x, term_mask=0x%08X, netinfo=0x%08X", mPortalInfo.carrierTypes, mask, netinfo);
            if ((netinfo & mask) == 0 && (netinfo & SPNetUtil.NET_OTHER) == 0) {
                return disallowedNetworkMsg(netinfo);
            }
        }

        // With an emark set the default SPAuthServerInfo is used as is; otherwise the server named
        // mAuthSvrName is used, falling back to the first listed server when no name matches.
        SPAuthServerInfo authsvr = new SPAuthServerInfo();
        if (!TextUtils.isEmpty(mEMark)) {
        } else if (!mPortalInfo.authList.isEmpty()) {
            authsvr = mPortalInfo.authList.get(0);
            for (SPAuthServerInfo svr : mPortalInfo.authList) {
                if (svr.name.equals(mAuthSvrName)) {
                    authsvr = svr;
                    break;
                }
            }
        }

        // Sub type 5 with the portal's SMX certificate enabled needs an external SD card;
        // setSSLSMX is called with the portal's cipher, container, app and the user's card PIN
        // before login.
        if (authsvr.sub_type == 5 && mPortalInfo.smxCertEnable) {
            if (SPFileUtil.getExtSdCardPath(mContext) == null) {
                return "没有发现国密TF卡";
            }
            SPMsgRspEmpty ret = SPLibBridge.setSSLSMX(mPortalInfo.smxAlgCipher, mPortalInfo.smxContainer, mPortalInfo.smxApp, mSdcardPin);
            if (ret.errcode != 0) {
                return "初始化国密TF卡失败";
            }

        } else if (authsvr.sub_type == 19) {
            if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
                if (SPFileUtil.getExtSdCardPath(mContext) == null) {
                    return "没有发现国密TF卡";
                }
                JSONObject json = new JSONObject();
                SPJSONUtil.put(json, "container", authsvr.sub_key_container);
                SPJSONUtil.put(json, "app", authsvr.sub_key_app);
                SPJSONUtil.put(json, "pin", mSdcardPin);
                SPMsgRspEmpty cmdrsp = SPLibBridge.exeCmdEx("sys_ssl_sign_cert", json);
                if (cmdrsp.errcode != 0) {
                    return TextUtils.isEmpty(cmdrsp.errmsg) ? "签名证书失败" : cmdrsp.errmsg;
                }
                // The certificate PEM and signature returned by the card replace the username and
                // password for the gateway login and are stored in the session as such.
                mUsername = cmdrsp.json.optString("pem");
                mPassword = cmdrsp.json.optString("signature");
                mExtras.put("auth_cert_type", "SM2_SM3_SM2_SKF");

            } else {
                mExtras.put("auth_cert_type", "SM2_SM3_SM2_OPENSSL");
            }
        }

        rsp = GatewayAgentAuth.login(vpn_host, vpn_port, vpn_sni, mEMark, mPortalInfo, authsvr, mUsername, mPassword, 0, mExtras);
        if (rsp.errcode == 0) {
            SPUserInfo me = (SPUserInfo)rsp.getData();
            session.username = mUsername;
            session.password = mPassword;
            session.authsvr = authsvr;
            // Session state is set before the user data calls, so every later failure path must
            // clear it again with setLogin(null).
            session.setLogin(me, mExtras);
            // A uid below 1 counts as success but skips user data, policy and the upgrade check.
            if (me.uid < 1) {
                return "";
            }

            SPLiteBundle dataExtras = new SPLiteBundle();
            dataExtras.put("app_identify", session.app_identify);
            rsp = GatewayAgentAuth.getUserdata(vpn_host, vpn_port, vpn_sni, dataExtras);
            if (rsp.errcode == 0 && rsp.getData() != null) {
                SPUserDataInfo udata = (SPUserDataInfo)rsp.getData();
                if (udata.needsBind != 0) {
                    // If host binding fails the login is undone and a fixed error text is
                    // returned; on success user data is fetched again and that response decides
                    // the outcome below.
                    if (!GatewayAgentAuth.putHostbind(vpn_host, vpn_port, vpn_sni)) {
                        session.setLogin(null, mExtras);
                        return GatewayErrorText.getErrMsg(0x0FFFFFFF);
                    }
                    rsp = GatewayAgentAuth.getUserdata(vpn_host, vpn_port, vpn_sni, dataExtras);
                }
            }

            if (rsp.errcode == 0) {
                SPUserDataInfo userdata = (SPUserDataInfo)rsp.getData();
                // An emark login whose portal fetch failed has no portal cipher to pass on.
                if (mPortalInfo != null) {
                    userdata.smxAlgCipher = mPortalInfo.smxAlgCipher;
                }
                SPortalConf config = SPortalConf.load(mContext);
                userdata.policy.pkgappNCEnable = false;
                userdata.policy.pkgappNotifyEnable = false;
                userdata.policy.pkgappUpgrade = 0;
                // Missing policy keys default to 0, so every packaged-app feature stays off unless
                // the stored app_policy enables it.
                JSONObject json = SPJSONUtil.parseObject(config.app_policy);
                userdata.policy.pkgappNCEnable = (json.optInt("nc_enable", 0) != 0);
                userdata.policy.pkgappNotifyEnable = (json.optInt("notify_enable", 0) != 0);
                userdata.policy.pkgappUpgrade = json.optInt("upgrade_policy", 0);
                session.setUserdata(userdata);

                {
                    mAppInfo = null;
                    if (userdata.policy.pkgappUpgrade != 0) {                   // check app upgrade
                        String pkgname = SPApplication.getPkgName(mContext);
                        rsp = GatewayAgentAppstore.queryAppList(vpn_host, vpn_port, me.ticketstr, pkgname, session.app_identify);
                        if (rsp.errcode == 0) {
                            List<SPAppInfo> appList = (List<SPAppInfo>)rsp.getData();
                            SPAppInfo newestApp = null;
                            // Only entries with this app's package name are considered, and the
                            // one with the highest mtime wins.
                            for (SPAppInfo app : appList) {
                                if (!pkgname.equals(app.pkgname)) {
                                } else if (newestApp == null || app.mtime > newestApp.mtime) {
                                    newestApp = app;
                                }
                            }
                            // An upgrade is offered whenever the newest mtime differs from the
                            // installed package time divided by 1000, whether it is older or
                            // newer. A failed app list query still ends in success with no upgrade
                            // offered.
                            if (newestApp != null && newestApp.mtime != (SPSystemUtil.getAppPackTime(mContext)/1000)) {
                                mAppInfo = newestApp;
                            }
                            return "";
                        }
                    }
                }
                return "";
            }
            // Reached when the user data fetch fails; the login is cleared and that response's
            // error text is returned.
            session.setLogin(null, mExtras);
        }

        return rsp.errmsg;
    }

    public interface OnLoginListener {
        void onLoginBusy(boolean is_busy);
        void onLoginFinish(String errmsg, SPAppInfo appinfo);
    }

    @Override
    protected void onPreExecute() {
        // Busy is set before the background work and cleared before onLoginFinish, both on the UI
        // thread.
        mListener.onLoginBusy(true);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        return login();
    }

    @Override
    protected void onPostExecute(String result) {
        mListener.onLoginBusy(false);
        mListener.onLoginFinish(result, mAppInfo);
        super.onPostExecute(result);
    }
}
