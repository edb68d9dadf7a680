package mobi.fenririx.mobile.model.social.facebook;

/**
 * The last Facebook error seen by Auth (Auth.lastFacebookError). Nothing sets or reads it yet, so
 * the class carries no data.
 */
public class FacebookError {
}
