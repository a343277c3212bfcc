/*
 * STAND-IN: a plain replacement for the portal's server, which is not to be had. It is not the
 * real service, only enough of one for the Browser to run against: it listens on loopback,
 * reads the address a request is for from its Url header and computes its answer from the
 * request. No build of its own: java stubs/PortalServer.java PORT
 *
 *   cmd:login (GET)  a page with a form that posts the chosen user name back to cmd:login
 *   cmd:login (POST) a page that greets the user, with User-Name, User-Id and User-Session
 *   cmd:community    a menu: a small PNG body with Title and TextN, UriN, TypeN, PriorityN,
 *                    TargetN headers
 *   anything else    a page showing the address, its parameters and the Content-Type-Hack,
 *                    with links and a get form that lead on
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.imageio.ImageIO;

public class PortalServer {
    static final String[] USERS = { "alice", "bob", "carol" };

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", PortalServer::answer);
        server.start();
        System.out.println("portal stand-in on " + server.getAddress());
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        String url = exchange.getRequestHeaders().getFirst("Url");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = exchange.getRequestMethod().equals("POST");
        String address = (url == null) ? "" : URLDecoder.decode(url.split("\\?")[0], StandardCharsets.UTF_8);
        String query = post ? body : (url != null && url.contains("?")) ? url.substring(url.indexOf('?') + 1) : "";
        byte[] out;
        String type = "text/html; charset=utf-8";
        if (address.equals("cmd:login") && post) {
            String user = parameter(query, "user");
            exchange.getResponseHeaders().add("User-Name", user);
            exchange.getResponseHeaders().add("User-Id", Integer.toString(Math.abs(user.hashCode())));
            exchange.getResponseHeaders().add("User-Session", UUID.randomUUID().toString());
            out = page("Welcome", "Logged in as " + user + ".<br><a href=\"cmd:community\" target=\"menu\">Community</a>");
        } else if (address.equals("cmd:login")) {
            StringBuilder options = new StringBuilder();
            for (String user : USERS) {
                options.append("<option value=\"").append(user).append("\">").append(user).append("</option>");
            }
            out = page("Login", "Choose a user:<form method=\"post\" action=\"cmd:login\"><select name=\"user\">"
                    + options + "</select><input type=\"submit\" value=\"Login\"></form>");
        } else if (address.equals("cmd:community")) {
            String[][] items = { { "News", "page:news", "1" }, { "Top players", "page:top", "2" },
                { "Play Sudoku", "cmd:start", "3" } };
            for (int i = 0; i < items.length; i++) {
                exchange.getResponseHeaders().add("Text" + i, items[i][0]);
                exchange.getResponseHeaders().add("Uri" + i, items[i][1]);
                exchange.getResponseHeaders().add("Type" + i, "1");
                exchange.getResponseHeaders().add("Priority" + i, items[i][2]);
                exchange.getResponseHeaders().add("Target" + i, "page");
            }
            exchange.getResponseHeaders().add("Title", "Community");
            out = image(items.length);
            type = "image/png";
        } else {
            StringBuilder shown = new StringBuilder("Address: " + address + "<br>");
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    shown.append("Parameter ").append(URLDecoder.decode(pair, StandardCharsets.UTF_8)).append("<br>");
                }
            }
            shown.append("Last type: ").append(exchange.getRequestHeaders().getFirst("Content-Type-Hack")).append("<br>");
            shown.append("<a href=\"page:news?n=1\">First news</a><a href=\"page:news?n=2\">Second news</a>");
            shown.append("<form method=\"get\" action=\"page:search\"><select name=\"q\"><option value=\"killer\">Killer</option>");
            shown.append("<option value=\"normal\">Normal</option></select><input type=\"submit\" value=\"Search\"></form>");
            out = page(address, shown.toString());
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static byte[] page(String title, String content) {
        return ("<html><title>" + title + "</title><body>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A background of one bar for each menu item. */
    static byte[] image(int bars) throws java.io.IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < bars; i++) {
            g.setColor(new Color(0x30 + 0x40 * i, 0x60, 0xc0 - 0x30 * i));
            g.fillRect(8 + i * 28, 88 - (i + 1) * 24, 24, (i + 1) * 24);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
