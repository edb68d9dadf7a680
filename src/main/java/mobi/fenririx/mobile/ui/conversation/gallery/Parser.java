/*
 * Reads cards from a JSON array one after another until the array closes, returning them in stream
 * order. The parser must already be positioned inside the array, and each BCCard constructor must
 * consume exactly its own value. An empty array yields an empty list.
 */
package mobi.fenririx.mobile.ui.conversation.gallery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parses a JSON array of cards into a list of {@link BCCard}.
 */
class Parser implements DataParser<List<BCCard>> {
    @Override
    public List<BCCard> parse(JsonParser parser) throws IOException {
        final List<BCCard> cards = new ArrayList<BCCard>();
        while (parser.nextValue() != JsonToken.END_ARRAY) {
            BCCard card = new BCCard(parser);
            cards.add(card);
        }
        return cards;
    }
}
