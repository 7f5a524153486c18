/*
 * STAND-IN, not the real operator community server: a small plain-Java HTTP server on 127.0.0.1 for
 * runs and tests of the mahjong game's community jobs (unnamed.CommunityClient). It keeps everything
 * it is sent in memory (names, passwords, nicknames, languages, ratings, recommendations, scores) and
 * answers only from that; it is lost when it stops.
 *
 * Start, serving the solitaire's paths (SolitaireCommunityServer) on the same port too:
 *   mvn -q test-compile && java -cp target/test-classes MahjongCommunityServer 8765
 * and give the games COMMUNITY-URL: http://127.0.0.1:8765/   A GET on that address lists the stored state.
 *
 * Wire protocol (big-endian java.io.Data streams; every request is a POST to COMMUNITY-URL):
 *   request body: int version (1), UTF language, UTF user name ("" when none), UTF request, then
 *     M7RecommendGame                                      -> int 1
 *     M7RateGame     int rating                            -> int 1
 *     M7Login        UTF name, bool has, [UTF password], int 0
 *                                                          -> int 1 ok / -1 refused, UTF message
 *     M7SubmitScore  UTF board ("" = whole game, "CHAPTERn"), bool has, [UTF extra], int score
 *                                                          -> int rank (>0) / -1 refused, UTF message
 *     M7GetValue     UTF key ("nickname"), bool has, [UTF], int 0
 *                                                          -> int 1 found / -1 none, UTF value
 *     M7GetBoard     UTF board, int start (0 = top, -1 = around the user), int count
 *                                                          -> int user's position (0 = none), int n,
 *                                                             n x (int rank, UTF name, int score)
 * The nickname belongs to the subscriber, which this stand-in takes to be the caller's address: the
 * last name that logged in from it. A score counts only for a name that has logged in; each board
 * keeps the best score per name.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MahjongCommunityServer {
    private final Map<String, String> passwords = new TreeMap<>(); // name -> password ("" = none)
    private final Map<String, String> nicknames = new TreeMap<>(); // subscriber -> name
    private final Map<String, String> languages = new TreeMap<>(); // subscriber -> language
    private final Map<String, Integer> ratings = new TreeMap<>(); // name -> last rating
    private final Map<String, Integer> recommendations = new TreeMap<>(); // name -> count
    private final Map<String, Map<String, Integer>> boards = new TreeMap<>(); // board -> name -> best

    public static HttpServer start(int port) throws IOException {
        MahjongCommunityServer state = new MahjongCommunityServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (state) {
                    state.handle(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        SolitaireCommunityServer.attach(start(Integer.parseInt(args[0])));
        System.out.println("community stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        if (!"POST".equals(exchange.getRequestMethod())) {
            out.write(dump().getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, reply);
            return;
        }
        String subscriber = exchange.getRemoteAddress().getAddress().getHostAddress();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        in.readInt();
        languages.put(subscriber, in.readUTF());
        String user = in.readUTF();
        String request = in.readUTF();
        System.out.println(subscriber + " " + user + ": " + request);
        switch (request) {
            case "M7RecommendGame":
                recommendations.merge(user, 1, Integer::sum);
                out.writeInt(1);
                break;
            case "M7RateGame":
                ratings.put(user, in.readInt());
                out.writeInt(1);
                break;
            case "M7GetBoard": {
                String key = in.readUTF();
                List<String> order = ranked(key);
                int start = in.readInt();
                int count = in.readInt();
                int position = order.indexOf(user) + 1;
                if (start < 0) {
                    start = Math.max(0, position - 1 - count / 2);
                }
                out.writeInt(position);
                int end = Math.min(order.size(), start + count);
                out.writeInt(Math.max(0, end - start));
                for (int i = start; i < end; i++) {
                    out.writeInt(i + 1);
                    out.writeUTF(order.get(i));
                    out.writeInt(boards.get(key).get(order.get(i)));
                }
                break;
            }
            default: {
                String text = in.readUTF();
                String text2 = in.readBoolean() ? in.readUTF() : null;
                int number = in.readInt();
                if (request.equals("M7Login")) {
                    login(subscriber, text, text2, out);
                } else if (request.equals("M7SubmitScore")) {
                    submit(user, text, number, out);
                } else if (request.equals("M7GetValue") && text.equals("nickname")) {
                    String name = nicknames.get(subscriber);
                    out.writeInt(name == null ? -1 : 1);
                    out.writeUTF(name == null ? "" : name);
                } else {
                    send(exchange, 400, reply);
                    return;
                }
            }
        }
        send(exchange, 200, reply);
    }

    private List<String> ranked(String key) {
        Map<String, Integer> scores = boards.getOrDefault(key, new LinkedHashMap<>());
        List<String> order = new ArrayList<>(scores.keySet());
        order.sort((a, b) -> scores.get(b) - scores.get(a));
        return order;
    }

    private void login(String subscriber, String name, String password, DataOutputStream out) throws IOException {
        String stored = passwords.get(name);
        if (name.trim().isEmpty()) {
            out.writeInt(-1);
            out.writeUTF("Please enter a name.");
        } else if (stored != null && password != null && !stored.isEmpty() && !stored.equals(password)) {
            out.writeInt(-1);
            out.writeUTF("Wrong password for " + name + ".");
        } else if (stored != null && password == null && !stored.isEmpty()) {
            out.writeInt(-1);
            out.writeUTF("The name " + name + " is taken.");
        } else {
            passwords.put(name, password == null ? "" : password);
            nicknames.put(subscriber, name);
            out.writeInt(1);
            out.writeUTF(stored == null ? "Welcome, " + name + "! You are registered." : "Welcome back, " + name + "!");
        }
    }

    private void submit(String user, String key, int score, DataOutputStream out) throws IOException {
        if (!passwords.containsKey(user)) {
            out.writeInt(-1);
            out.writeUTF("Please log in first.");
            return;
        }
        Map<String, Integer> scores = boards.computeIfAbsent(key, k -> new LinkedHashMap<>());
        scores.merge(user, score, Math::max);
        List<String> order = ranked(key);
        int rank = order.indexOf(user) + 1;
        out.writeInt(rank);
        out.writeUTF("Score " + score + " sent to " + (key.isEmpty() ? "the game board" : key) + ". Your rank: "
                + rank + " of " + order.size() + ".");
    }

    private String dump() {
        return "passwords(names) " + passwords.keySet() + "\nnicknames " + nicknames + "\nlanguages " + languages
                + "\nratings " + ratings + "\nrecommendations " + recommendations + "\nboards " + boards + "\n";
    }

    private static void send(HttpExchange exchange, int status, ByteArrayOutputStream reply) throws IOException {
        exchange.sendResponseHeaders(status, reply.size() == 0 ? -1 : reply.size());
        try (OutputStream body = exchange.getResponseBody()) {
            reply.writeTo(body);
        }
    }
}
