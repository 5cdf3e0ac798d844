package plugin.library;

import com.bixolon.printer.BixolonPrinter;

/**
 * Lua function "printBitmap". Arguments are the printer type (0 Bluetooth, 1 USB, 2 LAN), the LAN
 * IP and the image file's path. Like printString, but the printer prints the image, centred, then
 * cuts the paper.
 */
public class PrintBitmapLuaFunction extends PrintStringLuaFunction {

    public PrintBitmapLuaFunction() {
    }

    /**
     * The value is the path with printString's trailing newline, which is taken off here.
     */
    @Override
    protected void print(BixolonPrinter printer, String value) {
        printer.printBitmap(value.trim(), 1, 0, 50, true);
    }

    @Override
    public String getName() {
        return "printBitmap";
    }
}
