package ir.valdevex.app.customer;

/** An order row of the Reports2 tabs. */
public class StructReport2 {
    public int requestId;
    public String price;
    public String code;
    public int status;
    public String regDate;
    public String regTime;
    public String lat1;
    public String lng1;
    public String lat2;
    public String lng2;
}
