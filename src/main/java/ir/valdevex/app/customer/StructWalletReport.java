/*
 * One wallet transaction row; WalletReportAdapter parses amount as an integer and maps the
 * transactionType codes to labels.
 */
package ir.valdevex.app.customer;

/** A wallet transaction row. */
public class StructWalletReport {
    public String transactioId;
    public String amount;
    public boolean confirm;
    public String date;
    public String behalf;
    public String transactionType;
}
