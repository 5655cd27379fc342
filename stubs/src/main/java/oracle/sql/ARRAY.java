package oracle.sql;

/**
 * Stand-in for the Oracle driver's ARRAY (which needs an Oracle server to be built):
 * only the member that spring-data-oracle's SqlReturnArray calls.
 */
public class ARRAY {
    private final Object[] elements;

    public ARRAY(Object[] elements) {
        this.elements = elements;
    }

    public Object getArray() {
        return elements;
    }
}
