/*
 * Binds StructReport rows to the item_report layout, reusing inflated rows through a ViewHolder
 * stored in each view's tag. fill copies the row's preformatted strings into the text views and
 * turns status and vehicle type codes into text through G.findorderstatus and G.findcartype. It
 * also colours a status strip and makes the map button open MapsActivity with the row's four
 * coordinate strings. Rows come from the list that Reports builds out of the server reply.
 */
package ir.valdevex.app.customer;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportAdapter extends ArrayAdapter<StructReport> {

    /**
     * Rows are inflated from G.context, so it must be set before this adapter is created. Reports
     * sets it in onCreate.
     */
    public ReportAdapter(ArrayList<StructReport> item) {
        super(G.context, R.layout.item_report, item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StructReport item = getItem(position);
        ViewHolder holder = null;
        // Only a freshly inflated row gets a new holder. A recycled row keeps its earlier holder,
        // and fill overwrites every text, colour and listener, so nothing from the previous item
        // remains.
        if (convertView == null) {
            convertView = ((LayoutInflater) G.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_report, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            this.notifyDataSetChanged();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fill(this, item, position);

        return convertView;
    }

    private static class ViewHolder {
        public TextView txtrequestid, txtstatus, txtname, txtcartype, txtdatestart, txtdateend, txtorigin, txtdestination, txtrequirement, txtdescription, txtprice;
        LinearLayout btnmap, statusbg;

        public ViewHolder(View v) {
            this.txtrequestid = v.findViewById(R.id.txtrequestid);
            this.txtstatus = v.findViewById(R.id.txtstatus);
            this.txtname = v.findViewById(R.id.txtname);
            this.txtcartype = v.findViewById(R.id.txtcartype);
            this.txtdatestart = v.findViewById(R.id.txtdatestart);
            this.txtdateend = v.findViewById(R.id.txtdateend);
            this.txtorigin = v.findViewById(R.id.txtorigin);
            this.txtdestination = v.findViewById(R.id.txtdestination);
            this.txtrequirement = v.findViewById(R.id.txtrequirement);
            this.txtdescription = v.findViewById(R.id.txtdescription);
            this.txtprice = v.findViewById(R.id.txtprice);
            this.btnmap = v.findViewById(R.id.btnmap);
            this.statusbg = v.findViewById(R.id.statusbg);

        }

        public void fill(ArrayAdapter<StructReport> adapter, final StructReport item, int index) {
            this.txtrequestid.setText(item.trackingcode);
            this.txtstatus.setText(G.findorderstatus(item.status));
            this.txtname.setText(item.name);
            this.txtcartype.setText(G.findcartype(item.typecar));
            this.txtdatestart.setText(item.datestart);
            this.txtdateend.setText(item.dateend);
            this.txtorigin.setText(item.origin);
            this.txtdestination.setText(item.destination);
            this.txtrequirement.setText(item.requirement);
            this.txtdescription.setText(item.description);
            // Reports has already formatted price with separators and currency, so it is shown as
            // is.
            this.txtprice.setText(item.price);

            // Status is compared as text. Any status other than "5" or "8" gets the strip's own
            // colour back, as a reused row may carry another order's.
            if (item.status.equals("5"))
                this.statusbg.setBackgroundColor(G.context.getResources().getColor(R.color.orange));
            else if (item.status.equals("8"))
                this.statusbg.setBackgroundColor(G.context.getResources().getColor(R.color.green2));
            else
                this.statusbg.setBackgroundColor(G.context.getResources().getColor(R.color.grey_600));

            btnmap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Coordinates travel as strings, and MapsActivity parses them. A missing field
                    // arrives as "" from optString, and the map then shows no pins.
                    Intent intent = new Intent(G.currentActivity, MapsActivity.class);
                    intent.putExtra("lat1", item.lat1);
                    intent.putExtra("lng1", item.lng1);
                    intent.putExtra("lat2", item.lat2);
                    intent.putExtra("lng2", item.lng2);
                    G.currentActivity.startActivity(intent);
                }
            });
        }
    }


    /**
     * Groups digits in threes from the right by recursing on everything except the last three
     * characters. For "1234567" it returns insertCommas("1234") + separator + "567". "1234"
     * becomes "1" + separator + "234", giving 1,234,567 with the separator in place of each comma.
     * Strings shorter than four characters, the empty string included, come back unchanged.
     */
    private static String insertCommas(String str) {
        if (str.length() < 4) {
            return str;
        }
        return insertCommas(str.substring(0, str.length() - 3)) + "،" + str.substring(str.length() - 3, str.length());
    }
}
