package com.epson.epos2.discovery;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

/**
 * Stand-in for the Epson ePOS2 SDK's Discovery: on a thread of its own it asks each address of the
 * setting epson.discovery (comma-separated, default 127.0.0.1) on the printer port 9100 and reports
 * those that answer to the listener, until stop() ends it or every address was asked. One runs at a
 * time: a start while one runs fails.
 */
public class Discovery {
	private static volatile Thread running;

	public static synchronized void start(Context context, FilterOption filter, DiscoveryListener listener)
			throws Epos2Exception {
		if (running != null) {
			throw new Epos2Exception(Epos2Exception.ERR_PROCESSING, null);
		}
		Thread thread = new Thread(() -> {
			try {
				for (String ip : System.getProperty("epson.discovery", "127.0.0.1").split(",")) {
					try (Socket socket = new Socket()) {
						socket.connect(new InetSocketAddress(ip.trim(), 9100), 1000);
					} catch (IOException e) {
						continue;
					}
					if (running != Thread.currentThread()) {
						return;
					}
					listener.onDiscovery(new DeviceInfo(ip.trim()));
				}
			} finally {
				synchronized (Discovery.class) {
					if (running == Thread.currentThread()) {
						running = null;
					}
				}
			}
		}, "epson discovery");
		thread.setDaemon(true);
		running = thread;
		thread.start();
	}

	public static synchronized void stop() throws Epos2Exception {
		running = null;
	}
}
