// Stand-in for the taxi dispatch server that the app's connection (SkatConnectionImpl) talks to; the real
// server can't be had here. It speaks the line protocol written down in SkatConnectionImpl's comment:
// it listens on 127.0.0.1:<port>, accepts the app's "$LOGIN;login;password" (any non-empty login) and
// "$RESUME;sid" (a session id it made in this run) and answers "SID;<id>", else "ERR;notlogin" or
// "ERR;sessionerror". Every line the app sends is printed on standard output; every line read from
// standard input is sent to the connected app as it is, so a person or a script plays the dispatcher
// (e.g. "BLNC;150.00", or "RES;1;;ok" to answer the app's "$REQ;1;TAG;value").
// Start: java stubs/dispatchserver/DispatchServer.java 1050   (or, once built: java -cp target/classes
// dispatchserver.DispatchServer 1050); the app's prefs mainServer=127.0.0.1, mainPort=1050 point at it.
// The end of standard input stops it.
package dispatchserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final CopyOnWriteArrayList<Writer> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java -cp target/classes dispatchserver.DispatchServer <port>");
            System.exit(2);
        }
        final DispatchServer server = new DispatchServer();
        final ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.err.println("dispatch stand-in listening on 127.0.0.1:" + listener.getLocalPort());
        Thread acceptor = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = listener.accept();
                        new Thread() {
                            @Override
                            public void run() {
                                server.serve(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        if (!listener.isClosed()) {
                            System.err.println("accept failed: " + e);
                        }
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (server.clients.isEmpty()) {
                System.err.println("no app connected, not sent: " + line);
            }
            for (Writer client : server.clients) {
                server.sendLine(client, line);
            }
        }
        // end of standard input (Ctrl-D, or the piped script ended) stops the stand-in
        listener.close();
        System.exit(0);
    }

    private void serve(Socket socket) {
        System.err.println("app connected from " + socket.getRemoteSocketAddress());
        Writer out = null;
        try {
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            clients.add(out);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
                System.out.flush();
                String[] fields = line.split(";", -1);
                if (fields[0].equals("$LOGIN")) {
                    if (fields.length > 1 && !fields[1].isEmpty()) {
                        String sid = UUID.randomUUID().toString();
                        sessions.add(sid);
                        sendLine(out, "SID;" + sid);
                    } else {
                        sendLine(out, "ERR;notlogin");
                    }
                } else if (fields[0].equals("$RESUME")) {
                    if (fields.length > 1 && sessions.contains(fields[1])) {
                        sendLine(out, "SID;" + fields[1]);
                    } else {
                        sendLine(out, "ERR;sessionerror");
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("connection error: " + e);
        } finally {
            clients.remove(out);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            System.err.println("app disconnected");
        }
    }

    private void sendLine(Writer out, String line) {
        synchronized (out) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                System.err.println("send failed: " + e);
            }
        }
    }
}
