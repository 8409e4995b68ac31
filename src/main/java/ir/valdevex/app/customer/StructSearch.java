package ir.valdevex.app.customer;

/** A Neshan search result: place name, address and position. */
public class StructSearch {
    public String name;
    public String address;
    public double lat;
    public double lng;
}
