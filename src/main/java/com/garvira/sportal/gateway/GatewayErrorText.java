package com.garvira.sportal.gateway;

import android.util.SparseArray;

import java.util.Locale;

/** Texts for the error codes of the gateway, the tunnel and the SDK. */
public class GatewayErrorText {
	/** Texts carry their code in front, e.g. "[0F020001]...". */
	public static boolean withErrorCode = true;

	private static final SparseArray<String> texts = new SparseArray<String>();
	static {
		texts.put(0x0F000011, "当前网络不被允许登录");
		texts.put(0x0F000201, "360ID启动失败");
		texts.put(0x0F000202, "360ID未安装");
		texts.put(0x0F000203, "360ID未知异常");
		texts.put(0x0F020001, "无法连接VPN服务器");
		texts.put(0x0F020003, "启动NC隧道失败");
		texts.put(0x0F0000E0, "不支持的多步认证");
		texts.put(0x0F0000F1, "国密TF卡错误");
		texts.put(0x0FFFFFFF, "绑定设备失败");
		texts.put(0x02000404, "用户已下线");
		texts.put(Integer.MAX_VALUE, "服务器应答无效");
	}

	/** The text alone, as a reply's errmsg carries it. */
	static String text(int errcode, String defaultText) {
		String text = texts.get(errcode);
		if (text == null && (errcode & 0xFFFF) == 0x0404) {
			text = texts.get(0x02000404);
		}
		return text != null ? text : defaultText;
	}

	public static String getErrMsg(int errcode) {
		return getErrMsg(errcode, "未知错误");
	}

	public static String getErrMsg(int errcode, String defaultText) {
		String text = text(errcode, defaultText);
		return withErrorCode ? String.format(Locale.ENGLISH, "[%08X]%s", errcode, text) : text;
	}
}
