/*
 * Binds StructReport2 rows to the item_reports2 layout for a list, reusing inflated rows through a
 * ViewHolder kept in each view's tag. Each row shows the price, tracking code, registration date
 * and time, and status text. It also loads a static map image of the trip's two points, and a tap
 * opens ReportDetail or CurrentOrder for the row's request id. The constructor stores its context
 * in a static field, which the static ViewHolder reads for price formatting and the currency
 * label.
 */
package ir.valdevex.app.customer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import ir.valdevex.app.customer.model.User;

import java.util.ArrayList;

public class Report2Adapter extends ArrayAdapter<StructReport2> {
    /**
     * Static, so every instance shares it, and it holds the context passed to the most recently
     * constructed adapter. Rows are inflated from G.context instead.
     */
    public static Context context;


    public Report2Adapter(ArrayList<StructReport2> item, Context mcontext) {
        super(G.context, R.layout.item_reports2, item);
        this.context = mcontext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StructReport2 item = getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = ((LayoutInflater) G.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_reports2, parent, false);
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
        TextView txtPrice, txtCode, txtDate, txtStatus;
        LinearLayout btnItem;
        ImageView imgMap;

        public ViewHolder(View v) {
            this.txtPrice = v.findViewById(R.id.txt_price);
            this.txtCode = v.findViewById(R.id.txt_tracking_code);
            this.txtDate = v.findViewById(R.id.txt_date);
            this.txtStatus = v.findViewById(R.id.txt_status);
            this.btnItem = v.findViewById(R.id.btn_item);
            this.imgMap = v.findViewById(R.id.img_map);
        }


        public void fill(ArrayAdapter<StructReport2> adapter, StructReport2 item, int index) {

            this.txtPrice.setText(G.txtComma(G.exRialToman(Integer.valueOf(item.price), context) + "") + " " + User.getCurrency(context));
            this.txtCode.setText(item.code);
            this.txtDate.setText(item.regDate + " " + item.regTime);
            this.txtStatus.setText(G.findorderstatus(item.status + ""));

            btnItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status values 4 and 6 open CurrentOrder, and every other status opens
                    // ReportDetail. The request id is passed as a string in both cases.
                    if (item.status != 4 && item.status != 6) {
                        Intent intent = new Intent(G.context, ReportDetail.class);
                        intent.putExtra("request_id", item.requestId + "");
                        G.currentActivity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(G.context, CurrentOrder.class);
                        intent.putExtra("request_id", item.requestId + "");
                        G.currentActivity.startActivity(intent);
                    }
                }
            });

            // The image is requested at 600 by 257 pixels, with a source marker at lat1,lng1 and a
            // destination marker at lat2,lng2. %7C is the URL-encoded "|" that separates a
            // marker's icon from its position.
            String imgUrl = "http://maps.googleapis.com/maps/api/staticmap?&size=600x257&style=visibility:on&style=feature:water%7Celement:geometry%7Cvisibility:on&style=feature:landscape%7Celement:geometry%7Cvisibility:on&markers=icon:" + G.sourcePinUrl + "%7C" + item.lat1 + "," + item.lng1 + "&markers=icon:" + G.destinationPinUrl + "%7C" + item.lat2 + "," + item.lng2 + "&key=YOUR_GOOGLE_MAPS_API_KEY&language=fa";
            Ion.with(imgMap).placeholder(R.drawable.loading).load(imgUrl);

            Display displaySize = G.currentActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            displaySize.getSize(size);
            int width = size.x;
            // A 9:21 height-to-width ratio roughly matches the 600x257 image. With a screen width
            // of 1080, the height is 9*1080/21 = 462 after integer division, and the view is set
            // to 462 - 22 = 440 pixels tall.
            int heightSize = 9 * width / 21;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightSize - 22);
            imgMap.setLayoutParams(params);
        }

    }
}
