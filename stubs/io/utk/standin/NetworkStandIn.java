/*
 * Runs a loopback HTTP/1.1 proxy that answers every request itself, chosen by host and path, and
 * never reaches the network. An accept thread hands each socket to its own daemon thread, which
 * loops over the requests on that connection. serve reads the request line and headers, readBody
 * takes a chunked or Content-Length body, parse turns the target, query and form or multipart body
 * into a Req, dispatch picks the handler, and write sends the Resp with a Content-Length. Portal
 * holds the shared state behind the portal hosts; apiStatus and the InstantMCPE map are the only
 * other state, and stop closes the listener and every open socket.
 */
package io.utk.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the network the app talks to, which is not served here: an HTTP/1.1 proxy on
 * loopback that answers by host. The portal's hosts (api.portal.example, s.cdn.example,
 * dl.cdn.example, api.contenthub.example, api.sample-service.example) get a small working
 * replacement that keeps what it is sent (see Portal); pastebin's status, usernames and ad
 * settings, the skin server, InstantMCPE, the flag images and goo.gl get plain stand-ins. https
 * (CONNECT) stays unreachable.
 * Start: java io.utk.standin.NetworkStandIn [port] [seed.json] [--status N]
 */
public class NetworkStandIn {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private final Portal portal;
    private final Map<String, Integer> instantServers = new LinkedHashMap<String, Integer>();
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private volatile int apiStatus;
    private ServerSocket server;

    /** @param seedPath a seed file (see seed.json) or null for an empty state */
    public NetworkStandIn(String seedPath) throws IOException {
        portal = new Portal();
        if (seedPath != null) portal.load(seedPath);
    }

    /**
     * The number pastebin's status page gives the app: 0 is normal; from 1 the app asks for cached
     * answers, from 2 it sends no list requests, from 3 it takes no uploads.
     */
    public void setApiStatus(int status) {
        apiStatus = status;
    }

    public synchronized void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        sockets.add(socket);
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "network-stand-in-connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "network-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        if (server != null) server.close();
        synchronized (sockets) {
            for (Socket s : sockets) s.close();
            sockets.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 0, status = 0;
        String seed = null;
        for (int n = 0; n < args.length; n++) {
            if (args[n].equals("--status")) status = Integer.parseInt(args[++n]);
            else if (args[n].matches("\\d+")) port = Integer.parseInt(args[n]);
            else seed = args[n];
        }
        final NetworkStandIn standIn = new NetworkStandIn(seed);
        standIn.setApiStatus(status);
        standIn.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    standIn.stop();
                } catch (IOException e) {
                    // exiting anyway
                }
            }
        });
        System.out.println("NetworkStandIn listening on 127.0.0.1:" + standIn.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---- HTTP ----

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                String line = readLine(in);
                if (line == null) break;
                if (line.isEmpty()) continue;
                String[] request = line.split(" ");
                Map<String, String> headers = new LinkedHashMap<String, String>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
                }
                if (request.length < 3) {
                    write(out, new Resp(400, "text/plain", "Bad request".getBytes(UTF8)), false, false);
                    break;
                }
                if (request[0].equalsIgnoreCase("CONNECT")) {
                    // A CONNECT gets a 502 and the connection is closed, where an HTTP proxy would
                    // open a tunnel, so no https request gets through this stub.
                    write(out, new Resp(502, "text/plain", "https is not served here".getBytes(UTF8)), false, false);
                    break;
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(LATIN1));
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                Resp resp;
                try {
                    resp = dispatch(parse(request[0].toUpperCase(Locale.US), request[1], headers, body));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    resp = new Resp(500, "text/plain", String.valueOf(e).getBytes(UTF8));
                }
                String connection = headers.containsKey("connection") ? headers.get("connection") : headers.get("proxy-connection");
                boolean keepAlive = request[2].equals("HTTP/1.1") ? !"close".equalsIgnoreCase(connection) : "keep-alive".equalsIgnoreCase(connection);
                write(out, resp, keepAlive, request[0].equalsIgnoreCase("HEAD"));
                if (!keepAlive) break;
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') line.write(c);
        if (c == -1 && line.size() == 0) return null;
        String s = new String(line.toByteArray(), LATIN1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only a Transfer-Encoding of exactly chunked is decoded. A list such as gzip, chunked
        // falls through to Content-Length or an empty body, unlike HTTP/1.1, where chunked as the
        // last coding frames the body.
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) throw new IOException("Truncated chunked body");
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                        // trailers are not used
                    }
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Long.parseLong(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
        byte[] buffer = new byte[8192];
        while (n > 0) {
            int r = in.read(buffer, 0, (int) Math.min(buffer.length, n));
            if (r < 0) throw new IOException("Truncated body");
            out.write(buffer, 0, r);
            n -= r;
        }
    }

    private static void write(OutputStream out, Resp resp, boolean keepAlive, boolean head) throws IOException {
        // Any status other than 200, 404 or 502 goes out with the reason phrase Error instead of
        // its standard phrase, for example 500 Error or 400 Error.
        String reason = resp.status == 200 ? "OK" : resp.status == 404 ? "Not Found" : resp.status == 502 ? "Bad Gateway" : "Error";
        String headers = "HTTP/1.1 " + resp.status + " " + reason + "\r\nContent-Type: " + resp.type
                + "\r\nContent-Length: " + resp.body.length + "\r\nCache-Control: no-cache\r\nConnection: "
                + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
        out.write(headers.getBytes(LATIN1));
        if (!head) out.write(resp.body);
        out.flush();
    }

    private static Req parse(String method, String target, Map<String, String> headers, byte[] body) {
        Req r = new Req();
        r.method = method;
        String host = headers.get("host"), rest = target;
        if (target.regionMatches(true, 0, "http://", 0, 7)) {
            int slash = target.indexOf('/', 7);
            host = slash < 0 ? target.substring(7) : target.substring(7, slash);
            rest = slash < 0 ? "/" : target.substring(slash);
        }
        host = host == null ? "" : host.toLowerCase(Locale.US);
        r.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
        int q = rest.indexOf('?');
        r.path = q < 0 ? rest : rest.substring(0, q);
        if (q >= 0) form(rest.substring(q + 1), r);
        String type = headers.get("content-type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(type);
            if (m.find()) multipart(body, m.group(1), r);
        } else if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, UTF8), r);
        }
        return r;
    }

    private static void form(String text, Req r) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            r.add(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** Binary-safe multipart/form-data: string parts become parameters, parts with a filename files. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(LATIN1);
        // the first delimiter may come without the leading CRLF
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) return;
        pos += delimiter.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headerStart = indexOf(body, "\r\n".getBytes(LATIN1), pos) + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), headerStart - 2);
            int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (headerStart < 2 || next < 0) return;
            String name = null, filename = null, type = "application/octet-stream";
            for (String h : new String(body, headerStart, Math.max(0, headerEnd - headerStart), UTF8).split("\r\n")) {
                String lower = h.toLowerCase(Locale.US);
                if (lower.startsWith("content-disposition:")) {
                    String v = h.substring(h.indexOf(':') + 1);
                    Matcher m = NAME.matcher(v);
                    if (m.find()) name = m.group(1);
                    m = FILENAME.matcher(v);
                    if (m.find()) filename = m.group(1);
                } else if (lower.startsWith("content-type:")) {
                    type = h.substring(h.indexOf(':') + 1).trim();
                }
            }
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next);
            if (name != null) {
                if (filename != null) {
                    Part part = new Part();
                    part.filename = filename;
                    part.type = type;
                    part.data = data;
                    List<Part> list = r.files.get(name);
                    if (list == null) r.files.put(name, list = new ArrayList<Part>());
                    list.add(part);
                } else {
                    r.add(name, new String(data, UTF8));
                }
            }
            pos = next + delimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- hosts ----

    private Resp dispatch(Req r) {
        String path = r.path.startsWith("/") ? r.path.substring(1) : r.path;
        String host = r.host.startsWith("www.") && !r.host.equals("www.iplocation.net") ? r.host.substring(4) : r.host;
        if (host.equals("api.portal.example")) return portal.api(r);
        if (host.equals("s.cdn.example")) return scaled(portal.cdn(r), r.param("w"));
        if (host.equals("dl.cdn.example")) return portal.download(r);
        if (host.equals("api.contenthub.example") && path.equalsIgnoreCase("util/boost")) return portal.boost(r);
        if (host.equals("api.sample-service.example") && path.toLowerCase(Locale.US).matches("(nocache/)?user/gcm_update\\.php")) return portal.gcm(r);
        if (host.equals("pastebin.com") && path.equalsIgnoreCase("raw.php")) {
            String id = String.valueOf(r.param("i"));
            if (id.equalsIgnoreCase("vAxq9VUL")) return Resp.text(Integer.toString(apiStatus));
            if (id.equalsIgnoreCase("wT89pm9u")) return Resp.text(portal.userNames());
            if (id.equalsIgnoreCase("inuZnXdJ")) {
                return Resp.json(Json.obj("max_ads_per_session", 10, "min_seconds_between_ads", 60,
                        "networks", new ArrayList<Object>(), "servers", new ArrayList<Object>()));
            }
        }
        // The skin server knows names of letters, digits, - and _ (as the name list gives): others are not found.
        Matcher m = Pattern.compile("(?i)MinecraftSkins/([\\w-]{1,32})\\.png").matcher(path);
        if (host.equals("skins.minecraft.net") && m.matches()) return new Resp(200, "image/png", Media.skin(m.group(1)));
        if (host.equals("api.instantmcpe.com")) return instantMcpe(path);
        m = Pattern.compile("(?i)images/flags/([a-z]{2})\\.gif").matcher(path);
        if (host.equals("www.iplocation.net") && m.matches()) {
            return new Resp(200, "image/gif", Media.plain(16, 11, "flag/" + m.group(1).toLowerCase(Locale.US), "gif"));
        }
        if (host.equals("goo.gl")) return new Resp(200, "text/html; charset=utf-8", portal.newsPage().getBytes(UTF8));
        return Resp.notFound();
    }

    /** A CDN picture asked for with "?w=" comes scaled to that width, its aspect kept, as PNG. */
    private static Resp scaled(Resp resp, String width) {
        if (width == null || resp.status != 200 || !resp.type.startsWith("image/")) return resp;
        return new Resp(200, "image/png", Media.scaled(resp.body, Integer.parseInt(width)));
    }

    /** InstantMCPE: create gives a hash; the server it names reports online from its third check. */
    private Resp instantMcpe(String path) {
        synchronized (instantServers) {
            String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            if (p.equals("create")) {
                String hash = Portal.hex(8);
                instantServers.put(hash, 0);
                return Resp.json(Json.obj("status", true, "data", hash));
            }
            if (p.equals("getstats")) {
                int online = 0;
                for (int polls : instantServers.values()) if (polls >= 2) online++;
                return Resp.json(Json.obj("status", true, "data", instantServers.size() + " servers created, " + online + " online"));
            }
            if (p.startsWith("check/")) {
                String hash = p.substring(6);
                Integer polls = instantServers.get(hash);
                if (polls == null) return Resp.json(Json.obj("status", false, "data", "Unknown server " + hash));
                instantServers.put(hash, polls + 1);
                return Resp.json(Json.obj("status", true, "data", Json.obj("hash", hash,
                        "status", polls >= 2 ? "online" : "starting", "ip", "127.0.0.1", "port", 19132)));
            }
            return Resp.notFound();
        }
    }

    /** One request: host, path (no query), parameters from query and body, uploaded files. */
    static final class Req {
        String method, host, path;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final Map<String, List<Part>> files = new LinkedHashMap<String, List<Part>>();

        void add(String name, String value) {
            List<String> list = params.get(name);
            if (list == null) params.put(name, list = new ArrayList<String>());
            list.add(value);
        }

        String param(String name) {
            List<String> list = params.get(name);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        List<String> params(String name) {
            List<String> list = params.get(name);
            return list == null ? new ArrayList<String>() : list;
        }

        Part file(String name) {
            List<Part> list = files.get(name);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        List<Part> files(String name) {
            List<Part> list = files.get(name);
            return list == null ? new ArrayList<Part>() : list;
        }
    }

    static final class Part {
        String filename, type;
        byte[] data;
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(Object o) {
            return new Resp(200, "application/json; charset=utf-8", Json.write(o).getBytes(UTF8));
        }

        static Resp text(String s) {
            return new Resp(200, "text/plain; charset=utf-8", s.getBytes(UTF8));
        }

        static Resp notFound() {
            return new Resp(404, "text/plain", "Not found".getBytes(UTF8));
        }
    }
}
