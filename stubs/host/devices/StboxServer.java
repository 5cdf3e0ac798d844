/*
 * attach() clears the receipt, totals, cash and counts, and starts the listener thread only on its
 * first call. listen() retries binding the port every half second for up to two minutes, then
 * gives each accepted connection its own daemon thread. serve() decodes each frame with fields(),
 * runs it through execute(), which holds the class lock, and encodes the reply with frame(). The
 * fiscal-open flag belongs to one connection and is set only by command 0x05 naming PORT_NAME.
 * Commands 0x06 to 0x11 are refused without that flag, while the receipt, totals and counts are
 * shared by all connections.
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the STBOX fiscal server (TCP 60100 on 127.0.0.1) and the fiscal printer behind it.
 * It reads request frames ('H', body length, body of typed fields, CRC-16 of the body: reflected
 * 0x8408 from 0xFFFF; numbers little-endian), drops a frame whose CRC is wrong, and answers each
 * command with a frame whose first field is its status (0 ok, 3 wrong parameter) and then the
 * command's data, sent as a network often delivers it: the header first, the rest a moment later.
 * It keeps the open receipt, the shift's totals and the Z count, and prints what the printer
 * prints.
 */
public final class StboxServer {
	public static final int PORT = 60100;
	public static final String PORT_NAME = "/dev/ttyS1";
	private static final int OK = 0;
	private static final int PARAM_ERROR = 3;
	private static boolean started;

	private static List<String> receipt;
	private static BigDecimal receiptSum;
	private static BigDecimal[] salesByPayType;
	private static BigDecimal cash;
	private static int receipts;
	private static int zNumber;

	private StboxServer() {
	}

	public static synchronized void attach() {
		receipt = null;
		newShift();
		cash = BigDecimal.ZERO.setScale(2);
		receipts = 0;
		zNumber = 0;
		if (!started) {
			started = true;
			Thread server = new Thread(StboxServer::listen, "STBOX server");
			server.setDaemon(true);
			server.start();
		}
	}

	private static void listen() {
		long end = System.currentTimeMillis() + 120_000;
		ServerSocket server = null;
		while (server == null) {
			try {
				server = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					System.out.println("STBOX: port " + PORT + " stays taken, giving up");
					return;
				}
				sleep(500);
			}
		}
		while (true) {
			try {
				Socket client = server.accept();
				Thread connection = new Thread(() -> serve(client), "STBOX connection");
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static int crc(byte[] data, int offset, int length) {
		int crc = 0xffff;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return crc;
	}

	private static void serve(Socket client) {
		boolean[] fiscalOpen = {false};
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			int first;
			while ((first = in.read()) >= 0) {
				if (first != 'H') {
					continue;
				}
				int length = in.read() | in.read() << 8;
				byte[] body = new byte[length + 2];
				in.readFully(body);
				int crc = crc(body, 0, length);
				if ((body[length] & 0xff | (body[length + 1] & 0xff) << 8) != crc) {
					say("frame dropped, CRC wrong");
					continue;
				}
				List<Object> fields = fields(ByteBuffer.wrap(body, 0, length).order(ByteOrder.LITTLE_ENDIAN));
				List<Object> answer = new ArrayList<>();
				answer.add(0, (byte) execute(fields, fiscalOpen, answer));
				byte[] reply = frame(answer);
				out.write(reply, 0, 3);
				sleep(5);
				out.write(reply, 3, reply.length - 3);
			}
		} catch (IOException e) {
			// the app closed the connection
		}
	}

	private static List<Object> fields(ByteBuffer body) {
		List<Object> fields = new ArrayList<>();
		while (body.hasRemaining()) {
			switch (body.get()) {
				case 0: fields.add(body.get()); break;
				case 1: fields.add(body.getShort()); break;
				case 2: fields.add(body.getInt()); break;
				case 3: fields.add(body.getFloat()); break;
				case 4: {
					byte[] text = new byte[body.getInt()];
					body.get(text);
					body.get();
					fields.add(new String(text, StandardCharsets.UTF_8));
					break;
				}
				case 5: fields.add(body.getLong()); break;
				default: fields.add(null); break;
			}
		}
		return fields;
	}

	private static byte[] frame(List<Object> fields) {
		ByteBuffer body = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		for (Object field : fields) {
			if (field instanceof Byte) {
				body.put((byte) 0).put((Byte) field);
			} else if (field instanceof Integer) {
				body.put((byte) 2).putInt((Integer) field);
			} else if (field instanceof Float) {
				body.put((byte) 3).putFloat((Float) field);
			} else {
				byte[] text = ((String) field).getBytes(StandardCharsets.UTF_8);
				body.put((byte) 4).putInt(text.length).put(text).put((byte) 0);
			}
		}
		int length = body.position();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write('H');
		frame.write(length);
		frame.write(length >>> 8);
		frame.write(body.array(), 0, length);
		int crc = crc(body.array(), 0, length);
		frame.write(crc);
		frame.write(crc >>> 8);
		return frame.toByteArray();
	}

	/** Does one command; returns its status and adds its data to answer. */
	private static synchronized int execute(List<Object> f, boolean[] fiscalOpen, List<Object> answer) {
		int command = (Byte) f.get(0);
		if (command >= 0x06 && command <= 0x11 && !fiscalOpen[0]) {
			say("command " + command + " refused: fiscal connection not open");
			return PARAM_ERROR;
		}
		switch (command) {
			case 0x03:
				answer.add(1);
				answer.add((byte) 1);
				answer.add(PORT_NAME);
				answer.add("STBOX-FP 0001");
				return OK;
			case 0x04:
				fiscalOpen[0] = false;
				return OK;
			case 0x05:
				fiscalOpen[0] = PORT_NAME.equals(f.get(1));
				return fiscalOpen[0] ? print("fiscal printer on " + f.get(1)) : refuse("no printer on " + f.get(1));
			case 0x06:
				if (receipt != null) {
					return refuse("a receipt is open");
				}
				receipt = new ArrayList<>();
				receiptSum = BigDecimal.ZERO.setScale(2);
				return print("--- receipt " + (receipts + 1) + ((Byte) f.get(1) == 1 ? " (simple)" : "") + " ---");
			case 0x08: {
				if (receipt == null) {
					return refuse("no open receipt");
				}
				BigDecimal price = money((Float) f.get(3));
				BigDecimal quantity = new BigDecimal(Float.toString((Float) f.get(4)));
				BigDecimal discount = money((Float) f.get(6));
				if (price.signum() < 0 || quantity.signum() < 0) {
					return refuse("negative price or quantity");
				}
				BigDecimal amount = price.multiply(quantity).add(discount).setScale(2, RoundingMode.HALF_UP);
				receiptSum = receiptSum.add(amount);
				return print(String.format("%s (code %d, tax %d)  %s x %s%s = %s", f.get(1), f.get(2), f.get(5),
						quantity.stripTrailingZeros().toPlainString(), price,
						discount.signum() == 0 ? "" : " " + discount, amount));
			}
			case 0x0B:
				if (receipt == null) {
					return refuse("no open receipt");
				}
				receiptSum = receiptSum.add(money((Float) f.get(1)));
				return print("adjustment " + money((Float) f.get(1)) + ", subtotal " + receiptSum);
			case 0x0A: {
				int payType = (Byte) f.get(2);
				BigDecimal paid = money((Float) f.get(1));
				if (receipt == null || payType < 0 || payType > 3) {
					return refuse("total: no open receipt or pay type " + payType);
				}
				if (paid.signum() == 0) {
					paid = receiptSum;
				}
				if (paid.compareTo(receiptSum) < 0) {
					return refuse("paid " + paid + " is less than " + receiptSum);
				}
				receipts++;
				salesByPayType[payType] = salesByPayType[payType].add(receiptSum);
				if (payType == 0) {
					cash = cash.add(receiptSum);
				}
				print("TOTAL " + receiptSum + ", paid " + paid + " (pay type " + payType + "), change "
						+ paid.subtract(receiptSum));
				receipt = null;
				return print("--- receipt " + receipts + " closed ---");
			}
			case 0x0C:
				if (receipt == null) {
					return refuse("no open receipt to void");
				}
				receipt = null;
				return print("--- receipt voided ---");
			case 0x0E: {
				BigDecimal sum = money((Float) f.get(1));
				cash = cash.add(sum);
				return print((sum.signum() < 0 ? "cash out " + sum.negate() : "cash in " + sum) + ", cash in drawer " + cash);
			}
			case 0x0F:
				receipts++;
				return print("--- receipt " + receipts + ": empty receipt ---");
			case 0x10:
			case 0x11: {
				boolean z = command == 0x11;
				print((z ? "Z report " + (zNumber + 1) : "X report") + ": receipts " + receipts + ", cash " + salesByPayType[0]
						+ ", card " + salesByPayType[1] + ", credit " + salesByPayType[2] + ", other " + salesByPayType[3]
						+ ", cash in drawer " + cash);
				if (z) {
					zNumber++;
					receipts = 0;
					newShift();
				}
				return OK;
			}
			case 0x12:
				answer.add("STBOX-FP 0001");
				return OK;
			case 0x13:
				answer.add(receipts);
				return OK;
			case 0x14:
				answer.add(cash.floatValue());
				return OK;
			default:
				return OK;
		}
	}

	private static void newShift() {
		BigDecimal zero = BigDecimal.ZERO.setScale(2);
		salesByPayType = new BigDecimal[] {zero, zero, zero, zero};
	}

	private static BigDecimal money(float value) {
		return new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP);
	}

	private static int refuse(String why) {
		say("refused: " + why);
		return PARAM_ERROR;
	}

	private static int print(String line) {
		say(line);
		return OK;
	}

	private static void say(String what) {
		System.out.println("STBOX: " + what);
	}
}
