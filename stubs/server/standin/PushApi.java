// Stand-in for the app's web services (NOT the real server): the push API under /push/api/...
// Always POST, the URL ends in '/', the retail access token comes in the X-Auth header.
// api/Notifications/ lists the notifications kept for the account (State.notify).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.State.Account;
import standin.State.Pref;
import standin.StandIn.ApiError;
import standin.StandIn.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static standin.StandIn.J.m;

final class PushApi {
    private PushApi() {}

    static void handle(State s, Req r) {
        try {
            route(s, r);
        } catch (ApiError e) {
            Map<String, Object> body = m("error", e.http == 401 ? "Unauthorized" : e.http == 404 ? "NotFound" : "BadRequest");
            body.putAll(e.body());
            r.json(e.http, body);
        }
    }

    static void route(State s, Req r) {
        String p = r.lpath.substring("/push/".length()); // "api/signin"
        if (!"POST".equals(r.method)) throw new ApiError(405, 405, "The push API takes POST only.");
        Account a = account(s, r);
        JsonObject o = State.obj(r.body());
        Object out;
        switch (p) {
            case "api/signin": {
                String id = RetailApi.str(o, "clientId");
                if (State.blank(id)) throw new ApiError(400, 2, "A client id is required.");
                for (Account x : s.accounts.values()) x.pushClients.remove(id); // a device belongs to one account
                a.pushClients.add(id);
                out = m("registeredForPush", true);
                break;
            }
            case "api/signout": {
                String id = RetailApi.str(o, "clientId");
                out = m("pushDeregistered", id != null && a.pushClients.remove(id));
                break;
            }
            case "api/preferences":
                out = m("prefs", prefs(a));
                break;
            case "api/updatepreferences": {
                JsonElement l = o.get("prefs");
                if (l == null || !l.isJsonArray()) throw new ApiError(400, 3, "A list of preferences is required.");
                for (JsonElement e : l.getAsJsonArray()) {
                    JsonObject x = e.getAsJsonObject();
                    String uri = RetailApi.str(x, "typeUri");
                    Pref pr = a.prefs.stream().filter(y -> y.typeUri.equals(uri)).findFirst().orElse(null);
                    if (pr == null) throw new ApiError(400, 4, "Unknown notification type " + uri + ".");
                    pr.isEnabled = RetailApi.bool(x, "isEnabled");
                }
                out = m("prefs", prefs(a));
                break;
            }
            case "api/notifications": { // the account's notifications, newest first
                List<Map<String, Object>> l = new ArrayList<>(a.notifications);
                l.sort(Comparator.comparing((Map<String, Object> n) -> (String) n.get("received")).reversed());
                out = m("notifications", l);
                break;
            }
            default:
                throw new ApiError(404, 404, "Unknown push endpoint: " + r.path);
        }
        r.json(200, out);
    }

    static Account account(State s, Req r) {
        String t = r.header("X-Auth");
        if (t == null || t.isBlank()) throw new ApiError(401, 401, "Please sign in to manage notifications.");
        Long id = s.tokens.get(t.trim());
        if (id == null) throw new ApiError(401, 401, "Your session has expired. Please sign in again.");
        return s.accounts.get(id);
    }

    static List<Map<String, Object>> prefs(Account a) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Pref p : a.prefs) l.add(m("title", p.title, "typeUri", p.typeUri, "displayCategory", p.displayCategory, "isEnabled", p.isEnabled));
        return l;
    }
}
