import java.io.InputStream;
import java.util.Hashtable;

/**
 * A screen that the Browser fills from a menu response and tells when it is shown and hidden.
 */
interface MenuLoader {
    void loadConfig(Hashtable config, String contentType, long contentLength, InputStream in);
    void onShow();
    void onHide();
}
