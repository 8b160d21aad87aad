/*
 * Entries of a server list kept as text on shared storage, one line per server in the form
 * position:name:ip:port, plus a serialized Server per entry in an ip_port.properties file in the
 * same directory. addServer appends a line and writes that file, getAllServers parses the lines
 * into entries without a Server, and fromFile matches a properties file to its line and joins the
 * two. Every instance, including each parsed line, runs the constructor, which creates the list
 * file and its directories when they are missing.
 */
package io.utk.content.model.local;

import android.os.Environment;

import io.utk.content.model.Server;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class LocalServer extends LocalContent {

    private Server server;

    private long position;
    /**
     * Shadows the inherited name, which the two-argument super constructor sets to the list file's
     * name; getName returns this field instead.
     */
    private String name;
    private String ip;
    private int port;

    public static final File SERVERS_FILE = new File(
            Environment.getExternalStorageDirectory(), "/games/com.mojang/minecraftpe/external_servers.txt"
    );

    public LocalServer(
            Server server,
            long position,
            String name,
            String ip,
            int port) {

        super(4, SERVERS_FILE);

        this.server = server;
        this.position = position;
        this.name = name;
        this.ip = ip;
        this.port = port;

        // Creating the file up front lets later reads find it; a failure is only logged, and
        // readers then find no entries.
        try {
            if (!SERVERS_FILE.getParentFile().exists())
                SERVERS_FILE.getParentFile().mkdirs();

            if (!SERVERS_FILE.exists())
                SERVERS_FILE.createNewFile();
        } catch (IOException ioex) {
            LogUtils.log(LocalServer.class, "Failed to create Server file.", ioex);
        }
    }

    /**
     * The entry of external_servers.txt whose ip_port.properties file this is, with the Server
     * read from it; null for any other file or an entry no longer listed.
     */
    public static LocalServer fromFile(File serverFile) {
        // An empty file is skipped without reading the list.
        if (serverFile.exists() && serverFile.isFile() && serverFile.length() > 0) {
            for (LocalServer entry : getAllServers()) {
                // For ip host and port 19132 the file must be named host_19132.properties.
                if (serverFile.getName().equals(entry.getIp() + "_" + entry.getPort() + ".properties")) {
                    // A file that can't be read gives the entry without its Server.
                    return new LocalServer((Server) readObject(serverFile), entry.getPosition(), entry.getName(), entry.getIp(), entry.getPort());
                }
            }
        }
        return null;
    }

    public static ArrayList<LocalServer> getAllServers() {
        ArrayList<LocalServer> servers = new ArrayList<LocalServer>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(SERVERS_FILE));
            try {
                String line;
                // A line that fails to parse throws and ends the loop; the catch below logs it and
                // the entries read so far are returned, while a missing list file yields an empty
                // list.
                while ((line = reader.readLine()) != null) {
                    servers.add(getServerMCPEObject(line));
                }
            } finally {
                reader.close();
            }
        } catch (IOException ioe) {
            LogUtils.log(LocalServer.class, ioe.getLocalizedMessage(), ioe);
        }

        return servers;
    }

    public static void addServer(final LocalServer mcpeServer) throws IOException {
        // Duplicates are judged by ip and port only, so the same address under another name is
        // rejected too.
        if (isServerAdded(mcpeServer))
            throw new IOException("The server (" + mcpeServer.getName() + ") already exists in your Minecraft PE server list.");

        FileWriter fileWriter = new FileWriter(SERVERS_FILE, true);
        try {
            ArrayList<LocalServer> servers = getAllServers();
            // Positions continue from the last line: if it holds position 3 the new line gets 4,
            // and an empty list starts at 1.
            long lastPosition = 1;
            if (!servers.isEmpty())
                lastPosition = servers.get(servers.size() - 1).getPosition() + 1;

            fileWriter.write(toServerString(
                    lastPosition,
                    mcpeServer.getName(),
                    mcpeServer.getIp(),
                    mcpeServer.getPort()
            ) + "\n");
        } finally {
            fileWriter.close();
        }

        // The serialized Server lives next to the list file under the name fromFile looks for.
        File serverFile = new File(
                SERVERS_FILE.getParent(),
                mcpeServer.getIp() + "_" + mcpeServer.getPort() + ".properties"
        );

        serverFile.delete();

        FileOutputStream fout = new FileOutputStream(serverFile);
        ObjectOutputStream oos = new ObjectOutputStream(fout);
        oos.writeObject(mcpeServer.getServer());
        oos.close();
    }

    private static boolean isServerAdded(LocalServer server) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(SERVERS_FILE));
            try {
                String line;
                // A missing file or a line that fails to parse ends the scan, and the method
                // answers false.
                while ((line = reader.readLine()) != null) {
                    LocalServer readServerObject = getServerMCPEObject(line);
                    if (readServerObject.getIp().equals(server.getIp()) && readServerObject.getPort() == server.getPort())
                        return true;
                }
            } finally {
                reader.close();
            }
        } catch (IOException ioe) {
            LogUtils.log(LocalServer.class, "Failed to read " + SERVERS_FILE.getAbsolutePath(), ioe);
        }
        return false;
    }

    private static String toServerString(long position, String name, String ip, int port) {
        // For position 4, name Home, ip host and port 19132 this gives 4:Home:host:19132; a name
        // or ip containing a colon would make the line fail to parse later.
        return String.valueOf(position) + ":" + name + ":" + ip + ":" + String.valueOf(port);
    }

    private static LocalServer getServerMCPEObject(String serverMCPEString) throws IOException {
        LogUtils.log(LocalServer.class, "Parsing server string (" + serverMCPEString + ")");
        // Exactly four parts are required; split drops trailing empty strings, so a line ending in
        // a colon loses its last part.
        String parts[] = serverMCPEString.split("(:)");
        if (parts.length < 4 || parts.length > 4)
            throw new IOException("Invalid Server String (" + serverMCPEString + ")");

        // Parsed entries carry no Server; fromFile adds it from the properties file.
        return new LocalServer(
                null,
                NumberUtils.parseInt(parts[0]),
                parts[1],
                parts[2],
                NumberUtils.parseInt(parts[3])
        );
    }

    public long getPosition() {
        return position;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public Server getServer() {
        return server;
    }

    public void open(UTKActivity activity) {
        if (server != null) {
            activity.switchFragments(
                    ContentViewFragmentStatic.newInstance(server),
                    Integer.toString(server.hashCode()),
                    true
            );
        }
    }

    @Override
    public String toString() {
        return "LocalServer{" +
                "position=" + position +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", server=" + server +
                "} " + super.toString();
    }
}
