/*
 * Callback that receives an ApiCall together with the name of the API it calls.
 */
package unnamed;

public interface ApiHandler {

    void onResult(ApiCall call, String api);
}
