package ir.valdevex.app.customer;

/** A packing option of an order. */
public class StructPackingType {
    public String packing_id;
    public String type_name;
    public String description;
}
