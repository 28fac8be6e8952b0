/*
 * Exposes one constant, the C2D_MESSAGE permission name scoped to this app's package.
 */
package garrara.in.swakulasali;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="garrara.in.swakulasali.permission.C2D_MESSAGE";
    }
}
