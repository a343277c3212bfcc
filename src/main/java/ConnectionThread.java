/*
 * Thread that closes an HTTP connection, then its output stream, then its input stream through
 * Browser's static close helpers, once the fields are set and start is called.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionThread extends Thread {
  HttpConnection connection;
  OutputStream outputStream;
  InputStream inputStream;
  
  public void run() {
    Browser.closeConnection(this.connection);
    Browser.closeOutput(this.outputStream);
    Browser.closeInput(this.inputStream);
    
  }
  
}
