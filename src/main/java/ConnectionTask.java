/*
 * Runs one HTTP request on a separate thread so the caller can block until it finishes.
 * getResponseCode starts a thread on this object and waits on its monitor. run sets the method and
 * headers, writes any form body, reads the response code, then sets done and notifies. browser,
 * connection, url and method must be set first. An exception thrown inside run is stored and
 * rethrown by getResponseCode.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Performs the HTTP request on its own thread and waits for the response code.
 */
final class ConnectionTask implements Runnable {
    Browser browser;
    OutputStream outputStream;
    HttpConnection connection;
    private int responseCode;
    String url;
    String method;
    String postBody;
    int mode;
    private boolean done;
    private Exception error;

    ConnectionTask() {
        outputStream = null;
        connection = null;
        done = false;
    }

    public final int getResponseCode() throws Exception {
        synchronized (this) {
            try {
            	Thread thread = new Thread(this);
                thread.start();
                // The lock is taken before the thread starts and is released only by this wait, so
                // run cannot enter its synchronized block and notify before this thread is already
                // waiting.
                this.wait(0L);
            }
            catch (final Exception e) {
                //no action
            }
        }
        if (done) {
            if (error != null) {
                throw error;
            }
            return responseCode;
        }
        else {
            // Reached only when the wait ended before run had set done.
            throw new IOException("TIMEOUT");
        }
    }

    public final void run() {
        try {

            browser.setTitle(Strings.LOADING_TITLE);
            connection.setRequestMethod(method);
            final StringBuffer sb = new StringBuffer();

            Browser.encodeUrl(url, sb);

            connection.setRequestProperty("Url", sb.toString());
            connection.setRequestProperty("X-Hovr-User-Agent", "ExampleBrowserV3.3");

            final String device = Browser.midletOf(browser).getAppProperty("Device");
            if (device != null) {
                // A Device app property replaces the fixed agent value set just above.
                connection.setRequestProperty("X-Hovr-User-Agent", device);
            }

            if (Browser.contentTypeOf(browser) != null) {
                connection.setRequestProperty("Content-Type-Hack", Browser.contentTypeOf(browser));
            }

            if (postBody != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                outputStream = connection.openOutputStream();
                outputStream.write(postBody.getBytes());
            }

            responseCode = connection.getResponseCode();

        }
        catch (final Exception e) {
            error = e;
        }
        synchronized (this) {
            try {
                done = true;
                notifyAll();
            }
            catch (final Exception e2) {
                //no action
            }
        }
    }
}
