package ir.valdevex.app.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.valdevex.app.customer.model.User;

import java.util.ArrayList;

/**
 * Rows of the wallet transactions: amount with the user's currency, date, on whose behalf, type,
 * and whether it is confirmed.
 */
public class WalletReportAdapter extends BaseAdapter {

    private ArrayList<StructWalletReport> items;
    private Context context;

    public WalletReportAdapter(ArrayList<StructWalletReport> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public StructWalletReport getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_wallet_report, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.fill(getItem(position));
        return convertView;
    }

    /**
     * Type 1 is a wallet charge and 2 an order paid from the wallet.
     */
    private static String transactionTypeName(String type) {
        switch (type) {
            case "1":
                return "افزایش اعتبار";
            case "2":
                return "پرداخت سفارش";
            default:
                return "نامشخص";
        }
    }

    private class ViewHolder {
        TextView txtAmount, txtDate, txtBehalf, txtType, txtConfirm;

        ViewHolder(View view) {
            txtAmount = (TextView) view.findViewById(R.id.txt_amount);
            txtDate = (TextView) view.findViewById(R.id.txt_date);
            txtBehalf = (TextView) view.findViewById(R.id.txt_behalf);
            txtType = (TextView) view.findViewById(R.id.txt_type);
            txtConfirm = (TextView) view.findViewById(R.id.txt_confirm);
        }

        void fill(StructWalletReport item) {
            txtAmount.setText(G.txtComma(G.exRialToman(Integer.valueOf(item.amount), context) + "") + " " + User.getCurrency(context));
            txtDate.setText(item.date);
            txtBehalf.setText(item.behalf);
            txtType.setText(transactionTypeName(item.transactionType));
            if (item.confirm) {
                txtConfirm.setText("تایید شده");
                txtConfirm.setTextColor(context.getResources().getColor(R.color.green2));
            } else {
                txtConfirm.setText("تایید نشده");
                txtConfirm.setTextColor(context.getResources().getColor(R.color.orange));
            }
        }
    }
}
