/*
 * Command that sets the inherited transCode to "87" and records a tip on/off flag.
 */
package nst.terminal;

public class Tip extends Command{
 private boolean tipOn = false;

 public Tip(boolean tipOn) {
   this.transCode = "87";

   this.tipOn = tipOn;
 }

  public boolean getTipState() {
     return tipOn;
  }
}
