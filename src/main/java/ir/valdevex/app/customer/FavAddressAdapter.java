/*
 * Binds the favourite-address list to rows of item_favaddress, and reuses each row's views through
 * a ViewHolder kept in the row's tag. Tapping a row's address area stores that item's coordinates
 * and address text in G.mapshowloc and G.mapaddressloc, then finishes the FavAddress screen, so
 * the picked location travels back through those statics. Tapping delete passes the item's id and
 * list position to FavAddress.deleteDialog.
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

public class FavAddressAdapter extends ArrayAdapter<StructFavAddress> {

    /**
     * Inflates rows with the application context from G, so G.onCreate must already have run; the
     * given list becomes the adapter's backing data.
     */
    public FavAddressAdapter(ArrayList<StructFavAddress> array) {
        super(G.context, R.layout.item_favaddress, array);
    }

    @Override
    public View getView(
            int position,
            View convertView,
            ViewGroup parent) {
        final StructFavAddress item = getItem(position);
        final ViewHolder holder;
        // A row is inflated and its holder attached as the tag only when Android offers no
        // recycled view. Otherwise the holder saved on the recycled view is taken back from its
        // tag.
        if (convertView == null) {
            convertView = ((LayoutInflater) G.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                    .item_favaddress, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            notifyDataSetChanged();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // fill runs for new and recycled rows alike, so the texts and both listeners are rebound
        // to the current item. A reused row never acts on the item it showed before.
        holder.fill(this, item, position);
        return convertView;
    }

    private static class ViewHolder {
        public TextView txttitle;
        public TextView txtaddress;
        LinearLayout btnaddress;
        LinearLayout btndelete;

        public ViewHolder(View convertview) {
            txttitle = convertview.findViewById(R.id.txttitle);
            txtaddress = convertview.findViewById(R.id.txtaddress);
            btnaddress = convertview.findViewById(R.id.btnaddress);
            btndelete = convertview.findViewById(R.id.btndelete);
        }

        public void fill(final ArrayAdapter<StructFavAddress> adapter, final StructFavAddress item, final int position) {
            txttitle.setText(item.title);
            txtaddress.setText(item.address);
            btnaddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.mapshowloc = new LatLng(item.lat, item.lng);
                    G.mapaddressloc = item.address;
                    // finish activity
                    FavAddress.me.finish();
                }
            });
            btndelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the one captured when this row was last bound.
                    FavAddress.deleteDialog(item.id, position);
                }
            });
        }

    }
}
