/*
 * Replacement of the backend REST server (a stand-in): the public loopback port in front of the
 * HTTP server. It passes each connection through unchanged except that it percent-encodes the
 * characters a URI may not hold (spaces, quotes, non-ASCII bytes) in each request target: the app
 * sends cancelreason un-encoded (api.md M14), which the JDK's HTTP server would otherwise cut at the
 * first space.
 */
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Relay {

    private final ServerSocket socket;
    private final int target;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-relay");
        t.setDaemon(true);
        return t;
    });

    Relay(int target) throws IOException {
        this.target = target;
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        threads.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    threads.execute(() -> pass(c));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    int port() { return socket.getLocalPort(); }

    void close() {
        try { socket.close(); } catch (IOException ignored) { }
        threads.shutdownNow();
    }

    private void pass(Socket client) {
        try (Socket up = new Socket("127.0.0.1", target); Socket c = client) {
            up.setTcpNoDelay(true);
            c.setTcpNoDelay(true);
            threads.execute(() -> {
                try { up.getInputStream().transferTo(c.getOutputStream()); } catch (IOException ignored) { }
                try { c.close(); } catch (IOException ignored) { }
            });
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = up.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                int a = line.indexOf(' '), b = line.lastIndexOf(' ');
                if (a > 0 && b > a && line.startsWith("HTTP/", b + 1))
                    line = line.substring(0, a + 1) + encode(line.substring(a + 1, b)) + line.substring(b);
                long length = 0;
                do {
                    if (line.regionMatches(true, 0, "content-length:", 0, 15))
                        length = Long.parseLong(line.substring(15).trim());
                    out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                } while (!line.isEmpty() && (line = readLine(in)) != null);
                byte[] buf = new byte[8192];
                for (int n; length > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, length))) > 0; length -= n)
                    out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the client or the server closed the connection
        }
    }

    private static String encode(String target) {
        StringBuilder sb = new StringBuilder();
        for (char ch : target.toCharArray())
            sb.append(ch <= ' ' || ch >= 0x7f || "\"<>\\^`{|}".indexOf(ch) >= 0 ? String.format("%%%02X", (int) ch) : String.valueOf(ch));
        return sb.toString();
    }

    /** One CRLF-terminated line as ISO-8859-1 (bytes kept one to one), or null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != -1; ) {
            if (ch == '\n') {
                String s = line.toString(StandardCharsets.ISO_8859_1);
                return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            }
            line.write(ch);
        }
        return null;
    }
}
