/*
 * Holds the app's own maps receive permission name as a constant.
 */
package com.solberio.movil;

public final class Manifest {
    public final static class permission {
        public final static String MAPS_RECEIVE = "com.solberio.movil.permission.MAPS_RECEIVE";
    }
}
