/*
 * Holds the name of the app's C2D_MESSAGE permission, prefixed with its package name.
 */
package jp.selvonia.tologra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.selvonia.tologra.permission.C2D_MESSAGE";
    }
}
