package obvetra.application.evvolin.backend.model;

/**
 * User profile as returned by the backend; toUserProfile() gives the form kept in the user cache.
 */
public class UserProfileResult {
    private String _id;
    private String nickname;
    private String birthday;
    private String gender;
    private String email;
    private Image[] images;
    private String short_id;
    private Long[] roles;

    public String getNickname() {
        return nickname;
    }

    public UserProfile toUserProfile() {
        return new UserProfile(_id, nickname, birthday, gender, email, images, short_id, roles);
    }
}
