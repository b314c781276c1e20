package com.galtevia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Galtevia server, which can't be had here: a plain JDK HTTP server on 127.0.0.1
 * that keeps its accounts in memory. Each request is a POST of a JSON object to /name; each answer
 * is {"status":200,"msg":…,"data":{…}}, or another status with a msg. Run on its own with the port
 * as the only argument; the tests and the start run it in-process.
 */
public class GalteviaServer implements HttpHandler {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Every request received, as "name body", in order. Each is printed too. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byDevice = new HashMap<>();
    private final Map<String, Account> byUserId = new HashMap<>();
    private final Map<String, Account> byMigrateId = new HashMap<>();
    private final Map<String, Account> bySnsAccount = new HashMap<>();
    private int lastUserId = 100000;

    private static class Account {
        String userId;
        String migrateId;
        String password = "";
        LocalDate birthday;
        final Map<String, String> snsAccounts = new HashMap<>();
        final Map<YearMonth, Long> spent = new HashMap<>();
    }

    public GalteviaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new GalteviaServer(Integer.parseInt(args[0]));
        System.out.println("Galtevia server stand-in listening on 127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(name + " " + body);
            System.out.println("[Galtevia server] " + name + " " + body);
            answer = answer(name, new JSONObject(body));
        } catch (JSONException | DateTimeParseException | NumberFormatException e) {
            answer = reply(400, "bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String name, JSONObject request) throws JSONException {
        Account user = byUserId.get(request.optString("userId"));
        switch (name) {
            case "guestLogin": {
                Account account = byDevice.get(request.getString("deviceId"));
                if (account == null) {
                    account = new Account();
                    account.userId = String.valueOf(++lastUserId);
                    byUserId.put(account.userId, account);
                    byDevice.put(request.getString("deviceId"), account);
                }
                return login(account);
            }
            case "migrateLogin": {
                Account account = byMigrateId.get(request.getString("migrateId"));
                if (account == null || account.password.isEmpty()
                        || !account.password.equals(request.getString("password"))) {
                    return reply(401, "wrong transfer id or password");
                }
                byDevice.put(request.getString("deviceId"), account);
                return login(account);
            }
            case "snsLogin": {
                Account account = bySnsAccount.get(request.getString("service") + ":" + request.getString("account"));
                return account == null ? reply(404, "no user is bound to this account") : login(account);
            }
            case "report":
                if (user != null && "billing".equals(request.getString("type"))) {
                    user.spent.merge(YearMonth.now(), request.getLong("amount"), Long::sum);
                }
                return reply(200, "kept");
            default:
                break;
        }
        if (user == null) {
            return reply(401, "unknown user");
        }
        switch (name) {
            case "migrateId":
                if (user.migrateId == null) {
                    do {
                        StringBuilder id = new StringBuilder();
                        for (int i = 0; i < 10; i++) {
                            id.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
                        }
                        user.migrateId = id.toString();
                    } while (byMigrateId.containsKey(user.migrateId));
                    byMigrateId.put(user.migrateId, user);
                }
                return reply(200, "ok").put("data", new JSONObject().put("migrateId", user.migrateId));
            case "migratePassword": {
                String password = request.getString("password");
                if (password.isEmpty() || !password.equals(request.getString("confirm"))) {
                    return reply(400, "the two passwords are empty or differ");
                }
                user.password = password;
                return reply(200, "ok");
            }
            case "bind": {
                String service = request.getString("service");
                String key = service + ":" + request.getString("account");
                Account bound = bySnsAccount.get(key);
                if (bound != null && bound != user) {
                    return reply(409, "this account is bound to another user");
                }
                String old = user.snsAccounts.put(service, request.getString("account"));
                if (old != null) {
                    bySnsAccount.remove(service + ":" + old);
                }
                bySnsAccount.put(key, user);
                return reply(200, "bound");
            }
            case "unbind": {
                String service = request.getString("service");
                String account = user.snsAccounts.remove(service);
                if (account == null) {
                    return reply(404, "not bound");
                }
                bySnsAccount.remove(service + ":" + account);
                return reply(200, "unbound");
            }
            case "birthday":
                user.birthday = LocalDate.parse(request.getString("birthday"));
                return reply(200, "ok").put("data", new JSONObject().put("limited", monthlyLimit(user) >= 0));
            case "chargeLimit": {
                if (user.birthday == null) {
                    return reply(403, "the birthday is not set");
                }
                long limit = monthlyLimit(user);
                long spent = user.spent.getOrDefault(YearMonth.now(), 0L);
                if (limit >= 0 && spent + request.getLong("amount") > limit) {
                    return reply(402, "over the monthly limit of " + limit + " JPY; spent " + spent + " JPY");
                }
                return reply(200, "within the limit");
            }
            case "purchase":
                return reply(200, "receipt kept");
            default:
                return reply(404, "no such request: " + name);
        }
    }

    /** The monthly limit in JPY for the user's age: under 16, 5,000; 16 to 19, 10,000; else none (-1). */
    private static long monthlyLimit(Account user) {
        int age = Period.between(user.birthday, LocalDate.now()).getYears();
        return age < 16 ? 5000 : age < 20 ? 10000 : -1;
    }

    private static JSONObject login(Account account) throws JSONException {
        return reply(200, "login ok").put("data", new JSONObject().put("userId", account.userId));
    }

    private static JSONObject reply(int status, String msg) {
        try {
            return new JSONObject().put("status", status).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
