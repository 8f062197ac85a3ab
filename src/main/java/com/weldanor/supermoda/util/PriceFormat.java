package com.weldanor.supermoda.util;

import java.util.Locale;

/**
 * Prices as the app shows them: two decimals with a comma, then the currency, e.g. "19,99 EUR".
 */
public class PriceFormat {

    private static final Locale SPANISH = new Locale("es", "ES");

    public static String formatPrice(double price, String currency) {
        // The Spanish locale gives the comma whatever the device's locale: 19.989 with "EUR"
        // prints "19,99 EUR".
        return String.format(SPANISH, "%.2f %s", price, currency);
    }
}
