package xyz.belretra.http;

/**
 * Facts of the build.
 */
public class BuildInfo {
    /**
     * @return the jar manifest's Implementation-Version, or null when the classes run outside the
     * jar
     */
    public static String getVersion() {
        // The version is read from the manifest of the jar that holds this class. A classes
        // directory has none.
        return BuildInfo.class.getPackage().getImplementationVersion();
    }
}
