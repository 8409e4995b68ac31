package ir.valdevex.app.customer.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of /web/initialize/vehicle as far as VehicleType reads it through Gson: the banner image
 * and its link. The vehicle list is read from the same reply by hand.
 */
public class RMVehicleTypes {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("banner_image")
        private String bannerImage = "";
        @SerializedName("banner_link")
        private String bannerLink = "";

        public String getBannerImage() {
            return bannerImage;
        }

        public String getBannerLink() {
            return bannerLink;
        }
    }
}
