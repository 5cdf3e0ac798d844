/*
 * Callback interface that reports transaction progress as int codes. Each stage has a BEGIN
 * constant with an odd value and an END constant one higher, running from 1 to 18. The tip stages
 * use 13 to 18. Interface fields are implicitly static as well as final.
 */
package nst.terminal;

public interface TerminalStatusHandler{
    public final int BEGIN_TRANSACTION      = 1;
    public final int END_TRANSACTION        = 2;
    public final int BEGIN_CARD_READ        = 3;
    public final int END_CARD_READ          = 4;
    public final int BEGIN_VERIFY_AMOUNT    = 5;
    public final int END_VERIFY_AMOUNT      = 6;
    public final int BEGIN_GET_ACCOUNT      = 7;
    public final int END_GET_ACCOUNT        = 8;
    public final int BEGIN_GET_PIN          = 9;
    public final int END_GET_PIN            = 10;
    public final int BEGIN_PROCESSING       = 11;
    public final int END_PROCESSING         = 12;

    public final int BEGIN_VERIFY_TIP       = 13;
    public final int END_VERIFY_TIP         = 14;
    public final int BEGIN_GET_TIP_TYPE     = 15;
    public final int END_GET_TIP_TYPE       = 16;
    public final int BEGIN_GET_TIP_AMOUNT   = 17;
    public final int END_GET_TIP_AMOUNT     = 18;

    /**
     * The parameter is a plain int that nothing restricts; the constants above give the paired
     * values, for example BEGIN_GET_PIN is 9 and END_GET_PIN is 10.
     */
    public void  processStatus(int status);
}
