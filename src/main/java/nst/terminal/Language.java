/*
 * Holds two fixed tables of terminal prompt text, English and French, each keyed by the same
 * fourteen English prompt names. Static blocks fill both maps once, when the class loads. The
 * getters return those maps directly.
 */
package nst.terminal;

import java.util.HashMap;
import java.util.Map;

public class Language
{
    public static final int ENGLISH = 1;
    public static final int FRENCH = 2;

    private static Map english = new HashMap();
    private static Map french = new HashMap();

    static {
	// A "\n" splits a value into two display lines. A value ending in "\n", or in "\n ", leaves
	// the second line blank.
	english.put("APPROVED", "APPROVED-THANKS\nOBTAIN CARD");
	english.put("NOT APPROVED", "DECLINED\n" );
	english.put("ENTER PIN", "ENTER PIN AND OK");
	english.put("PIN=", "PIN=");
	english.put("PROCESSING...", "PLEASE WAIT\n" );
	english.put("SELECT ACCOUNT", "SELECT ACCOUNT\n");
	english.put("SWIPE CARD", "SWIPE CARD\n");
	english.put("WELCOME/BONJOUR", "WELCOME/BONJOUR\n");
	english.put("PIN ERROR", "PIN ERROR\nTRY AGAIN" );
	english.put("CANCELLED", "CANCELLED\n ");
	english.put("DECLINED", "DECLINED\n ");
	english.put("TIP AMOUNT", "TIP AMOUNT");
	english.put("TIP?", "TIP?\nOK=YES   CORR=NO");
	english.put("TIP METHOD", "TIP METHOD:\nOK=$      CORR=%");
    }

    static {
	// CANCELLED and DECLINED keep their English text in the French table.
	french.put("APPROVED", "APPROUVEE-MERCI\nRECLAMEZ CARTE");
	french.put("NOT APPROVED", "OPERATION REFUSEE\n");
	french.put("ENTER PIN", "COMPOSEZ NIP +OK");
	french.put("PIN=", "NIP=");
	french.put("PROCESSING...","ATTENDRE MESSAGE\n");
	french.put("SELECT ACCOUNT", "QUEL COMPTE");
	french.put("SWIPE CARD", "PASSER CARTE\n");
	french.put("WELCOME/BONJOUR", "BONJOUR/WELCOME\n");
	french.put("PIN ERROR", "NIP ERRONE\nRECOMENCEZ SVP" );
	french.put("CANCELLED", "CANCELLED\n ");
	french.put("DECLINED", "DECLINED\n ");
	french.put("TIP AMOUNT", "ENTRER POURBOIRE");
	french.put("TIP?", "POURBOIRE?\nOK=OUI  CORR=NON");
	french.put("TIP METHOD", "TYPE POURBOIRE:\nOK=$      CORR=%");
    }

    /**
     * Returns the shared map itself, so a put by any caller changes it for every later caller. A
     * key that is not present looks up as null.
     */
    public static Map getEnglish() {
	return english;
    }

    public static Map getFrench() {
	return french;
    }

}
