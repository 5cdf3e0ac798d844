/*
 * Reuses Initialization unchanged, so it builds the same "90" request and response layout.
 */
package nst.terminal;

public class KeyExchange extends Initialization
{
    public KeyExchange() { super(); }
}
