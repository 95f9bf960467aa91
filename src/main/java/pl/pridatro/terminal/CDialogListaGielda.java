/*
 * Reuses the dynamic exchange list window unchanged under its own activity class.
 */
package pl.pridatro.terminal;

public class CDialogListaGielda extends CDialogListaDynamicznaSpinner { }
