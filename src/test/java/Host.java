/*
 * Boots the emulated device once per JVM without a window and launches the Sudoku MIDlet with a
 * copy of the built descriptor whose Server property points at a free loopback port. It can also
 * start or stop a separate Java process that serves that port. Tests drive the MIDlet through run,
 * which queues work on the display's event thread and rethrows what it threw, and poll with
 * waitFor. start must come first, since the other helpers read midlet and port.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts MicroEmulator's device without a window and the suite's MIDlet on it, as
 * the host does, with the JAD's properties and the Server setting pointed at the stand-in
 * server on a free loopback port.
 */
final class Host {
    /**
     * Set by the first start and kept for the rest of the JVM; while it is null, start launches
     * the host.
     */
    static Sudoku midlet;
    /**
     * Loopback port written into the descriptor and passed to the server process; it is fixed once
     * start has run.
     */
    static int port;
    /**
     * The running server process, or null before the first startServer and after stopServer.
     */
    private static Process server;

    static synchronized Sudoku start() throws Exception {
        if (midlet == null) {
            // Port 0 makes the OS pick a free port; the socket is closed at once so the server
            // process can bind that port later.
            ServerSocket socket = new ServerSocket(0);
            port = socket.getLocalPort();
            socket.close();
            String jad = new String(Files.readAllBytes(new File("target/Sudoku.jad").toPath()), "UTF-8");
            File testJad = new File("target/test-classes/Sudoku.jad");
            FileWriter out = new FileWriter(testJad);
            out.write(jad.replaceAll("Server: .*", "Server: http://127.0.0.1:" + port + "/"));
            out.close();
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                testJad.getPath(), "Sudoku" });
            midlet = (Sudoku)org.microemu.MIDletBridge.getCurrentMIDlet();
            // Waits until the MIDlet has put some Displayable on the display, so callers never
            // begin against an empty screen.
            waitFor(new Check() { public boolean done() { return current() != null; } });
        }
        return midlet;
    }

    static synchronized void startServer() throws Exception {
        // Makes sure port has been chosen before a process is launched on it.
        start();
        if (server == null) {
            // its output goes to a file: an inherited one would hold the test JVM's pipe open
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PortalServer.java", Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(new File("target/portal-server.log")).start();
            // The hook holds this process rather than the field, since stopServer clears the field
            // and a later startServer replaces it.
            final Process started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> started.destroy()));
            // The server counts as ready once a TCP connect to the port succeeds; a refused
            // connect means not yet.
            waitFor(new Check() {
                public boolean done() throws Exception {
                    try {
                        new Socket("127.0.0.1", port).close();
                        return true;
                    } catch (java.io.IOException e) {
                        return false;
                    }
                }
            });
        }
    }

    static synchronized void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for the exit frees the port before a later startServer binds it again.
            server.waitFor();
            server = null;
        }
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // Up to 1200 polls 50 ms apart, about a minute; the check runs once more after the loop,
        // so a condition that turns true during the last sleep still passes.
        for (int i = 0; i < 1200 && !check.done(); i++) {
            Thread.sleep(50);
        }
        if (!check.done()) {
            throw new AssertionError("timed out");
        }
    }

    /** True while a thread that the Browser started, a request, runs. */
    static boolean loading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A thread counts only if its class is nested in Browser, such as an anonymous Thread
            // subclass; a plain Thread running a Browser Runnable is not seen.
            if (thread.getClass().getEnclosingClass() == Browser.class) {
                return true;
            }
        }
        return false;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Runs the input on the host's event thread, where the host delivers keys and commands and
     * paints, and waits until it has run; what it throws is thrown here.
     */
    static void run(final Runnable input) throws Exception {
        // The array and latch carry the outcome from the event thread back to the calling thread.
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch ran = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                input.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                ran.countDown();
            }
        });
        if (!ran.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the input");
        }
        // Errors, test assertions among them, are rethrown unchanged; any other throwable is cast
        // to Exception.
        if (thrown[0] instanceof Error) {
            throw (Error)thrown[0];
        }
        if (thrown[0] != null) {
            throw (Exception)thrown[0];
        }
    }

    static void paint(final SudokuCanvas canvas) throws Exception {
        // Paints into an offscreen image of the canvas's size, on the event thread, so the canvas
        // need not be the one shown.
        run(() -> canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics()));
    }

    static boolean hasCommand(Displayable d, Command c) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection and its result
        // cast to Vector.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ((Vector)m.invoke(d)).contains(c);
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones, so owner must be an instance of the declaring class.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
