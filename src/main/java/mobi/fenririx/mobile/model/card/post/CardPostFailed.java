/*
 * Message that carries only the request key of a failed card post.
 */
package mobi.fenririx.mobile.model.card.post;

import mobi.fenririx.common.message.Message;

public class CardPostFailed extends Message {
	
	public final String requestKey;

	public CardPostFailed(String requestKey) {
		this.requestKey = requestKey;
	}
	
}
