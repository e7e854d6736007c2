package in.netcore.smartechgcm.carousel;

/**
 * One page of a carousel notification: its picture, title and message, and the deeplink that a
 * tap on it opens.
 */
public class CarouselItem {
    final String id, title, message, imageUrl, deeplink;
    String type = "";

    public CarouselItem(String id, String title, String message, String imageUrl, String deeplink) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.deeplink = deeplink;
    }

    public void setType(String type) {
        this.type = type;
    }
}
