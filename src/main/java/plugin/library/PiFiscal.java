/*
 * Drives a remote fiscal printer service over TCP: each command builds a request in the shared
 * DataLink, starting with a one-byte command code followed by typed parameters, sends it with
 * writePacket, and reads the reply through getStatus. The first field of a reply is the status
 * byte, and some commands then read further fields from the same reply. All state is static and
 * shared: the DataLink with its two buffers, and one connection held either as a SocketChannel or
 * as a plain Socket. openServerConnection must run first, because it creates the DataLink and
 * fetches the buffers that every other method uses. searchFiscalConnection records a port name
 * that the no-argument openFiscalConnection then reuses.
 */
package plugin.library;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PiFiscal {
    /**
     * constants
     */
    private static final String TAG = "LOGGED:::PiFiscal";

    /**
     * commands
     */
    // pi-special commands
    final static byte fc_OpenServerConnection   = 0x01;
    final static byte fc_CloseServerConnection  = 0x00;
    final static byte fc_InitFiscalConnection   = 0x02;
    final static byte fc_SearchFiscalConnection = 0x03;
    final static byte fc_CloseFiscalConnection  = 0x04;
    final static byte fc_OpenFiscalConnection   = 0x05;
    // common commands
    final static byte fc_BeginFiscalReceipt      = 0x06;
    final static byte fc_EndFiscalReceipt        = 0x07;
    final static byte fc_PrintRecItem            = 0x08;
    final static byte fc_PrintText               = 0x09;
    final static byte fc_PrintRecTotal           = 0x0A;
    final static byte fc_PrintRecSubtotalAdjustment = 0x0B;
    final static byte fc_PrintRecVoid            = 0x0C;
    final static byte fc_PrintDuplicateReceipt   = 0x0D;
    final static byte fc_PrintRecCash            = 0x0E;
    final static byte fc_PrintNullReceipt        = 0x0F;
    final static byte fc_PrintXReport            = 0x10;
    final static byte fc_PrintZReport            = 0x11;
    final static byte fc_GetSN                   = 0x12;
    final static byte fc_GetLastReceiptNum       = 0x13;
    final static byte fc_GetCash                 = 0x14;
    final static byte  fc_PrintPeriodicReport    = 0x15;
    final static byte  fc_PrintReport            = 0x16;
    /**
     * return codes
     */
    // common return codes
    final static byte rcOk              = 0;
    final static byte rcPaperEnd        = 1; // out of paper
    final static byte rcWorkOut         = 2; // shift time out
    final static byte rcParamError      = 3;
    final static byte rcFail            = -1;

    /**
     * properties
     */
    static ByteBuffer inputDataBuffer;
    static ByteBuffer outputDataBuffer;
    static DataLink dataLink;

    /**
     * After openServerConnection at most one of these is non-null: socketChannel for connect type
     * 0 and socket otherwise. readPacket, writePacket and closeServerConnection check
     * socketChannel first.
     */
    static Socket socket;
    static SocketChannel socketChannel;

    /**
     * Holds the port of the last printer listed by searchFiscalConnection, or empty when none was
     * found; openFiscalConnection() refuses to send while it is empty.
     */
    static String lastPortNameFound = "";

    /**
     * connection data
     */
    public static final String srv_addr = "10.10.10.144";
    public static final int srv_port = 60100;

    /**
     * other stuff
     */
    public class fiscalConnections {
        public String model = "";

    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Formats every byte of the array; the two-argument form describes the layout.
     */
    public static String bytesToHex(byte[] bytes){
        return bytesToHex(bytes, bytes.length);
    }

    /**
     * Writes three characters per byte, '#' then two uppercase hex digits, so {0x5A, -1} becomes
     * "#5A#FF". The & 0xFF makes negative bytes print as 80 to FF, and leng must not exceed
     * bytes.length.
     */
    public static String bytesToHex(byte[] bytes, int leng) {
        char[] hexChars = new char[leng * 3];
        for ( int j = 0; j < leng; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = '#';
            hexChars[j * 3 + 1] = hexArray[v >>> 4];
            hexChars[j * 3 + 2] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static void printRequest() {
        // The limit, not the position, is taken as the request length, and bytes are logged from
        // index 0 of the backing array, so the buffer must be array-backed with its request
        // starting at index 0.
        int w = outputDataBuffer.limit();

        Log.i(TAG, ">> send data: " + w + " bytes");
        if(w > 0) Log.i(TAG, bytesToHex(outputDataBuffer.array(), w));
        Log.i(TAG, "---");
    }

    /**
     * Reads a reply from the channel into inputDataBuffer. It may come in several segments, so
     * reading goes on until the 3-byte header and then the body and CRC that its length gives are
     * in, or the stream ends.
     */
    private static void readReply() throws IOException {
        int r = socketChannel.read(inputDataBuffer);
        // The target length is 3 until the header is in, then 5 plus the little-endian 16-bit
        // value held in bytes 1 and 2. For example, header bytes x, 0x10, 0x00 give 16, so reading
        // goes on until 21 bytes are held. The absolute get calls leave the position untouched.
        // The loop also stops when a read returns 0, which happens once the buffer is full, or -1
        // at end of stream.
        while (r > 0 && inputDataBuffer.position() < (inputDataBuffer.position() < 3 ? 3
                : 5 + ((inputDataBuffer.get(1) & 0xFF) | (inputDataBuffer.get(2) & 0xFF) << 8)))
            r = socketChannel.read(inputDataBuffer);

        Log.i(TAG, "<< read data: " + inputDataBuffer.position() + " bytes");
        if (inputDataBuffer.position() > 0)
            Log.i(TAG, bytesToHex(inputDataBuffer.array(), inputDataBuffer.position()));
        Log.i(TAG, "---");
    }

    /**
     * socket stuff
     */
    public static boolean readPacket()
    {
        if(socketChannel != null) {
            // Clearing resets the position to 0, so readReply's length checks index the new reply
            // from its first byte.
            inputDataBuffer.clear();
            try {
                // At end of stream readAnswer still decides the result.
                readReply();

                // Only readAnswer's result decides success; the number of bytes read is not
                // checked here.
                return dataLink.readAnswer();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else if (socket != null){
            try {
                // This path leaves inputDataBuffer untouched and hands the stream to DataLink.
                // With the read timeout set at open, a stalled server ends in an IOException and a
                // false result.
                return dataLink.readAnswer(socket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // With no connection open nothing is read and true is returned, so getStatus then reads a
        // status byte from whatever dataLink already holds.
        return true;
    }

    /**
     * Returns true after a successful write or when no connection is open. Returns false when a
     * write throws or, on the socket path, when the request is empty.
     */
    public static boolean writePacket()
    {
        if(socketChannel != null) {
            printRequest();

            try {
                // The channel write consumes the buffer from its position to its limit and
                // advances the position. The socket path below instead copies indexes 0 to limit
                // and leaves the position as it was.
                socketChannel.write(outputDataBuffer);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else if (socket != null){
            printRequest();

            int w = outputDataBuffer.limit();
            if(w > 0 ){
                byte[] buf = new byte[w];
                System.arraycopy(outputDataBuffer.array(), 0, buf, 0, w);
                try {
                    socket.getOutputStream().write(buf);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else
            return true;

        return false;
    }

    /**
     * pi fiscal stuff
     */
    public static byte closeServerConnection(){

        Log.i(TAG, "== closeServerConnection");
        try {
            // Only one connection is closed, with the channel taking precedence. The fields keep
            // their objects, and rcOk is returned also when neither is set.
            if(socketChannel != null) {
                socketChannel.close();
            } else if (socket != null){
                socket.close();
            }

            return rcOk;
        } catch (IOException e1) {
            e1.printStackTrace();
            return rcFail;
        }
    }

    public static byte openServerConnection(String srv_addr, int srv_port){
        // The three-argument form with connect type 0 is used, so this overload opens a
        // SocketChannel.
        return  openServerConnection(srv_addr, srv_port, 0);
    }

    public static byte openServerConnection(String srv_addr, int srv_port, int connectType){

        Log.i(TAG, "== openServerConnection");

        // dataLink is created once and kept across reconnects, while the buffer references are
        // fetched again on each call.
        if(dataLink == null)
            dataLink = new DataLink();

        inputDataBuffer = dataLink.getInputDataBuffer();
        outputDataBuffer = dataLink.getOutputDataBuffer();

        InetSocketAddress address = new InetSocketAddress(srv_addr, srv_port);

        // A connection left from an earlier open is closed, and neither field keeps it, so it
        // neither leaks nor is used in place of the new one.
        closeServerConnection();
        socketChannel = null;
        socket = null;

        try {
            // Connect type 0 opens a SocketChannel in its default blocking mode, with no connect
            // or read timeout. Any other value uses a Socket that waits at most 10000 ms to
            // connect and for each read.
            if(connectType == 0){
                socketChannel = SocketChannel.open();

                // A freshly opened channel is not connected, so connect always runs here.
                if(!socketChannel.isConnected()) {
                    socketChannel.connect(address);
                }

            } else {
                int connectionTimeout = 10000;
                socket = new Socket();
                socket.connect(address, connectionTimeout);
                // The same 10000 ms applies to reads, which then throw SocketTimeoutException, an
                // IOException that readPacket turns into false.
                socket.setSoTimeout(connectionTimeout);

            }

            return rcOk;
        } catch (IOException e) {
            e.printStackTrace();
            return rcFail;
        }
    }

    public static byte initFiscalConnection(){
        Log.i(TAG, "== initFiscalConnection");
        return rcOk;
    }

    public static byte searchFiscalConnection() throws IOException{
        Log.i(TAG, "== searchFiscalConnection");

        // Cleared first, so a failed or empty search leaves no port from an earlier search for
        // openFiscalConnection() to reuse.
        lastPortNameFound = "";
        dataLink.newRequest();
        dataLink.addChar(fc_SearchFiscalConnection);
        dataLink.finalizeRequest();

        writePacket();
        byte rc = getStatus();
        if(rc != rcFail){
            // After the status byte the reply holds an int count, then count records, each with a
            // one-byte model, a port string and a registration name string.
            int count = dataLink.getInt();
            // A count of zero or less turns an otherwise good status into rcFail.
            if(count <= 0){
                Log.i(TAG, "no fiscal printers found");
                return rcFail;
            }else{
                Log.i(TAG, "found " + Integer.toString(count) + " printers found");
                for(int i = 0; i < count; i++){
                    byte model = dataLink.getChar();
                    String port = dataLink.getString();
                    String reg_name = dataLink.getString();

                    Log.i(TAG, "model: " + Byte.toString(model)
                            + "; port: " + port + "; reg. name: " + reg_name);

                    // Each record overwrites the field, so the last printer listed supplies the
                    // port.
                    lastPortNameFound = port;
                }
            }
        }
        return rc;
    }

    public static byte closeFiscalConnection()  throws IOException{
        Log.i(TAG, "== closeFiscalConnection");

        dataLink.newRequest();
        dataLink.addChar(fc_CloseFiscalConnection);
        dataLink.finalizeRequest();

        writePacket();

        return getStatus();
    }

    public static byte openFiscalConnection()  throws IOException{
        // Without an earlier successful search there is no port to send, so rcFail is returned and
        // nothing is written.
        if(lastPortNameFound.isEmpty())
            return rcFail;

        return openFiscalConnection(lastPortNameFound);
    }

    public static byte openFiscalConnection(String portname)  throws IOException{
        Log.i(TAG, "== openFiscalConnection");

        dataLink.newRequest();
        dataLink.addChar(fc_OpenFiscalConnection);
        dataLink.addString(portname);
        dataLink.finalizeRequest();

        writePacket();

        return getStatus();
    }

    public static byte beginFiscalReceipt()  throws IOException{
        // Defaults to receipt type 0 and an empty cashier name; the one-argument form below also
        // uses the empty name.
        return beginFiscalReceipt((byte)0, "");
    }

    public static byte beginFiscalReceipt(byte type)  throws IOException{
        return beginFiscalReceipt(type, "");
    }

    public static byte beginFiscalReceipt(byte type, String cashier_name)  throws IOException{
        Log.i(TAG, "== beginFiscalReceipt");

        dataLink.newRequest();
        dataLink.addChar(fc_BeginFiscalReceipt);
        dataLink.addChar(type);
        dataLink.addString(cashier_name);
        dataLink.finalizeRequest();

        writePacket();

        return getStatus();
    }

    public static byte endFiscalReceipt()  throws IOException{
        Log.i(TAG, "== endFiscalReceipt");
        return rcOk;
    }

    public static byte printRecItem(String goods_name, long barcode, float goods_qty, float goods_price, int tax_group, float disc_price)  throws IOException{
        Log.i(TAG, "== printRecItem");

        dataLink.newRequest();
        dataLink.addChar(fc_PrintRecItem);
        dataLink.addString(goods_name);
        // The request sends price before quantity, the reverse of the parameter order. The
        // discount is sent negated, so a disc_price of 5.0 goes out as -5.0.
        dataLink.addLong(barcode);
        dataLink.addFloat(goods_price);
        dataLink.addFloat(goods_qty);
        dataLink.addInt(tax_group);
        dataLink.addFloat(-disc_price);
        dataLink.finalizeRequest();

        writePacket();

        return getStatus();
    }

    public static byte printText(String text)  throws IOException{
        Log.i(TAG, "== printText");

        dataLink.newRequest();
        dataLink.addChar(fc_PrintText);
        dataLink.addString(text);
        dataLink.finalizeRequest();

        writePacket();

        return getStatus();
    }

    public static byte printRecTotal(float cash_sum, byte pay_type)  throws IOException{
        Log.i(TAG, "== printRecTotal");

        dataLink.newRequest();
        dataLink.addChar(fc_PrintRecTotal);
        dataLink.addFloat(cash_sum);
        dataLink.addChar(pay_type);
        dataLink.finalizeRequest();

        writePacket();

        return getStatus();
    }

    public static byte printRecSubtotalAdjustment(float disc)  throws IOException{
        Log.i(TAG, "== printRecSubtotalAdjustment");

        dataLink.newRequest();
        dataLink.addChar(fc_PrintRecSubtotalAdjustment);
        // As in printRecItem, the discount is sent with its sign flipped: a disc of 10 goes out as
        // -10.
        dataLink.addFloat(-disc);
        dataLink.finalizeRequest();

        writePacket();

        return getStatus();
    }

    public static byte printRecVoid()  throws IOException{
        Log.i(TAG, "== printRecVoid");

        dataLink.newRequest();
        dataLink.addChar(fc_PrintRecVoid);
        dataLink.finalizeRequest();
        writePacket();

        return getStatus();
    }

    public static byte printDuplicateReceipt()  throws IOException{
        Log.i(TAG, "== printDuplicateReceipt");
        return rcOk;
    }

    public static byte printRecCash(float cash_sum)  throws IOException{
        Log.i(TAG, "== printRecCash");

        dataLink.newRequest();
        dataLink.addChar(fc_PrintRecCash);
        dataLink.addFloat(cash_sum);
        dataLink.finalizeRequest();

        writePacket();
        return getStatus();
    }

    public static byte printNullReceipt()  throws IOException{
        Log.i(TAG, "== printNullReceipt");

        dataLink.newRequest();
        dataLink.addChar(fc_PrintNullReceipt);
        dataLink.finalizeRequest();

        writePacket();
        return getStatus();
    }

    public static byte printXReport()  throws IOException{
        Log.i(TAG, "== printXReport");

        dataLink.newRequest();
        dataLink.addChar(fc_PrintXReport);
        // X and Z reports carry one int parameter after the command code, and it is always 0 here.
        dataLink.addInt(0);
        dataLink.finalizeRequest();

        writePacket();
        return getStatus();
    }

    public static byte printZReport()  throws IOException{
        Log.i(TAG, "== printZReport");

        dataLink.newRequest();
        dataLink.addChar(fc_PrintZReport);
        dataLink.addInt(0);
        dataLink.finalizeRequest();

        writePacket();
        return getStatus();
    }

    /**
     * The serial number comes back in sn[0], as the two getters below give theirs in num[0] and
     * sum[0]; each is set only when a reply was read.
     */
    public static byte getSN(String[] sn)  throws IOException{
        Log.i(TAG, "== getSN");

        dataLink.newRequest();
        dataLink.addChar(fc_GetSN);
        dataLink.finalizeRequest();

        writePacket();
        byte result = getStatus();

        // The log line reads sn[0] whatever the status, so the array needs at least one element.
        // When the status is rcFail, that element keeps its earlier value, and that value is what
        // gets logged.
        if (result != rcFail) sn[0] = dataLink.getString();
        Log.i(TAG, "SN:" + sn[0]);
        return result;
    }

    public static byte getLastReceiptNum(int[] num)  throws IOException{
        Log.i(TAG, "== getLastReceiptNum");

        dataLink.newRequest();
        dataLink.addChar(fc_GetLastReceiptNum);
        dataLink.finalizeRequest();

        writePacket();
        byte result = getStatus();

        // Follows the same contract as getSN: num needs one element, and an rcFail status leaves
        // num[0] unchanged.
        if (result != rcFail) num[0] = dataLink.getInt();
        Log.i(TAG, "num:" + Integer.toString(num[0]));
        return result;
    }

    public static byte getCash(float[] sum)  throws IOException{
        Log.i(TAG, "== getCash");

        dataLink.newRequest();
        dataLink.addChar(fc_GetCash);
        dataLink.finalizeRequest();

        writePacket();
        byte result = getStatus();

        // Follows the same contract again: sum[0] is read only from a reply whose status was not
        // rcFail.
        if (result != rcFail) sum[0] = dataLink.getFloat();
        Log.i(TAG, "sum:" + Float.toString(sum[0]));
        return result;
    }

    public static byte printPeriodicReport(byte report_type){
        Log.i(TAG, "== printPeriodicReport");
        return rcOk;
    }

    public static byte printReport(byte report_type){
        Log.i(TAG, "== printReport");
        return rcOk;
    }

    public static byte getStatus()  throws IOException{
        // Starts as rcFail, so a failed read returns it without touching dataLink. On success, the
        // first field of the reply becomes the status, and any further reads continue from the
        // next field.
        byte status = rcFail;
        if(readPacket()){
            status = dataLink.getChar();
            Log.i(TAG, "### response: b = " + Integer.toHexString(status));
        }
        return status;
    }

    /**
     * tests
     */
    public static byte exchangeTest()  throws IOException{
        // Works only on a SocketChannel connection, because socketChannel is used directly; after
        // a Socket open it throws NullPointerException. The request is logged and written here by
        // hand instead of through writePacket.
        Log.i(TAG, "== Cashier reg");
        dataLink.newRequest();
        dataLink.addChar((byte) 0x5A);
        dataLink.addString("Cashier - Vasya Pupkin");
        dataLink.addInt(1970);
        dataLink.addFloat(12.02f);
        dataLink.finalizeRequest();

        // send cashier name to server
        int w = outputDataBuffer.limit();
        Log.i(TAG, ">> send data: " + w + " bytes");
        if(w > 0) Log.i(TAG, bytesToHex(outputDataBuffer.array(), w));
        Log.i(TAG, "---");

        socketChannel.write(outputDataBuffer);

        inputDataBuffer.clear();
        readReply();

        // The reply is read back as a byte, a string, a float and an int, in that order, which
        // differs from the int-then-float order of the request.
        if (dataLink.readAnswer()) {
            Log.i(TAG, "data Ok!");

            byte b = dataLink.getChar();
            String s = dataLink.getString();
            float _f = dataLink.getFloat();
            int i = dataLink.getInt();

            Log.i(TAG, "### response: b = " + Integer.toHexString(b) + ", s = " + s
                    + ", _f = " + Float.toString(_f) + ", i = " + Integer.toString(i));
            return rcOk;
        } else {
            Log.i(TAG, "DATA CHECK ERROR");
            return rcFail;
        }
    }

}
