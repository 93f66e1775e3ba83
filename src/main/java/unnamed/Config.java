/*
 * Build settings.
 */
package unnamed;

public final class Config {

    // prefix of the script names in map event files
    public static String basePath = "";
}
