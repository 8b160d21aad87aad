package io.utk.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a game server's RCON port (the app's RCon screen talks to one): a Source RCON server
 * on loopback that checks its password, answers "list" with its players, "say" and others with echoes.
 * Start: java io.utk.standin.GameServerStandIn <port, 0 picks one> <password> [player ...]
 */
public class GameServerStandIn {
    private static final int MAX_PLAYERS = 20;
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private final ServerSocket server;
    private final String password;
    private final List<String> players;

    public GameServerStandIn(int port, String password, String... players) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.password = password;
        this.players = Arrays.asList(players);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "rcon-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread connection = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean authenticated = false;
            while (true) {
                byte[] header = new byte[12];
                in.readFully(header);
                ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int size = head.getInt(), id = head.getInt(), type = head.getInt();
                byte[] body = new byte[size - 8];
                in.readFully(body);
                String text = new String(body, 0, body.length - 2, CHARSET);
                if (type == 3) {
                    authenticated = password.equals(text);
                    write(out, authenticated ? id : -1, 2, "");
                } else if (!authenticated) {
                    write(out, -1, 2, "");
                } else {
                    // Unlike a real server, this runs no command; each answer goes back as one
                    // packet with the request's id, however long.
                    write(out, id, 0, answer(text.trim()));
                }
            }
        } catch (IOException closed) {
            // the client left or the server stopped
        }
    }

    private String answer(String command) {
        if (command.equals("list")) {
            StringBuilder names = new StringBuilder();
            for (String player : players) names.append(names.length() > 0 ? ", " : "").append(player);
            // With players a and b this gives "There are 2/20 players online:\na, b", and the list
            // stays fixed while the server runs.
            return "There are " + players.size() + "/" + MAX_PLAYERS + " players online:\n" + names;
        }
        if (command.startsWith("say ")) return "[Server] " + command.substring(4);
        return "Unknown command: " + command;
    }

    private static void write(OutputStream out, int id, int type, String body) throws IOException {
        byte[] bytes = body.getBytes(CHARSET);
        ByteBuffer packet = ByteBuffer.allocate(14 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10 + bytes.length).putInt(id).putInt(type).put(bytes).put((byte) 0).put((byte) 0);
        out.write(packet.array());
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        GameServerStandIn standIn = new GameServerStandIn(Integer.parseInt(args[0]), args[1],
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("RCON stand-in listening on 127.0.0.1:" + standIn.getPort());
        standIn.acceptLoop();
    }
}
