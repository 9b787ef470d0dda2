/*
 * Declares the app's custom C2D_MESSAGE permission name as a constant.
 */
package elt.nhcue.gssphd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="elt.nhcue.gssphd.permission.C2D_MESSAGE";
    }
}
