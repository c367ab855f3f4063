/*
 * Talks to the gateway's app store. queryAppList asks for the builds of a package on a one-shot
 * link and sets the "apps" array, as SPAppInfo entries, as the reply's data. fetchApp downloads
 * one listed build into a file, piece by piece over a single held link, and reports progress after
 * each piece. Both send the given ticket string, or "" for null, and reach the gateway with the
 * session's SNI.
 */
package com.garvira.sportal.gateway;

import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.service.PortalSession;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The gateway's app store. */
public class GatewayAgentAppstore {
	/** The builds the store lists for the package; runs on the caller's thread. */
	public static GatewayRsp queryAppList(String host, int port, String ticketstr, String pkgname, String appIdentify) {
		GatewayReq req = new GatewayReq("app_list");
		req.data.put("ticket", ticketstr == null ? "" : ticketstr);
		req.data.put("pkgname", pkgname);
		req.data.put("app_identify", appIdentify == null ? "" : appIdentify);
		GatewayRsp rsp = GatewayLink.exchange(host, port, PortalSession.vpnSNI(), req);
		// Entries are built only for a successful reply; a failed reply goes back with no data.
		if (rsp.errcode == 0) {
			List<SPAppInfo> apps = new ArrayList<SPAppInfo>();
			JSONArray list = rsp.json.optJSONArray("apps");
			// A missing apps array gives an empty list rather than no data.
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject j = list.optJSONObject(i);
				SPAppInfo app = new SPAppInfo();
				app.pkgname = j.optString("pkgname");
				app.mtime = j.optLong("mtime");
				app.title = j.optString("title");
				app.comment = j.optString("comment");
				apps.add(app);
			}
			rsp.setData(apps);
		}
		return rsp;
	}

	/**
	 * Fetches a listed build into the file over one link, a piece at a time; progress hears the
	 * bytes so far and the whole size. The reply of the first failed piece is returned.
	 */
	public static GatewayRsp fetchApp(String host, int port, String ticketstr, SPAppInfo app, File file, Progress progress) {
		GatewayLink link = null;
		GatewayRsp rsp = GatewayRsp.error("app_fetch", 0x0F020001, "");
		try {
			link = GatewayLink.open(host, port, PortalSession.vpnSNI());
			FileOutputStream outs = new FileOutputStream(file);
			try {
				// offset counts the bytes written and is sent as the next request's offset, and
				// size is read again from each reply. Example: a 153600-byte build comes in pieces
				// of 65536, 65536 and 22528 bytes; offset then equals size and the loop ends.
				long offset = 0, size;
				do {
					GatewayReq req = new GatewayReq("app_fetch");
					req.data.put("ticket", ticketstr == null ? "" : ticketstr);
					req.data.put("pkgname", app.pkgname);
					req.data.put("mtime", String.valueOf(app.mtime));
					req.data.put("offset", String.valueOf(offset));
					// Each request asks for at most FETCH_PIECE bytes, 64 KiB.
					req.data.put("length", String.valueOf(FETCH_PIECE));
					rsp = link.request(req);
					if (rsp.errcode != 0) {
						return rsp;
					}
					byte[] piece = Base64.decode(rsp.json.optString("data"), Base64.NO_WRAP);
					outs.write(piece);
					offset += piece.length;
					size = rsp.json.optLong("size");
					progress.onFetchProgress(offset, size);
					// An empty piece ends the loop even while offset is below size, so a reply
					// with no data cannot keep it asking.
					if (piece.length == 0) {
						break;
					}
				} while (offset < size);
			} finally {
				// Runs on every exit, including the early return of a failed piece, and closes the
				// file before the outer finally closes the link.
				outs.close();
			}
		} catch (IOException ex) {
			// A connect, write or read failure becomes the connect-failure reply, and the file
			// keeps whatever pieces were written.
			rsp = GatewayRsp.error("app_fetch", 0x0F020001, GatewayErrorText.text(0x0F020001, ""));
		} finally {
			if (link != null) {
				link.close();
			}
		}
		return rsp;
	}

	private static final int FETCH_PIECE = 64 * 1024;

	public interface Progress {
		void onFetchProgress(long done, long size);
	}
}
