/*
 * Callback that receives an ApiCall together with its text result.
 */
package unnamed;

public interface ApiHandler {

    void onResult(ApiCall call, String text);
}
