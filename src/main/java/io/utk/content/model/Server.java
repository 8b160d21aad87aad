/*
 * Content subclass for game servers, registered with type code 4, that holds banner, country,
 * address, port and a Status snapshot. The static getStatusFromJSON turns a server JSON object
 * into a Status and hands the player and plugin arrays to two helpers that build Player and Plugin
 * objects from strings. Player derives its skin and head URLs from its name through API templates,
 * and Plugin splits its string into name and version. Status, Player and Plugin are Serializable,
 * so they can travel with a serialized Server.
 */
package io.utk.content.model;

import io.utk.util.API;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server extends Content {

    private String banner;
    private String country;
    private String ip;
    private int port;
    /**
     * Snapshot captured when the Server is built; nothing in this class refreshes it.
     */
    private Status serverStatus;

    public Server(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String banner, String country, String ip, int port, Status serverStatus, int views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        super(4, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots);
        this.banner = banner;
        this.country = country;
        this.ip = ip;
        this.port = port;
        this.serverStatus = serverStatus;
    }

    public static Status getStatusFromJSON(JSONObject serverJson) {
        // optJSONObject returns null both when the key is missing and when its value is not an
        // object, so either case yields the offline placeholder.
        final JSONObject statusJson = serverJson.optJSONObject("server_status");
        // The placeholder is offline, with every text field set to "Fail", zero players and empty
        // lists. Otherwise missing keys fall back to org.json defaults. Online becomes false
        // because optInt returns 0 and 0 > 0 fails, strings become empty and counts become 0, and
        // absent arrays reach the helpers as null.
        return statusJson == null ? new Status(false, "Fail", "Fail", "Fail", 0, 0, new ArrayList<Player>(), new ArrayList<Plugin>()) : new Status(statusJson.optInt("online") > 0, statusJson.optString("software"), statusJson.optString("version_supported"), statusJson.optString("motd"), statusJson.optInt("playersOnline"), statusJson.optInt("playersMax"), getPlayerList(statusJson.optJSONArray("players")), getPluginList(statusJson.optJSONArray("plugins")));
    }

    private static List<Player> getPlayerList(JSONArray jsonArray) {
        final List<Player> playerList = new ArrayList<>();

        if (jsonArray != null) {
            // Exactly one entry is added per index, so the list length always equals the array
            // length. The length is read once before the loop.
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                try {
                    final String player = jsonArray.getString(i);
                    playerList.add(new Player(player));
                } catch (JSONException e) {
                    // An entry that getString cannot read becomes a placeholder player instead of
                    // aborting the loop, which keeps later entries and their positions.
                    playerList.add(new Player("NotExistingPlayer"));
                }
            }
        }

        return playerList;
    }

    private static List<Plugin> getPluginList(JSONArray jsonArray) {
        final List<Plugin> pluginList = new ArrayList<>();

        if (jsonArray != null) {
            // Mirrors getPlayerList: one Plugin per index, and a null array gives an empty list.
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                try {
                    final String plugin = jsonArray.getString(i);
                    pluginList.add(new Plugin(plugin));
                } catch (JSONException e) {
                    // The placeholder keeps the "name version" shape.
                    pluginList.add(new Plugin("NotExistingPlugin 0.0.0"));
                }
            }
        }
        return pluginList;
    }

    public String getBanner() {
        return banner;
    }

    public String getCountry() {
        return country;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public Status getServerStatus() {
        return serverStatus;
    }

    public String toString() {
        return "Server{" +
                "banner='" + banner + '\'' +
                ", country='" + country + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", serverStatus=" + serverStatus +
                '}' + " " + super.toString();
    }

    public static class Plugin implements Serializable {

        private int versionCode;
        private String name;
        private String versionName;

        /**
         * The string is split on whitespace: the last token is the version and the one before it
         * is the name. "World Edit 6.1" gives name "Edit" and version "6.1". A single token is the
         * name without a version, and an empty string gives an empty name.
         */
        public Plugin(String plugin) {
            // Leading whitespace leaves an empty first token. "  Foo 1.0" splits to ["", "Foo",
            // "1.0"] and still gives name Foo, but " Foo" splits to ["", "Foo"] and gives an empty
            // name with version Foo.
            final String[] splitted = plugin.split("\\s+");
            name = splitted[Math.max(splitted.length - 2, 0)];
            versionName = splitted.length > 1 ? splitted[splitted.length - 1] : "";
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "Plugin{" +
                    "name='" + name + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", versionCode=" + versionCode +
                    '}';
        }
    }

    public static class Player implements Serializable {

        private String name;
        private String skin;
        private String head;

        public Player(String name) {
            this.name = name;
            // Both URLs come from format templates with the name inserted and are computed once
            // here, so the placeholder name from getPlayerList also gets URLs.
            this.skin = String.format(API.URL_GET_PLAYER_SKIN, name);
            this.head = String.format(API.URL_GET_PLAYER_HEAD, name);
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "Player{" +
                    "name='" + name + '\'' +
                    ", skin='" + skin + '\'' +
                    ", head='" + head + '\'' +
                    '}';
        }
    }

    /**
     * Values as reported in the server_status JSON. playersOnline and playersMax are read from
     * their own keys, so they need not match the size of the players list.
     */
    public static class Status implements Serializable {

        private String software;
        private String versionSupport;
        private String motd;
        private int playersOnline;
        private int playersMax;
        private List<Player> players;
        private List<Plugin> plugins;
        private boolean online;

        /**
         * The lists are stored as passed. getStatusFromJSON always supplies fresh ArrayLists,
         * including empty ones for the placeholder.
         */
        public Status(boolean online, String software, String versionSupport, String motd, int playersOnline, int playersMax, List<Player> players, List<Plugin> plugins) {
            this.online = online;
            this.software = software;
            this.versionSupport = versionSupport;
            this.motd = motd;
            this.playersOnline = playersOnline;
            this.playersMax = playersMax;
            this.players = players;
            this.plugins = plugins;
        }

        public String getSoftware() {
            return software;
        }

        public String getVersionSupport() {
            return versionSupport;
        }

        public String getMotd() {
            return motd;
        }

        public int getPlayersOnline() {
            return playersOnline;
        }

        public int getPlayersMax() {
            return playersMax;
        }

        public List<Plugin> getPlugins() {
            return plugins;
        }

        public List<Player> getPlayers() {
            return players;
        }

        public boolean isOnline() {
            return online;
        }

        @Override
        public String toString() {
            return "Status{" +
                    "software='" + software + '\'' +
                    ", versionSupport='" + versionSupport + '\'' +
                    ", motd='" + motd + '\'' +
                    ", playersOnline=" + playersOnline +
                    ", playersMax=" + playersMax +
                    ", players=" + players +
                    ", plugins=" + plugins +
                    ", online=" + online +
                    '}';
        }
    }
}
