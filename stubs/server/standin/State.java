// Stand-in for the app's web services (NOT the real server): the in-memory state (catalog,
// accounts, tokens, carts, queues, orders, gift certificates) seeded from catalog.json, plus the
// JSON shapes the app reads (field names are the app's Kotlin property names).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.StandIn.ApiError;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static standin.StandIn.J.m;

final class State {
    // ---- catalog (read from catalog.json by gson; field names = the file's keys) ----
    static class Platform { int id; String shortName, name, productType, legacyCode; }
    static class Genre { int id; String name, productType; List<Integer> altIds = new ArrayList<>(); }
    static class Video { long id; String title, duration; }
    static class ReviewSeed { long id; String by, title, body, date; int score, helpful, notHelpful; long accountId; }
    static class Critic { String by, title, body; int score; }
    static class TitleDesc { String title, desc; int points; }
    static class CheatCode { String title, desc; List<Map<String, String>> effects = new ArrayList<>(); }
    static class Cheats {
        List<CheatCode> codes = new ArrayList<>();
        List<TitleDesc> tips = new ArrayList<>(), achievements = new ArrayList<>(), unlockables = new ArrayList<>();
    }
    static class Controller { int id; String name; }
    static class Product {
        long id; String title, productType; int platformId; List<String> genres = new ArrayList<>();
        String releaseDate, publisher, developer, rating, description, controls;
        int popularity; double userRating; int criticRating;
        Double newPrice, usedPrice, keepPrice; boolean rentable, discOnly;
        List<Video> videos = new ArrayList<>(); List<ReviewSeed> reviews = new ArrayList<>();
        List<Critic> criticReviews = new ArrayList<>(); List<TitleDesc> specs = new ArrayList<>();
        Cheats cheats = new Cheats(); List<Controller> requiredControllers = new ArrayList<>();
    }
    static class News { long id; String title, by, date, summary, body; List<Long> productIds = new ArrayList<>(); }
    static class Plan { long id; String code, name, description; int itemsAllowedOut; double monthlyCost; boolean includesMovies; int freeTrialDays; }
    static class GcPlan { int typeId, itemsAllowedOut, months; double price; String displayedDiscount; }
    static class GiftCert {
        long id; String code; int typeId; String senderName, recipientName, recipientEmail, message;
        boolean isEmail; Long buyerId; String ordered; Long redeemedBy; boolean placed;
    }
    static class Coupon { long id; String code, description, kind, expires; double amount, minimum; }
    static class ShipOpt { long id; String name, description; double price; }
    static class KV { String key, value; }
    static class Address { long id; String firstName, lastName, street, city, state, postalCode, country, phoneNumber; }
    static class Card { int cardType; String lastFourNumbers; int expirationMonth, expirationYear; }
    static class Identity { String provider, name, subject; }
    static class Pay {
        long id; int paymentAccountType; int cardType; String lastFourNumbers; int expirationMonth, expirationYear;
        Address address; String emailAddress, name; boolean isDefault;
        boolean isDefaultish() { return isDefault && !expired(); }
        boolean expired() {
            LocalDate now = LocalDate.now(ZoneOffset.UTC);
            return paymentAccountType == 1 && (expirationYear < now.getYear()
                    || (expirationYear == now.getYear() && expirationMonth < now.getMonthValue()));
        }
    }
    static class Out { long productId; String dateSent; boolean isBonusGame; }
    static class RentalHist { long productId; String status, dateSent, dateReturned, shippingCenter; }
    static class Billing { long id; String date, chargeDescription, transactionDescription; double subtotal, total; }
    static class Line { long id; long offerId; long productId; String type; int quantity; int group; }
    static class Cart { long id; int version; Long accountId; List<Line> lines = new ArrayList<>(); }
    static class Order { long id; String date; double total; List<Long> productIds = new ArrayList<>(); long paymentAccountId; boolean physical; }
    /** A past store order in catalog.json: new copies of productIds, shipped by shippingOptionId, with an optional coupon. */
    static class Purchase { String date; long shippingOptionId = 1; List<Long> productIds = new ArrayList<>(); String coupon; }
    static class Pref { String title, typeUri; int displayCategory; boolean isEnabled; }
    /** A sale in catalog.json: its code is the sale type the app asks for; it runs from starts to ends. */
    static class Sale { long id; String code, name, starts, ends; List<Long> productIds = new ArrayList<>(); }

    static class Account {
        long id; String emailAddress, password, userName; int status; long rentalPlanId; Long pendingPlanId;
        List<Integer> preferredPlatforms = new ArrayList<>();
        String memberSince, nextBillingDate, shippingCenter; int monthsOfServiceCredit;
        Address address; List<Card> cards = new ArrayList<>();
        List<Long> queue = new ArrayList<>(); List<Long> out = new ArrayList<>(); List<Long> followed = new ArrayList<>();
        List<String> coupons = new ArrayList<>(); List<Identity> signInIdentities = new ArrayList<>();
        List<Purchase> purchases = new ArrayList<>();
        // runtime only
        transient List<Out> outItems = new ArrayList<>();
        transient List<Pay> payments = new ArrayList<>();
        transient List<Address> addresses = new ArrayList<>();
        transient Set<Integer> controllers = new LinkedHashSet<>();
        transient int queueVersion = 1;
        transient List<Order> orders = new ArrayList<>();
        transient List<RentalHist> rentalHistory = new ArrayList<>();
        transient List<Billing> billing = new ArrayList<>();
        transient Map<String, String> usedCoupons = new LinkedHashMap<>();
        transient List<Pref> prefs = new ArrayList<>();
        transient Set<Long> votes = new HashSet<>();
        transient Set<String> pushClients = new LinkedHashSet<>();
        transient boolean everRenter;
        transient String howDidYouHear;
        transient List<Map<String, Object>> notifications = new ArrayList<>(); // what the push API sent (Notification)
    }

    static class Catalog {
        List<Platform> platforms = new ArrayList<>(); List<Genre> genres = new ArrayList<>();
        List<Product> products = new ArrayList<>(); List<News> news = new ArrayList<>();
        List<Plan> rentalPlans = new ArrayList<>(); List<GcPlan> giftCertificatePlans = new ArrayList<>();
        List<GiftCert> giftCertificates = new ArrayList<>(); List<Coupon> coupons = new ArrayList<>();
        List<ShipOpt> shippingOptions = new ArrayList<>(); List<String> shippingCenters = new ArrayList<>();
        List<KV> howDidYouHear = new ArrayList<>(); List<Account> accounts = new ArrayList<>();
        List<Sale> sales = new ArrayList<>();
    }

    /** A hosted-payment session (card entry page or agreement page). */
    static class EntrySession {
        String id, kind, returnUrl, cancelUrl; Long accountId; Address billingAddress; boolean approved;
    }
    /** A card token made by the card entry page, spent by paymentAccount/add or createRenter. */
    static class CardToken { String uid; long abstractionId; int cardType; String last4; int month, year; String name; Long accountId; }

    // ---- state ----
    final Catalog cat;
    final Map<Integer, Platform> platforms = new LinkedHashMap<>();
    final Map<Long, Product> products = new LinkedHashMap<>();
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, Long> expiredTokens = new HashMap<>(); // access tokens that have run out -> account id
    final Map<String, String> sessionKeys = new HashMap<>(); // older program: AuthenticatedKey -> SessionKey
    final Map<Long, Cart> carts = new HashMap<>();
    final Map<String, GiftCert> certs = new LinkedHashMap<>();
    final Map<String, GiftCert> specs = new HashMap<>();
    final Map<String, EntrySession> entries = new HashMap<>();
    final Map<String, CardToken> cardTokens = new HashMap<>();
    final long startedAt = System.currentTimeMillis();
    private long nextId = 100000;

    long newId() { return ++nextId; }

    private State(Catalog c) {
        this.cat = c;
        for (Platform p : c.platforms) platforms.put(p.id, p);
        for (Product p : c.products) products.put(p.id, p);
        for (GiftCert g : c.giftCertificates) { g.id = newId(); g.placed = true; certs.put(g.code.toUpperCase(Locale.ROOT), g); }
        for (Account a : c.accounts) { accounts.put(a.id, a); initAccount(a); }
    }

    static State load(File f) throws Exception {
        try (Reader r = new FileReader(f, StandardCharsets.UTF_8)) {
            return new State(StandIn.GSON.fromJson(r, Catalog.class));
        }
    }

    void initAccount(Account a) {
        if (a.outItems == null) { a.outItems = new ArrayList<>(); a.payments = new ArrayList<>(); a.addresses = new ArrayList<>();
            a.controllers = new LinkedHashSet<>(); a.orders = new ArrayList<>(); a.rentalHistory = new ArrayList<>();
            a.billing = new ArrayList<>(); a.usedCoupons = new LinkedHashMap<>(); a.prefs = new ArrayList<>();
            a.votes = new HashSet<>(); a.pushClients = new LinkedHashSet<>(); a.queueVersion = 1; }
        if (a.preferredPlatforms == null) a.preferredPlatforms = new ArrayList<>();
        if (a.queue == null) a.queue = new ArrayList<>();
        if (a.followed == null) a.followed = new ArrayList<>();
        if (a.coupons == null) a.coupons = new ArrayList<>();
        if (a.signInIdentities == null) a.signInIdentities = new ArrayList<>();
        if (a.memberSince == null) a.memberSince = iso(Instant.now());
        a.everRenter = a.rentalPlanId != 0;
        if (a.address != null) { a.address.id = newId(); a.addresses.add(a.address); }
        if (a.out != null) {
            int daysAgo = 3;
            for (Long pid : a.out) {
                Out o = new Out(); o.productId = pid; o.dateSent = iso(Instant.now().minus(daysAgo, ChronoUnit.DAYS));
                a.outItems.add(o);
                RentalHist h = new RentalHist(); h.productId = pid; h.status = "At home"; h.dateSent = o.dateSent;
                h.shippingCenter = a.shippingCenter; a.rentalHistory.add(0, h);
                daysAgo += 4;
            }
            a.out = null;
        }
        if (a.cards != null) for (Card c : a.cards) {
            Pay p = new Pay(); p.id = newId(); p.paymentAccountType = 1; p.cardType = c.cardType; p.lastFourNumbers = c.lastFourNumbers;
            p.expirationMonth = c.expirationMonth; p.expirationYear = c.expirationYear; p.address = a.address;
            p.name = a.address == null ? null : a.address.firstName + " " + a.address.lastName;
            p.isDefault = a.payments.isEmpty(); a.payments.add(p);
        }
        if (a.rentalPlanId != 0 && a.status != 0) {
            Plan pl = plan(a.rentalPlanId);
            for (int i = 1; i <= 2; i++) {
                Billing b = new Billing(); b.id = newId(); b.date = iso(Instant.now().minus(30L * i, ChronoUnit.DAYS));
                b.chargeDescription = a.payments.isEmpty() ? "Gift certificate" : cardLabel(a.payments.get(0));
                b.transactionDescription = "Membership: " + (pl == null ? "plan" : pl.name);
                b.subtotal = pl == null ? 0 : pl.monthlyCost; b.total = b.subtotal; a.billing.add(b);
            }
        }
        // displayCategory: 1 shipments, 2 account, 3 offers
        if (a.purchases != null) for (Purchase pu : a.purchases) {
            Order o = new Order(); o.id = newId(); o.date = isoOf(pu.date); o.physical = true;
            o.paymentAccountId = a.payments.isEmpty() ? 0 : a.payments.get(0).id;
            Coupon k = coupon(pu.coupon);
            if (k != null) { a.usedCoupons.put(k.code, o.date); if (!a.coupons.contains(k.code)) a.coupons.add(k.code); }
            double sub = 0;
            for (long pid : pu.productIds) { Product p = product(pid); if (p != null && p.newPrice != null) { o.productIds.add(pid); sub += p.newPrice; } }
            Map<String, Object> pr = orderPrice(sub, k == null ? List.of() : List.of(k), shipOpt(pu.shippingOptionId), true);
            o.total = ((Number) ((Map<?, ?>) pr.get("total")).get("amount")).doubleValue();
            a.orders.add(o);
            Billing b = new Billing(); b.id = newId(); b.date = o.date; b.chargeDescription = a.payments.isEmpty() ? "Store order" : cardLabel(a.payments.get(0));
            b.transactionDescription = "Order " + o.id; b.subtotal = sub; b.total = o.total; a.billing.add(b);
        }
        a.purchases = null;
        a.orders.sort(Comparator.comparing((Order o) -> o.date).reversed());
        a.billing.sort(Comparator.comparing((Billing b) -> b.date).reversed());
        String[][] types = {{"titleShipped", "A title has shipped", "1"}, {"titleReceived", "We received your return", "1"},
                {"ccExpiration", "Card about to expire", "2"}, {"reacReminder", "Membership reminders", "2"},
                {"rewards", "Rewards", "3"}, {"sale", "Sales and offers", "3"}, {"priceDrop", "Price drops on followed titles", "3"}};
        for (String[] t : types) {
            Pref p = new Pref(); p.typeUri = "gf://notifications/" + t[0] + "/"; p.title = t[1]; p.displayCategory = Integer.parseInt(t[2]);
            p.isEnabled = true; a.prefs.add(p);
        }
        notifyFromState(a);
    }

    // ---- push notifications: those the push API sends, kept per account ----
    boolean running(Sale x) { return !parse(x.starts).isAfter(Instant.now()) && !parse(x.ends).isBefore(Instant.now()); }
    /** Sends (keeps) a notification of the type when the account takes that type (its preference is on). */
    void notify(Account a, String type, String title, String description, String objectUri, String received) {
        String uri = "gf://notifications/" + type + "/";
        if (a.prefs.stream().noneMatch(p -> p.isEnabled && p.typeUri.equals(uri))) return;
        a.notifications.add(m("uri", uri, "title", title, "description", description, "accountId", a.id,
                "objectUri", objectUri, "received", received, "status", 0));
    }
    /** The notifications the account's state has given: shipped rentals and orders, a card near its end, running sales. */
    void notifyFromState(Account a) {
        for (Out o : a.outItems) { Product p = product(o.productId);
            if (p != null) notify(a, "titleShipped", p.title + " has shipped", "It is on its way to you.", "gf://products/" + p.id, o.dateSent); }
        for (Order o : a.orders) if (!o.productIds.isEmpty())
            notify(a, "titleShipped", "Your order has shipped", "Order " + o.id + ": " + o.productIds.size() + " item(s).", "gf://products/" + o.productIds.get(0), o.date);
        for (Pay p : a.payments) { Instant month = LocalDate.of(p.expirationYear, p.expirationMonth, 1).atStartOfDay(ZoneOffset.UTC).toInstant();
            if (p.paymentAccountType == 1 && !month.isAfter(Instant.now()))
                notify(a, "ccExpiration", "Your card is about to expire", cardLabel(p) + " expires " + p.expirationMonth + "/" + p.expirationYear + ".", null, iso(month)); }
        for (Sale x : cat.sales) if (running(x)) notify(a, "sale", x.name, "On until " + pretty(x.ends) + ".", "gf://sales/" + x.code, isoOf(x.starts));
    }

    // ---- dates and money ----
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static String iso(Instant i) { return ISO.format(i.truncatedTo(ChronoUnit.SECONDS)); }
    /** Start of today (UTC) when the server started; "+45d" / "-10d" dates in catalog.json count from it. */
    static final Instant TODAY = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant();
    static Instant parse(String s) {
        if (s == null) return null;
        if (s.matches("[+-]\\d+d")) return TODAY.plus(Long.parseLong(s.substring(0, s.length() - 1)), ChronoUnit.DAYS);
        if (s.length() == 10) return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
        return Instant.parse(s);
    }
    static String isoOf(String s) { return s == null ? null : iso(parse(s)); }
    static String pretty(String s) {
        return s == null ? null : DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).withZone(ZoneOffset.UTC).format(parse(s));
    }
    static double round(double d) { return Math.round(d * 100.0) / 100.0; }
    static String money(double d) { return String.format(Locale.US, "$%.2f", d); }
    static Map<String, Object> price(Double d) {
        return d == null ? null : m("amount", round(d), "amountWithCurrency", money(d));
    }

    // ---- lookups ----
    Product product(long id) { return products.get(id); }
    Product needProduct(long id) {
        Product p = products.get(id);
        if (p == null) throw new ApiError(404, 404, "We could not find that title (" + id + ").");
        return p;
    }
    Platform platform(int id) { return platforms.get(id); }
    Plan plan(long id) { for (Plan p : cat.rentalPlans) if (p.id == id) return p; return null; }
    Plan planByCode(String code) {
        if (code == null) return null;
        String c = code.toUpperCase(Locale.ROOT);
        for (Plan p : cat.rentalPlans) if (c.equals(p.code) || c.equals("FT-" + p.code) || c.startsWith("PP-" + p.code + "-")) return p;
        return null;
    }
    GcPlan gcPlan(int typeId) { for (GcPlan g : cat.giftCertificatePlans) if (g.typeId == typeId) return g; return null; }
    Coupon coupon(String code) {
        if (code == null) return null;
        for (Coupon c : cat.coupons) if (c.code.equalsIgnoreCase(code) || Long.toString(c.id).equals(code)) return c;
        return null;
    }
    ShipOpt shipOpt(long id) { for (ShipOpt s : cat.shippingOptions) if (s.id == id) return s; return null; }
    Account byEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) if (a.emailAddress != null && a.emailAddress.equalsIgnoreCase(email.trim())) return a;
        return null;
    }
    Pay payment(Account a, long id) { for (Pay p : a.payments) if (p.id == id) return p; return null; }

    String issueToken(Account a) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, a.id);
        return t;
    }
    Map<String, Object> tokenJson(String t) { return m("tokenType", "Bearer", "accessToken", t); }

    // ---- product facts ----
    boolean released(Product p) { return !parse(p.releaseDate).isAfter(Instant.now()); }
    boolean newRelease(Product p) { return released(p) && parse(p.releaseDate).isAfter(Instant.now().minus(730, ChronoUnit.DAYS)); }
    long offerId(Product p, int kind) { return p.id * 10 + kind; } // 1 new/preorder, 2 used, 3 keep, 4 rent

    /** The offers of a product as the app's OfferAction objects. */
    List<Map<String, Object>> offers(Product p) {
        List<Map<String, Object>> l = new ArrayList<>();
        boolean rel = released(p);
        if (p.newPrice != null) l.add(offer(offerId(p, 1), rel ? "Purchase" : "PreOrder", p.newPrice, null, rel ? "In stock" : "Pre-order", false, p));
        if (p.usedPrice != null && rel) l.add(offer(offerId(p, 2), "UsedPurchase", p.usedPrice, p.newPrice, "In stock", p.discOnly, p));
        if (p.keepPrice != null && rel && p.rentable) l.add(offer(offerId(p, 3), "Keep", p.keepPrice, p.usedPrice, "At home", p.discOnly, p));
        if (p.rentable) l.add(offer(offerId(p, 4), "Rent", 0.0, null, rel ? "Available" : "Coming soon", false, p));
        return l;
    }
    Map<String, Object> offer(long id, String type, Double amt, Double was, String avail, boolean discOnly, Product p) {
        return m("id", id, "offerActionType", type, "purchasePrice", price(amt), "priceDroppedFrom", price(was),
                "availability", avail, "excludesPackaging", discOnly, "skuId", id * 7 + 3);
    }
    Double offerPrice(Product p, String type) {
        switch (type) {
            case "Purchase": case "PreOrder": return p.newPrice;
            case "UsedPurchase": return p.usedPrice;
            case "Keep": return p.keepPrice;
            default: return null;
        }
    }
    /** Finds the product and offer type of an offer id. */
    Object[] resolveOffer(long offerId) {
        Product p = products.get(offerId / 10);
        if (p == null) return null;
        for (Map<String, Object> o : offers(p)) if (((Number) o.get("id")).longValue() == offerId) return new Object[]{p, o.get("offerActionType")};
        return null;
    }

    // ---- media URLs ----
    String boxArt(long id, int w) { return StandIn.baseUrl() + "/media/boxart/" + id + "/" + w + ".png"; }
    List<Map<String, Object>> sources(String kind, long id, int n) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (int w : new int[]{320, 640, 1280}) l.add(m("width", w, "url", StandIn.baseUrl() + "/media/" + kind + "/" + id + "/" + n + "/" + w + ".png"));
        return l;
    }
    String videoUrl(long videoId, String def) { return StandIn.baseUrl() + "/media/video/" + videoId + "-" + def + ".mp4"; }

    // ---- JSON shapes ----
    Map<String, Object> platformJson(int id) {
        Platform p = platform(id);
        return p == null ? null : m("id", p.id, "shortName", p.shortName, "name", p.name, "selectable", true);
    }

    /** Product as the app's ProductBasic, or (full) as its Product: platform and ratings too. */
    Map<String, Object> productJson(Product p, Account a, boolean full) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", p.id); j.put("title", p.title); j.put("productType", p.productType); j.put("platformId", p.platformId);
        j.put("releaseDate", m("date", isoOf(p.releaseDate))); j.put("formattedReleaseDate", pretty(p.releaseDate));
        j.put("offerActions", offers(p));
        j.put("isForSale", p.newPrice != null || p.usedPrice != null); j.put("isForRent", p.rentable);
        j.put("isKeepable", p.rentable && p.keepPrice != null && released(p)); j.put("hasDiscOnlyOffers", p.discOnly);
        j.put("priceLabelUsed", p.usedPrice != null ? money(p.usedPrice) : p.newPrice != null ? money(p.newPrice) : null);
        j.put("priceLabelKeep", p.keepPrice == null ? null : money(p.keepPrice));
        if (full) {
            j.put("platform", platformJson(p.platformId));
            j.put("hasUserRatings", p.userRating > 0); j.put("userRating", p.userRating > 0 ? String.format(Locale.US, "%.1f", p.userRating) : "");
            j.put("hasCriticRatings", p.criticRating > 0); j.put("criticRating", p.criticRating > 0 ? Integer.toString(p.criticRating) : "");
        }
        return j;
    }
    Map<String, Object> productLite(Product p, Account a) {
        return m("id", p.id, "title", p.title, "releaseDate", m("date", isoOf(p.releaseDate)), "isRentable", p.rentable,
                "isFollowed", a != null && a.followed.contains(p.id), "platformId", p.platformId);
    }
    Map<String, Object> videoJson(Product p, Video v) {
        return m("id", v.id, "postedDate", isoOf(p.releaseDate), "relatedProductIds", List.of(p.id), "selectedProductIndex", 0,
                "title", v.title, "duration", v.duration, "loDefSourceUrl", videoUrl(v.id, "lo"), "hiDefSourceUrl", videoUrl(v.id, "hi"),
                "previewSources", sources("preview", v.id, 1));
    }

    // ---- accounts ----
    boolean isRenter(Account a) { return a.rentalPlanId != 0 && (a.status == 1 || a.status == 101); }
    boolean canReactivate(Account a) { return !isRenter(a) && a.everRenter && (a.status == 4 || a.status == 21 || a.status == 20); }
    boolean hasPayment(Account a) { return a.payments.stream().anyMatch(p -> !p.expired()); }

    /** Permissions follow the account's state (see kext/SessionKt.kt for the names the app tests). */
    List<String> permissions(Account a) {
        List<String> l = new ArrayList<>();
        if (isRenter(a)) { l.add("RentProducts"); l.add("ViewRentalHistory"); l.add("ManageShippingPreferences"); l.add("AddTestimonial"); }
        else if (canReactivate(a)) { l.add("ReactivateRentalMembership"); l.add("ViewRentalHistory"); }
        else l.add("RegisterForNewRentalMembership");
        if (hasPayment(a)) { l.add("BuyProducts"); l.add("ViewPurchaseHistory"); l.add("UpdateBillingInformation"); }
        else l.add("RegisterToBuyProducts");
        if (a.address != null) l.add("UpdateShippingAddress");
        if (a.userName == null || a.userName.isEmpty()) l.add("RegisterReviewerAccount"); else l.add("WriteReviews");
        if (isRenter(a) || hasPayment(a) || a.everRenter) l.add("ViewBillingHistory");
        return l;
    }
    static String statusName(int s) {
        switch (s) {
            case 0: return "Partial"; case 1: return "Active"; case 2: return "Suspended"; case 3: return "Fraud";
            case 4: return "Canceled"; case 5: return "Hold"; case 6: return "SystemFailure"; case 7: return "ManualHold";
            case 8: return "ManualClose"; case 9: return "SuspendedCC"; case 10: return "CCFraud"; case 20: return "ClosedLoss";
            case 21: return "ClosedNoService"; case 101: return "ChargeActive"; default: return "Unknown";
        }
    }
    Map<String, Object> accountJson(Account a) {
        List<Map<String, Object>> ids = new ArrayList<>();
        for (Identity i : a.signInIdentities) ids.add(m("provider", i.provider, "name", i.name));
        return m("id", a.id, "emailAddress", a.emailAddress, "userName", a.userName, "permissions", permissions(a),
                "preferredPlatforms", a.preferredPlatforms, "statusInfo", m("status", a.status, "statusName", statusName(a.status)),
                "signInIdentities", ids, "queueWalkthroughEnabled", a.queue.isEmpty(),
                "firstName", a.address == null ? null : a.address.firstName, "lastName", a.address == null ? null : a.address.lastName);
    }
    Map<String, Object> planJson(Plan p) {
        return m("id", p.id, "itemsAllowedOut", p.itemsAllowedOut, "name", p.name, "description", p.description,
                "monthlyCost", p.monthlyCost, "includesMovies", p.includesMovies, "isFamilyPlan", p.itemsAllowedOut >= 3);
    }
    Map<String, Object> addressJson(Address a) {
        if (a == null) return null;
        return m("firstName", a.firstName, "lastName", a.lastName, "street", a.street, "city", a.city, "state", a.state,
                "postalCode", a.postalCode, "country", a.country == null ? "USA" : a.country, "phoneNumber", a.phoneNumber, "id", a.id);
    }
    static String cardName(int t) { return "Card type " + t; } // 0..3 as the app numbers them
    String cardLabel(Pay p) { return p.paymentAccountType == 2 ? "Agreement account " + p.emailAddress : cardName(p.cardType) + " ending " + p.lastFourNumbers; }
    Map<String, Object> payJson(Pay p) {
        if (p == null) return null;
        return m("id", p.id, "accountType", p.paymentAccountType == 2 ? "Paypal" : "CreditCard", "cardType", p.cardType,
                "lastFourNumbers", p.lastFourNumbers, "expirationMonth", p.expirationMonth, "expirationYear", p.expirationYear,
                "name", p.paymentAccountType == 2 ? p.emailAddress : p.name, "address", addressJson(p.address));
    }

    // ---- address verification: the 571 rule ----
    /**
     * An address is "not recognised" (571) when its street contains the word "nowhere" (any case)
     * or its postal code is not 5 digits (optionally followed by -4 digits) or starts with "000".
     */
    static String unverifiable(Address a) {
        if (a == null) return "An address is required.";
        if (a.street != null && a.street.toLowerCase(Locale.ROOT).contains("nowhere")) return "We could not verify this street address.";
        String z = a.postalCode == null ? "" : a.postalCode.trim();
        if (!z.matches("\\d{5}(-?\\d{4})?") || z.startsWith("000")) return "We could not verify this postal code.";
        return null;
    }
    static String missingField(Address a) {
        if (a == null) return "address";
        if (blank(a.firstName)) return "first name";
        if (blank(a.lastName)) return "last name";
        if (blank(a.street)) return "street";
        if (blank(a.city)) return "city";
        if (blank(a.state)) return "state";
        if (blank(a.postalCode)) return "postal code";
        return null;
    }
    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    /** Checks an address; 400 for a missing field, 571 (with the suggestion in content) when it can't be verified. */
    Address checkAddress(JsonElement el, boolean asIs) {
        if (el == null || !el.isJsonObject()) throw new ApiError(400, 570, "Please enter an address.");
        Address a = StandIn.GSON.fromJson(el, Address.class);
        String miss = missingField(a);
        if (miss != null) throw new ApiError(400, 570, "Please enter the " + miss + ".");
        if (a.country == null) a.country = "USA";
        String why = unverifiable(a);
        if (why != null && !asIs) throw new ApiError(400, 571, why + " Check it, or use it as entered.");
        return a;
    }

    // ---- carts ----
    Cart cartFor(Account a, Long cartId, boolean create) {
        if (a != null) {
            for (Cart c : carts.values()) if (a.id == (c.accountId == null ? -1 : c.accountId)) {
                // an anonymous cart used before sign-in is merged into the account's cart
                if (cartId != null && cartId != c.id) merge(carts.get(cartId), c);
                return c;
            }
            Cart anon = cartId == null ? null : carts.get(cartId);
            if (anon != null && anon.accountId == null) { anon.accountId = a.id; return anon; }
        } else if (cartId != null && carts.containsKey(cartId) && carts.get(cartId).accountId == null) {
            return carts.get(cartId);
        }
        if (!create) return null;
        Cart c = new Cart(); c.id = newId(); c.version = 1; c.accountId = a == null ? null : a.id;
        carts.put(c.id, c);
        return c;
    }
    private void merge(Cart from, Cart into) {
        if (from == null || from.accountId != null) return;
        for (Line l : from.lines) if (into.lines.stream().noneMatch(x -> x.offerId == l.offerId)) into.lines.add(l);
        from.lines.clear(); into.version++;
    }
    static int quantityLimit(String type) { return "Purchase".equals(type) || "PreOrder".equals(type) ? 5 : 1; }

    Map<String, Object> cartJson(Cart c, Account a) {
        List<Map<String, Object>> groups = new ArrayList<>();
        for (int g = 0; g <= 1; g++) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Line l : c.lines) if (l.group == g) items.add(lineJson(l, a));
            groups.add(m("id", c.id * 10 + g, "itemGroupType", g, "lineItems", items));
        }
        return m("id", c.id, "version", c.version, "cartGroups", groups);
    }
    Map<String, Object> lineJson(Line l, Account a) {
        Product p = product(l.productId);
        double unit = offerPrice(p, l.type) == null ? 0 : offerPrice(p, l.type);
        double pct = "UsedPurchase".equals(l.type) && p.newPrice != null ? Math.round(100 - unit * 100 / p.newPrice) : 0;
        return m("id", l.id, "product", productJson(p, a, false), "quantity", l.quantity, "quantityLimit", quantityLimit(l.type),
                "totalPrice", price(unit * l.quantity), "percentDiscounted", pct, "excludesPackaging", p.discOnly && !"Purchase".equals(l.type) && !"PreOrder".equals(l.type));
    }
    /** Prices of the purchase group, with coupons (codes) and a shipping option applied. */
    Map<String, Object> orderPrice(Cart c, List<Coupon> coupons, ShipOpt ship) {
        double sub = 0; boolean physical = false;
        for (Line l : c.lines) if (l.group == 0) {
            Double u = offerPrice(product(l.productId), l.type);
            sub += (u == null ? 0 : u) * l.quantity;
            physical |= !"Keep".equals(l.type);
        }
        return orderPrice(sub, coupons, ship, physical);
    }
    Map<String, Object> orderPrice(double sub, List<Coupon> coupons, ShipOpt ship, boolean physical) {
        double shipping = physical && sub > 0 ? (ship == null ? cat.shippingOptions.get(0).price : ship.price) : 0;
        double pc = 0, sc = 0;
        for (Coupon k : coupons) {
            if ("shipping".equals(k.kind)) sc = Math.min(shipping, sc + k.amount);
            else if (sub >= k.minimum) pc = Math.min(sub, pc + k.amount);
        }
        double tax = round((sub - pc) * 0.08);
        double total = round(sub - pc + shipping - sc + tax);
        return m("subtotal", price(sub), "tax", price(tax), "shipping", price(shipping), "total", price(total),
                "productCouponAmount", price(pc), "shippingCouponAmount", price(sc));
    }

    // ---- queue ----
    Map<String, Object> queueJson(Account a) {
        List<Map<String, Object>> q = new ArrayList<>();
        for (Long id : a.queue) { Product p = product(id); if (p != null) q.add(productJson(p, a, true)); }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Out o : a.outItems) {
            Product p = product(o.productId);
            if (p != null) out.add(m("dateSent", o.dateSent, "isBonusGame", o.isBonusGame, "product", productJson(p, a, true), "sentDueToFastReturn", false));
        }
        return m("itemsQueued", q, "itemsOut", out, "version", a.queueVersion);
    }

    // ---- coupons ----
    Map<String, Object> couponJson(Coupon c, String redeemedOn, Double applied) {
        return m("id", c.id, "code", c.code, "description", c.description, "amount", money(c.amount),
                "amountApplied", price(applied == null ? c.amount : applied), "issueDate", iso(parse("2026-01-01")),
                "expires", pretty(c.expires), "redeemed", redeemedOn);
    }
    boolean expired(Coupon c) { return parse(c.expires).isBefore(Instant.now()); }

    // ---- gift certificates ----
    Map<String, Object> specJson(GiftCert g) {
        GcPlan p = gcPlan(g.typeId);
        return m("id", g.id, "planType", g.typeId, "recipientName", g.recipientName, "isEmail", g.isEmail, "recipientEmail", g.recipientEmail,
                "senderName", g.senderName, "message", g.message, "code", g.placed ? g.code : null, "numberOfMonths", p == null ? 0 : p.months,
                "itemsAllowedOut", p == null ? 0 : p.itemsAllowedOut, "price", price(p == null ? 0.0 : p.price));
    }
    /** A certificate as the app's CertificatePlanOption {code, itemsAllowedOut, description, numberOfMonths}. */
    Map<String, Object> certPlanOption(GiftCert g) {
        GcPlan p = gcPlan(g.typeId);
        int n = p == null ? 0 : p.itemsAllowedOut, months = p == null ? 0 : p.months;
        return m("code", g.code, "itemsAllowedOut", n,
                "description", n + " at a time for " + months + (months == 1 ? " month" : " months"), "numberOfMonths", months);
    }
    String newCertCode(GcPlan p) {
        String code;
        do { code = String.format(Locale.ROOT, "GIFT-%04d-%dMO", (int) (Math.random() * 10000), p.months); }
        while (certs.containsKey(code));
        return code;
    }

    // ---- news ----
    Map<String, Object> articleJson(News n) {
        return m("id", n.id, "title", n.title, "by", n.by, "summary", n.summary, "body", n.body,
                "referenceLocation", StandIn.baseUrl() + "/pages/share/news/" + n.id, "postedDate", isoOf(n.date),
                "sources", sources("news", n.id, 1), "relatedProductIds", n.productIds);
    }

    static JsonObject obj(JsonElement e) { return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }
}
