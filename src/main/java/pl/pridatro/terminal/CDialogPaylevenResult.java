package pl.pridatro.terminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import payment.PaymentAppCheck;

/**
 * Receives the outcome of a card payment from CDialogPayleven (extras "result", the payment app's
 * answer, and "request_code") and tells the driver whether it went through. Closing the message
 * closes the screen.
 */
public class CDialogPaylevenResult extends Activity
{
    private AlertDialog resultDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty);

        Bundle result = getIntent().getBundleExtra("result");
        // Without an answer from the payment app nothing was paid.
        String message = PaymentAppCheck.isPaid(result) ? "Transakcja została zrealizowana." : "Transakcja nie została zrealizowana.";
        int icon = PaymentAppCheck.isPaid(result) ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert;

        resultDialog = TerminalUtils.showDialog(this, "Płatność kartą", message, "OK", icon);
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                finish();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (resultDialog != null)
        {
            resultDialog.setOnDismissListener(null);
            resultDialog.dismiss();
            resultDialog = null;
        }
    }
}
