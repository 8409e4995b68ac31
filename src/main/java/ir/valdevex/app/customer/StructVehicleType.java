package ir.valdevex.app.customer;

/** A vehicle of the VehicleType grid; enabled "0" means disabled. */
public class StructVehicleType {
    public String vehicle_id;
    public String vehicle_name;
    public String vehicle_pic;
    public String enabled;
}
