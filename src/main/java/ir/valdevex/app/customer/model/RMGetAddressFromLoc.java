package ir.valdevex.app.customer.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of Neshan's reverse geocoding (v2/reverse): a list of addresses, each with its formatted
 * text, and the route name for when the list is empty.
 */
public class RMGetAddressFromLoc {

    @SerializedName("addresses")
    private List<Address> addresses = new ArrayList<>();
    @SerializedName("route_name")
    private String routeName;

    public List<Address> getAddresses() {
        return addresses;
    }

    public String getRouteName() {
        return routeName;
    }

    public static class Address {
        @SerializedName("formatted")
        private String formatted;

        public String getFormatted() {
            return formatted;
        }
    }
}
