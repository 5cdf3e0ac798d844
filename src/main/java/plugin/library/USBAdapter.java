package plugin.library;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.HashMap;

public class USBAdapter {
    String TAG = "USB";
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private PendingIntent mPermissionIntent;

    Logger logger;

    String mes_to_print = "";
    int printerCyrInit;

    String addCodeString;
    String cutterString;
    String drawerString;

    private static final String ACTION_USB_PERMISSION = "com.smartlab.smarttouchmobile.USB_PERMISSION";
    UsbDeviceConnection connection;
    UsbEndpoint mEndpointBulkOut;
    UsbInterface intf;

    // Broadcast receiver for catching asynchronous permission result
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                context.unregisterReceiver(this);
                synchronized (this) {

                    final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    final boolean permissionGranted = intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    if (permissionGranted) {
                        if (mDevice != null) {
                            Logger.addRecordToLog("print command onreceive ");
                            printMessage(context);
                        }

                    } else {
                        Log.d(TAG, "permission denied for device " + mDevice);
                        Logger.addRecordToLog("permission denied for device " + mDevice);
                    }
                }
            }
        }
    };

    public String parseCommandsString(String comString) {
        String resString = "";

        if(comString.isEmpty()) {
            return resString;
        }

        String[] comStrArray = comString.split("[,;\\s]+");

        for(int i=0; i < comStrArray.length; i++) {
            int num  = Integer.parseInt( comStrArray[i], 16 );
            resString += String.valueOf(Character.toChars(num));
        }
        return  resString;
    }

    public static  byte[] getBytes1251(String str) {

        return str.getBytes(Charset.forName("CP1251"));
    }

    public static  byte[] getBytes(String str) {
        return str.getBytes(Charset.forName("ISO-8859-1"));
    }


    public void createConn(Context context, String message, int printerCyrInit,
                           String addCodes, String cutterCodes, String drawerCodes)

    {

        Log.d("createConn", "start");
        Logger.addRecordToLog("usb con start");
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) return;
        Log.d("createConn", "system service created");
        mes_to_print = message;
        this.printerCyrInit = printerCyrInit;
        addCodeString = addCodes;
        cutterString = cutterCodes;
        drawerString = drawerCodes;
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        Log.d("createConn", "Intent created");
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Log.d("deviceList", deviceList.toString());
        if(deviceList.isEmpty()) {
            Log.d("createConn", "device list empty");
            return;
        }
        Logger.addRecordToLog("deviceList " + deviceList.toString());

        // Pick the device that has an interface with protocol 2
        for (int i = 0; i < deviceList.keySet().toArray().length; i++) {
            UsbDevice curDevice = deviceList.get(deviceList.keySet().toArray()[i]);

            for (int ii = 0; ii < curDevice.getInterfaceCount(); ii++) {
                UsbInterface curDeviceInterface = curDevice.getInterface(ii);


                if (curDeviceInterface.getInterfaceProtocol() == 2) {
                    mDevice = curDevice;
                }
            }
        }

        if (mDevice == null) {
            return;
        }

        if (mUsbManager.hasPermission(mDevice)) {
            printMessage(context);
        } else {
            Logger.addRecordToLog("no permit requesting ");
            Log.d("printMessage", "No permissions, requesting...");
            // The receiver is registered only for this answer and unregisters itself on it.
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbReceiver, filter);
            Log.d("createConn", "received registered");
            mUsbManager.requestPermission(mDevice, mPermissionIntent);
        }
    }

    public void printMessage(Context context) {
        Log.d("printMessage", "print message: "+ mes_to_print);
        Logger.addRecordToLog("usb print message "+ mes_to_print);
        String printText1 ="";

            printText1 = mes_to_print + "\r\n";

        try {

            intf = mDevice.getInterface(0);

            for (int i = 0; i < intf.getEndpointCount(); i++) {
                    UsbEndpoint ep = intf.getEndpoint(i);
                Log.d("printMessage", "got endpoint");
                Logger.addRecordToLog("got endpoint");
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mEndpointBulkOut = ep;
                    if((connection = mUsbManager.openDevice(mDevice))!= null) {
                        Log.e("Connection:", " connected");
                        Logger.addRecordToLog("connection connected ");
                    }
                    Log.d("printMessage", "got connection");
                    Logger.addRecordToLog("printMessage got connection ");

                    for (int iii = 0; iii < mDevice.getInterfaceCount(); iii++) {
                        UsbInterface usbInterface = mDevice.getInterface(iii);
                        if(connection.claimInterface(usbInterface, true)) {
                            Logger.addRecordToLog("claimed interface ");

                        }
                    }

                }

            }

            String ESC = "\033";
            String init = ESC + "@";
            connection.bulkTransfer(mEndpointBulkOut, init.getBytes(),
                    init.getBytes().length, 10000);

            // set cyrilic
            if (!printText1.equals("") && printerCyrInit != 1000) {
                Logger.addRecordToLog("not empty " + printText1);

                if (printerCyrInit == 0) {
                    String g1 = ESC + "tI";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 1) {
                    String g1 = ESC + "t\u001C";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 2) {
                    String g1 = ESC + "t.";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 3) {
                    String g1 = ESC + "t\u0016";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 101) {
                    String g1 = ESC + "t2";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 4) {
                    String g1 = ESC + "t\u0006";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 5) {
                    String g1 = ESC + "t\u0017";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 6) {
                    String g1 = ESC + "t\u0005";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 7) {
                    String g1 = ESC + "t\021";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 10) {
                    String g1 = ESC + "t3";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }
                if (printerCyrInit == 11) {
                    String g1 = ESC + "t\u0017";
                    connection.bulkTransfer(mEndpointBulkOut, g1.getBytes(),
                            g1.getBytes().length, 10000);
                }

                if (!addCodeString.equals("")) {

                    String strForWrite = parseCommandsString(addCodeString);
                    connection.bulkTransfer(mEndpointBulkOut, getBytes(strForWrite),
                            getBytes(strForWrite).length, 0);
                }

                if (printerCyrInit != 66 && printerCyrInit != 67)
                {
                    if (printerCyrInit == 100) {
                    connection.bulkTransfer(mEndpointBulkOut, printText1.getBytes(),
                            printText1.getBytes().length, 0);
                    } else if (printerCyrInit == 101) { } else {
                        connection.bulkTransfer(mEndpointBulkOut, getBytes1251(printText1),
                                getBytes1251(printText1).length, 0);
                    }
                }
                    // cut paper
                    String g1 = "\u001dVB@";
                        connection.bulkTransfer(mEndpointBulkOut, getBytes(g1),
                                getBytes(g1).length, 0);
            }

            if (!cutterString.equals("") && printerCyrInit != 1000) {

                String strForWrite = parseCommandsString(cutterString);
                connection.bulkTransfer(mEndpointBulkOut, getBytes(strForWrite),
                        getBytes(strForWrite).length, 0);
            }

            if (!drawerString.equals("")) {
                String strForWrite = parseCommandsString(drawerString);
                connection.bulkTransfer(mEndpointBulkOut, getBytes(strForWrite),
                        getBytes(strForWrite).length, 0);
                Logger.addRecordToLog("Drawer print");
            }

            if (!printText1.equals("")) {
                String bell = (char) 7 + "";
                connection.bulkTransfer(mEndpointBulkOut, bell.getBytes(),
                        bell.getBytes().length, 10000);
            }

            connection.bulkTransfer(mEndpointBulkOut, init.getBytes(),
                            init.getBytes().length, 10000);

            Log.d("printMessage", "got bulktransfer");
            Logger.addRecordToLog("usb print before release ");

            connection.releaseInterface(intf);
            connection.close();

            mDevice = null;
        }

        catch (Exception ex) {
            Logger.addRecordToLog("printmess error " + ex.getMessage());
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }

    }


    public void closeConnection(Context context){
        BroadcastReceiver mUsbDeviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        Toast.makeText(context,"Device closed",Toast.LENGTH_SHORT).show();

                        connection.close();
                    }
                }
            }
        };

    }

}
