package brarovia.d_jit.com;

public class BraroviaSharedPrefs {
    /**
     * Must match the "brarovia_prefs" literal used elsewhere, or settings split across files.
     */
    public static final String PREFS_NAME="brarovia_prefs";
}
