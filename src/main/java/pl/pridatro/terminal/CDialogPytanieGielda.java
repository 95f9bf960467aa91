/*
 * Confirmation dialog that reuses CDialogInformacjaTakNie without any changes.
 */
package pl.pridatro.terminal;

public class CDialogPytanieGielda extends CDialogInformacjaTakNie
{
}
