/*
 * Stand-in for the payment request builder of the card-payment app's client library (Payleven),
 * which is not on Maven Central and can't be had here. It collects the fields of one payment and
 * builds a PaymentRequest.
 */
package payment;

import android.graphics.Bitmap;

import java.util.Currency;

public class PaymentBuilder {
    private final int amount;
    private final Currency currency;
    private String description = "";
    private Bitmap image = null;
    private String email = null;

    /** amount in the currency's minor unit: 1250 with PLN is 12.50 PLN */
    public PaymentBuilder(int amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public PaymentBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public PaymentBuilder setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    public PaymentBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public PaymentRequest build() {
        return new PaymentRequest(amount, currency, description, image, email);
    }
}
