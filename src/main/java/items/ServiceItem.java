package items;

/**
 * One ordered service of an appointment: an entry "sid:qty:price" of the packed
 * services text (column tc_rsv_srvcs). A price of -1 means "the service's own price".
 */
public class ServiceItem {
    private long serviceId;
    private int qty;
    private double price;

    public ServiceItem(long serviceId, int qty, double price) {
        this.serviceId = serviceId;
        this.qty = qty;
        this.price = price;
    }

    public long getServiceId() {
        return serviceId;
    }

    public int getQty() {
        return qty;
    }

    public double getPrice() {
        return price;
    }
}
