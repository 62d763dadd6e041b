package obvetra.application.evvolin.backend.model;

/**
 * An image known to the backend by its id. The size types are the last path segment of an image
 * URL (see ImageApi.getImageUrlWithImageId).
 */
public class Image {
    public static final String SIZE_TYPE_SMALL = "small";
    public static final String SIZE_TYPE_MIDDLE = "middle";

    private String _id;

    public Image() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
