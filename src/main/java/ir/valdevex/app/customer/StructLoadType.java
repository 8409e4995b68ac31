package ir.valdevex.app.customer;

/** A load type of an order. */
public class StructLoadType {
    public String load_id;
    public String type_name;
}
