/*
 * Back-end replacement: a small working stand-in for the PHP server that the app posts to, which
 * is not part of this repository. It listens on 127.0.0.1 only, loads its state from data.txt
 * beside it and changes it with the app's posts. Run from the project's root:
 *   java stubs/backend/Backend.java 8080     (0 for a free port; it prints the login URL)
 * Pages: check.php (login by uid+pwd or by card id), check_ok_2.php (submenu), query.php,
 * pair.php, list.php (checklist) and list_ok.php (saves the ticked items).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    private final List<String[]> users = new ArrayList<>();
    private final List<String[]> menus = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private String base;

    static class Order {
        String part, location, checkedBy;
        final Map<String, String> items = new LinkedHashMap<>(); // sno -> name
        final Map<String, Boolean> checked = new HashMap<>();
    }

    public static HttpServer start(int port) throws IOException {
        Backend backend = new Backend();
        for (String line : Files.readAllLines(Paths.get("stubs/backend/data.txt"))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                backend.add(line.split("\\|", -1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/check.php");
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "user": users.add(f); break;
            case "menu": menus.add(new String[] {"", f[1], f[2], f[3], f[4]}); break;
            case "sub": menus.add(new String[] {f[1], f[2], f[3], f[4], f[5]}); break;
            case "order": orders.computeIfAbsent(f[1], k -> new Order()).part = f[2]; break;
            case "item":
                Order order = orders.get(f[1]);
                order.items.put(f[2], f[3]);
                order.checked.put(f[2], f[4].equals("1"));
                break;
            default: throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String page = exchange.getRequestURI().getPath().substring(1);
        String reply;
        switch (page) {
            case "check.php": reply = login(form); break;
            case "check_ok_2.php": reply = menu(form.get("id"), null); break;
            case "query.php": reply = query(form.get("id")); break;
            case "pair.php": reply = pair(form.get("id"), form.get("id2")); break;
            case "list.php": reply = checklist(form.get("id")); break;
            case "list_ok.php": reply = saveChecks(form); break;
            default: reply = "no page " + page;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // uid+pwd, or id (the staff card's id): the user's menu, headed by the user's name and number
    private String login(Map<String, String> form) {
        for (String[] user : users) {
            boolean byPassword = user[1].equals(form.get("uid")) && user[2].equals(form.get("pwd"));
            boolean byCard = !form.containsKey("uid") && user[3].equalsIgnoreCase(form.get("id"));
            if (byPassword || byCard) {
                return menu("", entry(user[4], user[1], "", ""));
            }
        }
        return form.containsKey("uid") ? "[\"Error: 工号或密码错误\"]" : "[\"Error: 未登记的员工卡\"]";
    }

    private String menu(String id, String header) {
        List<String> entries = new ArrayList<>();
        if (header != null) {
            entries.add(header);
        }
        for (String[] m : menus) {
            if (m[0].equals(id)) {
                entries.add(entry(m[3], base + m[2], m[4], m[1]));
            }
        }
        return entries.isEmpty() ? "[\"Error: 没有菜单 " + id + "\"]" : "[" + String.join(",", entries) + "]";
    }

    private static String entry(String name, String url, String remark, String fun) {
        return "{\"menu_name\":" + json(name) + ",\"url\":" + json(url) + ",\"remark\":" + json(remark)
                + ",\"fun\":" + json(fun) + "}";
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String query(String id) {
        Order order = orders.get(id);
        if (order == null) {
            return "没有装配单 " + id;
        }
        int done = 0;
        for (boolean c : order.checked.values()) {
            done += c ? 1 : 0;
        }
        return "装配单 " + id + "<br>部件：" + order.part
                + "<br>位置：" + (order.location == null ? "未绑定" : order.location)
                + "<br>已检查：" + done + "/" + order.items.size()
                + (order.checkedBy == null ? "" : "<br>检查人：" + order.checkedBy);
    }

    // One code is a location (it begins with "Z"), the other an assembly order
    private String pair(String id, String id2) {
        if (id == null || id2 == null || id.startsWith("Z") == id2.startsWith("Z")) {
            return "需要一个位置号和一个装配单号";
        }
        String location = id.startsWith("Z") ? id : id2;
        String barcode = id.startsWith("Z") ? id2 : id;
        Order order = orders.get(barcode);
        if (order == null) {
            return "没有装配单 " + barcode;
        }
        order.location = location;
        return "装配单 " + barcode + " 已绑定到位置 " + location;
    }

    private String checklist(String id) {
        Order order = orders.get(id);
        List<String> items = new ArrayList<>();
        if (order != null) {
            for (Map.Entry<String, String> item : order.items.entrySet()) {
                items.add("{\"sno\":" + json(item.getKey()) + ",\"name\":" + json(item.getValue())
                        + ",\"checked\":\"" + (order.checked.get(item.getKey()) ? 1 : 0) + "\"}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    // Exactly the ticked items (sno<N>=1) of the order are checked afterwards
    private String saveChecks(Map<String, String> form) {
        Order order = orders.get(form.get("barcode"));
        if (order == null) {
            return "没有装配单 " + form.get("barcode") + "，未保存";
        }
        for (String sno : order.items.keySet()) {
            order.checked.put(sno, "1".equals(form.get("sno" + sno)));
        }
        order.checkedBy = form.get("uid");
        return "ok";
    }
}
