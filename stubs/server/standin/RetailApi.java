// Stand-in for the app's web services (NOT the real server): the retail API under /api/...
// Paths match without regard to case; GET takes query args, POST takes a JSON body (sometimes a
// bare array). Errors are HTTP 4xx with {code, message, content}.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.State.Account;
import standin.State.Address;
import standin.State.Cart;
import standin.State.CardToken;
import standin.State.Coupon;
import standin.State.EntrySession;
import standin.State.GcPlan;
import standin.State.GiftCert;
import standin.State.Identity;
import standin.State.Line;
import standin.State.Order;
import standin.State.News;
import standin.State.Pay;
import standin.State.Plan;
import standin.State.Product;
import standin.State.RentalHist;
import standin.State.ShipOpt;
import standin.State.ReviewSeed;
import standin.StandIn.ApiError;
import standin.StandIn.Req;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static standin.StandIn.J.m;
import static standin.State.iso;
import static standin.State.price;

final class RetailApi {
    private RetailApi() {}

    static final Map<String, Object> EMPTY = new LinkedHashMap<>();

    static void handle(State s, Req r) {
        String p = r.lpath.substring(1); // "api/..."
        Object out = route(s, r, p);
        r.json(200, out == null ? EMPTY : out);
    }

    private static Object route(State s, Req r, String p) {
        switch (p) {
            // ---- start-up, catalog ----
            case "api/initialize/get": return initialize(s, r);
            case "api/productquery/findpage": return findPage(s, r);
            case "api/product/get": return productGet(s, r);
            // ---- accounts ----
            case "api/account/authenticate": return authenticate(s, r);
            case "api/account/authenticateidentity": return authenticateIdentity(s, r);
            case "api/account/addsigninidentity": return addIdentity(s, r);
            case "api/account/removesigninidentity": return removeIdentity(s, r);
            case "api/accountregistration/createaccount": return createAccount(s, r);
            case "api/accountregistration/gethowdidyouhearanswers": return s.cat.howDidYouHear;
            case "api/accountregistration/savehowdidyouhearsurveyresponse": { need(s, r).howDidYouHear = str(b(r), "response"); return EMPTY; }
            case "api/accountregistration/addprimaryshippingaddress": return addPrimaryAddress(s, r);
            case "api/account/getuniqueaddresses": { Account a = need(s, r); // the current address first: the app shows the first
                return a.addresses.stream().sorted(java.util.Comparator.comparing(x -> x != a.address)).map(s::addressJson).collect(Collectors.toList()); }
            case "api/account/updateshippingaddress": return updateShippingAddress(s, r);
            case "api/account/adduserinformation": return addUserInformation(s, r);
            case "api/account/updatepreferredplatforms": return updatePlatforms(s, r);
            case "api/account/modifyemailandpassword": return modifyEmailPassword(s, r);
            case "api/account/getsummarydetails": return summary(s, r);
            case "api/account/changerentalplan": return changePlan(s, r);
            case "api/account/canceldowngrade": { Account a = need(s, r); a.pendingPlanId = null; return EMPTY; }
            case "api/accountregistration/getrentalmembershipoptions": return membershipOptions(s, r, false);
            case "api/accountreactivation/getrentalmembershipoptions": return membershipOptions(s, r, true);
            case "api/accountregistration/createrenter": { Map<String, Object> res = createRenter(s, r, false); res.remove("rentalPlan"); return res; }
            case "api/accountreactivation/reactivaterenter": { Map<String, Object> res = createRenter(s, r, true); res.remove("primaryBillingCard"); return res; }
            // ---- histories ----
            case "api/accountactivity/getbillinghistory": return billingHistory(s, r);
            case "api/accountactivity/getstreamingsubscriptionbillinghistory": { need(s, r); return m("items", List.of()); }
            case "api/accountactivity/getpurchasedgiftcertificatehistory": return giftCertHistory(s, r);
            case "api/accountactivity/getstorepurchasedhistory": return storeHistory(s, r);
            case "api/accountactivity/getavailablecoupons": return coupons(s, r, "available");
            case "api/accountactivity/getredeemedcoupons": return coupons(s, r, "redeemed");
            case "api/accountactivity/getexpiredcoupons": return coupons(s, r, "expired");
            case "api/accountactivity/getshippedrentalhistory": return rentalHistory(s, r);
            // ---- cart and checkout ----
            case "api/cart/get": return cartGet(s, r);
            case "api/cart/add": return cartAdd(s, r);
            case "api/cart/update": return cartUpdate(s, r);
            case "api/checkout/getshippingoptions": return s.cat.shippingOptions.stream().map(o -> m("id", o.id, "name", o.name,
                    "description", o.description, "netPrice", price(o.price))).collect(Collectors.toList());
            case "api/checkout/createaddressfororder": return createAddressForOrder(s, r);
            case "api/checkout/getpaymentoptions": return checkoutPaymentOptions(s, r);
            case "api/checkout/placeorder": return placeOrder(s, r);
            // ---- payment accounts ----
            case "api/paymentaccount/getpaymentoptions": return paymentOptions(s, r);
            case "api/paymentaccount/getentrylocation": return entryLocation(s, r);
            case "api/paymentaccount/add": return addPayment(s, r);
            // ---- follows, queue ----
            case "api/followedproduct/add": return follow(s, r, true);
            case "api/followedproduct/remove": return follow(s, r, false);
            case "api/followedproduct/get": return m("productIds", need(s, r).followed);
            case "api/rentalqueue/get": return s.queueJson(need(s, r));
            case "api/rentalqueue/add": return queueAdd(s, r);
            case "api/rentalqueue/modify": return queueModify(s, r);
            // ---- reviews, news ----
            case "api/userreview/ratetitle": return rateTitle(s, r);
            case "api/userreview/voteuserreviewhelpful": return vote(s, r);
            case "api/news/getarticlewithproducts": return article(s, r);
            case "api/news/getcontentfeedpage": return contentFeed(s, r);
            // ---- gift certificates ----
            case "api/giftcertificate/getoptions": return giftOptions(s);
            case "api/giftcertificate/savegiftcertificatespecification": return saveSpec(s, r);
            case "api/giftcertificate/getgiftcertificatespecification": return getSpec(s, r);
            case "api/giftcertificate/placegiftcertificateorder": return placeGiftOrder(s, r);
            case "api/giftcertificate/getcertificate": return getCertificate(s, r);
            case "api/giftcertificate/redeem": return redeem(s, r);
            // ---- merchandising ----
            case "api/merchandising/getdisplays": return displays(s, r);
            // ---- support ----
            case "api/support/getsupportiframesourceurl": return m("supportUrl", StandIn.baseUrl() + "/pages/support?urlType=" + nz(r.q("urlType"), "Home"));
            default: throw new ApiError(404, 404, "Unknown endpoint: " + r.path);
        }
    }

    // =========================================================================================
    // helpers

    static String tokenOf(Req r) {
        String h = r.header("Authorization");
        if (h == null || h.isBlank()) return null;
        String t = h.trim();
        int sp = t.indexOf(' ');
        return sp < 0 ? t : t.substring(sp + 1).trim();
    }

    /** The signed-in account, or null when anonymous. A token the server doesn't know is 401. */
    static Account auth(State s, Req r) {
        String t = tokenOf(r);
        if (t == null) return null;
        Long id = s.tokens.get(t);
        if (id == null) throw new ApiError(401, 401, "Your session has expired. Please sign in again.");
        return s.accounts.get(id);
    }

    static Account need(State s, Req r) {
        Account a = auth(s, r);
        if (a == null) throw new ApiError(401, 401, "Please sign in first.");
        return a;
    }

    static JsonObject b(Req r) { return State.obj(r.body()); }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
    static Long lng(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) { JsonObject x = e.getAsJsonObject(); return x.has("id") ? lng(x, "id") : lng(x, "paymentAccountId"); }
        try { return e.getAsNumber().longValue(); } catch (Exception ex) {
            try { return (long) Double.parseDouble(e.getAsString()); } catch (Exception ex2) { return null; }
        }
    }
    static int num(JsonObject o, String k, int def) { Long l = lng(o, k); return l == null ? def : l.intValue(); }
    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }
    static long lq(Req r, String k) {
        String v = r.q(k);
        if (v == null) throw new ApiError(400, 400, "Missing parameter " + k + ".");
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { throw new ApiError(400, 400, "Bad parameter " + k + "."); }
    }
    static String nz(String a, String def) { return a == null || a.isEmpty() ? def : a; }

    /** Paging: the PageInfo body {page, pageSize} (POST) or pageIndex/pageSize query args (GET), 1-based. */
    static int[] page(Req r) {
        JsonObject o = b(r);
        int page = num(o, "page", 1), size = num(o, "pageSize", 25);
        if (r.q("pageIndex") != null) page = Integer.parseInt(r.q("pageIndex"));
        if (r.q("pageSize") != null) size = Integer.parseInt(r.q("pageSize"));
        return new int[]{Math.max(1, page), Math.max(1, size)};
    }
    static <T> Map<String, Object> paged(List<T> all, int[] pg, java.util.function.Function<T, Object> f) {
        int from = Math.min(all.size(), (pg[0] - 1) * pg[1]);
        int to = Math.min(all.size(), from + pg[1]);
        List<Object> items = new ArrayList<>();
        for (T t : all.subList(from, to)) items.add(f.apply(t));
        return m("items", items, "isLastPage", to >= all.size());
    }

    // =========================================================================================
    // start-up and catalog

    static Object initialize(State s, Req r) {
        // A token that has run out still names its account here: the re-auth screen lists its sign-in identities.
        Long stale = s.expiredTokens.get(tokenOf(r));
        Account a = stale != null ? s.accounts.get(stale) : auth(s, r);
        Map<String, Object> user = null;
        if (a != null) {
            Cart c = s.cartFor(a, null, false);
            int n = c == null ? 0 : c.lines.stream().filter(l -> l.group == 0).mapToInt(l -> l.quantity).sum();
            user = m("account", s.accountJson(a), "itemsInCartCount", n);
        }
        return m("countryCode", "USA", "experiments", new LinkedHashMap<>(), "userResponse", user);
    }

    static Object findPage(State s, Req r) {
        Account a = auth(s, r);
        String kw = r.q("search.keywords");
        boolean titleOnly = "true".equalsIgnoreCase(r.q("search.titleonly"));
        String type = r.q("productType");
        List<Integer> plats = r.qAll("platforms").stream().filter(x -> !x.isBlank()).map(x -> Integer.parseInt(x.trim())).collect(Collectors.toList());
        String genre = r.q("genreName");
        String status = r.q("releaseStatus");
        String rentable = r.q("rentable");
        String discOnly = r.q("discOnly");
        String maxPrice = r.q("maxPrice");
        Predicate<Product> f = p -> true;
        if (kw != null && !kw.isBlank()) {
            String[] words = kw.toLowerCase(Locale.ROOT).trim().split("\\s+");
            f = f.and(p -> {
                String hay = (p.title + (titleOnly ? "" : " " + p.description + " " + p.publisher + " " + String.join(" ", p.genres))).toLowerCase(Locale.ROOT);
                for (String w : words) if (!hay.contains(w)) return false;
                return true;
            });
        }
        if (type != null && !type.isBlank()) f = f.and(p -> p.productType.equalsIgnoreCase(type));
        if (!plats.isEmpty()) f = f.and(p -> plats.contains(p.platformId));
        if (genre != null && !genre.isBlank()) f = f.and(p -> p.genres.stream().anyMatch(g -> g.equalsIgnoreCase(genre)));
        if ("newreleases".equalsIgnoreCase(status)) f = f.and(s::newRelease);
        if ("comingsoon".equalsIgnoreCase(status)) f = f.and(p -> !s.released(p));
        if ("released".equalsIgnoreCase(status)) f = f.and(s::released);
        if ("true".equalsIgnoreCase(rentable)) f = f.and(p -> p.rentable);
        if ("true".equalsIgnoreCase(discOnly)) f = f.and(p -> p.discOnly);
        if (maxPrice != null) { double mp = Double.parseDouble(maxPrice); f = f.and(p -> p.usedPrice != null ? p.usedPrice <= mp : p.newPrice != null && p.newPrice <= mp); }
        List<Product> list = s.products.values().stream().filter(f).collect(Collectors.toList());
        String field = nz(r.q("sort.field"), "MostPopular").toLowerCase(Locale.ROOT);
        Comparator<Product> c;
        switch (field) {
            case "releasedate": c = Comparator.comparing((Product p) -> State.parse(p.releaseDate)); break;
            case "userrating": c = Comparator.comparingDouble((Product p) -> p.userRating); break;
            case "criticrating": c = Comparator.comparingInt((Product p) -> p.criticRating); break;
            case "title": c = Comparator.comparing((Product p) -> p.title.toLowerCase(Locale.ROOT)); break;
            case "price": c = Comparator.comparingDouble((Product p) -> p.newPrice == null ? 0 : p.newPrice); break;
            default: c = Comparator.comparingInt((Product p) -> p.popularity);
        }
        String dir = r.q("sort.direction");
        boolean desc = dir == null ? !"title".equals(field) : dir.equalsIgnoreCase("desc");
        list.sort(desc ? c.reversed().thenComparing(p -> p.id) : c.thenComparing(p -> p.id));
        return m("products", m("items", paged(list, page(r), p -> s.productJson(p, a, true)).get("items")));
    }

    // =========================================================================================
    // accounts and sign-in

    static Map<String, Object> session(State s, Account a) {
        return m("token", s.tokenJson(s.issueToken(a)), "account", s.accountJson(a), "bulletins", List.of());
    }

    static Object authenticate(State s, Req r) {
        JsonObject o = b(r);
        String email = str(o, "emailAddress");
        String pw = str(o, "password");
        if (State.blank(email) || State.blank(pw)) throw new ApiError(400, 100, "Please enter your e-mail address and password.");
        Account a = s.byEmail(email);
        if (a == null || !pw.equals(a.password)) throw new ApiError(400, 101, "The e-mail address or password you entered is incorrect.");
        return session(s, a);
    }

    static Identity identityFrom(JsonObject o) {
        JsonObject it = State.obj(o.get("identityToken"));
        String provider = nz(str(it, "provider"), "Google");
        String tok = str(it, "token");
        if (State.blank(tok)) throw new ApiError(400, 110, "The sign-in service gave no identity token.");
        Identity i = new Identity();
        i.provider = provider;
        i.subject = tok.trim();
        // The stand-in's sign-in helpers give a token holding the e-mail address; any other token
        // stands for a person with no e-mail address known to us.
        i.name = tok.contains("@") ? tok.trim() : "User " + Integer.toHexString(tok.hashCode());
        return i;
    }

    static Account byIdentity(State s, Identity i) {
        for (Account a : s.accounts.values())
            for (Identity x : a.signInIdentities) if (x.provider.equalsIgnoreCase(i.provider) && x.subject.equals(i.subject)) return a;
        return null;
    }

    static Object authenticateIdentity(State s, Req r) {
        JsonObject o = b(r);
        Identity i = identityFrom(o);
        Account a = byIdentity(s, i);
        if (a != null) return session(s, a);
        Account same = i.subject.contains("@") ? s.byEmail(i.subject) : null;
        if (same != null) throw new ApiError(400, 111, "An account with this e-mail address already exists. Sign in to link it.",
                m("emailAddress", same.emailAddress, "provider", i.provider));
        if (!bool(o, "createAccount")) throw new ApiError(400, 112, "No account is linked to this " + i.provider + " sign-in.");
        a = newAccount(s, i.subject.contains("@") ? i.subject : i.subject.replaceAll("[^A-Za-z0-9]", "") + "@identity.example", null);
        a.signInIdentities.add(i);
        return session(s, a);
    }

    static Object addIdentity(State s, Req r) {
        Account a = need(s, r);
        Identity i = identityFrom(b(r));
        Account other = byIdentity(s, i);
        if (other != null && other != a) throw new ApiError(400, 113, "That " + i.provider + " sign-in is linked to another account.");
        a.signInIdentities.removeIf(x -> x.provider.equalsIgnoreCase(i.provider));
        a.signInIdentities.add(i);
        return m("account", s.accountJson(a));
    }

    static Object removeIdentity(State s, Req r) {
        Account a = need(s, r);
        String provider = nz(str(b(r), "provider"), "Google");
        a.signInIdentities.removeIf(x -> x.provider.equalsIgnoreCase(provider));
        return m("account", s.accountJson(a));
    }

    static Account newAccount(State s, String email, String password) {
        Account a = new Account();
        a.id = s.newId();
        a.emailAddress = email;
        a.password = password;
        a.status = 0;
        s.initAccount(a);
        s.accounts.put(a.id, a);
        return a;
    }

    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    static Object createAccount(State s, Req r) {
        JsonObject o = b(r);
        String email = str(o, "emailAddress"), pw = str(o, "password");
        if (email == null || !email.trim().matches(EMAIL)) throw new ApiError(400, 102, "Please enter a valid e-mail address.");
        if (pw == null || pw.length() < 6) throw new ApiError(400, 103, "Passwords must be at least 6 characters long.");
        if (s.byEmail(email) != null) throw new ApiError(400, 104, "An account with this e-mail address already exists.");
        Account a = newAccount(s, email.trim(), pw);
        a.howDidYouHear = str(o, "howDidYouHearAboutAnswer");
        return session(s, a);
    }

    static Address storeAddress(State s, Account a, Address addr, boolean primary) {
        for (Address x : a.addresses)
            if (eq(x.street, addr.street) && eq(x.postalCode, addr.postalCode) && eq(x.lastName, addr.lastName) && eq(x.firstName, addr.firstName)) {
                x.city = addr.city; x.state = addr.state; x.phoneNumber = addr.phoneNumber;
                if (primary) a.address = x;
                return x;
            }
        addr.id = s.newId();
        a.addresses.add(addr);
        if (primary || a.address == null) a.address = addr;
        return addr;
    }
    static boolean eq(String x, String y) { return x == null ? y == null : x.equalsIgnoreCase(y == null ? "" : y); }

    static Object addPrimaryAddress(State s, Req r) {
        Account a = need(s, r);
        JsonObject o = b(r);
        Address addr = storeAddress(s, a, s.checkAddress(o.get("address"), bool(o, "useAddressAsIs")), true);
        Pay card = a.payments.stream().filter(Pay::isDefaultish).findFirst().orElse(null);
        return m("account", s.accountJson(a), "primaryBillingCard", s.payJson(card), "shippingAddress", s.addressJson(addr));
    }

    static Object updateShippingAddress(State s, Req r) {
        Account a = need(s, r);
        JsonObject o = b(r);
        return s.addressJson(storeAddress(s, a, s.checkAddress(o.get("address"), bool(o, "useAddressAsIs")), true));
    }

    static Object createAddressForOrder(State s, Req r) {
        Account a = need(s, r);
        JsonObject o = b(r);
        return s.addressJson(storeAddress(s, a, s.checkAddress(o.get("address"), bool(o, "useAddressAsIs")), false));
    }

    static Object addUserInformation(State s, Req r) {
        Account a = need(s, r);
        String name = str(b(r), "userName");
        if (name == null || !name.matches("[A-Za-z0-9_.-]{3,20}")) throw new ApiError(400, 120, "User names are 3 to 20 letters, digits, '_', '.' or '-'.");
        for (Account x : s.accounts.values()) if (x != a && name.equalsIgnoreCase(x.userName)) throw new ApiError(400, 121, "That user name is taken.");
        a.userName = name;
        return EMPTY;
    }

    static Object updatePlatforms(State s, Req r) {
        Account a = need(s, r);
        JsonElement e = b(r).get("selectedPlatforms");
        List<Integer> l = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) {
            int id = x.getAsInt();
            if (s.platform(id) == null) throw new ApiError(400, 130, "Unknown platform " + id + ".");
            if (!l.contains(id)) l.add(id);
        }
        a.preferredPlatforms = l;
        return EMPTY;
    }

    static Object modifyEmailPassword(State s, Req r) {
        Account a = need(s, r);
        JsonObject o = b(r);
        String email = str(o, "email"), pw = str(o, "password");
        if (email != null && !email.isBlank()) {
            if (!email.trim().matches(EMAIL)) throw new ApiError(400, 102, "Please enter a valid e-mail address.");
            Account other = s.byEmail(email);
            if (other != null && other != a) throw new ApiError(400, 104, "An account with this e-mail address already exists.");
            a.emailAddress = email.trim();
        }
        if (pw != null && !pw.isEmpty()) {
            if (pw.length() < 6) throw new ApiError(400, 103, "Passwords must be at least 6 characters long.");
            a.password = pw;
        }
        return EMPTY;
    }

    static Object summary(State s, Req r) {
        Account a = need(s, r);
        Plan cur = s.isRenter(a) ? s.plan(a.rentalPlanId) : null;
        List<Object> up = new ArrayList<>(), down = new ArrayList<>();
        if (cur != null) for (Plan p : s.cat.rentalPlans) {
            if (p.itemsAllowedOut > cur.itemsAllowedOut) up.add(s.planJson(p));
            if (p.itemsAllowedOut < cur.itemsAllowedOut) down.add(s.planJson(p));
        }
        Plan pending = a.pendingPlanId == null ? null : s.plan(a.pendingPlanId);
        return m("currentPlan", cur == null ? null : s.planJson(cur), "pendingRentalPlan", pending == null ? null : s.planJson(pending),
                "nextBillingDate", cur == null ? null : State.isoOf(nextBilling(a)), "startDate", State.isoOf(a.memberSince),
                "primaryShippingCenter", a.shippingCenter, "upgradePlans", up, "downgradePlans", down,
                "canReactivate", s.canReactivate(a), "promoteRegistration", cur == null && !s.canReactivate(a));
    }

    static String nextBilling(Account a) {
        if (a.nextBillingDate == null) a.nextBillingDate = iso(Instant.now().plus(30, ChronoUnit.DAYS));
        return a.nextBillingDate;
    }

    static Object changePlan(State s, Req r) {
        Account a = need(s, r);
        if (!s.isRenter(a)) throw new ApiError(403, 140, "Start a membership first.");
        Long id = lng(b(r), "rentalPlanId");
        Plan to = id == null ? null : s.plan(id), cur = s.plan(a.rentalPlanId);
        if (to == null) throw new ApiError(400, 141, "Unknown membership plan.");
        if (to.itemsAllowedOut >= cur.itemsAllowedOut) { a.rentalPlanId = to.id; a.pendingPlanId = null; }
        else {
            if (a.outItems.size() > to.itemsAllowedOut && !bool(b(r), "continueOnNonPermittedItems"))
                throw new ApiError(400, 142, "You have more titles at home than the new plan allows.");
            a.pendingPlanId = to.id; // takes effect at the next billing date
        }
        return EMPTY;
    }

    /** The membership options: a free-trial and a 3-month prepaid option per plan. */
    static Object membershipOptions(State s, Req r, boolean reactivation) {
        Account a = auth(s, r);
        List<Object> trials = new ArrayList<>(), prepaid = new ArrayList<>();
        for (Plan p : s.cat.rentalPlans) {
            if (!reactivation && (a == null || !a.everRenter)) trials.add(m("code", "FT-" + p.code, "itemsAllowedOut", p.itemsAllowedOut,
                    "description", p.description, "numberOfTrialDays", p.freeTrialDays, "monthlyBillingPrice", price(p.monthlyCost)));
            double total = State.round(p.monthlyCost * 3 * 0.95);
            prepaid.add(m("id", p.id * 10 + 3, "code", "PP-" + p.code + "-3", "itemsAllowedOut", p.itemsAllowedOut, "numberOfMonths", 3,
                    "normalMonthlyBillingPrice", price(p.monthlyCost), "totalPurchasePrice", price(total), "description", p.name + ", 3 months prepaid",
                    "percentageSavings", 5, "includesMovies", p.includesMovies, "isFamilyPlan", p.itemsAllowedOut >= 3, "isDefault", p.id == 1,
                    "additionalDiscount", m("name", "Save 5%", "numberOfMonths", 0)));
        }
        Map<String, Object> res = m("title", reactivation ? "Welcome back" : "Choose a membership",
                "subtitle", "Games and movies by mail", "description", "Rent as many as you like, keep the ones you love.",
                "prepaidOptions", prepaid, "freeTrialOptions", trials, "requestSucceeded", true);
        if (!reactivation) {
            res.putAll(m("membershipDescription", List.of("No late fees", "Free shipping both ways", "Cancel any time"),
                    "bulletinMessage", null, "promoCode", null));
            return res;
        }
        if (a == null) throw new ApiError(401, 401, "Please sign in first.");
        if (!s.canReactivate(a)) throw new ApiError(403, 143, "This account has no membership to reactivate.", null);
        Plan old = s.plan(a.rentalPlanId);
        Map<String, Object> existing = null;
        if (old != null) { existing = s.planJson(old); existing.put("code", old.code); }
        res.putAll(m("existingServiceTimePlan", existing, "monthsOfExistingServiceTime", a.monthsOfServiceCredit,
                "monthsOfExistingServiceTimeExpiration", a.monthsOfServiceCredit > 0 ? iso(Instant.now().plus(365, ChronoUnit.DAYS)) : null,
                "existingServiceTimeIsSelected", a.monthsOfServiceCredit > 0, "autoSelectExistingServiceTime", a.monthsOfServiceCredit > 0,
                "hasOnlyOneOption", prepaid.size() + trials.size() == 1, "notPermitted", false, "succeeded", true));
        return res;
    }

    /** createRenter / ReactivateRenter: needs an address, a plan code, and a card token or a gift code / service credit. */
    static Map<String, Object> createRenter(State s, Req r, boolean reactivation) {
        Account a = need(s, r);
        JsonObject o = b(r);
        if (reactivation && !s.canReactivate(a)) throw new ApiError(403, 143, "This account has no membership to reactivate.");
        if (!reactivation && s.isRenter(a)) throw new ApiError(400, 144, "You already have a membership.");
        if (a.address == null) throw new ApiError(400, 145, "Please add a shipping address first.");
        String code = str(o, "signupOptionId");
        Plan plan = s.planByCode(code);
        boolean existing = bool(o, "hasExistingServiceTime") && a.monthsOfServiceCredit > 0;
        if (plan == null && existing) plan = s.plan(a.rentalPlanId);
        String gift = str(o, reactivation ? "storedValue" : "storedValueCode");
        GiftCert cert = null;
        if (gift != null) {
            cert = s.certs.get(gift.trim().toUpperCase(Locale.ROOT));
            if (cert == null) throw new ApiError(400, 579, "We don't recognise that gift certificate code.");
            if (cert.redeemedBy != null) throw new ApiError(400, 580, "That gift certificate has already been redeemed.");
            // The sign-up sends the certificate's code as the plan: the plan is the one it pays for.
            int out = s.gcPlan(cert.typeId).itemsAllowedOut;
            if (plan == null) plan = s.cat.rentalPlans.stream().filter(p -> p.itemsAllowedOut == out).findFirst().orElse(null);
        }
        if (plan == null) throw new ApiError(400, 146, "Please choose a membership plan.");
        if (!reactivation && a.everRenter && code != null && code.toUpperCase(Locale.ROOT).startsWith("FT-"))
            throw new ApiError(400, 147, "Free trials are for new members only.");
        Pay card = cardFromToken(s, a, State.obj(o.get("creditCardToken")), true);
        if (card == null) card = a.payments.stream().filter(p -> p.paymentAccountType == 1 && !p.expired()).findFirst().orElse(null);
        if (card == null && cert == null && !existing) throw new ApiError(400, 148, "Please enter a credit card.");
        if (cert != null) { cert.redeemedBy = a.id; a.monthsOfServiceCredit += s.gcPlan(cert.typeId).months; }
        a.rentalPlanId = plan.id;
        a.pendingPlanId = null;
        a.status = 1;
        a.everRenter = true;
        if (a.shippingCenter == null) a.shippingCenter = s.cat.shippingCenters.get((int) (a.id % s.cat.shippingCenters.size()));
        int trial = code != null && code.toUpperCase(Locale.ROOT).startsWith("FT-") ? plan.freeTrialDays : 0;
        a.nextBillingDate = iso(cert != null ? Instant.now().atZone(ZoneOffset.UTC).plusMonths(s.gcPlan(cert.typeId).months).toInstant()
                : Instant.now().plus(trial > 0 ? trial : 30, ChronoUnit.DAYS));
        if (trial == 0 && card != null && a.monthsOfServiceCredit == 0) {
            State.Billing bl = new State.Billing(); bl.id = s.newId(); bl.date = iso(Instant.now()); bl.chargeDescription = s.cardLabel(card);
            bl.transactionDescription = "Membership: " + plan.name; bl.subtotal = plan.monthlyCost; bl.total = plan.monthlyCost;
            a.billing.add(0, bl);
        }
        Long title = lng(o, "titleIdToAddToRentalQueue");
        if (title != null && s.product(title) != null && s.product(title).rentable && !a.queue.contains(title)) { a.queue.add(0, title); a.queueVersion++; }
        return m("account", s.accountJson(a), "nextBillingDate", a.nextBillingDate, "primaryBillingCard", s.payJson(card), "rentalPlan", s.planJson(plan));
    }

    /** Turns {uid, orderAbstractionId} from the card entry page into a saved card. */
    static Pay cardFromToken(State s, Account a, JsonObject tok, boolean save) {
        String uid = str(tok, "uid");
        if (uid == null || uid.isEmpty()) return null;
        CardToken t = s.cardTokens.get(uid);
        Long abs = lng(tok, "orderAbstractionId");
        if (t == null || (abs != null && abs != t.abstractionId)) throw new ApiError(400, 150, "The card details have expired. Please enter the card again.");
        s.cardTokens.remove(uid);
        Pay p = new Pay();
        p.id = s.newId(); p.paymentAccountType = 1; p.cardType = t.cardType; p.lastFourNumbers = t.last4;
        p.expirationMonth = t.month; p.expirationYear = t.year; p.name = t.name;
        p.address = a.address;
        EntrySession es = null;
        for (EntrySession e : s.entries.values()) if (uid.equals(e.id + "-card")) es = e;
        if (es != null && es.billingAddress != null) p.address = es.billingAddress;
        if (save || a.payments.isEmpty()) {
            for (Pay x : a.payments) x.isDefault = false;
            p.isDefault = true;
            a.payments.add(p);
        }
        return p;
    }

    // =========================================================================================
    // histories

    static Object billingHistory(State s, Req r) {
        Account a = need(s, r);
        return paged(a.billing, page(r), x -> m("dateEntered", x.date, "chargeDescription", x.chargeDescription,
                "transactionDescription", x.transactionDescription, "subtotalCharge", State.money(x.subtotal), "transactionCharge", State.money(x.total)));
    }

    static Object giftCertHistory(State s, Req r) {
        Account a = need(s, r);
        List<GiftCert> mine = s.certs.values().stream().filter(g -> g.buyerId != null && g.buyerId == a.id).collect(Collectors.toList());
        return paged(mine, page(r), g -> {
            GcPlan p = s.gcPlan(g.typeId);
            return m("id", g.id, "numberOfMonths", p.months, "price", price(p.price),
                    "statusText", g.redeemedBy != null ? "Redeemed" : "Not redeemed", "canPrint", true);
        });
    }

    static Object storeHistory(State s, Req r) {
        Account a = need(s, r);
        return paged(a.orders, page(r), o -> m("id", o.id, "dateOrdered", o.date, "total", price(o.total), "hasShipmentOnHold", false,
                "shipmentOnHoldDate", null, "shipmentOnHoldUntil", null,
                "orderedProducts", o.productIds.stream().map(id -> s.productJson(s.product(id), a, true)).collect(Collectors.toList()),
                "hasPhysicalItems", o.physical, "paymentAccountId", o.paymentAccountId));
    }

    static Object coupons(State s, Req r, String which) {
        Account a = need(s, r);
        List<Map<String, Object>> l = new ArrayList<>();
        for (String code : a.coupons) {
            Coupon c = s.coupon(code);
            if (c == null) continue;
            String used = a.usedCoupons.get(c.code);
            boolean exp = s.expired(c);
            if ("redeemed".equals(which) && used != null) l.add(s.couponJson(c, used, null));
            if ("expired".equals(which) && used == null && exp) l.add(s.couponJson(c, null, null));
            if ("available".equals(which) && used == null && !exp) l.add(s.couponJson(c, null, null));
        }
        return paged(l, page(r), x -> x);
    }

    static Object rentalHistory(State s, Req r) {
        Account a = need(s, r);
        return m("items", paged(a.rentalHistory, page(r), h -> m("product", s.productJson(s.product(h.productId), a, false), "status", h.status,
                "dateSent", h.dateSent, "dateReturned", h.dateReturned, "shippingCenter", h.shippingCenter)).get("items"));
    }

    // =========================================================================================
    // cart and checkout

    static Long cartIdArg(Req r) {
        String q = r.q("cartId");
        if (q != null && !q.isBlank()) return Long.parseLong(q.trim());
        return lng(b(r), "cartId");
    }

    static Map<String, Object> cartResult(State s, Cart c, Account a) {
        List<Coupon> none = List.of();
        return m("bulletins", List.of(), "cart", s.cartJson(c, a), "priceInfo", s.orderPrice(c, none, null));
    }

    /**
     * GET api/cart/get[?cartId=][&shippingMethodId=][&couponIds=…]: with a shipping method or coupons (ids or
     * codes, checked as PlaceOrder checks them) the priceInfo is the one the order will be charged.
     */
    static Object cartGet(State s, Req r) {
        Account a = auth(s, r);
        Cart c = s.cartFor(a, cartIdArg(r), true);
        Map<String, Object> result = cartResult(s, c, a);
        String ship = r.q("shippingMethodId");
        List<String> keys = r.qAll("couponIds");
        if (ship != null || !keys.isEmpty())
            result.put("priceInfo", s.orderPrice(c, a == null ? List.of() : validCoupons(s, a, keys), ship == null ? null : s.shipOpt(Long.parseLong(ship))));
        return result;
    }

    /** The coupons of an order: 590 unknown to the account, 591 expired, 592 already used. */
    static List<Coupon> validCoupons(State s, Account a, List<String> keys) {
        List<Coupon> coupons = new ArrayList<>();
        for (String key : keys) {
            Coupon k = s.coupon(key);
            if (k == null || !a.coupons.contains(k.code)) throw new ApiError(400, 590, "We don't recognise the coupon " + key + ".");
            if (s.expired(k)) throw new ApiError(400, 591, "The coupon " + k.code + " has expired.");
            if (a.usedCoupons.containsKey(k.code)) throw new ApiError(400, 592, "You have already used the coupon " + k.code + ".");
            if (!coupons.contains(k)) coupons.add(k);
        }
        return coupons;
    }

    static Object cartAdd(State s, Req r) {
        Account a = auth(s, r);
        JsonObject o = b(r);
        Long offerId = lng(o, "offerId");
        Object[] res = offerId == null ? null : s.resolveOffer(offerId);
        if (res == null) throw new ApiError(404, 600, "That offer is no longer available.");
        Product p = (Product) res[0];
        String type = (String) res[1];
        if ("Rent".equals(type)) throw new ApiError(400, 606, "Rentals go in your Q, not the cart.", changeErrors("Rentals go in your Q, not the cart."));
        if ("Keep".equals(type)) {
            if (a == null || a.outItems.stream().noneMatch(x -> x.productId == p.id))
                throw new ApiError(400, 606, "You can only keep a title you have at home.", changeErrors("You can only keep a title you have at home."));
        }
        Cart c = s.cartFor(a, cartIdArg(r), true);
        Line line = c.lines.stream().filter(l -> l.offerId == offerId).findFirst().orElse(null);
        if (line != null) {
            if (line.group == 1) line.group = 0;
            else if (line.quantity >= State.quantityLimit(type))
                throw new ApiError(400, 606, "You already have the most of this item allowed.", changeErrors("You can have at most " + State.quantityLimit(type) + " of \"" + p.title + "\"."));
            else line.quantity++;
        } else {
            line = new Line();
            line.id = s.newId(); line.offerId = offerId; line.productId = p.id; line.type = type; line.quantity = 1; line.group = 0;
            c.lines.add(line);
        }
        c.version++;
        return m("cartResult", cartResult(s, c, a));
    }

    /** 606 content: the app shows changeErrors[0].message. */
    static Map<String, Object> changeErrors(String msg) {
        return m("changeErrors", List.of(m("message", msg)));
    }

    static Object cartUpdate(State s, Req r) {
        Account a = auth(s, r);
        JsonObject o = b(r);
        Cart c = s.cartFor(a, cartIdArg(r), true);
        List<Map<String, Object>> errors = new ArrayList<>();
        JsonElement moves = o.get("moveItems");
        if (moves != null && moves.isJsonArray()) for (JsonElement e : moves.getAsJsonArray()) {
            JsonObject mv = e.getAsJsonObject();
            long id = lng(mv, "lineItemId");
            int g = num(mv, "groupToMoveTo", 0);
            Line l = c.lines.stream().filter(x -> x.id == id).findFirst().orElse(null);
            if (l == null) errors.add(m("message", "That item is no longer in your cart."));
            else if (g != 0 && g != 1) errors.add(m("message", "There is no such cart list."));
            else if (g == 1 && a == null) errors.add(m("message", "Sign in to save items for later."));
            else l.group = g;
        }
        JsonElement qs = o.get("changeQuantityItems");
        if (qs != null && qs.isJsonArray()) for (JsonElement e : qs.getAsJsonArray()) {
            JsonObject cq = e.getAsJsonObject();
            long id = lng(cq, "lineItemId");
            int q = num(cq, "quantity", 0);
            Line l = c.lines.stream().filter(x -> x.id == id).findFirst().orElse(null);
            if (l == null) errors.add(m("message", "That item is no longer in your cart."));
            else if (q < 0 || q > State.quantityLimit(l.type))
                errors.add(m("message", "You can have at most " + State.quantityLimit(l.type) + " of \"" + s.product(l.productId).title + "\"."));
            else if (q == 0) c.lines.remove(l);
            else l.quantity = q;
        }
        if (!errors.isEmpty()) throw new ApiError(400, 606, "Some changes could not be made.", m("changeErrors", errors));
        c.version++;
        return cartResult(s, c, a);
    }

    /**
     * POST api/Checkout/PlaceOrder {cartId, shippingAddressId, shippingMethodId, paymentAccountId,
     * couponIds[] (coupon ids or codes)}: buys the purchase group of the account's cart, records the
     * order (store history, billing history), marks the coupons used, empties the group and answers
     * {orderDetail: OrderDetail, renterResult: null} (no membership is started with an order).
     */
    static Object placeOrder(State s, Req r) {
        Account a = need(s, r);
        JsonObject o = b(r);
        Cart c = s.cartFor(a, lng(o, "cartId"), false);
        List<Line> lines = c == null ? List.of() : c.lines.stream().filter(l -> l.group == 0).collect(Collectors.toList());
        if (lines.isEmpty()) throw new ApiError(400, 606, "Your cart is empty.", changeErrors("Your cart is empty."));
        Long pid = lng(o, "paymentAccountId");
        if (pid == null) throw new ApiError(400, 534, "Please choose a payment method.");
        Pay pay = s.payment(a, pid);
        if (pay == null) throw new ApiError(400, 534, "We could not find that payment method. Please choose another.");
        if (pay.expired()) throw new ApiError(400, 535, "That card has expired. Please choose another.");
        List<Line> physLines = lines.stream().filter(l -> !"Keep".equals(l.type)).collect(Collectors.toList());
        List<Line> keepLines = lines.stream().filter(l -> "Keep".equals(l.type)).collect(Collectors.toList());
        boolean physical = !physLines.isEmpty();
        Long addrId = lng(o, "shippingAddressId");
        Address addr = addrId == null ? null : a.addresses.stream().filter(x -> x.id == addrId).findFirst().orElse(null);
        Long shipId = lng(o, "shippingMethodId");
        ShipOpt ship = shipId == null ? null : s.shipOpt(shipId);
        if (physical && addr == null) throw new ApiError(400, 536, addrId == null ? "Please choose a shipping address." : "We could not find that shipping address. Please choose another.");
        if (physical && ship == null) throw new ApiError(400, 537, shipId == null ? "Please choose a shipping method." : "We could not find that shipping method. Please choose another.");
        for (Line l : keepLines)
            if (a.outItems.stream().noneMatch(x -> x.productId == l.productId))
                throw new ApiError(400, 606, "You can only keep a title you have at home.", changeErrors("You no longer have \"" + s.product(l.productId).title + "\" at home."));
        List<String> keys = new ArrayList<>();
        JsonElement ce = o.get("couponIds");
        if (ce != null && ce.isJsonArray()) for (JsonElement e : ce.getAsJsonArray()) keys.add(e.isJsonNull() ? null : e.getAsString());
        List<Coupon> coupons = validCoupons(s, a, keys);
        double physSub = subtotal(s, physLines), keepSub = subtotal(s, keepLines);
        Map<String, Object> price = s.orderPrice(c, coupons, ship);
        // what each coupon took off, in the order orderPrice applies them
        double shipping = amt(price, "shipping"), pc = 0, sc = 0;
        Map<Coupon, Double> applied = new LinkedHashMap<>();
        for (Coupon k : coupons) {
            if ("shipping".equals(k.kind)) { double n = Math.min(shipping, sc + k.amount); applied.put(k, State.round(n - sc)); sc = n; }
            else if (physSub + keepSub >= k.minimum) { double n = Math.min(physSub + keepSub, pc + k.amount); applied.put(k, State.round(n - pc)); pc = n; }
            else applied.put(k, 0.0);
        }
        Order ord = new Order();
        ord.id = s.newId(); ord.date = iso(Instant.now()); ord.paymentAccountId = pay.id; ord.physical = physical;
        ord.total = amt(price, "total");
        List<Object> shipments = new ArrayList<>();
        if (physical) shipments.add(m("shippingDeliveryMethod", m("id", ship.id, "name", ship.name, "description", ship.description, "netPrice", price(ship.price)),
                "isPhysicalShipment", true, "shippingAddress", s.addressJson(addr),
                "price", keepLines.isEmpty() ? price : s.orderPrice(physSub, coupons, ship, true), "lineItems", orderItems(s, a, physLines, ord)));
        if (!keepLines.isEmpty()) shipments.add(m("shippingDeliveryMethod", null, "isPhysicalShipment", false, "shippingAddress", null,
                "price", physical ? s.orderPrice(keepSub, List.of(), null, false) : price, "lineItems", orderItems(s, a, keepLines, ord)));
        for (Line l : keepLines) { // a kept title stays at home and leaves the rentals out
            a.outItems.removeIf(x -> x.productId == l.productId);
            for (RentalHist h : a.rentalHistory) if (h.productId == l.productId && h.dateReturned == null) { h.status = "Kept"; h.dateReturned = ord.date; }
            a.queueVersion++;
        }
        List<Object> couponJson = new ArrayList<>();
        for (Coupon k : coupons) { a.usedCoupons.put(k.code, ord.date); couponJson.add(s.couponJson(k, ord.date, applied.get(k))); }
        c.lines.removeAll(lines);
        c.version++;
        a.orders.add(0, ord);
        State.Billing bl = new State.Billing(); bl.id = s.newId(); bl.date = ord.date; bl.chargeDescription = s.cardLabel(pay);
        bl.transactionDescription = "Order " + ord.id; bl.subtotal = amt(price, "subtotal"); bl.total = ord.total; a.billing.add(0, bl);
        return m("orderDetail", m("id", ord.id, "price", price, "shipments", shipments, "appliedCoupons", couponJson), "renterResult", null);
    }

    static double subtotal(State s, List<Line> lines) {
        double sub = 0;
        for (Line l : lines) { Double u = s.offerPrice(s.product(l.productId), l.type); sub += (u == null ? 0 : u) * l.quantity; }
        return sub;
    }

    /** OrderShipmentLineItem has no quantity: one item per unit, each at the unit price. Records the products on the order. */
    static List<Object> orderItems(State s, Account a, List<Line> lines, Order ord) {
        List<Object> items = new ArrayList<>();
        for (Line l : lines) {
            Product p = s.product(l.productId);
            Double u = s.offerPrice(p, l.type);
            boolean noBox = p.discOnly && !"Purchase".equals(l.type) && !"PreOrder".equals(l.type);
            for (int i = 0; i < l.quantity; i++) {
                items.add(m("product", s.productJson(p, a, false), "price", price(u == null ? 0.0 : u), "excludesPackaging", noBox));
                ord.productIds.add(p.id);
            }
        }
        return items;
    }

    static double amt(Map<String, Object> pr, String k) { return ((Number) ((Map<?, ?>) pr.get(k)).get("amount")).doubleValue(); }

    // =========================================================================================
    // payment accounts and hosted entry pages

    /** {supportedPaymentTypes: [1 card, 2 agreement]}: the saved accounts of those types. */
    static Object paymentOptions(State s, Req r) {
        Account a = need(s, r);
        List<Integer> types = ints(b(r).get("supportedPaymentTypes"));
        List<Pay> mine = a.payments.stream().filter(p -> types.isEmpty() || types.contains(p.paymentAccountType)).collect(Collectors.toList());
        Pay def = mine.stream().filter(p -> p.isDefault && !p.expired()).findFirst().orElse(mine.stream().filter(p -> !p.expired()).findFirst().orElse(null));
        long cards = a.payments.stream().filter(p -> p.paymentAccountType == 1).count();
        return m("currentOrDefault", s.payJson(def), "paymentAccounts", mine.stream().map(s::payJson).collect(Collectors.toList()),
                "hasMaximumSavedCreditCards", cards >= 5);
    }

    /** {paymentAccountTypes: [...]}: those of the asked types that the stand-in takes (1 card, 2 agreement). */
    static Object checkoutPaymentOptions(State s, Req r) {
        List<Integer> l = ints(b(r).get("paymentAccountTypes"));
        l.retainAll(List.of(1, 2));
        return m("availablePaymentOptions", l);
    }

    static List<Integer> ints(JsonElement e) {
        List<Integer> l = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) l.add(x.getAsInt());
        return l;
    }

    /** Makes a hosted entry session and returns its page URL (card entry page or agreement page). */
    static Object entryLocation(State s, Req r) {
        Account a = auth(s, r);
        JsonObject o = b(r);
        EntrySession e = new EntrySession();
        e.id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        e.accountId = a == null ? null : a.id;
        e.returnUrl = str(o, "returnUrlPath");
        e.cancelUrl = str(o, "cancelUrlPath");
        if (e.returnUrl == null) throw new ApiError(400, 151, "A return URL is required.");
        boolean agreement = "Paypal".equalsIgnoreCase(str(o, "paymentAccountType"));
        e.kind = agreement ? "agreement" : "card";
        if (o.has("billingAddress") && o.get("billingAddress").isJsonObject()) e.billingAddress = StandIn.GSON.fromJson(o.get("billingAddress"), Address.class);
        s.entries.put(e.id, e);
        String url = StandIn.baseUrl() + "/pages/hpp/" + e.kind + "?" + (agreement ? "token=PPT-" + e.id : "session=" + e.id);
        return m("url", url, "providerName", agreement ? "Paypal" : "CardEntry", "precautionBulletin", null,
                "providerData", agreement ? m("token", "PPT-" + e.id) : null);
    }

    static Object addPayment(State s, Req r) {
        Account a = need(s, r);
        JsonObject o = b(r);
        String type = nz(str(o, "accountType"), "CreditCard");
        JsonObject spec = State.obj(o.get("paymentAccountSpec"));
        Pay p;
        if (type.equalsIgnoreCase("Paypal")) {
            String tok = str(spec, "paypalToken");
            EntrySession e = tok == null || !tok.startsWith("PPT-") ? null : s.entries.get(tok.substring(4));
            if (e == null || !e.approved) throw new ApiError(400, 152, "The agreement was not approved. Please try again.");
            s.entries.remove(e.id);
            p = new Pay();
            p.id = s.newId(); p.paymentAccountType = 2; p.emailAddress = a.emailAddress; p.name = a.emailAddress; p.address = a.address;
            if (a.payments.stream().noneMatch(x -> !x.expired())) p.isDefault = true;
            a.payments.add(p);
        } else {
            JsonObject tok = State.obj(spec.get("creditCardToken"));
            boolean save = !spec.has("saveCard") || bool(spec, "saveCard") || bool(spec, "isDefault");
            p = cardFromToken(s, a, tok, save);
            if (p == null) throw new ApiError(400, 150, "Please enter the card details.");
            Long old = lng(spec, "accountId"); // a card being replaced (new number or expiry)
            Pay replaced = old == null ? null : s.payment(a, old);
            if (replaced != null && replaced != p) { a.payments.remove(replaced); if (replaced.isDefault) { a.payments.forEach(x -> x.isDefault = false); p.isDefault = true; } }
        }
        return m("userAccount", s.accountJson(a), "paymentAccount", s.payJson(p));
    }

    // =========================================================================================
    // follows and queue

    static Object follow(State s, Req r, boolean add) {
        Account a = need(s, r);
        Long id = lng(b(r), "id");
        s.needProduct(id == null ? -1 : id);
        if (add && !a.followed.contains(id)) a.followed.add(id);
        if (!add) a.followed.remove(id);
        return EMPTY;
    }

    static Account needRenter(State s, Req r) {
        Account a = need(s, r);
        if (!s.isRenter(a)) {
            if (s.canReactivate(a)) throw new ApiError(403, 210, "Reactivate your membership to rent.");
            throw new ApiError(403, 211, "Start a membership to rent games and movies.");
        }
        return a;
    }

    /** Adds to the Q. 204: platform not among the account's systems; 214: a required controller missing. */
    static Object queueAdd(State s, Req r) {
        Account a = needRenter(s, r);
        JsonObject o = b(r);
        Long pid = lng(o, "productId");
        Product p = s.needProduct(pid == null ? -1 : pid);
        if (!p.rentable) throw new ApiError(400, 207, "\"" + p.title + "\" is not available for rent.");
        if (a.queue.contains(p.id)) throw new ApiError(400, 201, "\"" + p.title + "\" is already in your Q.");
        if (a.outItems.stream().anyMatch(x -> x.productId == p.id)) throw new ApiError(400, 202, "You have \"" + p.title + "\" at home.");
        if (a.queue.size() >= 100) throw new ApiError(400, 206, "Your Q is full.");
        if (!a.preferredPlatforms.contains(p.platformId)) {
            if (bool(o, "addPreferredPlatform")) a.preferredPlatforms.add(p.platformId);
            else if (!bool(o, "bypassPlatformValidation")) {
                State.Platform pl = s.platform(p.platformId);
                throw new ApiError(400, 204, "\"" + p.title + "\" is for " + pl.name + ", which is not one of your systems.");
            }
        }
        JsonElement add = o.get("controllersToAdd");
        if (add != null && add.isJsonArray()) for (JsonElement e : add.getAsJsonArray()) a.controllers.add(e.getAsInt());
        List<Object> missing = new ArrayList<>();
        for (State.Controller c : p.requiredControllers) if (!a.controllers.contains(c.id)) missing.add(m("platformControllerId", c.id));
        if (!missing.isEmpty() && !bool(o, "bypassControllerValidation"))
            throw new ApiError(400, 214, "\"" + p.title + "\" needs a controller you haven't told us you own.", m("requiredPlatformControllers", missing));
        Long seq = lng(o, "sequence");
        int at = seq == null ? a.queue.size() : (int) Math.max(0, Math.min(a.queue.size(), seq - 1));
        a.queue.add(at, p.id);
        a.queueVersion++;
        return m("queueAddResult", m("queue", s.queueJson(a)));
    }

    /** The body is a bare array of product ids: the new Q, in order (ids left out are removed). */
    static Object queueModify(State s, Req r) {
        Account a = needRenter(s, r);
        JsonElement e = r.body();
        JsonArray arr = e.isJsonArray() ? e.getAsJsonArray() : null;
        if (arr == null) throw new ApiError(400, 400, "Expected a list of product ids.");
        List<Long> q = new ArrayList<>();
        for (JsonElement x : arr) {
            long id = x.getAsLong();
            Product p = s.product(id);
            if (p == null || !p.rentable || q.contains(id)) continue;
            if (!a.queue.contains(id) && !a.preferredPlatforms.contains(p.platformId)) continue;
            q.add(id);
        }
        a.queue = q;
        a.queueVersion++;
        return m("queue", s.queueJson(a));
    }

    // =========================================================================================
    // reviews and news

    /** The product, with its users' reviews unless excludeUserReviews is true. */
    static Object productGet(State s, Req r) {
        Product p = s.needProduct(lq(r, "id"));
        Map<String, Object> out = m("product", s.productJson(p, auth(s, r), true));
        if (!"true".equalsIgnoreCase(r.q("excludeUserReviews"))) {
            List<Object> l = new ArrayList<>();
            for (ReviewSeed rv : p.reviews) {
                Account by = s.accounts.get(rv.accountId);
                l.add(m("id", rv.id, "reviewTitle", rv.title, "reviewBody", rv.body, "userRatingScore", rv.score,
                        "reviewerName", rv.by, "reviewerMemberSinceDate", by != null ? by.memberSince : rv.date,
                        "dateCreated", rv.date, "countHelpful", rv.helpful, "countNotHelpful", rv.notHelpful));
            }
            out.put("userReviews", l);
        }
        return out;
    }

    static Object rateTitle(State s, Req r) {
        Account a = need(s, r);
        if (a.userName == null) throw new ApiError(403, 160, "Choose a user name before you write a review.");
        JsonObject o = b(r);
        Product p = s.needProduct(lng(o, "productId") == null ? -1 : lng(o, "productId"));
        int score = num(o, "score", 0);
        if (score < 1 || score > 10) throw new ApiError(400, 161, "Please choose a rating from 1 to 10.");
        String body = str(o, "body");
        if (body != null && body.length() > 4000) throw new ApiError(400, 162, "Reviews can be at most 4000 characters long.");
        if (bool(o, "preview")) return EMPTY;
        ReviewSeed rv = p.reviews.stream().filter(x -> x.accountId == a.id).findFirst().orElse(null);
        if (rv == null) { rv = new ReviewSeed(); rv.id = s.newId(); rv.accountId = a.id; p.reviews.add(0, rv); }
        rv.by = a.userName; rv.title = str(o, "title"); rv.body = body == null ? "" : body; rv.score = score; rv.date = iso(Instant.now());
        p.userRating = State.round(p.reviews.stream().mapToInt(x -> x.score).average().orElse(0));
        return EMPTY;
    }

    static Object vote(State s, Req r) {
        Account a = need(s, r);
        JsonObject o = b(r);
        long id = lng(o, "reviewId") == null ? -1 : lng(o, "reviewId");
        for (Product p : s.products.values()) for (ReviewSeed rv : p.reviews) if (rv.id == id) {
            if (rv.accountId == a.id) throw new ApiError(400, 163, "You can't vote on your own review.");
            if (!a.votes.add(id)) throw new ApiError(400, 164, "You have already voted on this review.");
            if (bool(o, "isHelpful")) rv.helpful++; else rv.notHelpful++;
            return EMPTY;
        }
        throw new ApiError(404, 404, "No such review.");
    }

    static Object article(State s, Req r) {
        Account a = auth(s, r);
        long id = lq(r, "id");
        News n = s.cat.news.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new ApiError(404, 404, "No such article."));
        List<Object> rel = n.productIds.stream().map(s::product).filter(x -> x != null).map(p -> s.productLite(p, a)).collect(Collectors.toList());
        return m("article", s.articleJson(n), "relatedProducts", rel);
    }

    /** Feed items: {mediaType: "News"|"Screenshot"|"Video", id, postedDate, relatedProductIds, title, ...}. */
    static Object contentFeed(State s, Req r) {
        Account a = auth(s, r);
        boolean news = !"false".equalsIgnoreCase(r.q("includeNews"));
        boolean shots = !"false".equalsIgnoreCase(r.q("includeScreenshots"));
        boolean vids = !"false".equalsIgnoreCase(r.q("includeVideos"));
        boolean followed = "true".equalsIgnoreCase(r.q("onlyFollowedProducts"));
        if (followed && a == null) throw new ApiError(401, 401, "Please sign in to see news on titles you follow.");
        List<Map<String, Object>> items = new ArrayList<>();
        if (news) for (News n : s.cat.news) items.add(m("mediaType", "News", "id", n.id, "postedDate", State.isoOf(n.date),
                "relatedProductIds", n.productIds, "selectedProductIndex", 0, "title", n.title, "sources", s.sources("news", n.id, 1)));
        for (Product p : s.products.values()) {
            if (shots) for (int i = 1; i <= 3; i++) items.add(m("mediaType", "Screenshot", "id", p.id * 100 + i,
                    "postedDate", iso(State.parse(p.releaseDate).plus(i * 5L, ChronoUnit.MINUTES)), "relatedProductIds", List.of(p.id),
                    "selectedProductIndex", 0, "sources", s.sources("screenshot", p.id, i)));
            if (vids) for (State.Video v : p.videos) { Map<String, Object> j = m("mediaType", "Video"); j.putAll(s.videoJson(p, v)); items.add(j); }
        }
        if (followed) items.removeIf(i -> ((List<?>) i.get("relatedProductIds")).stream().noneMatch(id -> a.followed.contains(((Number) id).longValue())));
        items.sort(Comparator.comparing((Map<String, Object> i) -> (String) i.get("postedDate")).reversed());
        int[] pg = page(r);
        if (r.q("pageSize") == null) pg[1] = 20;
        Map<String, Object> pgd = m("items", paged(items, pg, x -> x).get("items"));
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        for (Object i : (List<?>) pgd.get("items")) for (Object id : (List<?>) ((Map<?, ?>) i).get("relatedProductIds")) ids.add(((Number) id).longValue());
        List<Object> rel = ids.stream().map(s::product).filter(x -> x != null).map(p -> s.productLite(p, a)).collect(Collectors.toList());
        return m("contentItems", pgd, "relatedProducts", rel);
    }

    // =========================================================================================
    // gift certificates

    static Object giftOptions(State s) {
        List<Object> opts = new ArrayList<>();
        for (GcPlan g : s.cat.giftCertificatePlans) opts.add(m("typeId", g.typeId, "itemsAllowedOut", g.itemsAllowedOut,
                "months", g.months, "price", price(g.price), "displayedDiscount", g.displayedDiscount));
        return m("rentalPlans", s.cat.rentalPlans.stream().map(s::planJson).collect(Collectors.toList()), "purchaseOptions", opts);
    }

    /** Saves what the buyer chose and returns its id as a bare JSON string. */
    static Object saveSpec(State s, Req r) {
        JsonObject o = b(r);
        GiftCert g = new GiftCert();
        g.typeId = num(o, "planType", -1);
        if (s.gcPlan(g.typeId) == null) throw new ApiError(400, 170, "Please choose a gift certificate.");
        g.recipientName = str(o, "recipientName");
        g.senderName = str(o, "senderName");
        g.isEmail = bool(o, "isEmail");
        g.recipientEmail = str(o, "recipientEmail");
        g.message = str(o, "message");
        if (State.blank(g.recipientName)) throw new ApiError(400, 171, "Please enter the recipient's name.");
        if (State.blank(g.senderName)) throw new ApiError(400, 172, "Please enter your name.");
        if (g.isEmail && (g.recipientEmail == null || !g.recipientEmail.trim().matches(EMAIL))) throw new ApiError(400, 173, "Please enter the recipient's e-mail address.");
        if (g.message != null && g.message.length() > 250) throw new ApiError(400, 174, "Messages can be at most 250 characters long.");
        g.id = s.newId();
        s.specs.put(Long.toString(g.id), g);
        return Long.toString(g.id);
    }

    static Object getSpec(State s, Req r) {
        String id = str(b(r), "id");
        GiftCert g = id == null ? null : s.specs.get(id);
        if (g == null) throw new ApiError(404, 175, "That gift certificate order has expired. Please start again.");
        return m("giftCertificateSpecificationDetail", s.specJson(g));
    }

    static Object placeGiftOrder(State s, Req r) {
        Account a = need(s, r);
        JsonObject o = b(r);
        String id = str(o, "orderId");
        GiftCert g = id == null ? null : s.specs.get(id);
        if (g == null) throw new ApiError(404, 175, "That gift certificate order has expired. Please start again.");
        if (g.placed) throw new ApiError(400, 176, "This gift certificate has already been bought.");
        if (!s.hasPayment(a) && a.payments.isEmpty()) throw new ApiError(403, 533, "Please add a payment method before you buy.");
        Long pid = lng(o, "paymentAccountId"); // PaymentAccountId {id}
        Pay pay = pid == null ? a.payments.stream().filter(x -> x.paymentAccountType == 1).findFirst().orElse(null) : s.payment(a, pid);
        if (pay == null) throw new ApiError(403, 533, "Please add a credit card before you buy.");
        GcPlan p = s.gcPlan(g.typeId);
        double tax = State.round(p.price * 0.08);
        if (pay.expired()) return m("creditCardIsExpired", true, "creditCardDeclined", false, "tax", price(tax), "creditCardType", State.cardName(pay.cardType),
                "maskedCreditCardNumber", "************" + pay.lastFourNumbers, "totalPrice", price(p.price + tax), "rentalGiftCertificate", null);
        g.placed = true; g.code = s.newCertCode(p); g.buyerId = a.id; g.ordered = iso(Instant.now());
        s.certs.put(g.code, g);
        State.Billing bl = new State.Billing(); bl.id = s.newId(); bl.date = g.ordered; bl.chargeDescription = s.cardLabel(pay);
        bl.transactionDescription = "Gift certificate " + g.code; bl.subtotal = p.price; bl.total = p.price + tax; a.billing.add(0, bl);
        return m("creditCardIsExpired", false, "creditCardDeclined", false, "tax", price(tax), "creditCardType", State.cardName(pay.cardType),
                "maskedCreditCardNumber", "************" + pay.lastFourNumbers, "totalPrice", price(p.price + tax), "rentalGiftCertificate", s.specJson(g));
    }

    /** GET api/giftCertificate/getCertificate?id=<GiftCertHistoryItem.id>: a certificate the account bought. */
    static Object getCertificate(State s, Req r) {
        Account a = need(s, r);
        long id = lq(r, "id");
        for (GiftCert g : s.certs.values()) if (g.id == id && g.buyerId != null && g.buyerId == a.id) return s.specJson(g);
        throw new ApiError(404, 404, "No such gift certificate.");
    }

    /**
     * POST api/giftCertificate/redeem {code}: 579 unknown code, 580 already redeemed; 578 signed out
     * and 577 signed in without an active membership, both with the certificate's
     * CertificatePlanOption as content. A member gets the months as service credit (the next
     * billing date moves on by as many months); answers {rentalStoredValueInfo, nextBillingDate}.
     */
    static Object redeem(State s, Req r) {
        Account a = auth(s, r);
        String code = str(b(r), "code");
        GiftCert g = State.blank(code) ? null : s.certs.get(code.trim().toUpperCase(Locale.ROOT));
        if (g == null) throw new ApiError(400, 579, "We don't recognise that gift certificate code.");
        if (g.redeemedBy != null) throw new ApiError(400, 580, "That gift certificate has already been redeemed.");
        if (a == null) throw new ApiError(401, 578, "Sign in to redeem this gift certificate.", s.certPlanOption(g));
        if (!s.isRenter(a)) throw new ApiError(403, 577, s.canReactivate(a)
                ? "Reactivate your membership to redeem this gift certificate." : "Start a membership to redeem this gift certificate.", s.certPlanOption(g));
        int months = s.gcPlan(g.typeId).months;
        g.redeemedBy = a.id;
        a.monthsOfServiceCredit += months;
        a.nextBillingDate = iso(State.parse(nextBilling(a)).atZone(ZoneOffset.UTC).plusMonths(months).toInstant());
        return m("rentalStoredValueInfo", s.certPlanOption(g), "nextBillingDate", a.nextBillingDate);
    }

    /**
     * GET api/merchandising/getDisplays?code=<sale type>: the running sales of that code as display
     * groups (GetDisplays): each of the sale's products that has a discounted offer, by variant id,
     * and those products by id.
     */
    static Object displays(State s, Req r) {
        Account a = auth(s, r);
        Map<String, Object> products = new LinkedHashMap<>();
        List<Map<String, Object>> groups = new ArrayList<>();
        for (State.Sale x : s.cat.sales) {
            if (!x.code.equalsIgnoreCase(nz(r.q("code"), "")) || !s.running(x)) continue;
            List<Map<String, Object>> items = new ArrayList<>();
            for (long id : x.productIds) {
                Product p = s.product(id);
                if (p == null || s.offers(p).stream().noneMatch(o -> o.get("priceDroppedFrom") != null)) continue;
                products.put(Long.toString(id), s.productJson(p, a, false));
                items.add(m("promotion", m("id", x.id, "name", x.name), "product", m("design", m(), "productVariantId", id)));
            }
            groups.add(m("items", items, "name", x.name, "code", x.code, "startDate", State.isoOf(x.starts), "endDate", State.isoOf(x.ends)));
        }
        return m("products", products, "groups", groups);
    }
}
