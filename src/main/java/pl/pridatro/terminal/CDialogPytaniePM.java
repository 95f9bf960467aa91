/*
 * Payment confirmation dialog; adds nothing to CDialogInformacjaTakNie.
 */
package pl.pridatro.terminal;

public class CDialogPytaniePM extends CDialogInformacjaTakNie
{
}
