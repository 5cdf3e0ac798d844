package devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a LAN receipt printer: raw TCP on 127.0.0.1:9100, printing what each connection
 * sends (ReceiptPrinter) as "lan printer (connection n): ...". The server starts once and keeps
 * running.
 */
public final class LanPrinter {
	private static ServerSocket server;
	private static int connections;

	private LanPrinter() {
	}

	public static synchronized void attach() throws IOException, InterruptedException {
		ReceiptPrinter.clear();
		if (server != null) {
			return;
		}
		for (long end = System.currentTimeMillis() + 120_000; server == null; Thread.sleep(1000)) {
			try {
				server = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				} else if (System.currentTimeMillis() < end - 119_000) {
					System.out.println("lan printer: port 9100 taken, waiting");
				}
			}
		}
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = server.accept();
					String name = "lan printer (connection " + ++connections + ")";
					Thread connection = new Thread(() -> {
						try (Socket c = client) {
							ReceiptPrinter.print(name, c.getInputStream());
						} catch (IOException e) {
							System.out.println(name + ": connection broken: " + e);
						}
					}, "lan printer connection");
					connection.setDaemon(true);
					connection.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "lan printer");
		accept.setDaemon(true);
		accept.start();
	}
}
