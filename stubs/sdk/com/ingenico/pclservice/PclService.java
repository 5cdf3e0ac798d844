package com.ingenico.pclservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the PIN-pad vendor's PCL service: when started it reads the activated companion's
 * address from the pairing file (FILE_NAME), opens an RFCOMM link to that PIN pad and broadcasts
 * its state ("CONNECTED", else "DISCONNECTED"); addDynamicBridge(port, …) listens on
 * 127.0.0.1:port and carries the bytes of each local connection over that link, both ways.
 */
public class PclService extends Service {
	public static final String STATE_CHANGED = "com.ingenico.pclservice.intent.action.STATE_CHANGED";
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final long BIND_RETRY_MILLIS = 120_000L;

	private final IBinder binder = new LocalBinder();
	private final Map<Integer, ServerSocket> bridges = new HashMap<>();
	private BluetoothSocket link;
	private volatile Socket client;

	public class LocalBinder extends Binder {
		public PclService getService() {
			return PclService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (link == null) {
			String state = "DISCONNECTED";
			try (InputStream in = openFileInput(intent.getStringExtra("FILE_NAME"))) {
				String address = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
				BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
						.createRfcommSocketToServiceRecord(SERIAL_PORT);
				socket.connect();
				link = socket;
				state = "CONNECTED";
				System.out.println("pcl: linked to the PIN pad at " + address);
				daemon(this::fromPad, "pcl link");
			} catch (IOException | RuntimeException e) {
				System.out.println("pcl: no PIN pad to link to: " + e.getMessage());
			}
			sendBroadcast(new Intent(STATE_CHANGED).putExtra("state", state));
		}
		return START_NOT_STICKY;
	}

	/** Listens on 127.0.0.1:port, once per port; a port taken by another run is retried for two minutes. */
	public synchronized void addDynamicBridge(int port, int mode) {
		if (bridges.containsKey(port)) {
			return;
		}
		long end = System.currentTimeMillis() + BIND_RETRY_MILLIS;
		while (true) {
			try {
				ServerSocket server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
				bridges.put(port, server);
				System.out.println("pcl: bridge 127.0.0.1:" + port + " to the PIN pad");
				daemon(() -> accept(server), "pcl bridge " + port);
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					System.out.println("pcl: cannot listen on 127.0.0.1:" + port + ": " + e.getMessage());
					return;
				}
				sleep(500);
			}
		}
	}

	/** Each local connection in turn is carried to the pad; with no link to the pad it is closed at once. */
	private void accept(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				if (link == null) {
					socket.close();
					continue;
				}
				client = socket;
				daemon(() -> toPad(socket), "pcl client");
			} catch (IOException e) {
				return;
			}
		}
	}

	private void toPad(Socket socket) {
		try (Socket s = socket) {
			copy(s.getInputStream(), link.getOutputStream());
		} catch (IOException e) {
			// the app or the pad closed its side
		}
	}

	/** What the pad sends goes to the local connection of the moment; with none it is dropped. */
	private void fromPad() {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = link.getInputStream();
			int n;
			while ((n = in.read(buffer)) > 0) {
				Socket to = client;
				try {
					if (to != null) {
						to.getOutputStream().write(buffer, 0, n);
					}
				} catch (IOException e) {
					// that connection is gone
				}
			}
		} catch (IOException e) {
			// the link is closed
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
			out.flush();
		}
	}

	@Override
	public synchronized void onDestroy() {
		for (ServerSocket server : bridges.values()) {
			try {
				server.close();
			} catch (IOException ignored) {
			}
		}
		bridges.clear();
		try {
			if (client != null) {
				client.close();
			}
			if (link != null) {
				link.close();
			}
		} catch (IOException ignored) {
		}
		link = null;
		super.onDestroy();
	}

	private static void daemon(Runnable work, String name) {
		Thread thread = new Thread(work, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
