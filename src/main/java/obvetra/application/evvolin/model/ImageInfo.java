/*
 * Describes an image as either a server image id or a local file path, tagged by sourceType. Each
 * nested subclass sets the tag and nulls the other field, and isSeverImage and isLocalImage test
 * only the tag.
 */
package obvetra.application.evvolin.model;

public class ImageInfo {
    String serverImageId;
    String localImagePath;
    /**
     * Left null on a plain ImageInfo, so both checks return false there. The setters never change
     * it, so setting a path on a ServerImageInfo keeps it a server image.
     */
    SourceType sourceType;

    public boolean isSeverImage() {
        return sourceType == SourceType.TYPE_SERVER_URL;
    }

    public boolean isLocalImage() {
        return sourceType == SourceType.TYPE_TEMP_FILE;
    }

    public String getServerImageId() {
        return serverImageId;
    }

    public String getLocalImagePath() {
        return localImagePath;
    }

    public void setServerImageId(String serverImageId) {
        this.serverImageId = serverImageId;
    }

    public void setLocalImagePath(String localImagePath) {
        this.localImagePath = localImagePath;
    }

    enum SourceType {
        TYPE_SERVER_URL,
        TYPE_TEMP_FILE
    }

    public static class ServerImageInfo extends ImageInfo {
        public ServerImageInfo(String serverImageId) {
            sourceType = SourceType.TYPE_SERVER_URL;
            this.serverImageId = serverImageId;
            this.localImagePath = null;
        }
    }

    public static class LocalImageInfo extends ImageInfo {
        public LocalImageInfo(String localImagePath) {
            sourceType = SourceType.TYPE_TEMP_FILE;
            this.serverImageId = null;
            this.localImagePath = localImagePath;
        }
    }
}
