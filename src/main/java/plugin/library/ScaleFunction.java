/*
 * Lets Lua read one line from a paired Bluetooth serial device. invoke() stores the Lua function
 * from argument 1 in the Lua registry, then starts a ScaleReadTask on the UI thread. That task
 * calls connectBT(), which picks a bonded device and opens an RFCOMM socket through
 * BluetoothConnector. The socket, its input stream, the line buffer and the stopWorker flag are
 * fields of this object, and ScaleReadTask reads and writes them directly. An accepted line goes
 * back through sendAnswerToCorona(), which hands a task to the Corona runtime thread to call the
 * stored function; passing "close" as the device name stops the read and closes the socket.
 */
package plugin.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Bridges Lua to a Bluetooth serial scale: invoke() stores a Lua callback, and ScaleReadTask later
 * reads one line from the scale and passes it to that callback.
 */
public class ScaleFunction implements com.naef.jnlua.NamedJavaFunction {
    /**
     * Filled by connectBT() with the adapter's bonded devices each time it runs.
     */
    public Set<BluetoothDevice> pairedDevices;
    public BluetoothAdapter adapter;
    /**
     * Input stream of btSocket; ScaleReadTask sets it, and both the read loop and invoke("close")
     * close it.
     */
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Line accumulator: bytes are stored at readBufferPosition until a newline arrives, then the
     * position goes back to 0.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    Logger logger;
    /**
     * Volatile because invoke("close") writes it on the calling thread while a read loop on
     * another thread polls it, so the loop sees the change without locking.
     */
    volatile boolean stopWorker;
    /**
     * Null whenever no connection is open; every path that closes the socket also sets it back to
     * null.
     */
    BluetoothSocket btSocket;

    /**
     * Maps a major device class value to a label; for example 1280 gives "PERIPHERAL", and any
     * value not listed, such as 100, gives "unknown!".
     */
    private String getBTMajorDeviceClass(final int major) {
        switch (major) {
            case 256: {
                return "COMPUTER";
            }
            case 512: {
                return "PHONE";
            }
            case 768: {
                return "NETWORKING";
            }
            case 1024: {
                return "AUDIO_VIDEO";
            }
            case 1280: {
                return "PERIPHERAL";
            }
            case 1536: {
                return "IMAGING";
            }
            case 1792: {
                return "WEARABLE";
            }
            case 2048: {
                return "TOY";
            }
            case 2304: {
                return "HEALTH";
            }
            case 7936: {
                return "UNCATEGORIZED";
            }
            case 0: {
                return "MISC";
            }
            default: {
                return "unknown!";
            }
        }
    }

    /**
     * Close failures are swallowed and null is a no-op, so callers can pass a half-open or already
     * cleared socket without a try block.
     */
    final void closeBluetoothSocket(final BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Empty name, secure socket (0), cacheSocket 0: the first bonded device in iteration order is
     * used, and the reflective channel-1 attempt is tried first.
     */
    public BluetoothSocket connectBT() throws Exception  {
       return connectBT("",0, 0);
    }

    /**
     * The Handler is bound to the calling thread's Looper, so this must run on a thread that has
     * one, and mmInputStream must already be set. Each complete line is only logged.
     */
    public void beginListenForData() {
        final Handler handler = new Handler();
        final byte delimiter = 10;

        Log.e("SmartTouch", "beginListenForData 1");
        this.stopWorker = false;
        this.readBufferPosition = 0;
        this.readBuffer = new byte[1024];
        this.workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // available() is polled so the loop never blocks in read; it ends on interrupt, on
                // stopWorker, or on an IOException.
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                    try {
                        Log.e("SmartTouch", "beginListenForData - thread");
                        int bytesAvailable = mmInputStream.available();
                        if (bytesAvailable > 0) {
                            byte[] packetBytes = new byte[bytesAvailable];
                            mmInputStream.read(packetBytes);
                            for (int i = 0; i < bytesAvailable; i++) {
                                byte b = packetBytes[i];
                                if (b == delimiter) {
                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                    // The line excludes the newline; bytes '1', '2', 10 produce
                                    // "12".
                                    final String data = new String(encodedBytes, "US-ASCII");
                                    readBufferPosition = 0;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Log.e("SmartTouch", data);
                                        }
                                    });
                                } else if (readBufferPosition < readBuffer.length) {
                                    // Once 1024 bytes are held without a newline, further bytes
                                    // are dropped until the next newline.
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }
                    } catch (IOException ex) {
                        stopWorker = true;
                    }
                }
            }
        });

        this.workerThread.start();
    }

    /**
     * Throws when there is no adapter or it is disabled, and returns null when no bonded device
     * matches. An empty deviceName matches the first bonded device; otherwise the name is compared
     * ignoring case, or else the hardware address. isInsecure 0 asks for a secure socket, and
     * cacheSocket chooses the attempt order in BluetoothConnector.
     */
    public BluetoothSocket connectBT(String deviceName, int isInsecure, int cacheSocket) throws Exception {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            throw new Exception("No bluetooth adapter found.");
        } else if (!defaultAdapter.isEnabled()) {
            throw new Exception("Bluetooth adapter is not enabled.");
        } else {
            BluetoothDevice scale = null;
            this.pairedDevices = defaultAdapter.getBondedDevices();
            if (this.pairedDevices.size() > 0) {
                Iterator<BluetoothDevice> iterator = this.pairedDevices.iterator();

                while (iterator.hasNext()) {
                    BluetoothDevice device = iterator.next();
                    // A null device name makes equalsIgnoreCase return false, so such a device can
                    // still match by address.
                    if (deviceName.isEmpty() || deviceName.equalsIgnoreCase(device.getName()) ||
                            device.getAddress().equalsIgnoreCase(deviceName)) {
                        scale = device;
                        break;
                    }

                }
            }

            if (scale == null) {
                return null;
            } else if (scale.getBondState() != BluetoothDevice.BOND_BONDED) {
                return null;
            } else {
                // An ongoing discovery scan slows RFCOMM connects, so it is stopped first.
                defaultAdapter.cancelDiscovery();

                ScaleFunction.BluetoothConnector connector = new ScaleFunction.BluetoothConnector();
                // connect() throws IOException when every attempt fails; that exception propagates
                // to the caller instead of producing null.
                BluetoothSocket scaleSocket = connector.connect(scale, isInsecure, cacheSocket);

                if (scaleSocket != null) {
                    return  scaleSocket;
                }

                return null;
            }
        }
    }

    @Override
    public String getName() {
        // Name under which Lua sees this function.
        return "scaleFunction";
    }

    /**
     * A fresh connector is made per connectBT() call, so noSuchMethod starts false on each
     * connection attempt.
     */
    private class BluetoothConnector {
        public final UUID SPP_SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        /**
         * Set once the reflective socket method is not found, so later channel attempts are
         * skipped.
         */
        private boolean noSuchMethod;

        private BluetoothConnector() {
            this.noSuchMethod = false;
        }

        /**
         * With cacheSocket 0, the order is reflective channel 1 and then the service-record
         * lookup; with any other value, the lookup goes first and then channel 1. If both fail,
         * channels 1, 2 and 3 are tried in turn. Example: cacheSocket 5, the lookup fails, channel
         * 1 fails twice, and channel 2 connects, so the channel-2 socket is returned.
         */
        public BluetoothSocket connect(BluetoothDevice device, int isInsecure, int cacheSocket) throws IOException {
            Log.e("SmartTouch", "connect");

            if (cacheSocket == 0) {
                BluetoothSocket socket = this.connectUsingHack(device, 1, isInsecure);
                if (socket != null) {
                    Log.e("SmartTouch", "connect 12");
                    return socket;
                } else {
                    socket = this.connectNormally(device, isInsecure);
                }

                if (socket != null) {
                    Log.e("SmartTouch", "connect 2");
                    return socket;
                }
            } else {
                BluetoothSocket socket = this.connectNormally(device, isInsecure);
                if (socket != null) {
                    Log.e("SmartTouch", "connect 11");
                    return socket;
                } else {
                    socket = this.connectUsingHack(device, 1, isInsecure);
                }

                if (socket != null) {
                    Log.e("SmartTouch", "connect 2");
                    return socket;
                }
            }

            BluetoothSocket socket = this.connectUsingHack(device, 1, isInsecure);
            if (socket != null) {
                Log.e("SmartTouch", "connect 3");
                return socket;
            } else {
                socket = this.connectUsingHack(device, 2, isInsecure);
                if (socket != null) {
                    Log.e("SmartTouch", "connect 4");
                    return socket;
                } else {
                    socket = this.connectUsingHack(device, 3, isInsecure);
                    if (socket != null) {
                        Log.e("SmartTouch", "connect 5");
                        return socket;
                    } else {
                        throw new IOException("Could not connect via Bluetooth");
                    }
                }
            }
        }

        /**
         * Resolves the channel through the device's service record for SPP_SERIAL. It returns the
         * connected socket, or null on any failure.
         */
        private BluetoothSocket connectNormally(BluetoothDevice device, int isInsecure) {
            BluetoothSocket socket = null;

            try {
                if (isInsecure == 0) {
                    socket = device.createRfcommSocketToServiceRecord(this.SPP_SERIAL);
                } else {
                    socket = device.createInsecureRfcommSocketToServiceRecord(this.SPP_SERIAL);
                }

                // Blocks until the link is up or fails.
                socket.connect();
                return socket;
            } catch (IOException ex) {
                // The half-made socket is closed on I/O failure; any other exception also yields
                // null, but without closing.
                this.close(socket);
            } catch (Exception ex) {
            }

            return null;
        }

        /**
         * Opens an RFCOMM socket straight on the given channel through the public
         * createRfcommSocket(int) methods, skipping the SDP lookup. Once the method is missing,
         * noSuchMethod stays true and every later call on this connector returns null at once.
         */
        private BluetoothSocket connectUsingHack(BluetoothDevice device, int channel, int isInsecure) {
            if (this.noSuchMethod) {
                return null;
            } else {
                BluetoothSocket socket = null;
                try {
                    java.lang.reflect.Method m;
                    if (isInsecure == 0) {
                        m = device.getClass().getMethod("createRfcommSocket", Integer.TYPE);
                    } else {
                        m = device.getClass().getMethod("createInsecureRfcommSocket", Integer.TYPE);
                    }

                    // The channel is boxed to an Integer for the reflective call.
                    socket = (BluetoothSocket) m.invoke(device, channel);
                    socket.connect();
                    return socket;
                } catch (NoSuchMethodException ex) {
                    this.noSuchMethod = true;
                } catch (IOException ex) {
                    this.close(socket);
                } catch (Exception ex) {
                }

                return null;
            }
        }

        private void close(BluetoothSocket socket) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Runs on the UI thread first and then queues a task on the Corona runtime thread, which is
     * where the Lua state may be touched. luaFunctionReferenceKey is read when that task runs, not
     * when this method is called.
     */
    final void sendAnswerToCorona(final String answer) {
        Log.d("SmartTouch", "sendAnswerToCorona");
        final CoronaRuntimeTaskDispatcher dispatcher = com.ansca.corona.CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher();
        com.ansca.corona.CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("SmartTouch","yodo inside activiy corona");
                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {

                        try {
                            LuaState L = runtime.getLuaState();
                            // The callback is fetched from the registry and then unreferenced, so
                            // each stored callback runs at most once.
                            L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                            L.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);

                            // The stack now holds the callback and answer; call(1, 0) pops both
                            // and discards any results.
                            L.pushString(answer);
                            L.call(1, 0);

                            Log.d("SmartTouch","yodo inside activiy corona1");

                        } catch (Exception ex) {
                            // Errors raised by the Lua callback are printed and not passed back to
                            // the reader thread.
                            ex.printStackTrace();
                        }
                    }
                };

                // Send the task to the Corona thread (often called the shell thread) to be executed.
                dispatcher.send( task );

            }
        });
    }

    /**
     * Registry reference to the pending callback; each non-close invoke overwrites it.
     */
    int luaFunctionReferenceKey;

    /**
     * Builds a new task on every call, because an AsyncTask instance can be executed only once.
     */
    ScaleReadTask task(String deviceName, int cacheMode) {
        return new ScaleReadTask(this, deviceName, cacheMode);
    }

    @Override
    public int invoke(LuaState L) {
        try {

            final String btdeviceName = L.checkString(3);
            // For example, "1" gives 1; a non-numeric string throws NumberFormatException, which
            // is caught below so only "scale" is returned.
            final int cacheMode = Integer.parseInt(L.checkString(2));
            Logger.addRecordToLog("furri start");
            // "close" stops any running loop; the stream and socket are closed only when a socket
            // is open.
            if ("close".equals(btdeviceName)) {
                stopWorker = true;
                if (btSocket != null) {
                    this.mmInputStream.close();
                    closeBluetoothSocket(btSocket);
                    btSocket = null;
                }

                return 1;
            }
            try {
                // A non-function callback ends the call with no return values and no read.
                L.checkType(1, LuaType.FUNCTION);
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }

            // ref() pops the copied function and stores it in the registry, leaving argument 1 in
            // place.
            L.pushValue(1);

            this.luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);

            // The task is started from the UI thread, which AsyncTask execution expects.
            com.ansca.corona.CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The "SaleItem" argument reaches doInBackground, which ignores its
                    // parameters.
                    task(btdeviceName,cacheMode).execute("SaleItem");
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returns at once; the scale reading arrives later through the callback.
        L.pushString("scale");
        return 1;

    }
}
