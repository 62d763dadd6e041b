/*
 * Holds a user's profile: id, nickname, birthday and gender strings, email, images, a short_id and
 * a Long array of roles. _id and roles can be set only through the full constructor, while the
 * other fields also have setters.
 */
package obvetra.application.evvolin.backend.model;

public class UserProfile {

    private String _id;
    private String nickname;
    private String birthday;
    private String gender;
    private String email;
    private Image[] images;
    private String short_id;

    private Long[] roles;

    /**
     * Summarizes the profile without email or roles, showing only the number of images (0 when the
     * array is null) and ending with "..." for the omitted fields. Example: two images print as
     * "images: 2".
     */
    @Override
    public String toString() {
        return "_id: " + _id + ", nickname: " + nickname + ", gender: " + gender + ", birthday: " + birthday +
                ((images != null)? ", images: " + images.length : ", images: 0") + ", short_id: " + short_id + ", ...";
    }

    public UserProfile() {
    }

    /**
     * Stores every argument as given; the images and roles arrays are shared with the caller, not
     * copied.
     */
    public UserProfile(String _id, String nickname, String birthday, String gender, String email, Image[] images, String short_id, Long[] roles) {
        this._id = _id;
        this.nickname = nickname;
        this.birthday = birthday;
        this.gender = gender;
        this.email = email;
        this.images = images;
        this.short_id = short_id;
        this.roles = roles;
    }

    public String get_id() {
        return _id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Image[] getImages() {
        return images;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public String getShort_id() {
        return short_id;
    }

    public void setShort_id(String short_id) {
        this.short_id = short_id;
    }

    /**
     * Returns the stored array itself, so callers can change entries in place even though there is
     * no setter.
     */
    public Long[] getRoles() {
        return roles;
    }
}
