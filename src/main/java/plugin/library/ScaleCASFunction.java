package plugin.library;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Lua function scaleCAS(callback, cacheMode, device): scaleFunction for a CAS scale. The scale is
 * asked for its weight with ENQ, answered by ACK, then DC1, answered by one weight frame; the
 * callback gets the weight with its unit, e.g. "1.234 kg".
 */
public class ScaleCASFunction extends ScaleFunction {
    static final byte ENQ = 0x05;
    static final byte ACK = 0x06;
    static final byte DC1 = 0x11;
    /** SOH STX, state, sign, weight (6 characters), unit (2), BCC (XOR of state to unit), ETX EOT. */
    static final int FRAME_LENGTH = 15;

    @Override
    public String getName() {
        return "scaleCAS";
    }

    @Override
    ScaleReadTask task(String deviceName, int cacheMode) {
        return new ScaleReadTask(this, deviceName, cacheMode) {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    btSocket = connectBT(this.deviceName, 0, this.cacheMode);
                    if (btSocket != null) {
                        Logger.addRecordToLog("furri connected");
                        mmInputStream = btSocket.getInputStream();
                        OutputStream out = btSocket.getOutputStream();
                        stopWorker = false;
                        out.write(ENQ);
                        if (read(1)[0] == ACK) {
                            out.write(DC1);
                            String weight = weight(read(FRAME_LENGTH));
                            Logger.addRecordToLog("furri res " + weight);
                            sendAnswerToCorona(weight);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                closeBluetoothSocket(btSocket);
                btSocket = null;
                return "";
            }
        };
    }

    /** The next n bytes from the scale, waiting 30 seconds at most (as scaleFunction does) or until "close". */
    byte[] read(int n) throws Exception {
        byte[] bytes = new byte[n];
        long start = System.nanoTime();
        int got = 0;
        while (got < n) {
            if (stopWorker || (System.nanoTime() - start) / 1000000000L > 30) {
                throw new IOException("Timeout");
            }
            if (mmInputStream.available() > 0) {
                got += mmInputStream.read(bytes, got, n - got);
            } else {
                Thread.sleep(10);
            }
        }
        return bytes;
    }

    /** The weight and unit of a weight frame, e.g. "-0.150 kg". */
    static String weight(byte[] frame) throws IOException {
        byte bcc = 0;
        for (int i = 2; i < 12; i++) {
            bcc ^= frame[i];
        }
        if (frame[0] != 0x01 || frame[1] != 0x02 || frame[12] != bcc || frame[13] != 0x03 || frame[14] != 0x04) {
            throw new IOException("Bad weight frame");
        }
        String text = new String(frame, 3, 9, "US-ASCII");
        return (text.charAt(0) == '-' ? "-" : "") + text.substring(1, 7).trim() + " " + text.substring(7).trim();
    }
}
