package find.my.friends.enums;

/**
 * Who sees the user on the map; code is the server's "VisFl" value.
 */
public enum Visibility {
    FRIENDS("1");

    public final String code;

    Visibility(String code) {
        this.code = code;
    }
}
