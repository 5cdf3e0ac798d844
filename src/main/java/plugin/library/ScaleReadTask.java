/*
 * Runs the blocking Bluetooth read for ScaleFunction off the UI thread. It connects through
 * scale.connectBT() and stores the socket and stream back in the scale object. It then polls the
 * stream, splitting the bytes on newlines, until one line passes the filter or 30 seconds elapse.
 * An accepted line is sent to Lua through sendAnswerToCorona(), and then the stream and socket are
 * closed. On timeout or any error, nothing is sent to Lua.
 */
package plugin.library;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

class ScaleReadTask extends AsyncTask<String, Void, String> {
    final ScaleFunction scale;
    final String deviceName;
    final int cacheMode;

    ScaleReadTask(final ScaleFunction scale, final String deviceName, final int cacheMode) {
        super();
        this.scale = scale;
        this.deviceName = deviceName;
        this.cacheMode = cacheMode;
    }
    @Override
    protected String doInBackground(String... strings) {
        try {
            // Always requests a secure socket (0); cacheMode only selects the connection order.
            scale.btSocket = scale.connectBT(deviceName, 0, cacheMode);

            if (scale.btSocket != null) {
                Logger.addRecordToLog("furri connected");
                final byte delimiter = 10;
                Log.e("SmartTouch", "getInputStream");
                scale.mmInputStream = scale.btSocket.getInputStream();

                Log.e("SmartTouch", "beginListenForData 0");
                scale.stopWorker = false;
                scale.readBufferPosition = 0;
                scale.readBuffer = new byte[1024];

                Log.e("SmartTouch", "beginListenForData 2");

                // Elapsed time is truncated to whole seconds, so 30.9 s gives 30 and keeps
                // reading, while 31.0 s gives 31 and times out.
                long start = System.nanoTime();
                long timeSeconds = 0;// test if timeout
                while (!scale.stopWorker) {

                    timeSeconds = (System.nanoTime() - start) / 1000000000L;

                    if (timeSeconds > 30) {
                        Log.e("SmartTouch", "Timeout");
                        scale.stopWorker = true;
                        // After a timeout btSocket is null, so the read block below is skipped and
                        // the loop ends.
                        if (scale.btSocket != null) {
                            scale.mmInputStream.close();
                            scale.closeBluetoothSocket(scale.btSocket);
                            scale.btSocket = null;
                        }
                    }
                    try {
                        String data = null;
                        if (scale.btSocket != null) {
                            int bytesAvailable = scale.mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                scale.mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[scale.readBufferPosition];
                                        System.arraycopy(scale.readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        data = new String(encodedBytes, "US-ASCII");
                                        scale.readBufferPosition = 0;
                                        // Lines containing "0.000" are ignored, and only lines
                                        // containing "ST" are accepted; "ST 1.250" is sent, while
                                        // "ST 0.000" and "US 1.250" are skipped.
                                        if (data.indexOf("0.000") == -1) {
                                            if (data.indexOf("ST") != -1) {
                                                scale.sendAnswerToCorona(data);
                                                Logger.addRecordToLog("furri res " + data);

                                                Log.e("SmartTouch", data);
                                                scale.stopWorker = true;
                                                scale.mmInputStream.close();
                                                scale.closeBluetoothSocket(scale.btSocket);
                                                scale.btSocket = null;
                                                // Leaves the byte loop; the while loop then ends
                                                // because stopWorker is already true.
                                                break;
                                            }
                                        }
                                    } else if (scale.readBufferPosition < scale.readBuffer.length) {
                                        // Bytes past the 1024-byte buffer are dropped until the
                                        // next newline.
                                        scale.readBuffer[scale.readBufferPosition++] = b;
                                    }
                                }
                            }
                        } else {
                            // The socket was cleared elsewhere, for example by invoke("close"), so
                            // reading stops.
                            scale.stopWorker = true;
                        }
                    } catch (IOException ex) {
                        // Happens, for example, when invoke("close") closes the stream from
                        // another thread during a read.
                        scale.stopWorker = true;
                        scale.closeBluetoothSocket(scale.btSocket);
                        scale.btSocket = null;
                    }
                }
            }
        }

        catch (Exception ex) {
            // Covers connectBT() failures too, such as a missing or disabled adapter or every
            // connect attempt failing.
            ex.printStackTrace();
            scale.closeBluetoothSocket(scale.btSocket);
            scale.btSocket = null;
        }


        // The result carries nothing; readings reach Lua only through sendAnswerToCorona().
        return "";
    }
}
