package ir.valdevex.app.customer.utils;

/**
 * Values shared with the server. currency_type in /web/user/init is this number when amounts are
 * shown in rial; the server's amounts are in toman.
 */
public class Parameters {
    public static final int CURRENCY_RIAL_TYPE = 1;
}
