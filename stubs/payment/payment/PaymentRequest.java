/*
 * Stand-in for the payment request class of the card-payment app's client library (Payleven),
 * which is not on Maven Central and can't be had here. It only carries what PaymentBuilder was
 * given to PaymentAppCheck.startPayment.
 */
package payment;

import android.graphics.Bitmap;

import java.util.Currency;

public class PaymentRequest {
    // amount in the currency's minor unit (grosze for PLN)
    final int amount;
    final Currency currency;
    final String description;
    final Bitmap image;
    final String email;

    PaymentRequest(int amount, Currency currency, String description, Bitmap image, String email) {
        this.amount = amount;
        this.currency = currency;
        this.description = description;
        this.image = image;
        this.email = email;
    }
}
