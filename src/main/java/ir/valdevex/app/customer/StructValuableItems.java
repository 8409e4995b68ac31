package ir.valdevex.app.customer;

/** A valuable item that an order may carry. */
public class StructValuableItems {
    public String item_id;
    public String item_name;
    public String item_description;
}
