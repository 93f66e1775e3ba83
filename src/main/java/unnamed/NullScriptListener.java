/*
 * Accepts script callbacks and ignores each one; it holds two public script references.
 */
package unnamed;

public final class NullScriptListener implements ApiHandler {
    public ApiCall primary;
    public ApiCall secondary;
    public final void onResult(ApiCall script, String event) {
    }
}
