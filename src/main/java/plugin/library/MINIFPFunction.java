/*
 * Takes a Lua table of goods rows and a command number, turns the rows into string fields, then on
 * the UI thread drives MiniFPXX to ring up a sale, run an X or Z report, or cancel a receipt. The
 * table is read on the calling thread before the Runnable is posted, so the UI work uses only the
 * copied strings. invoke returns "fiscal" straight away, even if reading the arguments threw.
 */
package plugin.library;

import android.app.AlertDialog;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class MINIFPFunction implements NamedJavaFunction{

    /**
     * Replaced on every run of the posted Runnable, so it holds the printer object of the latest
     * command.
     */
    public MiniFPXX mMiniFP;
    @Override
    public String getName() {
        return "MINIFP";
    }

    @Override
    public int invoke(LuaState L) {
        try {

            L.checkType(1, LuaType.TABLE);

            final int printerCommand = (int) L.checkNumber(2);
            L.pushNil();
            // This first pass only counts entries so the array can be sized. next leaves the key
            // on the stack, and pop(1) removes just the value.
            int counter = 0;
            while (L.next(1)) {
                counter++;
                L.pop(1);
            }

            // Each slot is later replaced by the result of split, so a row's length is set by its
            // text and not by the 4 here.
            final String[][] goods = new String[counter][4];
            counter = 0;
            L.pushNil();
            // Lua's next visits entries in no guaranteed order, so the rows need not follow the
            // table's index order.
            while (L.next(1)) {
                // 'key' is at index -2 and 'value' at index -1
                String key = null;
                switch (L.type(-2)) {
                    case STRING:
                        key = L.toString(-2);
                        break;
                    case NUMBER:
                        key = Integer.toString(L.toInteger(-2));
                        break;
                }
                if (key != null) {
                    String value = null;
                    switch (L.type(-1)) {

                        case STRING:
                            value = L.toString(-1);
                            break;
                        case NUMBER:
                            // A number becomes Java double text, so 5 becomes "5.0".
                            value = Double.toString(L.toNumber(-1));
                            break;
                        case BOOLEAN:
                            value = Boolean.toString(L.toBoolean(-1));
                            break;
                        default:
                            value = L.type(-1).displayText();
                            break;
                    }
                    if (value == null) value = "";
                    // "12::Tea::2::1500" splits into four fields. A row with fewer fields makes
                    // the indexing below throw, and the Runnable's catch prints the exception.
                    goods[counter] = value.split("::");
                    counter++;
                }

                L.pop(1);
            }



            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity() ;
                        AlertDialog alertDialog;
                        // The dialogs show the first row, so an empty table (a report or a
                        // cancel) shows none.
                        if (goods.length > 0) {
                            alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setTitle("1");
                            alertDialog.setMessage(goods[0][0]);
                            alertDialog.show();

                            alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setTitle(goods[0][1]);
                            alertDialog.setMessage(goods[0][0]+" "+goods[0][1]+" "+goods[0][2]+" "+goods[0][3]);
                            alertDialog.show();
                        }

                        mMiniFP = new MiniFPXX();
                        mMiniFP.mContext = activity;
                        if (mMiniFP.openPort()) {
                                // Command 1 sells every row, then pays, cuts and opens the cash
                                // box. Commands 2 and 3 run the X and Z reports, 4 cancels the
                                // receipt, and any other number does nothing between opening and
                                // closing the port.
                                switch (printerCommand) {
                                    case 1:
                                        mMiniFP.cashierRegistration();
                                        mMiniFP.openReceipt();
                                        for (int i = 0; i < goods.length; i++) {

                                            // Fields 0, 2 and 3 are parsed as decimal integers. A
                                            // row that fails stops the sale there, skips payment
                                            // and goes to the catch.
                                            mMiniFP.addPlu(Integer.parseInt(goods[i][0]), goods[i][1], (byte) 0);
                                            mMiniFP.salePlu(Integer.parseInt(goods[i][0]), Integer.parseInt(goods[i][2]), Integer.parseInt(goods[i][3]));
                                        }

                                        if (goods.length > 0) {
                                            alertDialog = new AlertDialog.Builder(activity).create();
                                            alertDialog.setTitle(goods[0][1]);
                                            alertDialog.setMessage(goods[0][0]+" "+goods[0][1]+" "+goods[0][2]+" "+goods[0][3]);
                                            alertDialog.show();
                                        }

                                        mMiniFP.pay();
                                        mMiniFP.cutPaper();
                                        mMiniFP.openCashBox();
                                        break;
                                    case 2:
                                        mMiniFP.executeXReport();
                                        break;
                                    case 3:
                                        mMiniFP.executeZReport();
                                        break;
                                    case 4:
                                        mMiniFP.cancelReceipt();
                                        break;
                                }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Called whether or not openPort succeeded, and after a failed step too.
                        if (mMiniFP != null) mMiniFP.closePort();
                    }


                }
            });


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached after success and after the outer catch alike, so Lua always gets "fiscal".
        L.pushString("fiscal");
        return 1;
    }
}
