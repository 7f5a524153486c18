// Stand-in for the operator's community server that the solitaire (ixtetec.AudioManager and
// ixtetec.ScoreService) talks to. It is not part of the game: a plain Java program that keeps
// players, nicknames, passwords and scores per ranking topic in memory and answers from them.
//
// Start: java stubs/SolitaireCommunityServer.java PORT   (listens on 127.0.0.1:PORT)
// The game's COMMUNITY-URL is then http://127.0.0.1:PORT/ and the calls are POSTs to
// /solitaire/register, /solitaire/login, /solitaire/ranking, /solitaire/top and /solitaire/score.
//
// Request body (Java DataOutputStream): UTF region (OPERATORCOMMUNITY), UTF player key ("" for
// none), then login: UTF name, UTF password (""); ranking: int topic; top: int from, int count;
// score: int score.
// Answer: UTF player key ("" = unchanged), int screen, int value, UTF text, int n,
// n x (UTF name, int score). The screen says which canvas callback the client calls:
// 29 nickname (text), 30 onRegisterStatus(value; -40 = log in first), 33 login status (value),
// 35 terms (new account), 37 topic chosen, 38 no such topic, 39 top scores not available,
// 40 top scores (value = own rank, 0 for none), 42 already in that topic, 57 score not taken
// (no account), 58 message (text).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SolitaireCommunityServer {
    static final class Player {
        String key, nick, password = "";
        int topic; // 0 = the general ranking, 1-10 chosen with /ranking
        final Map<Integer, Integer> best = new HashMap<>();
    }

    private final Map<String, Player> byKey = new HashMap<>();
    private final Map<String, Player> byNick = new HashMap<>();
    private int serial;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("solitaire community stand-in on http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    /** Starts a server on the loopback port (0 picks a free one); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        attach(server);
        server.start();
        return server;
    }

    /** Serves /solitaire/ on a server that may serve other paths too (one server, both games). */
    public static void attach(HttpServer server) {
        server.createContext("/solitaire/", new SolitaireCommunityServer()::handle);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String call = x.getRequestURI().getPath().substring("/solitaire/".length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int status = 200;
        try {
            if (!x.getRequestMethod().equals("POST")) {
                status = 405;
            } else {
                DataInputStream in = new DataInputStream(x.getRequestBody());
                String region = in.readUTF();
                String key = in.readUTF();
                switch (call) {
                    case "register" -> register(region, key, out);
                    case "login" -> login(region, key, in.readUTF(), in.readUTF(), out);
                    case "ranking" -> ranking(byKey.get(key), in.readInt(), out);
                    case "top" -> top(byKey.get(key), in.readInt(), in.readInt(), out);
                    case "score" -> score(byKey.get(key), in.readInt(), out);
                    default -> status = 404;
                }
            }
        } catch (IOException e) {
            status = 400;
        }
        System.out.println(x.getRequestMethod() + " /solitaire/" + call + " -> " + status);
        byte[] body = status == 200 ? bytes.toByteArray() : new byte[0];
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length != 0) {
            x.getResponseBody().write(body);
        }
        x.close();
    }

    private static void reply(DataOutputStream out, String key, int screen, int value, String text,
            List<Player> list, int topic) throws IOException {
        out.writeUTF(key);
        out.writeInt(screen);
        out.writeInt(value);
        out.writeUTF(text);
        out.writeInt(list.size());
        for (Player p : list) {
            out.writeUTF(p.nick);
            out.writeInt(p.best.get(topic));
        }
    }

    private static void reply(DataOutputStream out, int screen, int value) throws IOException {
        reply(out, "", screen, value, "", List.of(), 0);
    }

    private Player newPlayer() {
        Player p = new Player();
        p.key = UUID.randomUUID().toString();
        byKey.put(p.key, p);
        return p;
    }

    private void register(String region, String key, DataOutputStream out) throws IOException {
        Player p = byKey.get(key);
        if (p == null && region.equals("CNG")) {
            // CNG accounts have a password: the player logs in (and so signs up) first.
            reply(out, 30, -40);
            return;
        }
        if (p == null) {
            p = newPlayer();
            do {
                p.nick = "Player" + (++serial);
            } while (byNick.containsKey(p.nick));
            byNick.put(p.nick, p);
        }
        reply(out, p.key.equals(key) ? "" : p.key, 29, 0, p.nick, List.of(), 0);
    }

    private void login(String region, String key, String name, String password,
            DataOutputStream out) throws IOException {
        Player me = byKey.get(key);
        if (name.trim().length() < 3 || (region.equals("CNG") && password.length() < 4)) {
            reply(out, 33, -1003);
            return;
        }
        Player owner = byNick.get(name);
        if (owner != null) {
            boolean ok = password.length() > 0 ? password.equals(owner.password) : owner == me;
            if (!ok) {
                reply(out, 33, password.length() > 0 ? -1002 : -1001);
                return;
            }
            reply(out, owner.key.equals(key) ? "" : owner.key, 33, 0, "", List.of(), 0);
            return;
        }
        // A name nobody has: a new account (or this player's new name), then the terms.
        if (me == null) {
            me = newPlayer();
        } else if (me.nick != null) {
            byNick.remove(me.nick);
        }
        me.nick = name;
        me.password = password;
        byNick.put(name, me);
        reply(out, me.key.equals(key) ? "" : me.key, 35, 0, "", List.of(), 0);
    }

    private void ranking(Player p, int topic, DataOutputStream out) throws IOException {
        if (p == null) {
            reply(out, 30, -40);
        } else if (topic < 1 || topic > 10) {
            reply(out, 38, 0);
        } else if (p.topic == topic) {
            reply(out, 42, 0);
        } else {
            p.topic = topic;
            reply(out, 37, 0);
        }
    }

    /** The players with a score in the topic, best first. */
    private List<Player> standings(int topic) {
        List<Player> list = new ArrayList<>();
        for (Player p : byKey.values()) {
            if (p.best.containsKey(topic)) {
                list.add(p);
            }
        }
        list.sort((a, b) -> a.best.get(topic).equals(b.best.get(topic))
                ? a.nick.compareTo(b.nick) : b.best.get(topic) - a.best.get(topic));
        return list;
    }

    /** 1 + the number of players with a higher score in the topic; 0 without a score. */
    private int rank(Player p, int topic) {
        Integer mine = p.best.get(topic);
        if (mine == null) {
            return 0;
        }
        int rank = 1;
        for (Player q : byKey.values()) {
            Integer s = q.best.get(topic);
            if (s != null && s > mine) {
                rank++;
            }
        }
        return rank;
    }

    private void top(Player p, int from, int count, DataOutputStream out) throws IOException {
        if (p == null) {
            reply(out, 30, -40);
            return;
        }
        if (from < 0 || count < 1) {
            reply(out, 39, 0);
            return;
        }
        List<Player> list = standings(p.topic);
        List<Player> page = list.subList(Math.min(from, list.size()),
                Math.min(from + count, list.size()));
        reply(out, "", 40, rank(p, p.topic), "", page, p.topic);
    }

    private void score(Player p, int score, DataOutputStream out) throws IOException {
        if (p == null) {
            reply(out, 57, 0);
            return;
        }
        String topic = p.topic == 0 ? "the general ranking" : "ranking " + p.topic;
        Integer best = p.best.get(p.topic);
        String text;
        if (best == null || score > best) {
            p.best.put(p.topic, score);
            text = "Your score of " + score + " is your best in " + topic + ".";
        } else {
            text = "Your score of " + score + " is below your best of " + best + " in " + topic + ".";
        }
        text += " You are number " + rank(p, p.topic) + " of " + standings(p.topic).size() + ".";
        reply(out, "", 58, 0, text, List.of(), 0);
    }
}
