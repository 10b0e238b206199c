/*
 * Stand-in for the survey server that the app talks to, which can't be had here. A small working
 * replacement on the JDK's own HTTP server: users and passwords from users.properties, form
 * definitions from forms/<id>.xml (title in the root's title attribute), received records stored
 * under uploads/. Start: java surveyserver.SurveyServer <data folder> <port> (see README).
 */
package surveyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SurveyServer {
    static final String LOGIN_OK = "700", WRONG_USER = "601", SURVEY_NOT_EXIST = "603",
            STORED = "600", INVALID_FIELDS = "606", FORMLIST_WRONG_USER = "701";

    private final File data;
    private final HttpServer http;
    /** Registration ids of push messages, by user. */
    public final Map<String, Set<String>> registrations = new ConcurrentHashMap<>();
    /** The access token last given to each user. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    public SurveyServer(File data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        SurveyServer server = new SurveyServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("survey server on " + server.address());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public File formFile(long formId) {
        return new File(data, "forms/" + formId + ".xml");
    }

    public File uploads() {
        return new File(data, "uploads");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            if (path.endsWith("/mobile/uploadzippeddata")) {
                reply = upload(body);
            } else {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                reply = answer(path, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = INVALID_FIELDS;
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String path, Map<String, String> p) throws IOException {
        if (path.endsWith("/AuthenticateLogin")) {
            return knows(p.get("id"), p.get("pwd")) ? LOGIN_OK : WRONG_USER;
        }
        if (path.endsWith("/GetAllFormList")) {
            return knows(p.get("userid"), p.get("pwd")) ? formList() : FORMLIST_WRONG_USER;
        }
        if (path.endsWith("/GetSurveyFormWithSubForm")) {
            if (!knows(p.get("userId"), p.get("pwd"))) {
                return WRONG_USER;
            }
            File file = formFile(Long.parseLong(p.get("formId")));
            return file.isFile() ? Files.readString(file.toPath()) : SURVEY_NOT_EXIST;
        }
        if (path.endsWith("/mobileApi/login")) {
            if (!knows(p.get("userid"), p.get("password"))) {
                return WRONG_USER;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(p.get("userid"), token);
            return "<response><userid>" + p.get("userid") + "</userid><token>" + token + "</token></response>";
        }
        boolean register = path.endsWith("/appId/register");
        if (register || path.endsWith("/appId/delete")) {
            String user = p.get("userid");
            if (!knows(user, p.get("password"))) {
                return "{\"status\":\"failure\",\"code\":" + WRONG_USER + "}";
            }
            Set<String> ids = registrations.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
            if (register) {
                ids.add(p.get("registrationid"));
            } else {
                ids.remove(p.get("registrationid"));
            }
            return "{\"status\":\"success\",\"action\":\"" + (register ? "register" : "delete") + "\"}";
        }
        return null;
    }

    /** The forms on disk, by id, each with its title and the last change of its file. */
    private String formList() throws IOException {
        StringBuilder xml = new StringBuilder("<formlist>");
        File[] files = new File(data, "forms").listFiles((dir, name) -> name.endsWith(".xml"));
        Set<String> names = new TreeSet<>();
        for (File f : files == null ? new File[0] : files) {
            names.add(f.getName());
        }
        for (String name : names) {
            File f = new File(data, "forms/" + name);
            String id = name.substring(0, name.length() - 4);
            xml.append("<form formid=\"").append(id).append("\" url=\"").append(address()).append("/forms/")
                    .append(id).append("\" lastmodifiedDate=\"").append(f.lastModified()).append("\">")
                    .append(first(Files.readString(f.toPath()), "<form[^>]*\\btitle=\"([^\"]*)\"")).append("</form>");
        }
        return xml.append("</formlist>").toString();
    }

    /** A record: the gzip of the record XML; its user, password and form are checked. */
    private String upload(byte[] body) throws IOException {
        String xml = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(),
                StandardCharsets.UTF_8);
        String user = first(xml, "<email>(.*?)</email>");
        String password = unescape(first(xml, "<password>(.*?)</password>"));
        String formId = first(xml, "<formid>(.*?)</formid>");
        if (!knows(user, password)) {
            return WRONG_USER;
        }
        if (formId.isEmpty() || !formFile(Long.parseLong(formId)).isFile()) {
            return SURVEY_NOT_EXIST;
        }
        File folder = new File(uploads(), user);
        folder.mkdirs();
        Files.writeString(new File(folder, formId + "-" + System.nanoTime() + ".xml").toPath(), xml);
        return STORED;
    }

    private boolean knows(String user, String password) throws IOException {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(data, "users.properties"))) {
            users.load(in);
        }
        return user != null && password != null && password.equals(users.getProperty(user));
    }

    private static String first(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
