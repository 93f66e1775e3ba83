/*
 * Shop settings shared by the item loaders.
 */
package unnamed;

public final class Shop {

    /**
     * Percentage applied to prices as items are loaded; 100 is full price.
     */
    public static int discount = 100;
}
