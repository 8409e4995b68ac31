/*
 * Adapts the shared search results to list rows, reusing each row's views through a ViewHolder
 * kept in the view tag. A row tap stores the chosen place's LatLng and name in G and closes the
 * Search screen.
 */
package ir.valdevex.app.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class SearchAdapter extends ArrayAdapter<StructSearch> {

    /**
     * Builds on the app context from G, so G.context must be set first; Search sets it in
     * onCreate.
     */
    public SearchAdapter(ArrayList<StructSearch> data) {
        super(G.context, R.layout.item_search, data);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final StructSearch item = getItem(position);
        ViewHolder holder;

        // A null convertView means no recycled row, so one is inflated and given a holder;
        // otherwise the holder is taken back from the tag.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) G.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_search, parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

            notifyDataSetChanged();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fill(this, item, position);

        return convertView;
    }

    /**
     * Groups digits from the right in threes with the "،" separator, recursing on all but the last
     * three: "1234567" becomes insertCommas("1234") + "،567", which is "1،234،567". Strings under
     * four characters come back unchanged.
     */
    private static String insertCommas(String str) {
        if (str.length() < 4)
            return str;
        return insertCommas(str.substring(0, str.length() - 3)) + "،" + str.substring(str.length() - 3, str.length());
    }

    private static class ViewHolder {
        public TextView txtName, txtAddress;
        public LinearLayout btnaddress;

        public ViewHolder(View view) {
            txtName = view.findViewById(R.id.txtname);
            txtAddress = view.findViewById(R.id.txtAddress);
            btnaddress = view.findViewById(R.id.btnaddress);
        }

        public void fill(final ArrayAdapter<StructSearch> adapter, final StructSearch item, final int position) {
            txtName.setText(item.name);
            txtAddress.setText(item.address);

            btnaddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the item's lat and lng as a LatLng plus its name, then closes Search
                    // through its static handle.
                    G.mapshowloc = new LatLng(item.lat, item.lng);
                    G.mapaddressloc = item.name;

                    Search.me.finish();
                }
            });


        }

    }

}
