/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package valronix.ojekargo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "valronix.ojekargo.permission.C2D_MESSAGE";
    }
}
