/*
 * Lua function that runs one numbered PiFiscal command, such as a sale, a report, a cancel or a
 * cash movement. invoke checks the arguments, copies the Lua goods table into rows of string
 * fields, posts an AsyncTask to the UI thread and returns at once. The task, on a background
 * thread, opens a server connection and then a fiscal connection, runs the chosen command, and
 * closes both connections, also after an exception. Failures are only logged; no outcome is
 * reported back to Lua.
 */
package plugin.library;

import android.os.AsyncTask;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class STBOXFunction implements NamedJavaFunction {

    private static final String TAG = "com.smartlab.smarttouchpos";
    /**
     * Maps a value from 0 to 15 to its uppercase hex digit.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Replaced by each task when it starts, so it refers to the session of the most recently
     * started task.
     */
    public PiFiscal piFiscal;

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, bytes.length);
    }

    /**
     * Writes each of the first len bytes as '#' plus two uppercase hex digits, three characters
     * per byte. Masking with 0xFF turns byte -1 into 255, whose nibbles 15 and 15 give "#FF";
     * bytes {0x0A, 0x1F} give "#0A#1F". A len of 0 gives an empty string, and a len above the
     * array length throws.
     */
    static public String bytesToHex(byte[] bytes, int len) {
        char[] hexChars = new char[len * 3];
        for ( int j = 0; j < len; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = '#';
            hexChars[j * 3 + 1] = hexArray[v >>> 4];
            hexChars[j * 3 + 2] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Arguments are the goods table, command type, server address, payment type and a discount in
     * hundredths. Returns "fiscal" also when an argument check throws and is caught below, in
     * which case no task runs.
     */
    @Override
    public int invoke(LuaState state) {
        try {
            state.checkType(1, LuaType.TABLE);

            // The cast drops any fraction, so 6.9 selects command 6.
            final int commandType = (int)state.checkNumber(2); // commandType is command select
            final String ipAddress = (state.checkString(3)); // ip address

            final int paymentType = (int)state.checkNumber(4);

            // Example: 250 becomes 2.5; the division is done in double before narrowing to float.
            final float discSum = (float)(state.checkNumber(5) / 100.0);

            int cnt = 0, ndx = 0;

            // First pass only counts entries to size the array; pop removes the value and leaves
            // the key for the next call of next.
            state.pushNil();
            while (state.next(1)) {
                cnt++;
                state.pop(1);
            }

            // Each row is later replaced by its split array, so a row's length is its field count,
            // not 6.
            final String[][] goods = new String[cnt][6];

            state.pushNil();
            // Rows are filled in the order next visits keys, which Lua leaves unspecified, so row
            // order need not follow the table's indices.
            while (state.next(1)) {
                String key = null;
                LuaType keyType = state.type(-2);
                // Keys other than strings and numbers are skipped; their values are not read and
                // ndx does not advance.
                switch (keyType) {
                    case STRING:
                        key = state.toString(-2);
                        break;
                    case NUMBER:
                        key = Integer.toString(state.toInteger(-2));
                        break;
                }
                if (key != null) {
                    String value = null;
                    LuaType type = state.type(-1);
                    switch (type) {
                        case STRING:
                            value = state.toString(-1);
                            break;
                        case BOOLEAN:
                            value = Boolean.toString(state.toBoolean(-1));
                            break;
                        // A number becomes text such as "5.0", which has no "::" and so forms a
                        // one-field row.
                        case NUMBER:
                            value = Double.toString(state.toNumber(-1));
                            break;
                        default:
                            value = type.displayText();
                            break;
                    }
                    if (value == null)
                        value = "";

                    // Each value is "code::name::price::quantity::discount::tax" in field order 0
                    // to 5. A row with fewer fields throws during the sale and is caught there,
                    // where the receipt is voided.
                    goods[ndx] = value.split("::");
                    ndx++;
                }
                state.pop(1);
            }

            // Local class so the background work can use the final arguments and the goods rows
            // read above; doInBackground runs off the UI thread.
            class FiscalTask extends AsyncTask<String, Void, String> {

                protected String doInBackground(String... params) {

                    piFiscal = new PiFiscal();

                    try{

                        // On a failed server connection nothing else has been opened, so the task
                        // just ends.
                        if(piFiscal.openServerConnection(ipAddress,PiFiscal.srv_port) == PiFiscal.rcFail){
                            Log.i(TAG,"CONNECTION FAILED");
                            return "";
                        }

                        // The fiscal connection is closed before it is searched for and reopened;
                        // a failure of either step closes the server connection and ends the task.
                        piFiscal.closeFiscalConnection();
                        if(piFiscal.searchFiscalConnection() == PiFiscal.rcFail){
                            Log.i(TAG,"searchFiscalConnection FAIL");
                            piFiscal.closeServerConnection();
                            return "";

                        }
                        if(piFiscal.openFiscalConnection() == PiFiscal.rcFail){
                            Log.i(TAG,"openFiscalConnection FAIL");
                            piFiscal.closeServerConnection();
                            return "";
                        }

                        // Command numbers other than 1 to 9 run nothing, and the connections are
                        // then closed.
                        switch(commandType) {
                            case 1:
                                //Custom Sale

                                boolean failed = false;
                                // A nonzero result from beginFiscalReceipt skips the whole sale
                                // without a void.
                                if (piFiscal.beginFiscalReceipt() == 0) {
                                    for (int i = 0; i < goods.length; i++) {

                                        // Quantity, price and discount fields are integer strings
                                        // in hundredths. Row "12::Tea::150::200::0::1" gives code
                                        // 12, name Tea, quantity 2.0, price 1.5, tax 1, discount
                                        // 0.0; a field like "1.5" throws NumberFormatException.
                                        if (piFiscal.printRecItem(
                                                goods[i][1], // Name of Item
                                                Integer.parseInt(goods[i][0]), //Code Item
                                                Integer.parseInt(goods[i][3]) / 100f, //Quantity
                                                Integer.parseInt(goods[i][2]) / 100f, //Price
                                                Integer.parseInt(goods[i][5]), //Tax Int
                                                Integer.parseInt(goods[i][4]) / 100f //Discount
                                        )!=0) {
                                            //If there's an error, cancel to prevent missing items
                                            piFiscal.printRecVoid();

                                            failed = true;
                                            break;
                                        }

                                    }

                                    // The subtotal adjustment is sent only when discSum is not
                                    // zero.
                                    if(!failed){
                                        //Calculate discrepancy in sum for discount
                                        if(discSum != 0){
                                            piFiscal.printRecSubtotalAdjustment(discSum);
                                        }

                                        Log.i(TAG,"paymentType "+paymentType);

                                        // paymentType is narrowed to a byte, so values above 127
                                        // wrap; a nonzero result voids the receipt instead of
                                        // ending it.
                                        if(piFiscal.printRecTotal(0f,(byte)paymentType) != 0){
                                            piFiscal.printRecVoid();

                                        } else {
                                            //End Receipt, Complete sale
                                            piFiscal.endFiscalReceipt();
                                        }
                                    }

                                }

                                break;

                            case 2:
                                //Print X Report

                                piFiscal.printXReport();

                                break;

                            case 3:
                                //Print Z Report

                                piFiscal.printZReport();

                                break;

                            case 4:
                                //Cancel

                                piFiscal.printRecVoid();

                                break;

                            case 5:
                                //Return Zero

                                if (piFiscal.beginFiscalReceipt() == 0) {
                                    // Fixed item with quantity 0 at price 1.0; its total uses
                                    // payment type 3, not the argument.
                                    if (piFiscal.printRecItem(
                                            "zero", // Name of Item
                                            1, //Code Item
                                            0f, //Quantity
                                            1f, //Price
                                            0, //Tax Int
                                            0f //Discount
                                    )!=0) {
                                        piFiscal.printRecVoid();
                                    } else if(piFiscal.printRecTotal(0f,(byte)3) != 0){
                                        piFiscal.printRecVoid();

                                    } else {
                                        //End Receipt, Complete sale
                                        piFiscal.endFiscalReceipt();
                                    }

                                }
                                break;

                            case 6:
                                //Simple Sale

                                if (piFiscal.beginFiscalReceipt((byte)1) == 0) {

                                    // Same item loop as the custom sale, but the receipt is begun
                                    // with a byte argument of 1.
                                    boolean voided = false;
                                    for(int i=0;i<goods.length;i++){

                                        if (piFiscal.printRecItem(
                                                goods[i][1], // Name of Item
                                                Integer.parseInt(goods[i][0]), //Code Item
                                                Integer.parseInt(goods[i][3]) / 100f, //Quantity
                                                Integer.parseInt(goods[i][2]) / 100f, //Price
                                                Integer.parseInt(goods[i][5]), //Tax Int
                                                Integer.parseInt(goods[i][4]) / 100f //Discount
                                        )!=0) {
                                            piFiscal.printRecVoid();

                                            voided = true;
                                            break;
                                        }

                                    }

                                    // As in the custom sale, a voided receipt gets nothing more.
                                    if (!voided) {
                                        //Calculate discrepancy in sum for discount
                                        piFiscal.printRecSubtotalAdjustment(discSum);

                                        // Unlike the custom sale, the subtotal adjustment above is
                                        // sent even when discSum is 0.
                                        if(piFiscal.printRecTotal(0f,(byte)paymentType) != 0){
                                            piFiscal.printRecVoid();

                                        } else {
                                            //End Receipt, Complete sale
                                            piFiscal.endFiscalReceipt();
                                        }
                                    }

                                }
                                break;

                            // The amount comes from the first row's quantity field in hundredths:
                            // row "1::cash::0::5000" gives 50.0. An empty goods table makes
                            // goods[0] throw, which the catch handles.
                            case 7:
                                //CashIn Function


                                piFiscal.printRecCash(Integer.parseInt(goods[0][3]) / 100f);

                                break;

                            // Takes its amount from the same first-row field with the same
                            // printRecCash call as cash-in.
                            case 8:
                                //CashOut Function


                                piFiscal.printRecCash(Integer.parseInt(goods[0][3]) / 100f);

                                break;

                            case 9:
                                //Empty Function

                                piFiscal.printNullReceipt();
                                break;

                        }

                        // Reached after every command, including one whose receipt was voided or
                        // never begun.
                        piFiscal.closeFiscalConnection();
                        piFiscal.closeServerConnection();

                    }catch(Exception e){
                        e.printStackTrace();
                        // A bad goods row stops the work midway: a receipt it left open is voided
                        // and both connections are closed, as after a finished command.
                        try {
                            piFiscal.printRecVoid();
                            piFiscal.closeFiscalConnection();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // Outside the inner try, so the server connection is closed even when
                        // voiding or closing the fiscal connection throws.
                        piFiscal.closeServerConnection();
                    }

                    return "";
                }
            }

            // AsyncTask.execute is called from the UI thread, as AsyncTask requires.
            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FiscalTask task = new FiscalTask();
                    task.execute(new String[]{"SaleItem"});
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returned before the task finishes, so it says nothing about the command's outcome.
        state.pushString("fiscal");
        return 1;
    }

    /**
     * Name under which Lua calls this function.
     */
    @Override
    public String getName() {
        return "STBOX";
    }

}
