package engine;

/**
 * Stand-in for the game's native engine: reads what stubs/native/engine.c received from the Java
 * shell, one call a line (for example "GraphicConfigurationChooser.setConfiguration(2)").
 */
public final class Engine {
    static {
        System.loadLibrary("babel3d");
    }

    private Engine() {
    }

    /** Every call the engine received since the last clear, one a line. */
    public static native String received();

    public static native void clear();
}
