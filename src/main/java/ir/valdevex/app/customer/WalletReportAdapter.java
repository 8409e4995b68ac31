/*
 * Turns a list of StructWalletReport items into rows of the item_wallet_report layout. getView
 * inflates a row on first use and keeps a ViewHolder in its tag. fill then writes the amount,
 * date, behalf text, type name and confirm state into it. Amount formatting reads the static
 * context set by the most recent constructor call.
 */
package ir.valdevex.app.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.valdevex.app.customer.model.User;

import java.util.ArrayList;

/**
 * Rows of the wallet transactions: amount with the user's currency, date, on whose behalf, type,
 * and whether it is confirmed.
 */
public class WalletReportAdapter extends ArrayAdapter<StructWalletReport> {
    /**
     * Static, as in Report2Adapter: the latest adapter's context converts the amounts and names
     * the currency.
     */
    public static Context context;


    /**
     * The list passed in backs the adapter. Inflation and colours use G.context, while mcontext
     * goes into the static context field shared by all instances.
     */
    public WalletReportAdapter(ArrayList<StructWalletReport> item, Context mcontext) {
        super(G.context, R.layout.item_wallet_report, item);
        this.context = mcontext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StructWalletReport item = getItem(position);
        ViewHolder holder = null;
        // A new row is inflated with the parent for layout params but not attached; a recycled row
        // reuses the ViewHolder stored in its tag.
        if (convertView == null) {
            convertView = ((LayoutInflater) G.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_wallet_report, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            this.notifyDataSetChanged();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fill(this, item, position);

        return convertView;
    }

    /**
     * Type 1 is a wallet charge and 2 an order paid from the wallet.
     */
    private static String transactionTypeName(String type) {
        // Unknown codes show the fallback label. A null type throws NullPointerException, as any
        // switch on a null String does.
        switch (type) {
            case "1":
                return "افزایش اعتبار";
            case "2":
                return "پرداخت سفارش";
            default:
                return "نامشخص";
        }
    }

    private static class ViewHolder {
        TextView txtAmount, txtDate, txtBehalf, txtType, txtConfirm;

        public ViewHolder(View v) {
            this.txtAmount = v.findViewById(R.id.txt_amount);
            this.txtDate = v.findViewById(R.id.txt_date);
            this.txtBehalf = v.findViewById(R.id.txt_behalf);
            this.txtType = v.findViewById(R.id.txt_type);
            this.txtConfirm = v.findViewById(R.id.txt_confirm);
        }

        public void fill(ArrayAdapter<StructWalletReport> adapter, StructWalletReport item, int index) {
            // amount must be an integer string: a null, blank or decimal value makes
            // Integer.valueOf throw NumberFormatException.
            this.txtAmount.setText(G.txtComma(G.exRialToman(Integer.valueOf(item.amount), context) + "") + " " + User.getCurrency(context));
            this.txtDate.setText(item.date);
            this.txtBehalf.setText(item.behalf);
            this.txtType.setText(transactionTypeName(item.transactionType));
            // Confirmed rows are green and others orange. Both branches set the text and the
            // colour, so a recycled row never keeps the previous item's state.
            if (item.confirm) {
                this.txtConfirm.setText("تایید شده");
                this.txtConfirm.setTextColor(G.context.getResources().getColor(R.color.green2));
            } else {
                this.txtConfirm.setText("تایید نشده");
                this.txtConfirm.setTextColor(G.context.getResources().getColor(R.color.orange));
            }
        }
    }
}
