package com.epson.epos2.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

/**
 * Stand-in for the Epson ePOS2 SDK's Printer: addText and addCut fill a command buffer (ESC/POS,
 * text in CP1251); connect opens the target ("TCP:" and an address) on port 9100; sendData sends
 * ESC @ and the buffer; disconnect closes.
 */
public class Printer {
	public static final int TM_T20 = 0;
	public static final int MODEL_ANK = 0;
	public static final int CUT_FEED = 1;
	public static final int PARAM_DEFAULT = -2;

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private Socket socket;

	public Printer(int printerSeries, int lang, Context context) {
	}

	public void addText(String data) {
		byte[] bytes = data.getBytes(Charset.forName("CP1251"));
		buffer.write(bytes, 0, bytes.length);
	}

	/** Feeds the paper to the cutter and cuts: GS V 66 0. */
	public void addCut(int type) {
		buffer.write(new byte[] {0x1D, 'V', 66, 0}, 0, 4);
	}

	public void connect(String target, int timeout) throws Epos2Exception {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(target.substring(target.indexOf(':') + 1), 9100),
					timeout == PARAM_DEFAULT ? 15000 : timeout);
		} catch (IOException e) {
			socket = null;
			throw new Epos2Exception(Epos2Exception.ERR_CONNECT, e);
		}
	}

	public void sendData(int timeout) throws Epos2Exception {
		if (socket == null) {
			throw new Epos2Exception(Epos2Exception.ERR_CONNECT, null);
		}
		try {
			socket.getOutputStream().write(new byte[] {0x1B, '@'});
			buffer.writeTo(socket.getOutputStream());
			socket.getOutputStream().flush();
		} catch (IOException e) {
			throw new Epos2Exception(Epos2Exception.ERR_CONNECT, e);
		}
	}

	public void disconnect() throws Epos2Exception {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			throw new Epos2Exception(Epos2Exception.ERR_CONNECT, e);
		}
		socket = null;
	}
}
