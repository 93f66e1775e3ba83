/*
 * The purchase record, kept in its own record store so that it outlives the save slots. Entry 5
 * holds buyPlay.
 */
package unnamed;

public final class BuyData {

    public static byte[] records = SaveManager.loadBuyRecord();

    public static byte buyPlay = records[5];
}
