package functions;

public interface Supplier {
    Object get();
}
