/*
 * Holds two script references and ignores every onResult callback.
 */
package unnamed;

public final class ScriptPair implements ApiHandler {
    public ApiCall script;
    public ApiCall subScript;

    public final void onResult(ApiCall listener, String command) {
    }
}
