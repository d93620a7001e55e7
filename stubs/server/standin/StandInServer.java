// Stand-in of the app's backend for tests and local runs: the /mobileApi calls, the PCI card calls
// (/PaymentManager/...), the card form's fraud check (/kount), a restaurant till (/till/...) and tiny
// web pages, all under one root.
// JDK HttpServer only; state in memory, seeded from data.json. Always HTTP 200 + JSON with ErrorCode.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.Json.Obj;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public final class StandInServer {
    public static final String DEFAULT_DATA = "stubs/server/standin/data.json";
    /**
     * Every /images/ path gets these same fixed bytes as a PNG, whatever image it names.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private static final String DT = "yyyy-MM-dd HH:mm:ss";

    static final class User {
        int id, failed, unsubscribe, giftCards;
        String email, pin, fname, lname, dob, phone, cpf = "", lastCoupon = "", pushToken;
        double balance;
        Code code;
        final Map<String, String> social = new HashMap<>();
        final List<Obj> methods = new ArrayList<>();
        final Map<Integer, Integer> used = new HashMap<>();
        final Set<String> coupons = new HashSet<>();
    }

    static final class Code {
        String code;
        User user;
        int bid;
        Order order;
        final Set<Integer> rewards = new LinkedHashSet<>();
    }

    static final class Order {
        int id, bid;
        String status = "Open";
        final long opened = System.currentTimeMillis();
        boolean feedback;
        int stars;
        Code code;
        final List<User> members = new ArrayList<>();
        final List<Obj> items = new ArrayList<>();
        final List<Pay> pays = new ArrayList<>();
    }

    static final class Pay {
        final int id;
        final User user;
        final double amount, tip;

        Pay(int id, User user, double amount, double tip) { this.id = id; this.user = user; this.amount = amount; this.tip = tip; }
    }

    static final class Fail extends RuntimeException {
        final Obj body;

        Fail(Obj body) { super(null, null, false, false); this.body = body; }
    }

    private final HttpServer http;
    private final String base;
    private final Obj appStrings, pages, coupons;
    private final List<Obj> bizs, rewards, giftCards, categories;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>(), pciTokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<Integer, Pay> pays = new HashMap<>();
    /** What the card form's fraud check sent to /kount: the user, the device and the transaction. */
    private final List<Obj> kount = new ArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private int nextId = 1000;

    private StandInServer(int port, String dataPath) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        String text = new String(Files.readAllBytes(Paths.get(dataPath)), UTF_8).replace("{BASE}", base);
        Obj d = (Obj) Json.parse(text);
        appStrings = (Obj) d.get("appStrings");
        pages = (Obj) d.get("pageContent");
        coupons = (Obj) d.get("coupons");
        bizs = (List<Obj>) d.get("businesses");
        rewards = (List<Obj>) d.get("rewards");
        giftCards = (List<Obj>) d.get("giftCards");
        categories = (List<Obj>) d.get("categories");
        for (Obj m : (List<Obj>) d.get("users")) {
            Map<String, String> p = new HashMap<>();
            m.forEach((k, v) -> p.put(k, str(v)));
            User u = newUser(str(m.get("Username")), p);
            u.id = num(m.get("ID"));
            u.balance = dbl(m.get("Balance"));
            for (String k : new String[] {"Facebook", "Google", "PayPal"}) if (m.get(k) != null) u.social.put(k, str(m.get(k)));
            u.methods.addAll((List<Obj>) m.get("Methods"));
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 (port 0 = a free port), reading the data file at DEFAULT_DATA (relative to the working dir). */
    public static StandInServer start(int port) throws IOException { return start(port, DEFAULT_DATA); }

    public static StandInServer start(int port, String dataPath) throws IOException { return new StandInServer(port, dataPath); }

    public int port() { return http.getAddress().getPort(); }

    /** e.g. http://127.0.0.1:PORT; the app's server URL is baseUrl() + "/mobileApi", its PCI URL is baseUrl(). */
    public String baseUrl() { return base; }

    public void stop() { http.stop(0); }

    public synchronized void putAppString(String key, String value) { appStrings.put(key, value); }

    /** The push channel that the app registered for this user at sign-in (its dToken), or null. */
    public synchronized String pushToken(String email) { User u = byEmail(email); return u == null ? null : u.pushToken; }

    /** The stars of the feedback sent for this order (0: none). */
    public synchronized int stars(int orderId) { Order o = orders.get(orderId); return o == null ? 0 : o.stars; }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Backend stand-in at " + s.baseUrl() + " (app server URL " + s.baseUrl() + "/mobileApi)");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            Set<String> body = new HashSet<>();
            form(ex.getRequestURI().getRawQuery(), p, new HashSet<>());
            form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p, body);
            Object r;
            try {
                r = route(ex, ex.getRequestURI().getPath(), p, body);
            } catch (Fail f) {
                r = f.body;
            } catch (RuntimeException e) {
                r = err(99, "Server error: " + e);
            }
            byte[] out = r instanceof byte[] ? (byte[]) r : (r instanceof String ? (String) r : Json.write(r)).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "image/png"
                    : r instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private static void form(String s, Map<String, String> p, Set<String> keys) {
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int e = kv.indexOf('=');
            String k = dec(e < 0 ? kv : kv.substring(0, e));
            if (k.isEmpty()) continue;
            p.put(k, e < 0 ? "" : dec(kv.substring(e + 1)));
            keys.add(k);
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** The session of any cookie value (several Cookie headers and stale values are fine). */
    private User session(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                User u = sessions.get(c.substring(c.indexOf('=') + 1).trim());
                if (u != null) return u;
            }
        return null;
    }

    private synchronized Object route(HttpExchange ex, String path, Map<String, String> p, Set<String> body) {
        User u = session(ex);
        if (path.startsWith("/mobileApi/")) path = path.substring(10);
        // Any page name under /pages/ gives the same short page, built only from the name and the
        // BID parameter, with a link home.
        if (path.startsWith("/pages/")) return html(path.substring(7), "<p>Ledo Pizza " + path.substring(7)
                + (p.containsKey("BID") ? " for restaurant " + p.get("BID") : "") + ".</p><a href=\"app://gohome\">Home</a>");
        if (path.startsWith("/images/")) return PNG;
        if (path.startsWith("/user/")) return payPal(u, path.substring(6), p);
        switch (path) {
            case "/appStrings": { Obj r = ok(); r.putAll(appStrings); return r; }
            case "/getPageContent": return ok("Content", pages);
            case "/checkEmail": checkNewEmail(p.get("email")); return ok();
            case "/register": {
                String pin = p.get("Pass");
                checkNewEmail(p.get("Username"));
                if (pin != null && !pin.matches("\\d{4}")) throw fail(5, "The PIN must be 4 digits.");
                if (p.getOrDefault("FName", "").isBlank()) throw fail(5, "Please enter your first name.");
                newUser(p.get("Username").trim(), p);
                return ok("ReturnString", "Welcome to Ledo Pizza!");
            }
            case "/login": return login(ex, p, body);
            case "/logout":
                sessions.values().removeIf(x -> x == u);
                ex.getResponseHeaders().add("Set-Cookie", "SID=; Path=/; Max-Age=0");
                return ok();
            case "/site/GetPass": {
                User x = byEmail(p.get("email"));
                // No reminder is sent here, although the reply says so: the call only sets the
                // wrong-PIN count back to 0, which lifts the lock that checkPin sets after three
                // misses.
                if (x == null) return m("ErrorCode", 2, "success", false, "error", "No account uses this email.");
                x.failed = 0;
                return ok("success", true, "successMsg", "We sent a PIN reminder to " + x.email + ".");
            }
            case "/bizList": return bizList(u, p);
            case "/bizListCity": {
                String city = p.getOrDefault("city", "");
                return ok(city, bizs.stream().filter(b -> city.equals(b.get("City"))).collect(Collectors.toList()));
            }
            case "/bizinfo": { Obj r = ok(); r.putAll(biz(p.get("BID"))); return r; }
            case "/takeawayApi/getBusinessCategories": {
                Object bid = biz(p.get("BID")).get("ID");
                List<Object> l = new ArrayList<>();
                for (Obj c : categories) {
                    Obj x = new Obj(c);
                    x.put("Link", base + "/pages/menu?BID=" + bid);
                    l.add(x);
                }
                return ok("Categories", l);
            }
            case "/validateAddressForDelivery": {
                Obj b = biz(p.get("BizId"));
                if (dist(b, dbl(p.get("Lat")), dbl(p.get("Lng"))) > 8000) throw fail(50, b.get("Name") + " does not deliver to this address.");
                return ok("Address", b.get("delivery_url") + "&address=" + URLEncoder.encode(p.getOrDefault("Address", ""), UTF_8));
            }
            case "/getBenefitHtml": {
                Obj r = reward(p.get("BenefitID"));
                return html(str(r.get("DisplayTitle")), "<p>" + r.get("Description") + "</p><a href=\"app://close.address\">Close</a>");
            }
            case "/BenfitList": {
                Set<Object> near = ((List<Obj>) bizList(null, p).get("List")).stream().map(b -> num(b.get("ID"))).collect(Collectors.toSet());
                return ok("List", List.of(m("benfits", rewards.stream().filter(r -> num(r.get("BID")) == 0 || near.contains(num(r.get("BID"))))
                        .map(r -> rewardJson(u, r)).collect(Collectors.toList()))));
            }
            case "/till/open": return tillOpen(p.getOrDefault("code", p.get("Code")));
            case "/till/addItem": {
                Order o = tillOrder(p);
                String name = p.getOrDefault("Name", "").trim();
                int q = p.containsKey("Quantity") ? num(p.get("Quantity")) : 1;
                if (name.isEmpty() || q < 1) throw fail(5, "Name and a Quantity of 1 or more are needed.");
                Obj it = item(name, r2(dbl(p.get("Price")) * q), q, p.getOrDefault("Description", ""));
                o.items.add(it);
                return ok("OrderID", o.id, "ItemID", it.get("ID"), "Subtotal", totals(o)[0]);
            }
            case "/till/close": {
                Order o = tillOrder(p);
                User x = o.code.user;
                Obj pm = first(x.methods, y -> Boolean.TRUE.equals(y.get("Preferred")));
                double bal = balance(o);
                boolean charge = isQuick(o) && bal > 0 && pm != null;
                // Nothing is charged to a card: the charge is only recorded as a Pay of the
                // balance plus the business's DefaultTip percent, so a balance of 20.00 with
                // DefaultTip 15 records a tip of 3.00.
                if (charge) pay(o, x, bal, r2(bal * dbl(biz(o.bid).get("DefaultTip")) / 100));
                close(o);
                return ok("OrderID", o.id, "Status", o.status, "Balance", balance(o), "CardID", charge ? pm.get("ID") : 0);
            }
            case "/kount": {
                // The fraud check scores nothing here: the user's email, the deviceId and
                // deviceModel headers and all parameters are kept in memory, and the reply is
                // ErrorCode 0.
                Obj d = m("User", u == null ? null : u.email, "deviceId", ex.getRequestHeaders().getFirst("deviceId"), "deviceModel", ex.getRequestHeaders().getFirst("deviceModel"));
                d.putAll(p);
                kount.add(d);
                return ok();
            }
            case "/PaymentManager/InsertCreditCard": {
                User x = pciTokens.remove(String.valueOf(ex.getRequestHeaders().getFirst("token")));
                if (x == null) return m("ErrorCode", 17, "success", false, "ReturnString", "The card session expired. Please try again.");
                // Only the number is checked, by the Luhn sum below: the first parameter value
                // that has 12 to 19 digits once spaces and dashes are removed is taken as the
                // card, and no expiry date or security code is looked at.
                String pan = p.values().stream().map(v -> v.replaceAll("[ -]", "")).filter(v -> v.matches("\\d{12,19}")).findFirst().orElse("");
                int sum = 0;
                for (int i = 0; i < pan.length(); i++) {
                    int dg = (pan.charAt(pan.length() - 1 - i) - '0') * (i % 2 + 1);
                    sum += dg > 9 ? dg - 9 : dg;
                }
                if (pan.isEmpty() || sum % 10 != 0) return m("ErrorCode", 5, "success", false, "ReturnString", "The card number is not valid.");
                // Brands go by the first digit alone: 4 is Visa, 2 or 5 is MasterCard, 3 is Amex,
                // 6 is Discover, and any other digit is Card. Real ranges are narrower; Amex
                // numbers, for example, start with 34 or 37 only. Example: 4111111111111111 passes
                // the Luhn sum and is added as a Visa ending in 1111.
                String brand = "4".equals(pan.substring(0, 1)) ? "Visa" : "25".contains(pan.substring(0, 1)) ? "MasterCard"
                        : pan.startsWith("3") ? "Amex" : pan.startsWith("6") ? "Discover" : "Card";
                addMethod(x, "Credit", brand, pan.substring(pan.length() - 4));
                return ok("success", true, "ReturnString", brand + " card ending in " + pan.substring(pan.length() - 4) + " was added.");
            }
            case "/PaymentManager/GoogleHelperServlet": {
                User x = Optional.ofNullable(first(users, y -> String.valueOf(y.id).equals(p.get("user_id")))).orElse(u);
                // No wallet token is read here: the pan parameter is stripped to its digits and
                // its last four become the new method, for the user named by user_id, or else for
                // the session's user.
                String pan = p.getOrDefault("pan", "").replaceAll("\\D", "");
                if (x == null || pan.length() < 4) return m("ErrorCode", 5, "Success", false, "ReturnString", "Unknown user or card.");
                addMethod(x, "Googlewallet", "Google Wallet", pan.substring(pan.length() - 4));
                return ok("Success", true);
            }
            default: return userCall(need(u), path, p);
        }
    }

    private Object userCall(User u, String path, Map<String, String> p) {
        switch (path) {
            case "/userDetails": return p.containsKey("FName") || p.containsKey("Username") ? setUser(u, p)
                    : ok("ID", u.id, "FName", u.fname, "LName", u.lname, "Username", u.email, "BOD", u.dob, "Phone", u.phone,
                    "cupon", u.lastCoupon, "unsubscribe", u.unsubscribe, "VIP", false, "PaymentMethods", String.valueOf(!u.methods.isEmpty()),
                    "CPF", u.cpf, "Employee", 0);
            case "/passtopin": {
                String pin = p.getOrDefault("Pass", "");
                if (!pin.matches("\\d{4}")) throw fail(5, "The PIN must be 4 digits.");
                u.pin = pin;
                u.failed = 0;
                return ok("ReturnString", "Your PIN was set.");
            }
            case "/getCode": {
                int bid = num(biz(p.get("BID")).get("ID"));
                checkPin(u, p.get("Pass"));
                if (u.methods.isEmpty() && u.balance <= 0) throw fail(30, "Please add a payment method first.");
                Code c = u.code;
                if (c == null || c.bid != bid || c.order != null && !isOpen(c.order)) {
                    c = new Code();
                    do c.code = String.valueOf(1000 + rnd.nextInt(9000)); while (codes.containsKey(c.code));
                    c.user = u;
                    c.bid = bid;
                    codes.put(c.code, c);
                    u.code = c;
                }
                return ok("ReturnString", c.code, "CustomerWeight", 0, "PayFull", false);
            }
            case "/orderDetails": return orderDetails(u, p);
            case "/joinCode": {
                Order o = openOrder(u);
                Code c = codes.get(p.getOrDefault("Code", "").trim());
                if (o == null) throw fail(2, "You have no open table.");
                if (c == null) throw fail(2, "This code is not valid.");
                if (c.user == u) throw fail(5, "This is your own code.");
                if (c.order != null && c.order != o && isOpen(c.order)) throw fail(5, "Your friend is at another table.");
                if (!o.members.contains(c.user)) o.members.add(c.user);
                c.order = o;
                return ok("ReturnString", name(c.user) + " joined your table.");
            }
            case "/memberList": {
                Order o = memberOrder(u, p.get("OrderID"));
                return ok("List", o.members.stream().map(x -> m("ID", x.id, "Name", name(x), "Paid", paidBy(o, x))).collect(Collectors.toList()));
            }
            case "/placeOrder": {
                Order o = openOrder(u);
                if (o == null) throw fail(2, "There is no open table to order for.");
                int n = 0;
                for (Object x : (List<Object>) Json.parse(p.getOrDefault("items", "[]"))) {
                    Obj want = (Obj) x;
                    Obj it = first(o.items, y -> num(y.get("ID")) == num(want.get("ID")));
                    int q = num(want.get("Quantity"));
                    if (q < 1 || it == null || Boolean.FALSE.equals(it.get("ValidForReorder"))) continue;
                    o.items.add(item(str(it.get("Name")), r2(dbl(it.get("Price")) / Math.max(1, num(it.get("Quantity"))) * q), q, str(it.get("Description"))));
                    n += q;
                }
                if (n == 0) throw fail(5, "Nothing to order.");
                return ok("ReturnString", n + " item(s) sent to the kitchen.");
            }
            case "/WhiteLabel/Appcard":
            case "/payment": return payment(u, p);
            case "/paymentStatus": {
                Pay x = pays.get(num(p.get("PaymentID")));
                // No payment processor is asked: any payment id recorded for this same user reads
                // as Approved.
                return x != null && x.user == u ? ok("ReturnString", "Approved") : err(2, "Cancelled");
            }
            case "/invoice": return ok("ReturnString", "An invoice for order " + memberOrder(u, p.get("OrderId")).id + " was sent to " + u.email + ".");
            case "/feedback": {
                int stars = num(p.get("stars"));
                if (stars < 1 || stars > 5) throw fail(5, "Please choose 1 to 5 stars.");
                mine(u).stream().findFirst().ifPresent(o -> { o.feedback = true; o.stars = stars; });
                return ok("ReturnString", "Thank you for your feedback!");
            }
            case "/postInvitations": return ok("Link", base + "/pages/invite?ref=" + u.id,
                    "ReturnString", u.fname + " invites you to Ledo Pizza:");
            case "/paymentMethods": {
                List<Object> l = new ArrayList<>(u.methods);
                if (u.balance > 0) l.add(m("ID", 1, "Type", "Coupon", "Extra", "Balance", "Identifier", money(u.balance), "Preferred", false,
                        "Icon", "/images/cards/balance.png", "Limit", u.balance, "appreciation", false, "wallet", "", "Name", "Balance"));
                return ok("List", l, "SendInvoice", false);
            }
            case "/updatePrefMethod": {
                String id = p.get("CardID"), type = p.getOrDefault("PrefPaymentMethod", "");
                Obj t = first(u.methods, x -> id != null ? str(x.get("ID")).equals(id) : type.equals(x.get("Type")));
                if (t == null) throw fail(2, "Payment method not found.");
                for (Obj x : u.methods) x.put("Preferred", x == t);
                return ok("ReturnString", t.get("Extra") + " is now your default payment method.");
            }
            case "/delCredit": {
                Obj t = method(u, p.getOrDefault("CardID", p.get("PayPalID")));
                if (t == null) throw fail(2, "Payment method not found.");
                u.methods.remove(t);
                if (Boolean.TRUE.equals(t.get("Preferred")) && !u.methods.isEmpty()) u.methods.get(0).put("Preferred", true);
                return ok("ReturnString", "The payment method was removed.");
            }
            case "/GetAcceesTokenMPI": {
                String t = randomHex();
                pciTokens.put(t, u);
                String tid = String.valueOf(nextId++);
                return ok("Success", true, "token", t, "transactionId", tid, "KountFullUrl", base + "/kount?transactionId=" + tid, "emailUser", u.email, "userName", name(u));
            }
            case "/coupon": return ok("ReturnString", redeem(u, p.getOrDefault("Coupon", "")));
            case "/generalGC":
                for (Map.Entry<String, Object> e : coupons.entrySet()) {
                    Obj c = (Obj) e.getValue();
                    if (Boolean.TRUE.equals(c.get("General")) && !u.coupons.contains(e.getKey()) && !expired(c))
                        return ok("Giftcard", m("Code", e.getKey(), "Amount", money(dbl(c.get("Amount"))).substring(1), "DateExpires", c.get("DateExpires")));
                }
                throw fail(7, "There is no coupon for you right now.");
            case "/giftCard/act/list": return ok("list", giftCards);
            case "/giftCard/act/buy": {
                Obj g = first(giftCards, x -> str(x.get("ID")).equals(p.get("ID")));
                if (g == null) throw fail(2, "Unknown gift card.");
                checkPin(u, p.get("Pass"));
                double add = dbl(g.get("Card sum")) + dbl(g.get("Card benefit")), cost = dbl(g.get("Card sum"));
                if ("Coupon".equals(p.get("MethodType"))) {
                    if (u.balance < cost - 0.001) throw fail(6, "Your balance of " + money(u.balance) + " is too low.");
                    u.balance = r2(u.balance - cost);
                } else if (method(u, p.get("MethodId")) == null) throw fail(30, "Please choose a payment method.");
                u.balance = r2(u.balance + add);
                u.giftCards++;
                return ok("ReturnString", money(add) + " was added to your balance.");
            }
            case "/userbalance": return ok("CurrentBalance", u.balance, "GiftCards", u.giftCards,
                    "Rewards", rewards.stream().filter(r -> available(u, r)).count(), "BizBalance", List.of());
            case "/orderList": return ok("Orders", mine(u).stream().limit(p.containsKey("Limit") ? num(p.get("Limit")) : 100)
                    .map(o -> m("OrderID", o.id, "Date", fmt(o.opened, "yyyy-MM-dd"), "DateTime", fmt(o.opened, DT), "Time", fmt(o.opened, "HH:mm"),
                            "BizName", biz(o.bid).get("Name"), "Payment", paidBy(o, u))).collect(Collectors.toList()));
            case "/usageStats": {
                List<Order> l = mine(u);
                int n = Math.max(1, l.size());
                Map<String, Integer> bought = new HashMap<>(), places = new HashMap<>();
                for (Order o : l) {
                    for (Obj it : o.items) if (it.get("RewardID") == null) bought.merge(str(it.get("Name")), num(it.get("Quantity")), Integer::sum);
                    places.merge(str(biz(o.bid).get("Name")), 1, Integer::sum);
                }
                return ok("Orders", stat("Orders", l.size()), "AvgPay", stat("Average payment", r2(l.stream().mapToDouble(o -> paidBy(o, u)).sum() / n)),
                        "AvgTip", stat("Average tip", r2(l.stream().flatMap(o -> o.pays.stream()).filter(x -> x.user == u).mapToDouble(x -> x.tip).sum() / n)),
                        "FavItem", stat("Favorite item", fav(bought)), "FavPlace", stat("Favorite place", fav(places)));
            }
            case "/rewardsList": {
                int bid = num(p.get("BID"));
                boolean filter = "true".equals(p.get("filterByUse"));
                return ok("List", rewards.stream().filter(r -> (num(r.get("BID")) == 0 || num(r.get("BID")) == bid) && (!filter || available(u, r)))
                        .map(r -> rewardJson(u, r)).collect(Collectors.toList()));
            }
            case "/registerBenefitQuick":
            case "/cancelBenefitQuick": {
                Obj r = reward(p.get("BenefitID"));
                int rid = num(r.get("ID"));
                Code c = u.code;
                if (c == null || c.bid != num(p.get("BID"))) throw fail(2, "Please check in here first.");
                boolean open = isOpen(c.order);
                if (path.startsWith("/register")) {
                    if (!available(u, r)) throw fail(5, "This reward is not available yet.");
                    c.rewards.add(rid);
                    if (open) applyRewards(c.order, c);
                    return ok("ReturnString", r.get("DisplayTitle") + " will be taken off your bill.");
                }
                c.rewards.remove(rid);
                if (open) c.order.items.removeIf(it -> Integer.valueOf(rid).equals(it.get("RewardID")) && num(it.get("Paid")) == 0);
                return ok("ReturnString", r.get("DisplayTitle") + " was removed.");
            }
            case "/TotalBenfit": return ok("Total", rewards.stream().filter(r -> available(u, r)).count());
            case "/RewardStatus": {
                need(u);
                Obj punch = reward(appStrings.get("HomeBenefit"));
                List<Object> l = new ArrayList<>();
                for (Obj r : rewards)
                    l.add(m("ID", r.get("ID"), "Image", "benefits/" + r.get("Image"), "Name", r.get("Name"),
                            "AllowedUses", str(usable(u, r)), "PastUses", str(u.used.getOrDefault(num(r.get("ID")), 0))));
                return ok("Visits", visits(u), "UntilNext", Math.max(0, num(punch.get("MarksTotal")) - marks(u, punch)), "Rewards", l);
            }
            case "/getbenfitnikovim": {
                Obj r = rewardJson(u, reward(p.get("benefit_id")));
                return ok("Count", r.get("Count"), "Quantity", r.get("Quantity"), "VIP", false);
            }
            case "/isBenefitMatchConditionsQuick":
                if (!available(u, reward(p.get("benefit_id")))) throw fail(5, "Not yet.");
                return ok();
            default: throw fail(99, "Unknown call " + path);
        }
    }

    // ---------------------------------------------------------------- users

    private Obj login(HttpExchange ex, Map<String, String> p, Set<String> body) {
        String email = p.getOrDefault("Username", "").trim();
        boolean google = "1".equals(p.get("GooglePlusLogin")), paypal = "1".equals(p.get("PaypalLogin"));
        User u;
        if (google || paypal || p.containsKey("FacebookLogin") || p.containsKey("FbLogin")) {
            String kind = google ? "Google" : paypal ? "PayPal" : "Facebook", tok = p.get(google ? "token" : paypal ? "pToken" : "Token");
            if (tok == null || tok.isEmpty() || tok.equals("null")) throw fail(5, "The " + kind + " sign-in gave no token.");
            boolean reg = google ? p.containsKey("AutoReg") : paypal ? body.contains("PaypalLogin") : p.containsKey("FbLogin");
            u = first(users, x -> tok.equals(x.social.get(kind)));
            if (u == null && reg) {
                if (google) email = googleEmail(tok);
                u = byEmail(email);
                if (u == null) u = newUser(email, p);
                u.social.put(kind, tok);
            }
            if (u == null) throw fail(18, "No account uses this " + kind + " sign-in yet.");
        } else {
            u = byEmail(email);
            String pass = p.getOrDefault("Pass", "");
            if (u == null || !(u.pin == null ? pass.isEmpty() && u.social.isEmpty() : u.pin.equals(pass))) throw fail(4, "Wrong email or PIN.");
        }
        if (p.containsKey("dToken")) u.pushToken = p.get("dToken");
        String sid = randomHex();
        sessions.put(sid, u);
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
        return ok("needToSet", u.pin == null);
    }

    /** The Play services stand-in's token is "google-account:" followed by the device account's email. */
    private static String googleEmail(String tok) {
        if (!tok.startsWith("google-account:")) throw fail(5, "The Google sign-in gave no account.");
        return tok.substring("google-account:".length());
    }

    private User newUser(String email, Map<String, String> p) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.fname = p.getOrDefault("FName", "");
        u.lname = p.getOrDefault("LName", "");
        u.dob = p.getOrDefault("DOB", "");
        u.phone = p.getOrDefault("Phone", "");
        u.pin = p.getOrDefault("Pass", "").matches("\\d{4}") ? p.get("Pass") : null;
        users.add(u);
        return u;
    }

    private void checkNewEmail(String email) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(5, "Please enter a valid email address.");
        if (byEmail(email) != null) throw fail(3, "This email is already registered.");
    }

    private User byEmail(String email) {
        String e = email == null ? "" : email.trim();
        return e.isEmpty() ? null : first(users, u -> e.equalsIgnoreCase(u.email));
    }

    private Obj setUser(User u, Map<String, String> p) {
        String email = p.getOrDefault("Username", u.email).trim(), pin = p.getOrDefault("Pass", "");
        boolean newEmail = !email.equalsIgnoreCase(u.email);
        if ((newEmail || !pin.isEmpty()) && u.pin != null && !u.pin.equals(p.get("OldPass"))) throw fail(26, "Your current PIN is wrong.");
        if (newEmail) checkNewEmail(email);
        if (!pin.isEmpty() && !pin.matches("\\d{4}")) throw fail(5, "The PIN must be 4 digits.");
        String msg = p.getOrDefault("Coupon", "").isEmpty() ? "Your details were saved." : redeem(u, p.get("Coupon"));
        u.fname = p.getOrDefault("FName", u.fname);
        u.lname = p.getOrDefault("LName", u.lname);
        u.email = email;
        u.pin = pin.isEmpty() ? u.pin : pin;
        u.dob = p.getOrDefault("DOB", u.dob);
        u.phone = p.getOrDefault("Phone", u.phone);
        u.cpf = p.getOrDefault("CPF", u.cpf);
        u.unsubscribe = p.containsKey("unsubscribe") ? num(p.get("unsubscribe")) : u.unsubscribe;
        return ok("ReturnString", msg);
    }

    /** Three wrong PINs in a row lock the account (1000) until /site/GetPass. */
    private void checkPin(User u, String pass) {
        if (u.failed < 3 && u.pin != null && u.pin.equals(pass)) {
            u.failed = 0;
            return;
        }
        if (u.failed >= 3 || ++u.failed >= 3) throw fail(1000, "Locked after 3 wrong PINs: use \"Forgot your PIN\".");
        throw fail(26, "Wrong PIN, please try again.");
    }

    private String redeem(User u, String code) {
        String k = code.trim().toUpperCase();
        Obj c = (Obj) coupons.get(k);
        if (c == null) throw fail(7, "This coupon code is not valid.");
        if (u.coupons.contains(k)) throw fail(7, "You already used this coupon.");
        if (expired(c)) throw fail(7, "This coupon has expired.");
        double a = dbl(c.get("Amount"));
        u.balance = r2(u.balance + a);
        u.coupons.add(k);
        u.lastCoupon = k;
        return "Coupon " + k + " added " + money(a) + " to your balance.";
    }

    /** 16 random bytes in hex: a session id or a card-form token that can't be guessed. */
    private String randomHex() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static boolean expired(Obj c) {
        return str(c.get("DateExpires")).compareTo(fmt(System.currentTimeMillis(), "yyyy-MM-dd")) < 0;
    }

    private void addMethod(User u, String type, String extra, String ident) {
        u.methods.add(m("ID", nextId++, "Type", type, "Extra", extra, "Identifier", ident, "Preferred", u.methods.isEmpty(),
                "Icon", "/images/cards/" + extra.toLowerCase().replace(' ', '_') + ".png", "Limit", 0, "appreciation", false, "wallet", "", "Name", extra));
    }

    private static Obj method(User u, String id) { return first(u.methods, x -> str(x.get("ID")).equals(id)); }

    // ---------------------------------------------------------------- businesses

    /** Businesses within Radius km of Lat/Lon, nearest first; Recent=1: those the user has orders at. */
    private Obj bizList(User u, Map<String, String> p) {
        double lat = dbl(p.get("Lat")), lon = dbl(p.get("Lon")), radius = dbl(p.get("Radius"));
        Set<Integer> visited = "1".equals(p.get("Recent")) ? mine(need(u)).stream().map(o -> o.bid).collect(Collectors.toSet()) : null;
        List<Obj> l = new ArrayList<>();
        for (Obj b : bizs) {
            Obj x = new Obj(b);
            x.put("Distance", p.containsKey("Lat") ? (int) dist(b, lat, lon) : 0);
            if ((radius <= 0 || num(x.get("Distance")) <= radius * 1000) && (visited == null || visited.contains(num(b.get("ID"))))) l.add(x);
        }
        l.sort(Comparator.comparingInt(x -> num(x.get("Distance"))));
        return ok("List", l, "cities", l.stream().map(x -> x.get("City")).distinct().collect(Collectors.toList()));
    }

    private static double dist(Obj b, double lat, double lon) {
        double la1 = Math.toRadians(dbl(b.get("Latitude"))), la2 = Math.toRadians(lat), dlo = Math.toRadians(lon - dbl(b.get("Longitude")));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private Obj biz(Object id) {
        Obj b = first(bizs, x -> num(x.get("ID")) == num(id));
        if (b == null) throw fail(2, "Unknown restaurant.");
        return b;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** PayPal's web pages (a plain stand-in): a form that ends at the app's result address; "paypal" links a PayPal method. */
    private String payPal(User u, String page, Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim(), result;
        // Unlike PayPal's own sign-in, no password is asked for. Any email containing "@" is
        // accepted, and the token handed back is just "paypal-" followed by that email.
        if (!email.contains("@")) return html("PayPal", "<form method=\"post\"><input name=\"email\" placeholder=\"PayPal email\">"
                + "<input name=\"fname\" placeholder=\"First name\"><input name=\"lname\" placeholder=\"Last name\"><button>Log in</button></form>");
        if (!page.equals("paypal")) result = "result=0&fname=" + enc(p.get("fname")) + "&lname=" + enc(p.get("lname")) + "&email=" + enc(email)
                + "&token=" + enc("paypal-" + email);
        else if (u == null) result = "result=17&error=" + enc("Please sign in first.");
        else {
            addMethod(u, "PayPal", "PayPal", email);
            result = "result=0&error=" + enc("PayPal was added.");
        }
        return html("PayPal", "<script>location.href = \"http://www.bogus.com/?" + result + "\";</script>");
    }

    /** As the app's result address reads it: only %20 is decoded in names, so "@" stays as it is. */
    private static String enc(String s) { return URLEncoder.encode(str(s), UTF_8).replace("+", "%20").replace("%40", "@"); }

    // ---------------------------------------------------------------- orders and payments

    private Obj tillOpen(String code) {
        Code c = codes.get(code == null ? "" : code.trim());
        if (c == null) throw fail(2, "Unknown check-in code.");
        if (!isOpen(c.order)) {
            Order o = new Order();
            o.id = nextId++;
            o.bid = c.bid;
            o.code = c;
            o.members.add(c.user);
            orders.put(o.id, o);
            c.order = o;
            applyRewards(o, c);
        }
        return ok("OrderID", c.order.id, "BID", c.order.bid, "ClientCode", c.code, "User", name(c.user));
    }

    private Order tillOrder(Map<String, String> p) {
        Order o = orders.get(num(p.get("OrderID")));
        if (!isOpen(o)) throw fail(2, "No open order with this OrderID.");
        return o;
    }

    /** An order line; Price is the line's total (unit price times Quantity). */
    private Obj item(String name, double price, int qty, String desc) {
        return m("ID", nextId++, "Name", name, "Quantity", qty, "Price", price, "Paid", 0, "Description", desc,
                "ValidForReorder", price > 0, "ShowInReorder", price > 0);
    }

    /** Rewards attached to a check-in, and the automatic ones that it shows switched on, become discount lines of its order. */
    private void applyRewards(Order o, Code c) {
        for (Obj r : rewards)
            if (num(r.get("IsAuto")) == 1 && (num(r.get("BID")) == 0 || num(r.get("BID")) == c.bid) && available(c.user, r)) c.rewards.add(num(r.get("ID")));
        for (int rid : c.rewards)
            if (first(o.items, it -> Integer.valueOf(rid).equals(it.get("RewardID"))) == null) {
                Obj r = reward(rid), it = item(str(r.get("DisplayTitle")), -dbl(r.get("Amount")), 1, "Reward");
                it.put("RewardID", rid);
                o.items.add(it);
            }
    }

    /** {subtotal, tax, price, paid for items, tips} */
    private double[] totals(Order o) {
        double sub = r2(Math.max(0, o.items.stream().mapToDouble(it -> dbl(it.get("Price"))).sum()));
        double tax = r2(sub * dbl(biz(o.bid).get("TaxPercent")) / 100);
        return new double[] {sub, tax, r2(sub + tax), r2(o.pays.stream().mapToDouble(x -> x.amount).sum()), r2(o.pays.stream().mapToDouble(x -> x.tip).sum())};
    }

    private double balance(Order o) {
        double[] t = totals(o);
        return t[2] - t[3] < 0.01 ? 0 : r2(t[2] - t[3]);
    }

    private boolean isQuick(Order o) { return Boolean.TRUE.equals(biz(o.bid).get("QuickPay")) || Boolean.TRUE.equals(biz(o.bid).get("is_quick")); }

    private Pay pay(Order o, User u, double amount, double tip) {
        Pay x = new Pay(nextId++, u, amount, tip);
        o.pays.add(x);
        pays.put(x.id, x);
        return x;
    }

    private void close(Order o) {
        o.status = "Closed";
        User u = o.code.user;
        for (Obj it : o.items)
            if (it.get("RewardID") != null) {
                u.used.merge(num(it.get("RewardID")), 1, Integer::sum);
                o.code.rewards.remove(num(it.get("RewardID")));
            }
    }

    private static boolean isOpen(Order o) { return o != null && "Open".equals(o.status); }

    private Order openOrder(User u) {
        return u.code != null && isOpen(u.code.order) ? u.code.order : null;
    }

    /** The user's orders, newest first. */
    private List<Order> mine(User u) {
        List<Order> l = orders.values().stream().filter(o -> o.members.contains(u)).collect(Collectors.toList());
        Collections.reverse(l);
        return l;
    }

    private Order memberOrder(User u, String id) {
        Order o = orders.get(num(id));
        if (o == null || !o.members.contains(u)) throw fail(2, "Order not found.");
        return o;
    }

    /** By OrderId/OrderID, else by Code, else the order of the user's latest check-in code. */
    private Obj orderDetails(User u, Map<String, String> p) {
        String id = p.getOrDefault("OrderId", p.get("OrderID")), code = p.getOrDefault("Code", "").trim();
        Order o = id != null && !id.isEmpty() ? memberOrder(u, id) : !code.isEmpty() ? (codes.containsKey(code) ? codes.get(code).order : null)
                : u.code != null ? u.code.order : null;
        if (o == null || !o.members.contains(u)) throw fail(2, "There is no open order yet.");
        double[] t = totals(o);
        double mine = o.pays.stream().filter(x -> x.user == u).mapToDouble(x -> x.amount).sum(), myTip = paidBy(o, u) - mine;
        Obj b = biz(o.bid);
        return ok("OrderID", o.id, "Status", o.status, "BID", o.bid, "BizName", b.get("Name"),
                "ClientCode", (u.code != null && u.code.order == o ? u.code : o.code).code, "MaxTip", b.get("MaxTip"), "MaxTipAmount", b.get("MaxTipAmount"),
                "DefaultTip", b.get("DefaultTip"), "PercentageTip", b.get("DefaultTip"), "Date", fmt(o.opened, "yyyy-MM-dd"),
                "Time", fmt(o.opened, "HH:mm"), "DateTime", fmt(o.opened, DT), "QuickPay", isQuick(o), "is_quick", isQuick(o), "Items", o.items,
                "Total", m("Price", t[2], "Balance", balance(o), "User", paidBy(o, u), "Paid", r2(t[3] + t[4]), "Service", t[4],
                        "iPaid", r2(mine), "iPaidTip", r2(myTip), "AllItemsSum", t[0]),
                "Processing", m("status", 0, "message", ""), "Tax", t[1], "Subtotal", t[0], "Percent", b.get("TaxPercent"),
                "Feedback", o.feedback, "inclusive_tax", List.of());
    }

    private Obj payment(User u, Map<String, String> p) {
        Order o = memberOrder(u, p.get("OrderID"));
        if (!isOpen(o)) throw fail(36, "This order is already " + o.status.toLowerCase() + ".");
        double amt = r2(dbl(p.get("ItemAmount"))), tip = r2(dbl(p.get("ServiceAmount"))), bal = balance(o);
        if (amt < 0 || tip < 0) throw fail(5, "The amount is not valid.");
        if (amt > bal + 0.01) throw fail(6, "You can't pay more than the balance of " + money(bal) + ".");
        // No card is charged: a payment that is not Coupon only needs MethodID to name one of the
        // user's methods, and only a Coupon payment lowers the user's stored balance.
        if (amt + tip > 0 && "Coupon".equals(p.get("MethodType"))) {
            if (u.balance < amt + tip - 0.001) throw fail(6, "Your balance of " + money(u.balance) + " is too low.");
            u.balance = r2(u.balance - amt - tip);
        } else if (amt + tip > 0 && method(u, p.get("MethodID")) == null) throw fail(5, "Please choose a payment method.");
        for (Object x : (List<Object>) Json.parse(p.getOrDefault("Items", "").isEmpty() ? "[]" : p.get("Items")))
            for (Obj it : o.items)
                if (num(it.get("ID")) == num(((Obj) x).get("ID"))) it.put("Paid", 1);
        Pay x = pay(o, u, amt, tip);
        if (balance(o) == 0) close(o);
        return ok("ReturnString", String.valueOf(x.id), "PopUpFeedback", "Closed".equals(o.status) && !o.feedback ? 1 : 0, "UserId", String.valueOf(u.id));
    }

    private static double paidBy(Order o, User u) { return r2(o.pays.stream().filter(x -> x.user == u).mapToDouble(x -> x.amount + x.tip).sum()); }

    private static Obj stat(String name, Object value) { return m("Name", name, "Value", value); }

    private static String fav(Map<String, Integer> counts) {
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("-");
    }

    // ---------------------------------------------------------------- rewards

    private Obj reward(Object id) {
        Obj r = first(rewards, x -> num(x.get("ID")) == num(id));
        if (r == null) throw fail(2, "Unknown reward.");
        return r;
    }

    private int visits(User u) { return (int) mine(u).stream().filter(o -> "Closed".equals(o.status)).count(); }

    /** Type 2 (punch card): closed visits not yet spent on this reward; type 1: times used. */
    private int marks(User u, Obj r) {
        int used = u == null ? 0 : u.used.getOrDefault(num(r.get("ID")), 0);
        return num(r.get("Type")) != 2 ? used : u == null ? 0 : Math.max(0, visits(u) - used * num(r.get("MarksTotal")));
    }

    private boolean available(User u, Obj r) {
        return num(r.get("Type")) == 2 ? marks(u, r) >= num(r.get("MarksTotal")) : marks(u, r) < num(r.get("AllowedUses"));
    }

    /** The uses the user has earned and not spent: finished punch cards, or the uses left. */
    private int usable(User u, Obj r) {
        return num(r.get("Type")) == 2 ? marks(u, r) / num(r.get("MarksTotal")) : Math.max(0, num(r.get("AllowedUses")) - marks(u, r));
    }

    private Obj rewardJson(User u, Obj r) {
        Obj x = new Obj(r);
        boolean punch = num(r.get("Type")) == 2;
        int total = num(r.get(punch ? "MarksTotal" : "AllowedUses"));
        x.put("Count", marks(u, r));
        x.put("Quantity", total);
        x.put("MarksTotal", punch ? total : 0);
        x.put("MarksCnt", punch ? Math.min(total, marks(u, r)) : 0);
        x.put("redeemed", u != null && u.code != null && u.code.rewards.contains(num(r.get("ID"))));
        return x;
    }

    // ---------------------------------------------------------------- helpers

    private static User need(User u) {
        if (u == null) throw fail(17, "Please sign in first.");
        return u;
    }

    private static <T> T first(Collection<T> c, Predicate<T> f) {
        for (T x : c) if (f.test(x)) return x;
        return null;
    }

    private static Fail fail(int code, String msg) { return new Fail(err(code, msg)); }

    private static Obj err(int code, String msg) { return m("ErrorCode", code, "ReturnString", msg); }

    private static Obj ok(Object... kv) {
        Obj r = m("ErrorCode", 0);
        r.putAll(m(kv));
        return r;
    }

    private static Obj m(Object... kv) {
        Obj r = new Obj();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static String name(User u) { return (u.fname + " " + u.lname).trim(); }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static double dbl(Object o) {
        try { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(str(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static int num(Object o) { return (int) dbl(o); }

    private static double r2(double d) { return Math.round(d * 100) / 100.0; }

    private static String money(double d) { return String.format(Locale.US, "$%.2f", d); }

    private static String fmt(long ms, String pattern) { return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms)); }
}
