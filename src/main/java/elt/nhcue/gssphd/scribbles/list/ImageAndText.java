/*
 * Plain value holder for one list row: image URL, caption text and scribble id, set once in the
 * constructor and read only through getters.
 */
package elt.nhcue.gssphd.scribbles.list;

public class ImageAndText {
	private String imageUrl;
	private String text;
	private String scrribleId;

	public ImageAndText(String imageUrl, String text, String scribbleId) {
		this.imageUrl = imageUrl;
		this.text = text;
		this.scrribleId = scribbleId;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getText() {
		return text;
	}
	public String getScrribleId() {
		return scrribleId;
	}
}
