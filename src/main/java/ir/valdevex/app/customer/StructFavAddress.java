/*
 * Plain holder for one saved address: id, title, text and coordinates.
 */
package ir.valdevex.app.customer;

/** A saved (favourite) address. */
public class StructFavAddress {
    public String id;
    public String title;
    public String address;
    public double lat;
    public double lng;
}
