/*
 * Parses a hex-encoded reader reply into a payload, a four-digit state and a JSON tree of
 * tag-length-value items. A static table of hex tags, filled once at class load, drives both
 * parsers. Tags are matched by string prefix against the remaining hex, so table order decides
 * which entry wins. The constructor trims the reply at a run of sixteen zeros and splits off
 * payload and state. Only when isAPDU passes does it run the recursive ParseTLVElement.
 * SubParseTLVs is a separate flat parser into a caller's map, and the hex helpers turn value bytes
 * into characters.
 */
package ru.elsatra.PMCore.Devices.Readers.ComboReader;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the parse of one reply given to the constructor. Primitive values found
 * while parsing are also put into the inherited tags field of ListOfTags.
 */
public class APDUParser extends ListOfTags {

    public static final String STATE_LONG = "61";
    public static final String STATE_SUCCESS = "9000";
    public static final String STATE_ZERO = "0000";
    public static final String TAG = "PMCore";

    /**
     * Shared, append-only table of lower-case hex tags; the parsers here read only the tag string,
     * so the entries with empty descriptions still match.
     */
    public static final ArrayList<Pair<String, String>> knownTags = new ArrayList<>();
    private static void field(String tag, String description) {
        knownTags.add(Pair.create(tag, description));
    }
    static {
        field("42", "Issuer Identification Number (IIN)");
        field("4f", "Application Dedicated File (ADF) Name");
        field("50", "Application Label");
        field("57", "Track 2 Equivalent Data");
        field("5a", "Application Primary Account Number (PAN)");
        field("5f20", "Cardholder Name");
        field("5f24", "Application Expiration Date");
        field("5f25", "Application Effective Date");
        field("5f28", "Issuer Country Code");
        field("5f2a", "Transaction Currency Code");
        field("5f2d", "Language Preference");
        field("5f30", "Service Code");
        field("5f34", "Application Primary Account Number (PAN) Sequence Number");
        field("5f36", "Transaction Currency Exponent");
        field("5f50", "Issuer URL");
        field("5f53", "International Bank Account Number (IBAN)");
        field("5f54", "Bank Identifier Code (BIC)");
        field("5f55", "Issuer Country Code (alpha2 format)");
        field("5f56", "Issuer Country Code (alpha3 format)");
        field("5f57", "Account Type");
        field("61", "Application Template");
        field("6f", "File Control Information (FCI) Template");
        field("70", "READ RECORD Response Message Template");
        field("71", "Issuer Script Template 1");
        field("72", "Issuer Script Template 2");
        field("73", "Directory Discretionary Template");
        field("77", "Response Message Template Format 2");
        field("80", "Response Message Template Format 1");
        field("81", "Amount, Authorised (Binary)");
        field("82", "Application Interchange Profile");
        field("83", "Command Template");
        field("84", "Dedicated File (DF) Name");
        field("86", "Issuer Script Command");
        field("87", "Application Priority Indicator");
        field("88", "Short File Identifier (SFI)");
        field("89", "Authorisation Code");
        field("8a", "Authorisation Response Code");
        field("8c", "Card Risk Management Data Object List 1 (CDOL1)");
        field("8d", "Card Risk Management Data Object List 2 (CDOL2)");
        field("8e", "Cardholder Verification Method (CVM) List");
        field("8f", "Certification Authority Public Key Index");
        field("90", "Issuer Public Key Certificate");
        field("91", "Issuer Authentication Data");
        field("92", "Issuer Public Key Remainder");
        field("93", "Signed Static Application Data");
        field("94", "Application File Locator (AFL)");
        field("95", "Terminal Verification Results");
        field("97", "Transaction Certificate Data Object List (TDOL)");
        field("98", "Transaction Certificate (TC) Hash Value");
        field("99", "Transaction Personal Identification Number (PIN) Data");
        field("9a", "Transaction Date");
        field("9b", "Transaction Status Information");
        field("9c", "Transaction Type");
        field("9d", "Directory Definition File (DDF) Name");
        field("9f01", "Acquirer Identifier");
        field("9f02", "Amount, Authorised (Numeric)");
        field("9f03", "Amount, Other (Numeric)");
        field("9f04", "Amount, Other (Binary)");
        field("9f05", "Application Discretionary Data");
        field("9f06", "Application Identifier (AID) - terminal");
        field("9f07", "Application Usage Control");
        field("9f08", "Application Version Number");
        field("9f09", "Application Version Number");
        field("9f0b", "Cardholder Name Extended");
        field("9f0d", "Issuer Action Code - Default");
        field("9f0e", "Issuer Action Code - Denial");
        field("9f0f", "Issuer Action Code - Online");
        field("9f10", "Issuer Application Data");
        field("9f11", "Issuer Code Table Index");
        field("9f12", "Application Preferred Name");
        field("9f13", "Last Online Application Transaction Counter (ATC) Register");
        field("9f14", "Lower Consecutive Offline Limit");
        field("9f15", "Merchant Category Code");
        field("9f16", "Merchant Identifier");
        field("9f17", "Personal Identification Number (PIN) Try Counter");
        field("9f18", "Issuer Script Identifier");
        field("9f1a", "Terminal Country Code");
        field("9f1b", "Terminal Floor Limit");
        field("9f1c", "Terminal Identification");
        field("9f1d", "Terminal Risk Management Data");
        field("9f1e", "Interface Device (IFD) Serial Number");
        field("9f1f", "Track 1 Discretionary Data");
        field("9f20", "Track 2 Discretionary Data");
        field("9f21", "Transaction Time");
        field("9f22", "Certification Authority Public Key Index");
        field("9f23", "Upper Consecutive Offline Limit");
        field("9f26", "Application Cryptogram");
        field("9f27", "Cryptogram Information Data");
        field("9f2d", "ICC PIN Encipherment Public Key Certificate");
        field("9f2e", "ICC PIN Encipherment Public Key Exponent");
        field("9f2f", "ICC PIN Encipherment Public Key Remainder");
        field("9f32", "Issuer Public Key Exponent");
        field("9f33", "Terminal Capabilities");
        field("9f34", "Cardholder Verification Method (CVM) Results");
        field("9f35", "Terminal Type");
        field("9f36", "Application Transaction Counter (ATC)");
        field("9f37", "Unpredictable Number");
        field("9f38", "Processing Options Data Object List (PDOL)");
        field("9f39", "Point-of-Service (POS) Entry Mode");
        field("9f3a", "Amount, Reference Currency");
        field("9f3b", "Application Reference Currency");
        field("9f3c", "Transaction Reference Currency Code");
        field("9f3d", "Transaction Reference Currency Exponent");
        field("9f40", "Additional Terminal Capabilities");
        field("9f41", "Transaction Sequence Counter");
        field("9f42", "Application Currency Code");
        field("9f43", "Application Reference Currency Exponent");
        field("9f44", "Application Currency Exponent");
        field("9f45", "Data Authentication Code");
        field("9f46", "ICC Public Key Certificate");
        field("9f47", "ICC Public Key Exponent");
        field("9f48", "ICC Public Key Remainder");
        field("9f49", "Dynamic Data Authentication Data Object List (DDOL)");
        field("9f4a", "Static Data Authentication Tag List");
        field("9f4b", "Signed Dynamic Application Data");
        field("9f4c", "ICC Dynamic Number");
        field("9f4d", "Log Entry");
        field("9f4e", "Merchant Name and Location");
        field("9f4f", "Log Format");
        field("9f53", "transaction category code");
        field("9f66", "");
        field("7ff0", "");
        field("7ff1", "");
        field("7ff2", "");
        field("7ff3", "");
        field("7ff4", "");
        field("7ff5", "");
        field("7ff6", "");
        field("7ff7", "");
        field("7ff8", "");
        field("7ff9", "");
        field("7ffa", "");
        field("7ffb", "");
        field("7ffc", "");
        field("7ffd", "");
        field("7ffe", "");

        field("a5", "File Control Information (FCI) Proprietary Template");
        field("bf0c", "File Control Information (FCI) Issuer Discretionary Data");

    }

    /**
     * Flat parse into the caller's map, returning how many items were stored. Each tag is followed
     * by a one-byte length in two hex digits, then length*2 value digits. For example,
     * "5A0412345678" is lower-cased, matches 5a with length 4, stores 5a -> 12345678 and returns
     * 1. Constructed items are not descended into, and a repeated tag overwrites the earlier
     * entry.
     */
    public static int SubParseTLVs(Map<String, String> parsed, String data) {
        data = data.toLowerCase();
        int count = 0;
        while (data.length() > 0) {
            boolean found = false;
            int i, size = knownTags.size();
            // A match does not end this scan: the remaining table entries are then tried against
            // the shortened data in the same pass.
            for (i = 0; i < size; i++) {
                String fld = knownTags.get(i).first;
                if (data.startsWith(fld)) {
                    int tagLength = fld.length();
                    int length = Integer.parseInt(data.substring(tagLength, tagLength + 2), 16);
                    if (data.length() < tagLength + 2 + length * 2) {
                        Log.d(TAG, "Parsed lenght error data.length() < first + size * 2 <==> " + data.length() + " < " + (tagLength + 2 + length * 2));
                        // This leaves only the current scan; the outer loop ends when the data is
                        // used up or a whole scan matches nothing.
                        break;
                    }
                    String sub = data.substring(tagLength + 2, tagLength + 2 + length * 2);
                    data = data.substring(tagLength + 2 + length * 2);

                    parsed.put(fld, sub);
                    count++;
                    found = true;
                }
            }
            if (!found) {
                Log.d(TAG, "Not parsed: " + data);
                break;
            }
        }
        return count;
    }

    /**
     * Each hex pair becomes one char, e.g. "4142" -> "AB"; if any byte is below 0x20 the input is
     * returned unchanged, and an odd trailing digit is ignored.
     */
    public static String HexToAnsi(final String hex) {
        StringBuilder result = new StringBuilder();
        int size = hex.length() / 2;
        for (int i = 0; i < size; i++) {
            String part = hex.substring(i * 2, i * 2 + 2);
            if (Integer.parseInt(part, 16) < 0x20) {
                return hex; // control characters can't be translated
            }
            result.append((char)Integer.parseInt(part, 16));
        }
        return result.toString();
    }
    /**
     * Same conversion and control-byte rule as HexToAnsi.
     */
    public static String AnsiToString(final String hex) {
        StringBuilder result = new StringBuilder();
        int size = hex.length() / 2;
        for (int i = 0; i < size; i++) {
            String part = hex.substring(i * 2, i * 2 + 2);
            if (Integer.parseInt(part, 16) < 0x20) {
                return hex; // control characters can't be translated
            }
            result.append((char)Integer.parseInt(part,16));
        }
        return result.toString();
    }
    /**
     * Converts every pair with no control-byte check, so control bytes are kept as chars.
     */
    public static String AsciiToString(final String hex) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < hex.length(); i+=2) {
            result.append((char)Integer.parseInt(hex.substring(i,i+2),16));
        }
        return result.toString();
    }

    /**
     * Static prefix placed before every payload in the constructor; being static, it is shared by
     * all instances.
     */
    public static String apdu = "";
    /**
     * Payload hex without the leading byte and the state; stays null when the input is under 22
     * chars or no zero run is found.
     */
    public String data = null;
    /**
     * The four hex digits just before the zero run, e.g. 9000 for STATE_SUCCESS; null in the same
     * cases as data.
     */
    public String state = null;
    public String plain = null;
    /**
     * Tag-keyed result: nested JSONObjects for constructed items, strings otherwise, and empty
     * until parsing runs.
     */
    public JSONObject parsed;

    public boolean isHasState() {
        return state != null && state.length() > 0;
    }
    public boolean isSuccess() {
        return isHasState() && state.equals(STATE_SUCCESS);
    }
    public boolean isLongData() {
        return isHasState() && state.length() > 1 && state.substring(0, 2).equals(STATE_LONG);
    }
    /**
     * Bad when there is no state, when state is 0000 or matches one of the listed patterns, or
     * when the raw input starts with 0000. It is also bad when the input is over 60 chars and
     * nothing was parsed. The constructor calls this before parsing, while parsed is still empty,
     * so any input over 60 chars counts as bad at that point.
     */
    public boolean isBadState() {
        return !isHasState()
                || state.equals(STATE_ZERO)
                || state.equals("3030")
                || state.matches("^3(\\d{1})3f$")
                || plain.substring(0, 4).equals("0000")
                || (plain.length() > 60 && parsed.length() == 0)
                ;
    }
    /**
     * Needs a non-empty payload; isSuccess or isLongData lets a reply through even when isBadState
     * holds, as for long inputs before parsing.
     */
    public boolean isAPDU() {
        return (isSuccess() || isLongData() || !isBadState()) && data != null && data.length() > 0 ;
    }

    /**
     * Example: "01500141" + "9000" + sixteen zeros (28 chars) matches the window at i = 12, so the
     * trimmed input is "015001419000". That yields state 9000 and payload 500141 after the apdu
     * prefix.
     */
    public APDUParser(String plain) {

        int i, query_case = 0;

        this.plain = plain;
        parsed = new JSONObject();

        // Under 22 chars the object stays unparsed, with data and state null and parsed empty.
        if (this.plain.length() < 22) {
            return;
        }

        // The scan runs from the right, so the last zero run wins. With more than 16 trailing
        // zeros, the extra zeros stay before the cut and shift into state. i >= 6 keeps the
        // leading byte and a 4-digit state.
        for (i = plain.length() - 16; i >= 6; i--) { //search state
            if (plain.substring(i, i + 16).equals("0000000000000000")) {
                query_case = 1;
                break;
            }
        }
        if (query_case == 1) {
            // This reassigns the parameter, which shadows the field, so this.plain keeps the
            // untrimmed input that isBadState reads.
            plain = plain.substring(0, i);
        }
        if (query_case == 1) {
            // Drops the first two hex digits (one leading byte) and the last four (the state).
            data = apdu + plain.substring(2, plain.length() - 4);
            state = plain.substring(plain.length() - 4);
        }

        Log.d(TAG, "APDU state: " + state);
        Log.d(TAG, "APDU data: " + data);
        if (!(isAPDU())) {
            return;
        }
        parsed = (JSONObject) ParseTLVElement(parsed, data);
        Log.d(TAG, "APDU parsed (" + parsed.length() + "): " + parsed);
        if (parsed.length() > 0) {
            Log.d(TAG, "parsed data");
        }
    }

    /**
     * Recursive parse of one nesting level into the given object, which is also returned. Each
     * pass takes the first table entry that prefixes the data, reads its length, stores the value
     * and then restarts from the top of the table. For example, 500141 gives tag 50 with length 1,
     * and value 41 is decoded to "A". Data matching no tag, or a value longer than what is left,
     * ends this level and keeps what was already parsed.
     */
    Object ParseTLVElement(JSONObject parsed, String data) {

        while (data.length() > 0) {
            boolean found = false;
            int i, size = knownTags.size();
            for (i = 0; i < size; i++) {
                if (data.length() > 0 && data.startsWith(knownTags.get(i).first)) {
                    int length = 0, n = knownTags.get(i).first.length();
                    // "81" marks a one-byte length following it
                    if (data.substring(n, n + 2).equals("81")) {
                        length = Integer.parseInt(data.substring(n + 2, n + 2 + 2), 16);
                        n = n + 4;
                    }
                    // Without the 81 marker, the length is the single byte right after the tag.
                    if (length == 0) {
                        length = length + Integer.parseInt(data.substring(n, n + 2), 16);
                        n = n + 2;
                    }
                    // Breaking here leaves found false, so this level returns below.
                    if (data.length() < n + length * 2) {
                        break;
                    }
                    String sub = data.substring(n, n + length * 2);
                    data = data.substring(n + length * 2);

                    try {
                        // Bit 0x20 of the tag's first byte marks a constructed item. Tag 6f gives
                        // 0x6f & 0x20 = 0x20 and is parsed into a nested object, while 50 gives 0
                        // and is stored as a string.
                        if ((Integer.parseInt(knownTags.get(i).first.substring(0, 2), 16) & 0x20) == 0x20) {
                            JSONObject parsed2 = new JSONObject();
                            parsed.put(knownTags.get(i).first, ParseTLVElement(parsed2, sub));
                        } else {
                            // text-valued tags are decoded from hex
                            if (knownTags.get(i).first.equals("50") || knownTags.get(i).first.equals("5f20") || knownTags.get(i).first.equals("9f12")
                                    || knownTags.get(i).first.equals("84")) {
                                sub = HexToAnsi(sub);
                            }
                            // JSONObject.put replaces an earlier value for the same tag at this
                            // level.
                            parsed.put(knownTags.get(i).first, sub);
                            // Keyed by the tag's numeric value, e.g. 5f20 -> 24352, after any text
                            // decoding. Nested calls run on this same instance, so inner items
                            // land here too.
                            tags.put(Integer.parseInt(knownTags.get(i).first,16), sub);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                Log.d(TAG, "Not parsed: " + data);
                return parsed;
            }
        }
        return parsed;
    }

    /**
     * Drops the reference to the result tree before the inherited finalize runs.
     */
    @Override
    protected void finalize() throws Throwable {
        parsed = null;
        super.finalize();
    }

}
