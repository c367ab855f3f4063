package com.garvira.sportal.gateway;

import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Message link to the gateway. A frame is a 12-byte header (int tag, int payload length + 4,
 * int 0) and its payload: a JSON message, or an IP packet once the NC tunnel is up.
 */
public class GatewayLink {
	public static final int TAG_MESSAGE = 0x01000001;
	public static final int TAG_PACKET = 0x0100000A;

	private final Socket mSocket;
	private final DataInputStream mIns;
	private final DataOutputStream mOuts;

	public GatewayLink(Socket socket) throws IOException {
		mSocket = socket;
		// No buffering on reads: after a reply the caller may read the stream itself.
		mIns = new DataInputStream(socket.getInputStream());
		mOuts = new DataOutputStream(socket.getOutputStream());
	}

	/** Names the gateway to the native library and connects through its local proxy port. */
	public static GatewayLink open(String host, int port, String sni) throws IOException {
		SPNetUtil.networkOnMainThreadException();
		SPLibBridge.setVpnAddress(host, port, sni);
		Socket socket = new Socket("127.0.0.1", SPLibBridge.getProxyPort());
		socket.setSoTimeout(30000);
		return new GatewayLink(socket);
	}

	/** One request on a new link; the signed-in session's ticket goes with it unless given. */
	public static GatewayRsp exchange(String host, int port, String sni, GatewayReq req) {
		if (req.data.get("ticket") == null) {
			String ticket = PortalSession.instance(null).me().ticketstr;
			if (ticket.length() > 0) {
				req.data.put("ticket", ticket);
			}
		}
		GatewayLink link = null;
		try {
			link = open(host, port, sni);
			return link.request(req);
		} catch (IOException ex) {
			return GatewayRsp.error(req.msgid, 0x0F020001, GatewayErrorText.text(0x0F020001, ""));
		} finally {
			if (link != null) {
				link.close();
			}
		}
	}

	public GatewayRsp request(GatewayReq req) throws IOException {
		writeFrame(TAG_MESSAGE, req.toJSON().toString().getBytes(StandardCharsets.UTF_8));
		while (true) {
			int tag = mIns.readInt();
			byte[] payload = new byte[mIns.readInt() - 4];
			mIns.readInt();
			mIns.readFully(payload);
			if (tag == TAG_MESSAGE) {
				return GatewayRsp.parse(new String(payload, StandardCharsets.UTF_8));
			}
		}
	}

	public synchronized void writeFrame(int tag, byte[] payload) throws IOException {
		mOuts.writeInt(tag);
		mOuts.writeInt(payload.length + 4);
		mOuts.writeInt(0);
		mOuts.write(payload);
		mOuts.flush();
	}

	public void close() {
		try {
			mSocket.close();
		} catch (IOException ex) { }
	}

	/**
	 * 0 for no SM cipher, else the SSL_FLAG_SMX_* value of the SM algorithm the cipher names,
	 * e.g. 4 for "ECC-SM4-SM3".
	 */
	public static int getSSLSMXVersion(String cipher) {
		if (cipher != null) {
			String[] parts = cipher.toUpperCase().split("-");
			for (int i = 1; i < parts.length; i++) {
				if (parts[i].equals("SM1")) {
					return SPLibBridge.SSL_FLAG_SMX_SM1;
				} else if (parts[i].equals("SM4")) {
					return SPLibBridge.SSL_FLAG_SMX_SM4;
				}
			}
		}
		return 0;
	}
}
