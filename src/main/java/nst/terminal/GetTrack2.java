/*
 * Command whose only setup is trans code "21".
 */
package nst.terminal;

public class GetTrack2 extends Command{
    public GetTrack2() {
        this.transCode = "21";
    }
}
