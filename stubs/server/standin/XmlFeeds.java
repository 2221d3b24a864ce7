// Stand-in for the app's web services (NOT the real server): the older program's XML feed
// service, served under /feeds/ from the same catalog and accounts. Point the public static base
// URLs of model/BaseParserFactory here:
//   baseUrl / secureBaseUrl = https://localhost:PORT/feeds/Service/XML/1.0/Android/
//   baseUrlHD               = https://localhost:PORT/feeds/Service/XML/1.0/AndroidHD/
//   baseContentUrl          = https://localhost:PORT/feeds/Content/1.0/Android/
//   baseContentUrlHD        = https://localhost:PORT/feeds/Content/1.0/AndroidHD/
//   baseAndroidConfig       = https://localhost:PORT/feeds/Static/android.%s.xml
// No default namespace on any document (android.sax matches elements with an empty namespace).
package standin;

import standin.State.Account;
import standin.State.Critic;
import standin.State.News;
import standin.State.Platform;
import standin.State.Product;
import standin.State.ReviewSeed;
import standin.State.TitleDesc;
import standin.StandIn.ApiError;
import standin.StandIn.Req;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Answers requests under /feeds/ from the shared State catalog and accounts, choosing by path
 * prefix between a fixed settings document, two HTML content pages, and XML service actions named
 * by the last path segment; anything else throws a 404 ApiError. Each XML action looks up its
 * game, review or article from query parameters and builds a fixed-shape document through el(),
 * which escapes every text value, while list actions filter, sort and then page with bounds
 * clamped so a page past the end comes back empty. The queue actions first compare the signature
 * parameter with a SHA-256 hex of the raw query text before it plus the session key. Sign-on then
 * issues a token and session key, and the other queue actions find the account through both keys.
 * Every action except sign-on, profile and queue listing also needs a renter. The actions that
 * change the Q bump queueVersion, and every queue answer is a QueueResponse listing the queued and
 * out games.
 */
final class XmlFeeds {
    private XmlFeeds() {}

    static final DateTimeFormatter US = DateTimeFormatter.ofPattern("MM/dd/yyyy").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter POSTED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    static void handle(State s, Req r) {
        String p = r.lpath.substring("/feeds/".length());
        if (p.startsWith("static/android.") && p.endsWith(".xml")) { r.xml(config()); return; }
        if (p.startsWith("content/1.0/android/") || p.startsWith("content/1.0/androidhd/")) { content(s, r, p.substring(p.lastIndexOf('/') + 1)); return; }
        if (!p.startsWith("service/xml/1.0/android/") && !p.startsWith("service/xml/1.0/androidhd/"))
            throw new ApiError(404, 404, "No such feed.");
        String action = p.substring(p.lastIndexOf('/') + 1);
        r.xml(feed(s, r, action));
    }

    static String x(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    static String el(String name, Object v) { return "<" + name + ">" + x(v == null ? "" : v.toString()) + "</" + name + ">"; }

    static String config() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<settings>"
                + "<version>" + el("number", "1.0") + el("title", "Up to date") + el("description", "You have the latest version.") + "</version>"
                + "<maintenance enable=\"false\">" + el("title", "Maintenance") + el("description", "The service is down for maintenance.") + "</maintenance>"
                + "<facebook enable=\"false\"/><twitter enable=\"false\"/><videos enable=\"true\"/><images enable=\"true\"/></settings>";
    }

    static String feed(State s, Req r, String action) {
        switch (action) {
            case "getgames": return games(s, r);
            case "getgamerecommendations": return recommendations(s, r);
            case "getgame": return game(s, r);
            case "getgamedescription": return "<GameDescriptionResponse>" + el("Dsc", game(s, r, "gameId").description) + "</GameDescriptionResponse>";
            case "getgamespecification": return specs(s, r);
            case "getcheatstatistic": return cheatStats(s, r);
            case "getcheatcodes": return cheatCodes(s, r);
            case "getcheatachievements": return titled(game(s, r, "gameId").cheats.achievements, "CheatAchievementsResponse", "Ahms", "Ahm", true);
            case "getcheattips": return titled(game(s, r, "gameId").cheats.tips, "CheatTipsResponse", "Tps", "Tp", false);
            case "getcheatunlockables": return titled(game(s, r, "gameId").cheats.unlockables, "CheatUnlockablesResponse", "Unlks", "Unlk", false);
            case "gamecontrols": return "<GameControlsResponse>" + el("Stl", "Controls") + "<Istc>" + el("Cdt", controls(game(s, r, "gameId"))) + "</Istc></GameControlsResponse>";
            case "getreview": return review(s, r);
            case "getreviews": return reviews(s, r);
            case "getnewsarticles": return newsList(s, r);
            case "getnewsarticle": return newsArticle(s, r);
            case "signon": case "getprofile": case "getgamequeue": case "addgamequeue": case "removegamequeue":
            case "updategamequeue": case "movetotopgamequeue": return queue(s, r, action);
            default: throw new ApiError(404, 404, "No such feed action: " + action);
        }
    }

    // ---- games ----

    static Product game(State s, Req r, String key) {
        String v = r.q(key);
        try {
            Product p = v == null ? null : s.product(Long.parseLong(v.trim()));
            if (p != null && "ConsoleGame".equals(p.productType)) return p;
        } catch (NumberFormatException ignored) { }
        throw new ApiError(404, 404, "No such game: " + v);
    }

    static String legacy(State s, Product p) { Platform pl = s.platform(p.platformId); return pl == null ? "" : pl.legacyCode; }

    static int category(State s, Product p) { return !s.released(p) ? 3 : s.newRelease(p) ? 2 : 1; }

    static String esrb(String code) {
        switch (code == null ? "" : code) {
            case "TEEN91": return "T"; case "EARLY31": return "EC"; case "EVERY10": return "E10+"; case "EVERY96": return "E";
            case "MATUR24": return "M"; default: return "RP";
        }
    }

    static String images(State s, Product p) {
        StringBuilder b = new StringBuilder("<Imgs>");
        for (int n = 1; n <= 3; n++) b.append(el("I", s.sources("screenshot", p.id, n).get(1).get("url")));
        return b.append("</Imgs>").toString();
    }

    static String gm(State s, Product p) {
        return "<Gm>" + el("Id", p.id) + el("Ttl", p.title) + el("Plt", legacy(s, p)) + el("NoVd", p.videos.isEmpty())
                + el("Rld", s.released(p) || p.releaseDate != null ? US.format(State.parse(p.releaseDate)) : "TBD")
                + el("Cat", category(s, p)) + el("Itrn", p.userRating > 0 ? String.format(Locale.US, "%.1f", p.userRating / 2) : "-1")
                + el("Pub", p.publisher) + el("Esrb", esrb(p.rating)) + el("Gnr", String.join(", ", p.genres))
                + el("RntAvl", p.rentable ? "Available" : "Not Rentable") + images(s, p) + "</Gm>";
    }

    static String tmpl() {
        String b = StandIn.baseUrl();
        return "<Tmpl><Detail>" + el("ImgU", b + "/media/legacy/{0}/boxart.png") + el("NoImgU", b + "/media/legacy/0/boxart.png") + "</Detail>"
                + "<Tile>" + el("ImgU", b + "/media/legacy/{0}/150x150.png") + el("NoImgU", b + "/media/legacy/0/150x150.png") + "</Tile>"
                + el("RntU", b + "/pages/share/product/{0}") + "</Tmpl>";
    }

    /** GetGames: filterCategory All|MostPopular|NewReleases|ComingSoon|Search, filterPlatform All|code, keyword, paging, forGameIds. */
    static String games(State s, Req r) {
        String cat = nz(r.q("filterCategory"), "All");
        String plat = nz(r.q("filterPlatform"), "All");
        String kw = r.q("keyword");
        String ids = nz(r.q("forGameIds"), "None");
        List<Product> l = s.products.values().stream().filter(p -> "ConsoleGame".equals(p.productType)).collect(Collectors.toList());
        if (!plat.equalsIgnoreCase("All")) l.removeIf(p -> !legacy(s, p).equalsIgnoreCase(plat));
        if (cat.equalsIgnoreCase("NewReleases")) l.removeIf(p -> !s.newRelease(p));
        if (cat.equalsIgnoreCase("ComingSoon")) l.removeIf(p -> s.released(p));
        if (cat.equalsIgnoreCase("Search") || kw != null) {
            String k = kw == null ? "" : kw.toLowerCase(Locale.ROOT).trim();
            l.removeIf(p -> !p.title.toLowerCase(Locale.ROOT).contains(k));
        }
        if (!ids.equalsIgnoreCase("None") && !ids.isBlank()) {
            List<String> want = List.of(ids.split(","));
            l.removeIf(p -> !want.contains(Long.toString(p.id)));
        }
        if (cat.equalsIgnoreCase("NewReleases") || cat.equalsIgnoreCase("ComingSoon"))
            l.sort(Comparator.comparing((Product p) -> State.parse(p.releaseDate)).reversed());
        else l.sort(Comparator.comparingInt((Product p) -> p.popularity).reversed());
        int size = intArg(r, "pageSize", 25), page = Math.max(1, intArg(r, "pageNumber", 1));
        int from = Math.min(l.size(), (page - 1) * size), to = Math.min(l.size(), from + size);
        StringBuilder b = new StringBuilder("<GamesResponse>").append(tmpl()).append("<Gms>");
        for (Product p : l.subList(from, to)) b.append(gm(s, p));
        return b.append("</Gms></GamesResponse>").toString();
    }

    static String recommendations(State s, Req r) {
        Product g = game(s, r, "gameId");
        List<Product> l = s.products.values().stream().filter(p -> p != g && "ConsoleGame".equals(p.productType)
                && p.genres.stream().anyMatch(g.genres::contains)).sorted(Comparator.comparingInt((Product p) -> p.popularity).reversed())
                .limit(5).collect(Collectors.toList());
        StringBuilder b = new StringBuilder("<GameRecommendationsResponse><Gms>");
        for (Product p : l) b.append(gm(s, p));
        return b.append("</Gms></GameRecommendationsResponse>").toString();
    }

    static String rvw(ReviewSeed r) {
        return "<Rvw>" + el("Id", r.id) + el("Ttl", r.title) + el("By", r.by) + el("Ptd", POSTED.format(State.parse(r.date)))
                + el("Rtn", String.format(Locale.US, "%.1f", r.score / 2.0)) + "<Bdy>" + el("Cdt", r.body) + "</Bdy></Rvw>";
    }
    static String critic(Product p, Critic c, int i) {
        return "<Rvw>" + el("Id", p.id * 1000 + i) + el("Ttl", c.title) + el("By", c.by) + el("Ptd", POSTED.format(State.parse(p.releaseDate)))
                + el("Rtn", String.format(Locale.US, "%.1f", c.score / 20.0)) + "<Bdy>" + el("Cdt", c.body) + "</Bdy></Rvw>";
    }

    static String game(State s, Req r) {
        Product p = game(s, r, "gameId");
        StringBuilder b = new StringBuilder("<GameResponse><Gm>");
        b.append(el("Id", p.id)).append(el("Ttl", p.title)).append(el("Plt", legacy(s, p)))
                .append(el("Rld", US.format(State.parse(p.releaseDate))))
                .append("<Itrn>").append(el("Rtn", p.userRating > 0 ? String.format(Locale.US, "%.1f", p.userRating / 2) : "-1")).append("</Itrn>")
                .append(el("Dsc", p.description)).append(el("NoVd", p.videos.isEmpty())).append(el("Pub", p.publisher))
                .append(el("Esrb", esrb(p.rating))).append(el("Gnr", String.join(", ", p.genres)))
                .append(el("RntAvl", p.rentable ? "Available" : "Not Rentable")).append(el("TtlRtn", p.reviews.size()))
                .append(el("VdU", p.videos.isEmpty() ? "" : s.videoUrl(p.videos.get(0).id, "lo")))
                .append(el("NoCht", p.cheats.codes.isEmpty() && p.cheats.tips.isEmpty())).append(el("NoCnt", p.controls == null))
                .append(el("NoSpc", p.specs.isEmpty())).append(el("NoRcmd", false)).append(images(s, p));
        List<ReviewSeed> helpful = new ArrayList<>(p.reviews);
        helpful.sort(Comparator.comparingInt((ReviewSeed x) -> x.helpful).reversed());
        List<ReviewSeed> recent = new ArrayList<>(p.reviews);
        recent.sort(Comparator.comparing((ReviewSeed x) -> State.parse(x.date)).reversed());
        b.append("<Rvws><MstHlp>");
        for (ReviewSeed x : helpful) b.append(rvw(x));
        b.append("</MstHlp><Rct>");
        for (ReviewSeed x : recent) b.append(rvw(x));
        b.append("</Rct><Crt>");
        for (int i = 0; i < p.criticReviews.size(); i++) b.append(critic(p, p.criticReviews.get(i), i + 1));
        return b.append("</Crt></Rvws></Gm></GameResponse>").toString();
    }

    static String specs(State s, Req r) {
        Product p = game(s, r, "gameId");
        StringBuilder b = new StringBuilder("<SpecificationGroupsResponse><SpcGrps>");
        List<TitleDesc> l = new ArrayList<>(p.specs);
        if (l.isEmpty()) { TitleDesc t = new TitleDesc(); t.title = "Platform"; t.desc = s.platform(p.platformId).name; l.add(t); }
        for (TitleDesc t : l) b.append("<SpcGrp>").append(el("Ttl", t.title)).append(el("Dsc", t.desc)).append("</SpcGrp>");
        return b.append("</SpcGrps></SpecificationGroupsResponse>").toString();
    }

    static String cheatStats(State s, Req r) {
        Product p = game(s, r, "gameId");
        return "<CheatStatisticResponse>" + el("GameMediaId", p.id) + "<Sts>" + el("Ahms", p.cheats.achievements.size())
                + el("ChtCds", p.cheats.codes.size()) + el("Tps", p.cheats.tips.size()) + el("Unlks", p.cheats.unlockables.size())
                + "</Sts></CheatStatisticResponse>";
    }

    static String cheatCodes(State s, Req r) {
        Product p = game(s, r, "gameId");
        StringBuilder b = new StringBuilder("<CheatCodesResponse><ChtCds>");
        for (State.CheatCode c : p.cheats.codes) {
            b.append("<ChtCd>").append(el("Ttl", c.title)).append(el("Dsc", c.desc)).append("<CdEfs>");
            for (Map<String, String> e : c.effects) b.append("<CdEf>").append(el("Cd", e.get("code"))).append(el("Ef", e.get("effect"))).append("</CdEf>");
            b.append("</CdEfs></ChtCd>");
        }
        return b.append("</ChtCds></CheatCodesResponse>").toString();
    }

    static String titled(List<TitleDesc> l, String root, String list, String item, boolean points) {
        StringBuilder b = new StringBuilder("<" + root + "><" + list + ">");
        for (TitleDesc t : l) {
            b.append("<").append(item).append(">");
            if (points) b.append(el("Pnt", t.points));
            b.append(el("Ttl", t.title)).append(el("Dsc", t.desc)).append("</").append(item).append(">");
        }
        return b.append("</").append(list).append("></").append(root).append(">").toString();
    }

    static String review(State s, Req r) {
        String id = r.q("reviewId");
        for (Product p : s.products.values()) {
            for (ReviewSeed x : p.reviews) if (Long.toString(x.id).equals(id)) return "<ReviewResponse>" + rvw(x) + "</ReviewResponse>";
            for (int i = 0; i < p.criticReviews.size(); i++) if (Long.toString(p.id * 1000 + i + 1).equals(id))
                return "<ReviewResponse>" + critic(p, p.criticReviews.get(i), i + 1) + "</ReviewResponse>";
        }
        throw new ApiError(404, 404, "No such review.");
    }

    /** GetReviews: filterCategory MostHelpful|Recent|Critic|All. */
    static String reviews(State s, Req r) {
        Product p = game(s, r, "gameId");
        String cat = nz(r.q("filterCategory"), "All");
        StringBuilder b = new StringBuilder("<ReviewsResponse><Rvws>");
        if (cat.equalsIgnoreCase("Critic")) {
            for (int i = 0; i < p.criticReviews.size(); i++) b.append(critic(p, p.criticReviews.get(i), i + 1));
        } else {
            List<ReviewSeed> l = new ArrayList<>(p.reviews);
            if (cat.equalsIgnoreCase("MostHelpful")) l.sort(Comparator.comparingInt((ReviewSeed x) -> x.helpful).reversed());
            else l.sort(Comparator.comparing((ReviewSeed x) -> State.parse(x.date)).reversed());
            int size = intArg(r, "pageSize", 75), page = Math.max(1, intArg(r, "pageNumber", 1));
            for (ReviewSeed x : l.subList(Math.min(l.size(), (page - 1) * size), Math.min(l.size(), page * size))) b.append(rvw(x));
        }
        return b.append("</Rvws></ReviewsResponse>").toString();
    }

    // ---- news ----

    static String newsList(State s, Req r) {
        String plat = nz(r.q("filterPlatform"), "All");
        List<News> l = new ArrayList<>(s.cat.news);
        if (!plat.equalsIgnoreCase("All") && !plat.equalsIgnoreCase("None"))
            l.removeIf(n -> n.productIds.stream().map(s::product).noneMatch(p -> p != null && legacy(s, p).equalsIgnoreCase(plat)));
        l.sort(Comparator.comparing((News n) -> State.parse(n.date)).reversed());
        int size = intArg(r, "pageSize", 75), page = Math.max(1, intArg(r, "pageNumber", 1));
        StringBuilder b = new StringBuilder("<ArticlesResponse><Atls>");
        for (News n : l.subList(Math.min(l.size(), (page - 1) * size), Math.min(l.size(), page * size)))
            b.append("<Atl>").append(el("Id", n.id)).append(el("Ttl", n.title)).append(el("Ptd", POSTED.format(State.parse(n.date))))
                    .append(el("TlImgU", StandIn.baseUrl() + "/media/news/" + n.id + "/1/240.png"))
                    .append("<Bdy>").append(el("Cdt", n.summary)).append("</Bdy></Atl>");
        return b.append("</Atls></ArticlesResponse>").toString();
    }

    static String newsArticle(State s, Req r) {
        String id = r.q("articleId");
        News n = s.cat.news.stream().filter(x -> Long.toString(x.id).equals(id)).findFirst().orElseThrow(() -> new ApiError(404, 404, "No such article."));
        return "<ArticleResponse><Tmpl><Srnsht>" + el("AtlU", StandIn.baseUrl() + "/media/news/" + n.id + "/") + "</Srnsht></Tmpl>"
                + "<Atl>" + el("Id", n.id) + el("Ttl", n.title) + el("Ptd", POSTED.format(State.parse(n.date)))
                + "<Imgs>" + el("I", "1/480.png") + el("I", "2/480.png") + "</Imgs><Bdy>" + el("Cdt", n.body) + "</Bdy></Atl></ArticleResponse>";
    }

    // ---- HTML content pages ----

    static void content(State s, Req r, String action) {
        if (action.equals("gamecontrols")) {
            Product p = game(s, r, "gameId");
            r.html(200, Pages.page(p.title + " controls", "<h2>" + Pages.esc(p.title) + "</h2><p>" + Pages.esc(controls(p)) + "</p>"));
        } else if (action.equals("newsarticle")) {
            String id = r.q("articleId");
            News n = s.cat.news.stream().filter(x -> Long.toString(x.id).equals(id)).findFirst().orElseThrow(() -> new ApiError(404, 404, "No such article."));
            r.html(200, Pages.page(n.title, "<h2>" + Pages.esc(n.title) + "</h2><p class=\"note\">" + Pages.esc(n.by) + "</p>" + n.body));
        } else throw new ApiError(404, 404, "No such content page.");
    }

    static String controls(Product p) { return p.controls != null ? p.controls : "Standard controller layout. See the manual in the box."; }

    // ---- queue and sign-on ----
    // The signed calls (model/SignatureUtility): the query holds the call's parameters plus
    // authenticatedKey and sessionKey (once signed on), URL-encoded in key order, then
    // signature = hex SHA-256 of that query text followed by the session key. The answer is the
    // document model/QueueSignOnParser reads: QueueResponse with Scs, AthKy, SsnKy, Sts, Vrs, AlwQ,
    // ShwAvl, ShwKp, Msg{Ttl, Dsc}, Err{Cd (-1 = none), Ttl, Dsc}, LstGms{Gm..} (the Q), OutGms{Gm..}.

    static String queue(State s, Req r, String action) {
        String raw = r.ex.getRequestURI().getRawQuery(), sk = nz(r.q("sessionKey"), "");
        int at = raw == null ? -1 : raw.lastIndexOf("signature=");
        if (at < 0 || !r.q("signature").equalsIgnoreCase(sha256(raw.substring(0, Math.max(0, at - 1)) + sk)))
            return qError(1, "Access denied", "The request signature does not match.");
        Account a;
        String key;
        if (action.equals("signon")) {
            a = s.byEmail(r.q("email"));
            if (a == null || r.q("password") == null || !r.q("password").equals(a.password))
                return qError(101, "Sign-in failed", "The e-mail address or password you entered is incorrect.");
            key = s.issueToken(a);
            s.sessionKeys.put(key, UUID.randomUUID().toString().replace("-", ""));
        } else {
            key = r.q("authenticatedKey");
            Long id = key == null || !sk.equals(s.sessionKeys.get(key)) ? null : s.tokens.get(key);
            a = id == null ? null : s.accounts.get(id);
            if (a == null) return qError(12, "Sign in", "Please sign in to use your Q.");
        }
        String msgTitle = "", msgDesc = "";
        if (!action.equals("signon") && !action.equals("getprofile") && !action.equals("getgamequeue") && !s.isRenter(a))
            return qError(s, 203, "Membership needed", "Start or reactivate a rental membership to use your Q.", a, key);
        switch (action) {
            case "addgamequeue": {
                Product p;
                try { p = game(s, r, "gameId"); } catch (ApiError e) { return qError(s, 301, "Unable to add", "We could not find that game.", a, key); }
                if (!p.rentable) return qError(s, 207, "Not available", "\"" + p.title + "\" is not available for rent.", a, key);
                if (a.queue.contains(p.id)) return qError(s, 201, "Already added", "\"" + p.title + "\" is already in your Q.", a, key);
                if (a.queue.size() >= 100) return qError(s, 206, "Q full", "Your Q is full.", a, key);
                if (!a.preferredPlatforms.contains(p.platformId)) {
                    if ("true".equalsIgnoreCase(r.q("addPlatform"))) a.preferredPlatforms.add(p.platformId);
                    else if (!"true".equalsIgnoreCase(r.q("bypassPlatformValidation")))
                        return qError(s, 204, "Add this system?", "\"" + p.title + "\" is for " + s.platform(p.platformId).name + ", which is not one of your systems.", a, key);
                }
                a.queue.add(p.id);
                a.queueVersion++;
                msgTitle = "Added"; msgDesc = "\"" + p.title + "\" is number " + a.queue.size() + " in your Q.";
                break;
            }
            case "movetotopgamequeue": {
                long id = longArg(r, "gameId");
                if (!a.queue.remove(id)) return qError(s, 202, "Not in your Q", "That game is not in your Q; it may have been shipped.", a, key);
                a.queue.add(0, id);
                a.queueVersion++;
                break;
            }
            case "removegamequeue": {
                for (String id : nz(r.q("gameIds"), "").split(",")) if (!id.isBlank()) a.queue.remove(Long.valueOf(id.trim()));
                a.queueVersion++;
                break;
            }
            case "updategamequeue": {
                if (intArg(r, "version", a.queueVersion) != a.queueVersion)
                    return qError(s, 205, "Q changed", "Your Q was changed elsewhere. It has been reloaded.", a, key);
                List<Long> q = new ArrayList<>();
                for (String id : nz(r.q("gameIds"), "").split(",")) {
                    if (id.isBlank()) continue;
                    long v = Long.parseLong(id.trim());
                    if (a.queue.contains(v) && !q.contains(v)) q.add(v);
                }
                a.queue = q;
                a.queueVersion++;
                break;
            }
            default:
        }
        return qResponse(s, a, key, -1, "", "", msgTitle, msgDesc);
    }

    static String sha256(String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String qError(int code, String title, String desc) {
        return "<QueueResponse>" + el("Scs", false) + el("AthKy", "") + el("SsnKy", "") + el("Sts", 0) + el("Vrs", 0)
                + el("AlwQ", false) + el("ShwAvl", false) + el("ShwKp", false) + "<Msg>" + el("Ttl", "") + el("Dsc", "") + "</Msg>"
                + "<Err>" + el("Cd", code) + el("Ttl", title) + el("Dsc", desc) + "</Err><LstGms></LstGms><OutGms></OutGms></QueueResponse>";
    }

    static String qError(State s, int code, String title, String desc, Account a, String key) {
        return qResponse(s, a, key, code, title, desc, "", "");
    }

    static String qResponse(State s, Account a, String key, int code, String et, String ed, String mt, String md) {
        StringBuilder b = new StringBuilder("<QueueResponse>");
        b.append(el("Scs", code == -1)).append(el("AthKy", key)).append(el("SsnKy", s.sessionKeys.get(key))).append(el("Sts", a.status))
                .append(el("Vrs", a.queueVersion)).append(el("AlwQ", true)).append(el("ShwAvl", true)).append(el("ShwKp", true))
                .append("<Msg>").append(el("Ttl", mt)).append(el("Dsc", md)).append("</Msg>")
                .append("<Err>").append(el("Cd", code)).append(el("Ttl", et)).append(el("Dsc", ed)).append("</Err><LstGms>");
        for (Long id : a.queue) { Product p = s.product(id); if (p != null && "ConsoleGame".equals(p.productType)) b.append(gm(s, p)); }
        b.append("</LstGms><OutGms>");
        for (State.Out o : a.outItems) { Product p = s.product(o.productId); if (p != null && "ConsoleGame".equals(p.productType)) b.append(gm(s, p)); }
        return b.append("</OutGms></QueueResponse>").toString();
    }

    // ---- args ----
    static String nz(String a, String d) { return a == null || a.isEmpty() ? d : a; }
    static int intArg(Req r, String k, int d) {
        try { return r.q(k) == null ? d : Integer.parseInt(r.q(k).trim()); } catch (NumberFormatException e) { return d; }
    }
    static long longArg(Req r, String k) {
        try { return Long.parseLong(r.q(k).trim()); } catch (Exception e) { return -1; }
    }
}
