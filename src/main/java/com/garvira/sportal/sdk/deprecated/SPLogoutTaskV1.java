/*
 * Ends a VPN login: logout() clears the session at once and sends the gateway logout from a new
 * thread, using the ticket captured earlier.
 */
package com.garvira.sportal.sdk.deprecated;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.service.PortalSession;

public class SPLogoutTaskV1 implements Runnable {
    private String        vpn_host   = null;
    private int           vpn_port   = 443;
    private String        vpn_sni    = null;
    private byte[]        ticket     = null;
    private String        ticketstr  = "";

    public static void logout(PortalSession session) {
        PLog.i("LOGOUT");
        if (session == null) {
            session = PortalSession.instance(SPApplication.appContext());
        }
        if (session.isLogin()) {
            // The task is built before setLogin(null, null) so it reads the ticket while the login
            // is still present.
            SPLogoutTaskV1 task = new SPLogoutTaskV1(session);
            session.setLogin(null, null);
            new Thread(task).start();
        }
    }

    public SPLogoutTaskV1(PortalSession session) {
        if (session == null) {
            session = PortalSession.instance(null);
        }
        vpn_host = PortalSession.vpnHost();
        vpn_port = PortalSession.vpnPort();
        vpn_sni  = PortalSession.vpnSNI();
        ticket   = session.me().ticket;
        ticketstr   = session.me().ticketstr;
    }

    @Override
    public void run() {
        // Nothing is sent when the host or ticket string is empty.
        if (!TextUtils.isEmpty(vpn_host) && !TextUtils.isEmpty(ticketstr)) {
            GatewayBrokerSAC.vpnLogout(vpn_host, vpn_port, vpn_sni, ticketstr);
        }
    }
}
