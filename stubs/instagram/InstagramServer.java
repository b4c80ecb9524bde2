/*
 * Stand-in for Instagram's web server, which can't be reached here. It answers, over TLS on
 * 127.0.0.1:443 (stubs/hosts points www.instagram.com there), a post page /p/<code>/, a profile
 * page /<name>/ and the media at /media/?folder=<p or profile>&file=<name>, built from the items
 * it is given. The pages write those links HTML-escaped in their meta tags, as a server does. A
 * post is an image (jpg) or a video (mp4); a profile has a picture. Anything else is not found.
 */
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InstagramServer {
    private static final String SITE = "https://www.instagram.com";

    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** Serves TLS with the key in the keystore that the build makes, the tests' trust store. */
    public InstagramServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    /** A post whose media is an image (type "jpg") or a video (type "mp4"). */
    public void addPost(String code, String type, byte[] bytes) {
        media.put("p/" + code + "." + type, bytes);
    }

    public void addProfile(String name, byte[] picture) {
        media.put("profile/" + name + ".jpg", picture);
    }

    /** Adds the posts in folder/p (code.jpg or code.mp4) and the profiles in folder/profile (name.jpg). */
    public void addAll(File folder) throws IOException {
        for (File file : new File(folder, "p").listFiles()) {
            String name = file.getName();
            addPost(name.substring(0, name.lastIndexOf('.')), name.substring(name.lastIndexOf('.') + 1),
                    Files.readAllBytes(file.toPath()));
        }
        for (File file : new File(folder, "profile").listFiles()) {
            addProfile(file.getName().replace(".jpg", ""), Files.readAllBytes(file.toPath()));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        if (path.equals("/media/")) {
            String key = query(exchange, "folder") + "/" + query(exchange, "file");
            body = media.get(key);
            type = key.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        } else if (path.matches("/p/[^/]+/")) {
            body = postPage(parts[2]);
        } else if (path.matches("/[^/]+/")) {
            body = profilePage(parts[1]);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] postPage(String code) {
        for (String type : new String[]{"jpg", "mp4"}) {
            String file = code + "." + type;
            if (media.containsKey("p/" + file)) {
                return page(meta(type.equals("jpg") ? "image" : "video", mediaUrl("p", file)), "");
            }
        }
        return null;
    }

    private byte[] profilePage(String name) {
        if (!media.containsKey("profile/" + name + ".jpg")) {
            return null;
        }
        String url = mediaUrl("profile", name + ".jpg");
        String user = "{\"username\":\"" + name + "\",\"profile_pic_url_hd\":\"" + SITE + url + "\"}";
        return page(meta("image", url), "<script type=\"text/javascript\">window._sharedData = "
                + "{\"entry_data\":{\"ProfilePage\":[{\"graphql\":{\"user\":" + user + "}}]}};</script>\n");
    }

    private static String mediaUrl(String folder, String file) {
        return "/media/?folder=" + folder + "&file=" + file;
    }

    /** The value of the request's query parameter, or null. */
    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String meta(String kind, String url) {
        return "<meta property=\"og:" + kind + "\" content=\"" + (SITE + url).replace("&", "&amp;") + "\" />\n";
    }

    private static byte[] page(String head, String body) {
        return ("<!DOCTYPE html>\n<html>\n<head>\n" + head + "</head>\n<body>\n" + body + "</body>\n</html>\n")
                .getBytes(StandardCharsets.UTF_8);
    }
}
