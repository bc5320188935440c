package abix.taxic;

public final class Manifest {
    public static final class permission {
        /**
         * Permission required to receive GCM messages
         */
        public static final String C2D_MESSAGE="com.example.gcm.permission.C2D_MESSAGE";
    }
}
