package ir.valdevex.app.customer;

/** An order row of the Reports list, with the price already formatted for display. */
public class StructReport {
    public String requestid;
    public String trackingcode;
    public String name;
    public String status;
    public String price;
    public String typecar;
    public String requirement;
    public String datestart;
    public String dateend;
    public String origin;
    public String destination;
    public String lat1;
    public String lng1;
    public String lat2;
    public String lng2;
    public String description;
}
