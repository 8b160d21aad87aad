package com.google.rconclient.rcon;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Replacement for the rconclient library (not served): a client of the Source RCON protocol over TCP.
 * Packet: int32 LE size, int32 LE request id, int32 LE type, body, two NUL bytes.
 */
public class RCon {
    private static final int TYPE_RESPONSE = 0, TYPE_COMMAND = 2, TYPE_AUTH = 3;
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private int requestId;
    private int replyId, replyType;

    /** Connects and authenticates. */
    public RCon(String host, int port, char[] password) throws IOException, AuthenticationException {
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        write(++requestId, TYPE_AUTH, new String(password));
        do {
            read(); // Source servers send an empty response value before the auth response
        } while (replyType != TYPE_COMMAND);
        if (replyId == -1) {
            socket.close();
            throw new AuthenticationException("The server refused the password");
        }
    }

    /** Runs a command and returns the server's reply. */
    public synchronized String send(String command) throws IOException, IncorrectRequestIdException {
        int id = ++requestId;
        write(id, TYPE_COMMAND, command);
        String body = read();
        if (replyId != id || replyType != TYPE_RESPONSE) throw new IncorrectRequestIdException(replyId);
        return body;
    }

    /** Names of the players online, from the reply to "list" ("There are n/m players online:" + names). */
    public String[] list() throws IOException {
        String reply;
        try {
            reply = send("list");
        } catch (IncorrectRequestIdException e) {
            throw new IOException(e.getMessage());
        }
        String names = reply.substring(reply.indexOf(':') + 1).trim();
        return names.isEmpty() ? new String[0] : names.split("\\s*,\\s*");
    }

    public void close() throws IOException {
        socket.close();
    }

    private void write(int id, int type, String body) throws IOException {
        byte[] bytes = body.getBytes(CHARSET);
        ByteBuffer packet = ByteBuffer.allocate(14 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10 + bytes.length).putInt(id).putInt(type).put(bytes).put((byte) 0).put((byte) 0);
        out.write(packet.array());
        out.flush();
    }

    private String read() throws IOException {
        byte[] header = new byte[12];
        in.readFully(header);
        ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int size = head.getInt();
        replyId = head.getInt();
        replyType = head.getInt();
        byte[] body = new byte[size - 8];
        in.readFully(body);
        return new String(body, 0, body.length - 2, CHARSET);
    }
}
