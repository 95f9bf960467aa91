/*
 * Empty subclass of CDialogInformacjaSpinner, giving the same window a separate activity class.
 */
package pl.pridatro.terminal;

public class CDialogInformacjaSpinnerStrefa extends CDialogInformacjaSpinner {
}
