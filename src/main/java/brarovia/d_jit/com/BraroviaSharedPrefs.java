package brarovia.d_jit.com;

public class BraroviaSharedPrefs {
    /**
     * The one preferences file that the settings screen, the service, the screens and the boot
     * receiver share.
     */
    public static final String PREFS_NAME="brarovia_prefs";
}
