package ir.valdevex.app.customer.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of Neshan's search (v1/search): items with a title, an address and a location whose x is
 * the longitude and y the latitude.
 */
public class RMSearchNeshan {

    @SerializedName("items")
    private List<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        @SerializedName("title")
        private String title;
        @SerializedName("address")
        private String address;
        @SerializedName("location")
        private Location location;

        public String getTitle() {
            return title;
        }

        public String getAddress() {
            return address;
        }

        public Location getLocation() {
            return location;
        }
    }

    public static class Location {
        @SerializedName("x")
        private double x;
        @SerializedName("y")
        private double y;

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }
}
