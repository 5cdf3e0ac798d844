package devices;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Stand-in for the device's Bluetooth radio: the adapter is on, and the stand-in devices that
 * bond() names are bonded to it. Each RFCOMM connect to one of them (by any of BluetoothDevice's
 * socket calls) runs that device's Peer on a thread of its own, over a pair of byte pipes.
 * Both shadows below are listed in robolectric.properties.
 */
public final class Bluetooth {
	/** What a stand-in device does with one connection: reads what the app sends, writes its answers. */
	public interface Peer {
		void serve(InputStream fromApp, OutputStream toApp) throws IOException;
	}

	private static final Map<String, Peer> PEERS = new HashMap<>();
	private static final Set<BluetoothDevice> BONDED = new LinkedHashSet<>();

	private Bluetooth() {
	}

	/** Forgets the devices of an earlier run; the shell calls it before the stand-ins attach. */
	public static synchronized void reset() {
		PEERS.clear();
		BONDED.clear();
	}

	/** Bonds a stand-in device of this name and address; each connect to it runs peer. */
	public static synchronized BluetoothDevice bond(String name, String address, Peer peer) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		PEERS.put(address, peer);
		BONDED.add(device);
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(BONDED));
		return device;
	}

	private static synchronized Peer peerOf(String address) {
		return PEERS.get(address);
	}

	/** A bonded device: every socket it makes leads to its stand-in. */
	@Implements(BluetoothDevice.class)
	public static class DeviceShadow extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		private BluetoothSocket socket() {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			SocketShadow shadow = Shadow.extract(socket);
			shadow.name = device.getAddress();
			shadow.peer = peerOf(device.getAddress());
			return socket;
		}

		@Override
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			return socket();
		}

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			return socket();
		}

		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel) {
			return socket();
		}

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocket(int channel) {
			return socket();
		}
	}

	/** One RFCOMM connection: connect starts the device's peer; close ends both directions. */
	@Implements(BluetoothSocket.class)
	public static class SocketShadow {
		private final Pipe toDevice = new Pipe();
		private final Pipe toApp = new Pipe();
		private String name;
		private Peer peer;
		private boolean connected;

		@Implementation
		protected void connect() throws IOException {
			if (peer == null) {
				throw new IOException("No stand-in device at " + name);
			}
			if (connected) {
				return;
			}
			connected = true;
			Thread thread = new Thread(() -> {
				try {
					peer.serve(toDevice.in, toApp.out);
				} catch (IOException e) {
					// the app closed the connection
				} finally {
					toApp.close();
				}
			}, "bluetooth " + name);
			thread.setDaemon(true);
			thread.start();
		}

		@Implementation
		protected InputStream getInputStream() {
			return toApp.in;
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return toDevice.out;
		}

		@Implementation
		protected boolean isConnected() {
			return connected && !toDevice.closed;
		}

		@Implementation
		protected void close() {
			toDevice.close();
			toApp.close();
		}
	}

	/** Bytes written on one side wait for the reader on the other; reads end at -1 once closed. */
	static final class Pipe {
		private final ArrayDeque<Byte> bytes = new ArrayDeque<>();
		private volatile boolean closed;

		final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				synchronized (Pipe.this) {
					while (bytes.isEmpty() && !closed) {
						try {
							Pipe.this.wait();
						} catch (InterruptedException e) {
							throw new IOException("interrupted", e);
						}
					}
					return bytes.isEmpty() ? -1 : bytes.poll() & 0xff;
				}
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0) {
					return 0;
				}
				int first = read();
				if (first < 0) {
					return -1;
				}
				b[off] = (byte) first;
				int n = 1;
				synchronized (Pipe.this) {
					while (n < len && !bytes.isEmpty()) {
						b[off + n++] = bytes.poll();
					}
				}
				return n;
			}

			@Override
			public int available() {
				synchronized (Pipe.this) {
					return bytes.size();
				}
			}

			@Override
			public void close() {
				Pipe.this.close();
			}
		};

		final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				synchronized (Pipe.this) {
					if (closed) {
						throw new IOException("Bluetooth connection closed");
					}
					for (int i = 0; i < len; i++) {
						bytes.add(b[off + i]);
					}
					Pipe.this.notifyAll();
				}
			}

			@Override
			public void close() {
				Pipe.this.close();
			}
		};

		synchronized void close() {
			closed = true;
			notifyAll();
		}
	}
}
