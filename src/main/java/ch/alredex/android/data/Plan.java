/*
 * Holds a plan's oid and name, read-only; nothing in this class sets them.
 */
package ch.alredex.android.data;

public class Plan {
    private String oid;
    private String name;

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }
}
