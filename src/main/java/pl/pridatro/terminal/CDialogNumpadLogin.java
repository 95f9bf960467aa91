/*
 * Subclass of CDialogNumpad that adds nothing, so it behaves exactly like the keypad.
 */
package pl.pridatro.terminal;

public class CDialogNumpadLogin extends CDialogNumpad {
}
