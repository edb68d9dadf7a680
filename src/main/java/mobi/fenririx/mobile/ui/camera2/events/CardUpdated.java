/*
 * Event object carrying one CardData, set by the constructor and read back through getCardData.
 */
package mobi.fenririx.mobile.ui.camera2.events;

import mobi.fenririx.mobile.model.card.CardData;

public class CardUpdated {
    private CardData cardData;

    public CardUpdated(CardData cardData) {
        this.cardData = cardData;
    }

    public CardData getCardData() {
        return cardData;
    }
}
