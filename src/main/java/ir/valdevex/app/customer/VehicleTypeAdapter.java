/*
 * RecyclerView adapter that shows each vehicle type as a square image cell, dimmed and blocked
 * when its enabled flag is "0". Tapping an enabled image stores that row's vehicle id in G.typecar
 * and starts RequestDetail. Taps that reach the cell itself go to the registered ItemClickListener
 * with the adapter position.
 */
package ir.valdevex.app.customer;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VehicleTypeAdapter extends RecyclerView.Adapter<VehicleTypeAdapter.ViewHolder>
{
    /**
     * Not copied: this is the caller's list, so rows added or removed elsewhere change what
     * getItemCount reports.
     */
    private ArrayList<StructVehicleType> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;

    // data is passed into the constructor
    public VehicleTypeAdapter(Context context, ArrayList<StructVehicleType> data)
    {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.item_vehicle, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    // binds the vehicle image in each cell
    @Override
    public void onBindViewHolder(final VehicleTypeAdapter.ViewHolder holder, final int position)
    {
        // Runs once the image is measured and removes itself, so it fires only once per bind. It
        // makes the image a square of its measured width; a width of 300 gives 300 by 300.
        holder.vehicleImg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                holder.vehicleImg.getViewTreeObserver().removeOnPreDrawListener(this);
                final int width = holder.vehicleImg.getMeasuredWidth();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
                holder.vehicleImg.setLayoutParams(layoutParams);
                return true;
            }
        });

        // The loading drawable shows until Picasso delivers the picture from vehicle_pic.
        Picasso.with(context).load(mData.get(position).vehicle_pic).placeholder(R.drawable.loading).into(holder.vehicleImg);

        // Alpha is set in both branches because a recycled holder keeps the alpha of the row it
        // showed before.
        if(mData.get(position).enabled.equals("0"))
        {
            holder.vehicleImg.setAlpha(0.3f);
        }
        else
        {
            holder.vehicleImg.setAlpha(1f);
        }

        // The click uses the position captured at bind time to read that row's enabled flag and
        // id.
        holder.vehicleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mData.get( position ).enabled.equals("0"))
                {
                    Toast.makeText(context , "در حال حاظر این سرویس غیرفعال می باشد." , Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The chosen id is stored in G.typecar before RequestDetail is started.
                    G.typecar = mData.get( position ).vehicle_id;
                    Intent intent = new Intent(context, RequestDetail.class);
                    context.startActivity(intent);
                }
            }
        });
    }

    // total number of cells
    @Override
    public int getItemCount()
    {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public ImageView vehicleImg;

        public ViewHolder(View itemView)
        {
            super(itemView);
            vehicleImg = itemView.findViewById(R.id.vehicleImg);
            // The whole cell sends its clicks to mClickListener; taps on the image go to the
            // listener set in onBindViewHolder instead.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // With no listener set, cell taps are ignored. getAdapterPosition returns NO_POSITION
            // (-1) if the row was removed before the click.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    public String getItem(int id)
    {
        // Returns the row's vehicle id string, not the row itself; an index outside the list
        // throws IndexOutOfBoundsException.
        return mData.get(id).vehicle_id;
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener)
    {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener
    {
        void onItemClick(View view, int position);
    }


}
