// Stand-in for the web servers the app talks to over HTTP, which are not to be had here: the code server
// (https://codes.example/<code>), the new-driver form with its status (branding_new_driver_url, /driver), the
// driver's web cabinet (/cabinet/), the photo-report upload (/photoreport/..., see photo.PhotoUploader) and the
// push server's device registration (https://push.example/devices/add, see fcm.FCMessagingService).
// It answers from the files its operator puts into a data folder:
//   codes/<code>        the settings line a code stands for (first line is served)
//   settings/<uid>      the settings line the form hands to the app once the driver <uid> is accepted
//   drivers.properties  optional login=password list; when present, the cabinet and the photo report check it
// and writes:
//   forms/<uid>                       the new-driver form a driver sent
//   devices/<token>                   the push token registration a device sent
//   photos/<login>/<uuid>/<step>.jpg  the photos of a report, and "sent" once the report is sent
// Start: java -cp target/classes httpstub.HttpStub <port> <data folder> [<https proxy port>]
// Point the app at it: prefs mainServer=127.0.0.1, webport=<port>; forms.example is reached through the JVM's
// proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. With the https proxy port it also takes
// the CONNECT of -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<https proxy port> (codes.example, push.example)
// and speaks TLS inside with the key of -Djavax.net.ssl.keyStore (made by keytool for both hosts, see the README).
package httpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpStub implements HttpHandler {

    private final File dir;

    public HttpStub(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("HttpStub: port " + args[0] + ", folder " + new File(args[1]).getAbsolutePath());
        if (args.length > 2) {
            tunnel(Integer.parseInt(args[2]), server.getAddress().getPort());
            System.out.println("HttpStub: https proxy port " + args[2]);
        }
    }

    /** Starts the server on the port (0 = any free one); server.getAddress().getPort() tells which. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpStub(dir));
        server.start();
        return server;
    }

    /**
     * Takes a proxy's CONNECT on the port (0 = any free one), then speaks TLS and passes what comes inside to the
     * server's port. Closing the returned listener stops it.
     */
    public static ServerSocket tunnel(int port, int serverPort) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    new Thread(() -> connect(client, serverPort)).start();
                } catch (IOException e) {
                }
            }
        }).start();
        return listener;
    }

    private static void connect(Socket client, int serverPort) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) head.append((char) c);
            String[] request = head.toString().split(" ");
            if (!request[0].equals("CONNECT")) throw new IOException("CONNECT only");
            String[] target = request[1].split(":");
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(client, target[0], Integer.parseInt(target[1]), true);
            tls.setUseClientMode(false);
            Socket server = new Socket("127.0.0.1", serverPort);
            new Thread(() -> pipe(server, tls)).start();
            pipe(tls, server);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException e) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            String path = uri.getPath();
            Map<String, String> query = parseForm(uri.getRawQuery());
            if (host != null && host.startsWith("codes.example")) {
                code(ex, path.substring(path.lastIndexOf('/') + 1));
            } else if (path.startsWith("/driver/status")) {
                status(ex, query.get("uid"));
            } else if (path.startsWith("/driver")) {
                form(ex);
            } else if (path.startsWith("/cabinet")) {
                cabinet(ex, query);
            } else if (path.startsWith("/photoreport/")) {
                photo(ex, path.substring("/photoreport/".length()));
            } else if (path.equals("/devices/add")) {
                device(ex);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void code(HttpExchange ex, String code) throws IOException {
        File file = new File(new File(dir, "codes"), code);
        if (code.isEmpty() || !file.isFile()) {
            send(ex, 404, "text/plain", "unknown code");
            return;
        }
        send(ex, 200, "text/plain", firstLine(file));
    }

    private void status(HttpExchange ex, String uid) throws IOException {
        uid = uid == null ? "" : uid;
        File settings = new File(new File(dir, "settings"), uid);
        StringBuilder json = new StringBuilder("{\"exist\": ");
        json.append(!uid.isEmpty() && new File(new File(dir, "forms"), uid).isFile());
        if (!uid.isEmpty() && settings.isFile()) {
            json.append(", \"settings\": \"").append(jsonEscape(firstLine(settings))).append('"');
        }
        send(ex, 200, "application/json", json.append('}').toString());
    }

    /** The form: GET shows it (or hands an accepted driver's settings to the app), POST stores it. */
    private void form(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = parseForm(body(ex));
            String uid = form.get("uid");
            if (uid == null || uid.isEmpty()) {
                send(ex, 400, "text/plain", "no uid");
                return;
            }
            save("forms", uid, form);
            send(ex, 200, "text/html", "<html><body><h1>Анкета принята</h1></body></html>");
            return;
        }
        send(ex, 200, "text/html", "<html><head><meta name='viewport' content='width=device-width'></head><body>"
                + "<h1>Анкета водителя</h1><p id='state'></p>"
                + "<form id='f' method='post'><input type='hidden' name='uid' id='uid'>"
                + "<p>ФИО <input name='name'></p><p>Телефон <input name='phone'></p>"
                + "<p>Фото прав <input type='file' accept='image/*'></p><p><button>Отправить</button></p></form>"
                + "<script>var uid=location.hash.substring(1);document.getElementById('uid').value=uid;"
                + "var r=new XMLHttpRequest();r.open('GET',location.pathname+'/status?uid='+encodeURIComponent(uid));"
                + "r.onload=function(){var s=JSON.parse(r.responseText);"
                + "if(s.settings&&window.Android){Android.applySettings(s.settings);}"
                + "else if(s.exist){document.getElementById('state').textContent='Анкета на рассмотрении';}};"
                + "r.send();</script></body></html>");
    }

    /** The push server: a registration (multipart POST) is stored under its token; the app checks "status". */
    private void device(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = new HashMap<String, String>();
        if ("POST".equals(ex.getRequestMethod()) && type != null && type.contains("boundary=")) {
            parseMultipart(readAll(ex.getRequestBody()), type.substring(type.indexOf("boundary=") + 9), form);
        }
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            send(ex, 400, "application/json", "{\"status\": \"no token\"}");
            return;
        }
        save("devices", token, form);
        send(ex, 200, "application/json", "{\"status\": \"ok\"}");
    }

    private void save(String folder, String name, Map<String, String> form) throws IOException {
        File files = new File(dir, folder);
        files.mkdirs();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        Files.write(new File(files, new File(name).getName()).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The cabinet: the app posts username and password as a form; lang comes in the query. */
    private void cabinet(HttpExchange ex, Map<String, String> query) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) query.putAll(parseForm(body(ex)));
        String login = query.get("username");
        if (!checkDriver(login, query.get("password"))) {
            send(ex, 403, "text/html", "<html><body><h1>Неверный логин или пароль</h1></body></html>");
            return;
        }
        send(ex, 200, "text/html", "<html><body><h1>Кабинет водителя</h1><p id='driver'>" + htmlEscape(login)
                + "</p><p>lang: " + htmlEscape(query.get("lang")) + "</p></body></html>");
    }

    private void photo(HttpExchange ex, String action) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = new HashMap<String, String>();
        byte[] file = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            file = parseMultipart(readAll(ex.getRequestBody()), type.substring(type.indexOf("boundary=") + 9), form);
        } else {
            form = parseForm(body(ex));
        }
        String login = form.get("login");
        if (!checkDriver(login, form.get("password"))) {
            send(ex, 403, "text/plain", "Неверный логин или пароль");
            return;
        }
        File driverDir = new File(new File(dir, "photos"), new File(login).getName());
        String uuid = form.get("uuid") == null ? "" : new File(form.get("uuid")).getName();
        File reportDir = new File(driverDir, uuid);
        if ("start".equals(action)) {
            send(ex, 200, "text/plain", "");
        } else if ("new".equals(action)) {
            String id = UUID.randomUUID().toString();
            new File(driverDir, id).mkdirs();
            send(ex, 200, "text/plain", id);
        } else if (uuid.isEmpty() || !reportDir.isDirectory()) {
            send(ex, 404, "text/plain", "Нет отчёта " + uuid);
        } else if ("close".equals(action)) {
            if (!new File(reportDir, "sent").exists()) {
                for (File f : reportDir.listFiles()) f.delete();
                reportDir.delete();
            }
            send(ex, 200, "text/plain", "");
        } else if ("upload".equals(action) && file != null) {
            int step = Integer.parseInt(form.get("step"));
            FileOutputStream out = new FileOutputStream(new File(reportDir, step + ".jpg"));
            out.write(file);
            out.close();
            send(ex, 200, "text/plain", "");
        } else if ("send".equals(action)) {
            new File(reportDir, "sent").createNewFile();
            send(ex, 200, "text/plain", "Отчёт принят");
        } else {
            send(ex, 400, "text/plain", "bad request");
        }
    }

    private boolean checkDriver(String login, String password) throws IOException {
        if (login == null || login.isEmpty()) return false;
        File list = new File(dir, "drivers.properties");
        if (!list.isFile()) return true;
        Properties drivers = new Properties();
        InputStream in = new FileInputStream(list);
        drivers.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        in.close();
        return password != null && password.equals(drivers.getProperty(login));
    }

    /** The parts of a multipart/form-data body: text fields into form, the file part returned. */
    private static byte[] parseMultipart(byte[] data, String boundary, Map<String, String> form) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // CRLF
            int next = indexOf(data, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            int bodyStart = headersEnd + 4;
            int bodyEnd = next - 2;
            int n = headers.indexOf("name=\"");
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            if (headers.contains("filename=")) {
                file = java.util.Arrays.copyOfRange(data, bodyStart, bodyEnd);
            } else {
                form.put(name, new String(data, bodyStart, bodyEnd - bodyStart, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String firstLine(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        int end = text.indexOf('\n');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String htmlEscape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
