package app.data;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an amount field in the form "12.50": the driver types digits only, and the last two are
 * the grosze (typing 1, 2, 5, 0 shows 0.01, 0.12, 1.25, 12.50). The static getters give the amount
 * back as the typed digits, i.e. in grosze, for Integer.parseInt; an empty field gives "", which
 * does not parse.
 */
public class AmountWatcher implements TextWatcher {

    private final EditText field;
    private boolean formatting = false;

    public AmountWatcher(EditText field) {
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText below comes back here once; that pass leaves the text as it is
        if (formatting)
            return;
        String digits = s.toString().replaceAll("[^0-9]", "");
        String formatted = "";
        if (digits.length() > 0) {
            digits = digits.replaceFirst("^0+", "");
            while (digits.length() < 3)
                digits = "0" + digits;
            formatted = digits.substring(0, digits.length() - 2) + "." + digits.substring(digits.length() - 2);
        }
        if (formatted.equals(s.toString()))
            return;
        formatting = true;
        field.setText(formatted);
        field.setSelection(formatted.length());
        formatting = false;
    }

    /** The amount in grosze as text: "12.50" gives "1250". */
    public static String getAmountText(EditText field) {
        return field.getText().toString().replace(".", "");
    }

    public static String getAmount(EditText field) {
        return getAmountText(field);
    }

    public static String getRawAmount(EditText field) {
        return getAmountText(field);
    }
}
