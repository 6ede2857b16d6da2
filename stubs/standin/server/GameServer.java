/*
 * Stand-in for the game's PHP server (gr1d_server/gridfunctions.php and its haximages/ folder).
 * A small HTTP server on 127.0.0.1 that answers every function the app calls through
 * ServerUtils.gridServerFunction from state kept in memory for the run, seeded from
 * gameserver-data.json, and serves one plain placeholder PNG at each catalogue ImageURL.
 * The Authorization header is not checked.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {

    private static final String PROPERTY = "gr1d.server";
    // Under Robolectric every sandbox loads this class anew, so the running address is kept here.
    private static final String RUNNING = "gr1d.server.standin";

    private final String base;
    private final JSONObject data;
    private final byte[] png;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONArray> haxs = new HashMap<>();
    private final Map<String, JSONArray> logs = new HashMap<>();
    private final Random random = new Random();

    /**
     * Starts the stand-in once per JVM on a free port and sets "gr1d.server" to 127.0.0.1:port.
     * Does nothing when the property already names the running stand-in.
     */
    public static synchronized void start() throws IOException, JSONException {
        String running = System.getProperty(RUNNING);
        if (running != null && running.equals(System.getProperty(PROPERTY))) return;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String address = "127.0.0.1:" + http.getAddress().getPort();
        GameServer server = new GameServer("http://" + address + "/gr1d_server/");
        http.createContext("/gr1d_server/", server::handle);
        http.start();
        System.setProperty(RUNNING, address);
        System.setProperty(PROPERTY, address);
    }

    private GameServer(String base) throws IOException, JSONException {
        this.base = base;
        try (InputStream in = GameServer.class.getResourceAsStream("gameserver-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, 0x2E8B57);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();

        JSONArray players = data.getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.getJSONObject(i);
            String id = p.getString("UserID");
            JSONObject u = create(id, null);
            JSONObject grids = p.getJSONObject("grids");
            for (Iterator<String> g = grids.keys(); g.hasNext(); ) {
                String letter = g.next();
                for (int c = 0; c < 9; c++) u.put(letter + (c + 1), grids.getJSONArray(letter).getInt(c));
            }
            JSONArray owned = p.getJSONArray("haxs");
            for (int h = 0; h < owned.length(); h++) {
                JSONArray e = owned.getJSONArray(h);
                haxs.get(id).put(hax(e.getInt(0), e.getInt(1), e.getInt(2)));
            }
            p.remove("grids");
            p.remove("haxs");
            merge(u, p);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status = 200;
        if (path.equals("/gr1d_server/gridfunctions.php")) {
            String post = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONObject request = new JSONObject(URLDecoder.decode(post.substring(post.indexOf('=') + 1), StandardCharsets.UTF_8));
                body = answer(request.getString("Function"), request.getJSONArray("Data").optJSONObject(0))
                        .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | RuntimeException e) {
                // An empty body is the app's failed call.
            }
        } else if (image(path)) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            body = png;
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String function, JSONObject d) throws JSONException {
        String id = d == null ? null : d.optString("user_id");
        JSONObject u = id == null ? null : users.get(id);
        switch (function) {
            case "getallserverhaxs":
                JSONArray catalogue = new JSONArray(data.getJSONArray("haxs").toString());
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject h = catalogue.getJSONObject(i);
                    h.put("ImageURL", base + h.getString("ImageURL"));
                }
                return catalogue.toString();
            case "getorinituserdata":
                return (u != null ? u : create(id, data.getJSONObject("gift"))).toString();
            case "updateuserdata":
                return String.valueOf(update(d.getJSONObject("userdata")));
            case "getuserhaxs":
                return u == null || haxs.get(id).length() == 0 ? "false" : haxs.get(id).toString();
            case "givehaxtouser":
                return String.valueOf(u != null && give(id, d.getInt("hax_id")));
            case "checkNewLogs":
                return String.valueOf(logs.containsKey(id));
            case "getLogs":
                JSONArray waiting = logs.remove(id);
                return waiting == null ? "false" : waiting.toString();
            case "startbattle": {
                JSONObject attacker = d.getJSONObject("attacker_stats");
                JSONObject stored = users.get(attacker.getString("UserID"));
                List<JSONObject> opponents = named(stored);
                if (stored == null || stored.getInt("CombatsLeft") <= 0 || opponents.isEmpty()) return "false";
                JSONObject opponent = opponents.get(random.nextInt(opponents.size()));
                JSONObject battle = battle(attacker, d.getInt("attackgrid"), opponent.getString("UserID"), false);
                stored.put("CombatsLeft", stored.getInt("CombatsLeft") - 1);
                return battle.toString();
            }
            case "startduelbattle": {
                JSONObject attacker = d.getJSONObject("attacker_stats");
                String defender = d.getString("defenderid");
                if (!users.containsKey(defender) || defender.equals(attacker.getString("UserID"))) return "false";
                return battle(attacker, d.getInt("attackgrid"), defender, true).toString();
            }
            case "startaibattle": {
                JSONObject stored = users.get(d.getJSONObject("attacker_stats").getString("UserID"));
                if (stored == null || stored.getInt("Lives") <= 0) return "false";
                stored.put("Lives", stored.getInt("Lives") - 1);
                return "true";
            }
            case "getduelistdata":
            case "getuserrankings":
                JSONArray list = new JSONArray();
                for (JSONObject other : named(u)) {
                    list.put(new JSONObject().put("UserID", other.getString("UserID"))
                            .put("Username", other.getString("Username")).put("elo", other.getInt("elo")));
                }
                return list.toString();
            case "increasehaxlevel": {
                JSONObject owned = owned(id, d.getInt("hax_id"));
                int cost = d.getInt("pixel_cost");
                if (u == null || owned == null || u.getInt("SpecialCoins") < cost) return "false";
                u.put("SpecialCoins", u.getInt("SpecialCoins") - cost);
                owned.put("Level", owned.getInt("Level") + 1);
                return haxs.get(id).toString();
            }
            case "getPercentagesData":
                return data.getJSONArray("percentages").toString();
            case "getRewardsPricesData":
                return data.getJSONArray("prices").toString();
            case "buyHax": {
                int bytes = d.getInt("bytes"), pixels = d.getInt("pixels");
                if (u == null || u.getInt("Coins") < bytes || u.getInt("SpecialCoins") < pixels
                        || !give(id, d.getInt("hax_id"))) return "false";
                u.put("Coins", u.getInt("Coins") - bytes).put("SpecialCoins", u.getInt("SpecialCoins") - pixels);
                return "true";
            }
            case "buy5Lives5AttacksFor20Pixels":
                if (u == null || u.getInt("SpecialCoins") < 20) return "false";
                u.put("SpecialCoins", u.getInt("SpecialCoins") - 20)
                        .put("Lives", u.getInt("Lives") + 5).put("CombatsLeft", u.getInt("CombatsLeft") + 5);
                return "true";
            default:
                return "";
        }
    }

    /** A new user: the starting stats, the starting haxs and, for players, a gift waiting. */
    private JSONObject create(String id, JSONObject gift) throws JSONException {
        JSONObject u = new JSONObject(data.getJSONObject("newuser").toString()).put("UserID", id);
        users.put(id, u);
        haxs.put(id, new JSONArray());
        if (gift == null) return u;
        JSONArray start = data.getJSONArray("newuserhaxs");
        for (int i = 0; i < start.length(); i++) give(id, start.getInt(i));
        logs.put(id, new JSONArray().put(new JSONObject(gift.toString())));
        return u;
    }

    /** Stores the stats unless another user has that Username. */
    private boolean update(JSONObject stats) throws JSONException {
        JSONObject u = users.get(stats.getString("UserID"));
        String name = stats.optString("Username");
        if (u == null) return false;
        for (JSONObject other : users.values()) {
            if (other != u && !name.isEmpty() && name.equals(other.optString("Username"))) return false;
        }
        merge(u, stats);
        return true;
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> k = from.keys(); k.hasNext(); ) {
            String key = k.next();
            into.put(key, from.get(key));
        }
    }

    private boolean give(String id, int haxid) throws JSONException {
        if (!known(haxid)) return false;
        JSONObject owned = owned(id, haxid);
        if (owned != null) owned.put("Amount", owned.getInt("Amount") + 1);
        else haxs.get(id).put(hax(haxid, 1, 1));
        return true;
    }

    private JSONObject owned(String id, int haxid) throws JSONException {
        JSONArray list = haxs.get(id);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("HaxID") == haxid) return list.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject hax(int haxid, int amount, int level) throws JSONException {
        return new JSONObject().put("HaxID", haxid).put("Amount", amount).put("Exp", 0).put("Level", level);
    }

    /** Players who have chosen a name, other than the one given, best elo first. */
    private List<JSONObject> named(JSONObject except) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users.values()) {
            if (u != except && u.optInt("NewUser", 1) == 0) list.add(u);
        }
        list.sort((a, b) -> b.optInt("elo") - a.optInt("elo"));
        return list;
    }

    /** Battle data of the attacker's grid against the defender's DefenseGrid; leaves the defender a log. */
    private JSONObject battle(JSONObject attacker, int attackgrid, String defenderid, boolean duel) throws JSONException {
        String attackerid = attacker.getString("UserID");
        JSONObject defender = users.get(defenderid);
        String a = "abcd".substring(attackgrid - 1, attackgrid);
        int grid = defender.getInt("DefenseGrid");
        String d = "abcd".substring(grid - 1, grid);
        JSONObject battle = new JSONObject().put("attackerid", attackerid).put("attackername", attacker.getString("Username"))
                .put("defenderid", defenderid).put("defendername", defender.getString("Username"));
        for (int i = 1; i <= 9; i++) {
            int ah = attacker.getInt(a + i), dh = defender.getInt(d + i);
            JSONObject ao = owned(attackerid, ah), dof = owned(defenderid, dh);
            battle.put("a" + i, ah).put("lvla" + i, ao == null ? 1 : ao.getInt("Level"))
                    .put("d" + i, dh).put("lvld" + i, dof == null ? 1 : dof.getInt("Level"));
        }
        JSONObject log = new JSONObject(battle.toString()).put("attackdate", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        if (duel) log.put("isduel", 1);
        if (!logs.containsKey(defenderid)) logs.put(defenderid, new JSONArray());
        logs.get(defenderid).put(log);
        return battle;
    }

    private boolean known(int haxid) {
        JSONArray catalogue = data.optJSONArray("haxs");
        for (int i = 0; i < catalogue.length(); i++) {
            if (catalogue.optJSONObject(i).optInt("HaxID") == haxid) return true;
        }
        return false;
    }

    /** Whether the path is one of the catalogue's ImageURLs. */
    private boolean image(String path) {
        JSONArray catalogue = data.optJSONArray("haxs");
        for (int i = 0; i < catalogue.length(); i++) {
            if (path.equals("/gr1d_server/" + catalogue.optJSONObject(i).optString("ImageURL"))) return true;
        }
        return false;
    }
}
