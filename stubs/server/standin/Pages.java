// Stand-in for the app's web services (NOT the real server): the startup settings JSON, the
// hosted pages the app shows in WebViews (card entry, payment agreement, support, documents,
// share links) and the media files (generated PNG images, placeholder video bytes).
package standin;

import standin.State.Account;
import standin.State.CardToken;
import standin.State.EntrySession;
import standin.State.Genre;
import standin.State.Platform;
import standin.State.Product;
import standin.StandIn.ApiError;
import standin.StandIn.Req;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.StandIn.J.m;

final class Pages {
    private Pages() {}

    private static final Map<String, byte[]> imageCache = new HashMap<>();

    static void handle(State s, Req r) {
        String p = r.lpath;
        if (p.equals("/startup") || p.equals("/startup.json")) { r.json(200, startup(s)); return; }
        if (p.equals("/")) { r.html(200, index()); return; }
        if (p.startsWith("/media/")) { media(s, r, p.substring(7).split("/")); return; }
        String[] seg = p.substring("/pages/".length()).split("/");
        switch (seg[0]) {
            case "hpp": hostedPayment(s, r, seg.length > 1 ? seg[1] : "", seg.length > 2 ? seg[2] : ""); return;
            case "support": r.html(200, support(r.q("urlType"))); return;
            case "doc": r.html(200, document(seg.length > 1 ? seg[1] : "1")); return;
            case "share": r.html(200, share(s, seg)); return;
            default: throw new ApiError(404, 404, "No such page.");
        }
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:16px;color:#222}"
                + "label{display:block;margin-top:10px}input{font-size:16px;width:100%;box-sizing:border-box;padding:6px}"
                + "button{margin-top:16px;font-size:16px;padding:8px 20px}.note{color:#666;font-size:13px}</style></head>"
                + "<body>" + body + "</body></html>";
    }

    static String index() {
        String b = StandIn.baseUrl();
        return page("Stand-in web services", "<h1>Stand-in web services</h1><p>Not the real server: a local stand-in for development and tests.</p><ul>"
                + "<li>Retail API: " + b + "/api/...</li><li>Push API: " + b + "/push/api/.../</li><li>Startup: " + b + "/startup</li>"
                + "<li>XML feeds: " + b + "/feeds/Service/XML/1.0/Android/</li><li>Pages: " + b + "/pages/...</li></ul>");
    }

    // ------------------------------------------------------------------------------------------
    // startup settings (api/other/object/Startup.kt)

    static Map<String, Object> startup(State s) {
        String b = StandIn.baseUrl();
        List<Object> statuses = new ArrayList<>();
        for (int id : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 21, 101})
            statuses.add(m("id", id, "title", State.statusName(id), "description", "Account status " + State.statusName(id), "code", State.statusName(id)));
        List<Object> ships = List.of(m("id", 1, "code", "Queued", "title", "In your Q"), m("id", 2, "code", "Shipped", "title", "On its way"),
                m("id", 3, "code", "AtHome", "title", "At home"), m("id", 4, "code", "Returned", "title", "Returned"));
        List<Object> filters = new ArrayList<>();
        int fid = 900;
        for (Platform p : s.cat.platforms) {
            if (!"ConsoleGame".equals(p.productType)) continue;
            filters.add(m("id", ++fid, "platformId", p.id, "name", "Disc only", "args", List.of("discOnly=true")));
            filters.add(m("id", ++fid, "platformId", p.id, "name", "Under $20", "args", List.of("maxPrice=20")));
        }
        List<Object> tmpl = new ArrayList<>();
        for (int w : new int[]{150, 300, 600}) tmpl.add(m("size", "w" + w, "url", b + "/media/boxart/{0}/" + w + ".png"));
        return m("timestamp", s.startedAt, "accountStatuses", statuses, "shipStatuses", ships,
                "games", spec(s, "ConsoleGame", 1), "movies", spec(s, "Movie", 21),
                "validationPatterns", m("emailAddress", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", "password", ".{6,40}",
                        "username", "[A-Za-z0-9_.-]{3,20}", "firstName", ".{1,40}", "lastName", ".{1,40}", "street", ".{3,80}",
                        "aptUnit", ".{0,20}", "city", ".{2,40}", "state", "[A-Za-z]{2}", "postalCode", "\\d{5}(-?\\d{4})?",
                        "country", ".{2,40}", "phoneNumber", "[0-9()+ .-]{10,20}", "couponCode", "[A-Za-z0-9-]{3,20}"),
                "platformFilters", filters, "boxArtTemplates", tmpl, "mobile", m("android", m("disableAppReviewPrompt", false)),
                "whatsNew", List.of(m("version", 2412, "items", List.of("Follow titles to see their news first",
                        "Sort and filter the game and movie lists"))));
    }

    static Map<String, Object> spec(State s, String type, int catBase) {
        List<Object> plats = new ArrayList<>(), genres = new ArrayList<>();
        for (Platform p : s.cat.platforms) if (type.equals(p.productType)) plats.add(m("id", p.id, "shortName", p.shortName, "name", p.name, "selectable", true));
        for (Genre g : s.cat.genres) if (type.equals(g.productType)) genres.add(m("id", g.id, "name", g.name, "altIds", g.altIds));
        List<Object> cats = List.of(
                m("id", catBase, "name", "Most popular", "args", List.of("sort.field=MostPopular", "sort.direction=desc")),
                m("id", catBase + 1, "name", "New releases", "args", List.of("releaseStatus=NewReleases", "sort.field=ReleaseDate", "sort.direction=desc")),
                m("id", catBase + 2, "name", "Coming soon", "args", List.of("releaseStatus=ComingSoon", "sort.field=ReleaseDate", "sort.direction=asc")),
                m("id", catBase + 3, "name", "Top rated", "args", List.of("sort.field=UserRating", "sort.direction=desc")),
                m("id", catBase + 4, "name", "For rent", "args", List.of("rentable=true", "sort.field=MostPopular", "sort.direction=desc")),
                m("id", catBase + 5, "name", "A to Z", "args", List.of("sort.field=Title", "sort.direction=asc")));
        return m("platforms", plats, "genres", genres, "categories", cats, "ageGate", 17, "matureStart", 17);
    }

    // ------------------------------------------------------------------------------------------
    // hosted payment pages: card entry (redirects to returnUrl?uID=..&PaymentechHppOrderAbstractionId=..)
    // and agreement (redirects to returnUrl?token=PPT-..); cancel goes to cancelUrl?action=cancel

    static String withQuery(String url, String q) { return url + (url.contains("?") ? "&" : "?") + q; }

    static void hostedPayment(State s, Req r, String kind, String action) {
        if (kind.equals("card")) {
            EntrySession e = s.entries.get(r.q("session"));
            if (e == null || !"card".equals(e.kind)) { r.html(404, page("Expired", "<p>This card entry page has expired. Go back and try again.</p>")); return; }
            // No card is sent to any payment service or charged here. Only a network guess from
            // the leading digits, the last four digits, the expiry, the name and the session's
            // account are kept, and the uID and abstraction id come from the session id and
            // s.newId().
            if (action.equals("submit") && "POST".equals(r.method)) {
                String err = cardError(r);
                if (err != null) { r.html(200, cardForm(e, r, err)); return; }
                String num = r.q("number").replaceAll("[\\s-]", "");
                CardToken t = new CardToken();
                t.uid = e.id + "-card";
                t.abstractionId = s.newId();
                t.cardType = num.startsWith("34") || num.startsWith("37") ? 0 : num.startsWith("6") ? 1 : num.startsWith("5") || num.startsWith("2") ? 2 : 3;
                t.last4 = num.substring(num.length() - 4);
                t.month = Integer.parseInt(r.q("month").trim());
                t.year = year(r.q("year"));
                t.name = r.q("name");
                t.accountId = e.accountId;
                s.cardTokens.put(t.uid, t);
                r.redirect(withQuery(e.returnUrl, "uID=" + t.uid + "&PaymentechHppOrderAbstractionId=" + t.abstractionId));
                return;
            }
            r.html(200, cardForm(e, r, null));
            return;
        }
        if (kind.equals("agreement")) {
            String tok = r.q("token");
            EntrySession e = tok == null || !tok.startsWith("PPT-") ? null : s.entries.get(tok.substring(4));
            if (e == null || !"agreement".equals(e.kind)) { r.html(404, page("Expired", "<p>This agreement page has expired. Go back and try again.</p>")); return; }
            if (action.equals("approve") && "POST".equals(r.method)) {
                // Approving only sets the flag on the shared session; no billing agreement is made
                // with any payment service, and the token handed back is the same "PPT-" token
                // that opened the page.
                e.approved = true;
                r.redirect(withQuery(e.returnUrl, "token=" + tok));
                return;
            }
            Account a = e.accountId == null ? null : s.accounts.get(e.accountId);
            String cancel = e.cancelUrl == null ? "" : "<p><a target=\"_top\" href=\"" + esc(withQuery(e.cancelUrl, "token=" + tok + "&action=cancel")) + "\">Cancel and go back</a></p>";
            r.html(200, page("Billing agreement", "<h2>Billing agreement</h2><p>Allow the store to charge this account"
                    + (a == null ? "" : " (" + esc(a.emailAddress) + ")") + " for your orders.</p>"
                    + "<form method=\"post\" target=\"_top\" action=\"/pages/hpp/agreement/approve?token=" + esc(tok) + "\">"
                    + "<button id=\"agree\" type=\"submit\">Agree and continue</button></form>" + cancel
                    + "<p class=\"note\">Stand-in page: nothing is charged. <a href=\"/pages/doc/1/terms\">Terms</a></p>"));
            return;
        }
        throw new ApiError(404, 404, "No such page.");
    }

    static int year(String y) {
        int v = Integer.parseInt(y.trim());
        return v < 100 ? 2000 + v : v;
    }

    /** Checks the card form: Luhn number, month 1-12, expiry not in the past, 3-4 digit code. */
    static String cardError(Req r) {
        String num = r.q("number") == null ? "" : r.q("number").replaceAll("[\\s-]", "");
        if (!num.matches("\\d{13,19}") || !luhn(num)) return "The card number is not valid.";
        String mo = r.q("month"), yr = r.q("year");
        if (mo == null || !mo.trim().matches("\\d{1,2}") || Integer.parseInt(mo.trim()) < 1 || Integer.parseInt(mo.trim()) > 12) return "Enter the expiry month (1-12).";
        if (yr == null || !yr.trim().matches("\\d{2}|\\d{4}")) return "Enter the expiry year.";
        LocalDate now = LocalDate.now(ZoneOffset.UTC);
        int y = year(yr), m = Integer.parseInt(mo.trim());
        if (y < now.getYear() || (y == now.getYear() && m < now.getMonthValue())) return "This card has expired.";
        String cvv = r.q("cvv");
        if (cvv == null || !cvv.trim().matches("\\d{3,4}")) return "Enter the 3 or 4 digit security code.";
        if (r.q("name") == null || r.q("name").isBlank()) return "Enter the name on the card.";
        return null;
    }

    static boolean luhn(String n) {
        int sum = 0;
        boolean dbl = false;
        for (int i = n.length() - 1; i >= 0; i--) {
            int d = n.charAt(i) - '0';
            if (dbl) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    static String cardForm(EntrySession e, Req r, String error) {
        String cancel = e.cancelUrl == null ? "" : "<p><a id=\"cancel\" target=\"_top\" href=\"" + esc(withQuery(e.cancelUrl, "action=cancel")) + "\">Cancel</a></p>";
        String name = e.billingAddress == null ? "" : ((e.billingAddress.firstName == null ? "" : e.billingAddress.firstName) + " "
                + (e.billingAddress.lastName == null ? "" : e.billingAddress.lastName)).trim();
        String v = r.q("name") != null ? r.q("name") : name;
        return page("Card details", "<h2>Card details</h2>"
                + "<form id=\"card\" method=\"post\" target=\"_top\" action=\"/pages/hpp/card/submit?session=" + esc(e.id) + "\">"
                + "<label>Name on card <input name=\"name\" value=\"" + esc(v) + "\"></label>"
                + "<label>Card number <input name=\"number\" inputmode=\"numeric\" autocomplete=\"cc-number\"></label>"
                + "<label>Expiry month (MM) <input name=\"month\" inputmode=\"numeric\" size=\"2\"></label>"
                + "<label>Expiry year (YYYY) <input name=\"year\" inputmode=\"numeric\" size=\"4\"></label>"
                + "<label>Security code <input name=\"cvv\" inputmode=\"numeric\" size=\"4\"></label>"
                + "<button type=\"submit\">Submit</button></form>" + cancel
                + "<p class=\"note\">Stand-in page: test card 4111 1111 1111 1111, any future expiry, code 123. "
                + "<a href=\"/pages/doc/1/terms\">Terms</a></p>"
                + "<script>(function(){"
                + (error == null ? "" : "alert(" + StandIn.GSON.toJson(error) + ");")
                + "var h=Math.ceil(document.body.scrollHeight)+40;"
                + "try{if(window.interop&&window.interop.resizeToHeight){window.interop.resizeToHeight(h);}"
                + "else if(window.top.interop&&window.top.interop.resizeToHeight){window.top.interop.resizeToHeight(h);}}catch(e){}"
                + "})();</script>");
    }

    // ------------------------------------------------------------------------------------------
    // support, documents, share pages

    static String support(String type) {
        return page("Help and support", "<h1>Help and support</h1>"
                + "<h3>Where is my rental?</h3><p>Titles usually arrive 1-3 business days after they ship.</p>"
                + "<h3>How do I return a title?</h3><p>Use the prepaid envelope; no late fees.</p>"
                + "<h3>How do I change my plan?</h3><p>Settings &gt; Membership plan.</p>"
                + "<p>Call us: <a href=\"tel:+15550100000\">555-010-0000</a></p>"
                + "<p>E-mail: <a href=\"mailto:support@store.example\">support@store.example</a></p>"
                + "<p class=\"note\">Stand-in support page (" + esc(type == null ? "Home" : type) + ").</p>");
    }

    static String document(String id) {
        String title, text;
        switch (id) {
            case "2": title = "Privacy policy"; text = "We keep the data you give us only to run your account. (Stand-in text.)"; break;
            case "4": title = "Gift certificate terms"; text = "Gift certificates are redeemable once, for a rental membership, and do not expire. (Stand-in text.)"; break;
            case "5": title = "Streaming terms of use"; text = "These terms cover streamed content. (Stand-in text.)"; break;
            default: title = "Terms of use"; text = "By using the store you agree to these terms. (Stand-in text.)";
        }
        return page(title, "<h1>" + esc(title) + "</h1><p>" + esc(text) + "</p><p class=\"note\">Last updated 1 December 2026.</p>");
    }

    static String share(State s, String[] seg) {
        if (seg.length >= 3 && seg[1].equals("news")) {
            for (State.News n : s.cat.news) if (Long.toString(n.id).equals(seg[2]))
                return page(n.title, "<h1>" + esc(n.title) + "</h1><p>" + esc(n.summary) + "</p>" + n.body);
        }
        if (seg.length >= 3 && seg[1].equals("product")) {
            try {
                Product p = s.product(Long.parseLong(seg[2]));
                if (p != null) return page(p.title, "<h1>" + esc(p.title) + "</h1><img alt=\"\" src=\"" + s.boxArt(p.id, 300) + "\"><p>" + esc(p.description) + "</p>");
            } catch (NumberFormatException ignored) { }
        }
        return page("Shared item", "<p>This shared item is not available.</p>");
    }

    // ------------------------------------------------------------------------------------------
    // media: /media/boxart/<id>/<w>.png, /media/{screenshot|preview|news}/<id>/<n>/<w>.png,
    // /media/legacy/<id>/<size>.png, /media/video/<id>-<def>.mp4

    static void media(State s, Req r, String[] seg) {
        if (seg.length >= 2 && seg[0].equals("video")) {
            // Not a playable video: a few placeholder bytes with the right type and length.
            r.send(200, "video/mp4", ("stand-in video " + seg[1]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String kind = seg[0];
            long id = Long.parseLong(seg[1]);
            String last = seg[seg.length - 1].replace(".png", "").replace(".jpg", "");
            int w = last.matches("\\d+") ? Integer.parseInt(last) : last.matches("\\d+x\\d+") ? Integer.parseInt(last.split("x")[0]) : 240;
            w = Math.max(16, Math.min(w, 1280));
            int h = kind.equals("boxart") || kind.equals("legacy") ? w * 7 / 5 : w * 9 / 16;
            String label;
            Product p = s.product(id);
            if (p != null) label = p.title;
            else {
                label = "#" + id;
                for (State.News n : s.cat.news) if (n.id == id) label = n.title;
            }
            String key = String.join("/", seg);
            byte[] png = imageCache.get(key);
            if (png == null) {
                // Every image, box art included, is drawn here from the product or news title and
                // a colour seed rather than taken from real artwork. For example, boxart id 11 at
                // 300 wide is 300 by 420 with seed 341, since the path has no extra number
                // segment.
                png = png(w, h, id * 31 + (seg.length > 3 ? Integer.parseInt(seg[2]) : 0), label, kind);
                imageCache.put(key, png);
            }
            r.send(200, "image/png", png);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new ApiError(404, 404, "No such image.");
        }
    }

    /** A plain solid image with a band and (where fonts allow) the title. */
    static byte[] png(int w, int h, long seed, String label, String kind) {
        System.setProperty("java.awt.headless", "true");
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            float hue = (Math.abs(seed * 2654435761L) % 360) / 360f;
            g.setColor(Color.getHSBColor(hue, 0.55f, 0.55f));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.getHSBColor(hue, 0.35f, 0.85f));
            g.fillRect(0, h * 2 / 3, w, h / 6);
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, w / 12)));
                drawWrapped(g, label, w / 16, h / 5, w - w / 8);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, w / 20)));
                g.drawString(kind, w / 16, h - h / 12);
            } catch (Throwable noFonts) {
                // a machine without fonts still gets the coloured image
            }
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            return bo.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void drawWrapped(Graphics2D g, String text, int x, int y, int width) {
        StringBuilder line = new StringBuilder();
        int lh = g.getFontMetrics().getHeight();
        for (String word : text.split(" ")) {
            String t = line.length() == 0 ? word : line + " " + word;
            if (g.getFontMetrics().stringWidth(t) > width && line.length() > 0) {
                g.drawString(line.toString(), x, y);
                y += lh;
                line = new StringBuilder(word);
            } else line = new StringBuilder(t);
        }
        if (line.length() > 0) g.drawString(line.toString(), x, y);
    }

    static String lower(String s) { return s.toLowerCase(Locale.ROOT); }
}
