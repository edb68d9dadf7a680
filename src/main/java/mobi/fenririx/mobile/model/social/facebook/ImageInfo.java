/*
 * Plain holder for one size of a photo: pixel width, height and URL.
 */
package mobi.fenririx.mobile.model.social.facebook;

public class ImageInfo {
    public int width, height;
    public String url;
}
