/*
 * Something the team can carry, buy and sell: a prop (Prop, kinds 0 and 2) or a piece of gear
 * (Equipment, kinds 1 and 3). Each subclass fills these fields from its own tables.
 */
package unnamed;

public abstract class Item {

    /**
     * 0 soldier prop, 1 soldier gear, 2 tank prop, 3 tank gear.
     */
    public int kind;

    /**
     * The id of the item's row in its table.
     */
    public int index;

    public String itemName;

    public String infoText;

    /**
     * Purchase price.
     */
    public int price;

    /**
     * Sale value of one unit; 0 means the item cannot be sold.
     */
    public int count;

    /**
     * 0 means the item can be bought.
     */
    public int buyLock;

    public int stock;

    /**
     * The slot the item goes to: 1 weapon, 3 clothes, 4 armour, 5 main gun, 6 sub-gun, 7 missile,
     * 8 engine.
     */
    public int partType;

    public int rarity;
}
