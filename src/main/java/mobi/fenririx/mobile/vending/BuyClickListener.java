package mobi.fenririx.mobile.vending;

import mobi.fenririx.mobile.decorations.Group;

/**
 * Starts buying a pack.
 */
public interface BuyClickListener {
    /**
     * Receives the pack to be bought.
     */
    void buy(Group pack);
}
