/**
 * The logged-in user: name, id and session key from the server's answer to a login.
 */
public final class Session {
    /**
     * Null until setUserInfo; the same array is stored and returned.
     */
    private static String[] userInfo;

    public static String[] getUserInfo() {
        return userInfo;
    }

    static void setUserInfo(String[] info) {
        userInfo = info;
    }
}
