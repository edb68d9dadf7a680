/*
 * Carries the face-smoothed card clone, or null when smoothing did not apply.
 */
package mobi.fenririx.mobile.ui.camera2.controller;

import mobi.fenririx.mobile.model.card.CardData;

public class PostProcessed {
    public CardData newCard;

    public PostProcessed(CardData card) {
        this.newCard = card;
    }

}
