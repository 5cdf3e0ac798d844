/*
 * Holds English and French display texts for terminal messages in two static maps, filled once
 * when the class loads. Each map uses the same eleven message keys.
 */
package nst.common;

import java.util.HashMap;
import java.util.Map;

public class Language
{
    public static final int ENGLISH = 1;
    public static final int FRENCH = 2;
    /**
     * Raw maps, so get returns Object and callers must cast the text to String.
     */
    private static Map english = new HashMap();
    private static Map french = new HashMap();

    public Language()
    {
    }

    /**
     * Returns the shared map itself, so a caller's put changes the text for every other caller.
     */
    public static Map getEnglish()
    {
        return english;
    }

    public static Map getFrench()
    {
        return french;
    }

    static 
    {
        english.put("APPROVED", "APPROVED-THANKS\nOBTAIN CARD");
        english.put("NOT APPROVED", "DECLINED\n");
        english.put("ENTER PIN", "ENTER PIN");
        english.put("PIN=", "PIN=");
        english.put("PROCESSING...", "PLEASE WAIT\n");
        english.put("SELECT ACCOUNT", "SELECT ACCOUNT\n");
        english.put("SWIPE CARD", "SWIPE CARD\n");
        english.put("WELCOME/BONJOUR", "WELCOME/BONJOUR\n");
        english.put("PIN ERROR", "PIN ERROR\nTRY AGAIN");
        english.put("CANCELLED", "CANCELLED\n ");
        english.put("DECLINED", "DECLINED\n ");
        french.put("APPROVED", "APPROUVEE-MERCI\nRECLAMEZ CARTE");
        french.put("NOT APPROVED", "OPERATION REFUSEE\n");
        french.put("ENTER PIN", "COMPOSEZ NIP");
        french.put("PIN=", "NIP=");
        french.put("PROCESSING...", "ATTENDRE MESSAGE\n");
        french.put("SELECT ACCOUNT", "QUEL COMPTE");
        french.put("SWIPE CARD", "PASSER CARTE\n");
        french.put("WELCOME/BONJOUR", "BONJOUR/WELCOME\n");
        french.put("PIN ERROR", "NIP ERRONE\nRECOMENCEZ SVP");
        // CANCELLED and DECLINED keep the English text in the French map.
        french.put("CANCELLED", "CANCELLED\n ");
        french.put("DECLINED", "DECLINED\n ");
    }
}
