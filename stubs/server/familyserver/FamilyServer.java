/*
 * Stand-in for the app's web server (the PHP pages under UtiUtility.siteUrl and the photo host
 * read by UtiSimpleIntentService), which cannot be had here. Written from the app's callers
 * (shared/SERVER.md): form-urlencoded POSTs in, JSON out, all data kept in memory. The sample
 * families come from sample-families.json beside this file; the mail pages write the mail they
 * would send to the file named by -Dparivar.mailFile (default target/server-mail.txt).
 *
 * Start on a port of this machine: FamilyServer.main("<port>").
 */
package familyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FamilyServer {

    /** One family: its members, events and announcements, and the members attached to it. */
    public static class Family {
        public long id;
        public String name;
        public String lastUpdate;
        public String adminId;
        public List<String> adminEmails = new ArrayList<>();
        public List<Integer> userIds = new ArrayList<>();
        public Map<Integer, Map<String, String>> contacts = new LinkedHashMap<>();
        public Map<Integer, Map<String, String>> events = new LinkedHashMap<>();
        public Map<Integer, Map<String, String>> announcements = new LinkedHashMap<>();
        /** attached member id -> {family it comes from, father id here, mother id here} */
        public Map<Integer, long[]> attached = new LinkedHashMap<>();
    }

    static final String[] CONTACT_FIELDS = {"_id", "name", "surname", "isMale", "fatherId", "motherId",
        "isMarried", "spouseId", "address", "birthDate", "birthDateInt", "marriageAnniversary",
        "marriageAnniversaryInt", "mobileNumber", "landlineNumber", "emailId", "isNoMore",
        "deathAnniversary", "deathAnniversaryInt", "familyId", "info", "siblingSeq"};

    public final Map<Long, Family> families = new LinkedHashMap<>();
    public final Map<String, byte[]> photos = new LinkedHashMap<>();
    final Map<String, Long> photoTimes = new HashMap<>();
    public final List<Map<String, String>> feedback = new ArrayList<>();
    /** user id -> the name given with it (yourName), shown as the author of what that user adds */
    final Map<Integer, String> userNames = new HashMap<>();
    final Random random = new Random();
    final File mailFile = new File(System.getProperty("parivar.mailFile", "target/server-mail.txt"));
    int nextContactId = 1000, nextEventId = 1, nextAnnouncementId = 1, nextUserId = 1;
    long clock = 0;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        FamilyServer server = new FamilyServer();
        server.start(Integer.parseInt(args.length > 0 ? args[0] : "8080"));
        System.out.println("Family server on http://127.0.0.1:" + server.port() + "/parivar/ (photos under /app/)");
    }

    public FamilyServer() {
        try (InputStream in = FamilyServer.class.getResourceAsStream("sample-families.json")) {
            loadSamples(new JSONArray(new String(readAll(in), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("sample-families.json: " + e.getMessage(), e);
        }
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status = 200;
        try {
            if (path.startsWith("/app/")) {
                reply = photos.get(path.substring("/app/".length()));
                if (reply == null) {
                    status = 404;
                    reply = new byte[0];
                }
            } else {
                Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) form.putAll(parseForm(query));
                String page = path.substring(path.lastIndexOf('/') + 1);
                synchronized (this) {
                    reply = page(page, form).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (NoSuchPageException e) {
            status = 404;
            reply = new byte[0];
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static class NoSuchPageException extends Exception {
    }

    public String page(String page, Map<String, String> f) throws Exception {
        switch (page) {
            case "getFamilyId.php": return getFamilyId(f);
            case "verifyFamilyId.php": return verifyFamilyId(f);
            case "verifyAdminId.php": return verifyAdminId(f);
            case "getAllData.php": return getAllData(f);
            case "addMember.php": return addMember(f);
            case "editMember.php": return editMember(f);
            case "deleteMember.php": return deleteMember(f);
            case "addEvent.php": return addEvent(f);
            case "editEvent.php": return editEvent(f);
            case "deleteEvent.php": return deleteItem(f, true);
            case "addAnnouncement.php": return addAnnouncement(f);
            case "editAnnouncement.php": return editAnnouncement(f);
            case "deleteAnnouncement.php": return deleteItem(f, false);
            case "addSiblingSeq.php": return addSiblingSeq(f);
            case "attachTree.php": return attachTree(f);
            case "getAttachTree.php": return getAttachTree(f);
            case "detachTree.php": return detachTree(f);
            case "quitFamily.php": return quitFamily(f);
            case "addPhoto.php": return addPhoto(f);
            case "getPhotoList.php": return getPhotoList(f);
            case "Mail.php": return mailAdminIds(f);
            case "mailFamilyDetails.php": return mailFamilyDetails(f);
            case "addFeedback.php": return addFeedback(f);
            default: throw new NoSuchPageException();
        }
    }

    // ---- families

    String getFamilyId(Map<String, String> f) throws JSONException {
        String name = f.getOrDefault("familyName", "").trim();
        String email = f.getOrDefault("yourEmail", "").trim();
        JSONObject reply = new JSONObject().put("adminId", "").put("familyId", "").put("adminUserId", "")
            .put("lastUpdate", "").put("success", 0);
        if (name.isEmpty() || email.isEmpty() || f.getOrDefault("yourName", "").trim().isEmpty()) {
            return reply.toString();
        }
        Family family = new Family();
        do {
            family.id = 100000000L + random.nextInt(900000000);
        } while (families.containsKey(family.id));
        family.name = name;
        family.adminId = String.valueOf(100000 + random.nextInt(900000));
        family.adminEmails.add(email);
        int userId = nextUserId++;
        family.userIds.add(userId);
        userNames.put(userId, f.get("yourName").trim());
        touch(family);
        families.put(family.id, family);
        return reply.put("adminId", family.adminId).put("familyId", String.valueOf(family.id))
            .put("adminUserId", String.valueOf(userId)).put("lastUpdate", family.lastUpdate).put("success", 1).toString();
    }

    String verifyFamilyId(Map<String, String> f) throws JSONException {
        Family family = family(f.get("newFamilyId"));
        if (family == null || !family.name.equalsIgnoreCase(f.getOrDefault("newFamilyName", "").trim())) {
            return "{\"success\":0}";
        }
        family.userIds.add(nextUserId++);
        List<Family> asked = families(f.get("existingFamilyIds"));
        if (!asked.contains(family)) asked.add(family);
        return dump(asked).toString();
    }

    String verifyAdminId(Map<String, String> f) throws JSONException {
        Family family = family(f.get("familyId"));
        if (family == null || !family.adminId.equals(f.getOrDefault("adminId", "").trim())) {
            return "{\"success\":0}";
        }
        String email = f.getOrDefault("yourEmail", "").trim();
        if (!email.isEmpty() && !family.adminEmails.contains(email)) family.adminEmails.add(email);
        int userId = nextUserId++;
        family.userIds.add(userId);
        userNames.put(userId, f.getOrDefault("yourName", "").trim());
        return new JSONObject().put("success", userId).toString();
    }

    String getAllData(Map<String, String> f) throws JSONException {
        List<Family> asked = families(f.get("existingFamilyIds"));
        String stamps = f.get("updateTimestamps");
        if (stamps != null && !asked.isEmpty()) {
            String[] known = stamps.split(",", -1);
            boolean changed = known.length != asked.size();
            for (int i = 0; !changed && i < asked.size(); i++) {
                changed = !asked.get(i).lastUpdate.equals(known[i]);
            }
            if (!changed) return "{}";
        }
        return dump(asked).toString();
    }

    String quitFamily(Map<String, String> f) throws JSONException {
        Family family = family(f.get("familyId"));
        if (family == null) return "{\"success\":0}";
        family.userIds.remove(Integer.valueOf(toInt(f.get("userId"))));
        return "{\"success\":1}";
    }

    // ---- members

    String addMember(Map<String, String> f) throws JSONException {
        Family family = family(f.get("familyId"));
        if (family == null) return "{\"success\":0}";
        String marriage = date(f.get("marriageAnniversary"));
        int spouseId = toInt(f.get("spouseId"));
        int interFamilyId = toInt(f.get("interFamilyId"));
        if (interFamilyId != 0) {
            Map<String, String> one = family.contacts.get(interFamilyId), other = family.contacts.get(spouseId);
            if (one == null || other == null) return "{\"success\":0}";
            marry(one, other, marriage);
        } else {
            if (f.getOrDefault("name", "").trim().isEmpty()) return "{\"success\":0}";
            Map<String, String> c = new LinkedHashMap<>();
            int id = nextContactId++;
            c.put("_id", String.valueOf(id));
            c.put("name", f.getOrDefault("name", "").trim());
            c.put("surname", f.getOrDefault("surname", "").trim());
            c.put("isMale", String.valueOf(toInt(f.get("gender")) == 1 ? 1 : 0));
            c.put("fatherId", String.valueOf(toInt(f.get("fatherId"))));
            c.put("motherId", String.valueOf(toInt(f.get("motherId"))));
            c.put("isMarried", "0");
            c.put("spouseId", "0");
            c.put("familyId", String.valueOf(family.id));
            c.put("siblingSeq", String.valueOf(1 + children(family, c.get("fatherId"), c.get("motherId"))));
            setDetails(c, f);
            family.contacts.put(id, c);
            Map<String, String> spouse = family.contacts.get(spouseId);
            if (spouse != null) marry(c, spouse, marriage);
            Map<String, String> child = family.contacts.get(toInt(f.get("childId")));
            if (child != null) child.put(c.get("isMale").equals("1") ? "fatherId" : "motherId", String.valueOf(id));
        }
        touch(family);
        return new JSONObject().put("success", 1).put("Contacts", contactRows(family, "deathAnniversaryInt")).toString();
    }

    String editMember(Map<String, String> f) throws JSONException {
        Family family = family(f.get("familyId"));
        Map<String, String> c = family == null ? null : family.contacts.get(toInt(f.get("_id")));
        if (c == null) return "{\"success\":0}";
        c.put("name", f.getOrDefault("name", c.get("name")).trim());
        c.put("surname", f.getOrDefault("surname", c.get("surname")).trim());
        setDetails(c, f);
        String marriage = date(f.get("marriageAnniversary"));
        setDate(c, "marriageAnniversary", marriage);
        Map<String, String> spouse = family.contacts.get(toInt(c.get("spouseId")));
        if (spouse != null) setDate(spouse, "marriageAnniversary", marriage);
        touch(family);
        return "{\"success\":1}";
    }

    String deleteMember(Map<String, String> f) throws JSONException {
        Family family = family(f.get("familyId"));
        String id = String.valueOf(toInt(f.get("_id")));
        Map<String, String> c = family == null ? null : family.contacts.get(toInt(id));
        if (c == null) return "{\"success\":0}";
        for (Map<String, String> other : family.contacts.values()) {
            if (id.equals(other.get("fatherId")) || id.equals(other.get("motherId"))) return "{\"success\":0}";
        }
        family.contacts.remove(toInt(id));
        for (Map<String, String> other : family.contacts.values()) {
            if (id.equals(other.get("spouseId"))) {
                other.put("spouseId", "0");
                other.put("isMarried", "0");
                setDate(other, "marriageAnniversary", "");
            }
        }
        touch(family);
        return new JSONObject().put("success", 1).put("Contacts", contactRows(family, "deathAnniversaryInt")).toString();
    }

    String addSiblingSeq(Map<String, String> f) {
        Family family = family(f.get("familyid"));
        if (family == null) return "{\"success\":0}";
        String[] ids = f.getOrDefault("idList", "").split(","), seqs = f.getOrDefault("seqList", "").split(",");
        for (int i = 0; i < ids.length && i < seqs.length; i++) {
            Map<String, String> c = family.contacts.get(toInt(ids[i]));
            if (c != null) c.put("siblingSeq", String.valueOf(toInt(seqs[i])));
        }
        touch(family);
        return "{\"success\":1}";
    }

    // ---- events and announcements

    String addEvent(Map<String, String> f) throws JSONException {
        Family family = family(f.get("fk_familyId"));
        if (family == null) return "{\"success\":0}";
        Map<String, String> e = new LinkedHashMap<>();
        int id = nextEventId++;
        e.put("_id", String.valueOf(id));
        e.put("createdBy", author(f));
        e.put("familyId", String.valueOf(family.id));
        e.put("subFamilyId", String.valueOf(toInt(f.get("subFamilyId"))));
        setEvent(e, f);
        family.events.put(id, e);
        touch(family);
        return new JSONObject().put("success", id).toString();
    }

    /** The name that came with the sender's user id (createdBy); an id without one stays as sent. */
    String author(Map<String, String> f) {
        String createdBy = f.getOrDefault("createdBy", "");
        return userNames.getOrDefault(toInt(createdBy), createdBy);
    }

    String editEvent(Map<String, String> f) {
        Family family = family(f.get("fk_familyId"));
        Map<String, String> e = family == null ? null : family.events.get(toInt(f.get("_id")));
        if (e == null) return "{\"success\":0}";
        setEvent(e, f);
        touch(family);
        return "{\"success\":1}";
    }

    String addAnnouncement(Map<String, String> f) throws JSONException {
        Family family = family(f.get("fk_familyId"));
        if (family == null) return "{\"success\":0}";
        Map<String, String> a = new LinkedHashMap<>();
        int id = nextAnnouncementId++;
        a.put("_id", String.valueOf(id));
        a.put("createdBy", author(f));
        a.put("description", f.getOrDefault("description", ""));
        a.put("familyId", String.valueOf(family.id));
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        a.put("announcementDate", today);
        a.put("announcementDateInt", epoch(today));
        a.put("subFamilyId", String.valueOf(toInt(f.get("subFamilyId"))));
        family.announcements.put(id, a);
        touch(family);
        return new JSONObject().put("success", id).toString();
    }

    String editAnnouncement(Map<String, String> f) {
        Family family = family(f.get("fk_familyId"));
        Map<String, String> a = family == null ? null : family.announcements.get(toInt(f.get("_id")));
        if (a == null) return "{\"success\":0}";
        a.put("description", f.getOrDefault("description", ""));
        touch(family);
        return "{\"success\":1}";
    }

    String deleteItem(Map<String, String> f, boolean event) {
        Family family = family(f.get("fk_familyId"));
        Map<Integer, Map<String, String>> items = family == null ? null : event ? family.events : family.announcements;
        if (items == null || items.remove(toInt(f.get("_id"))) == null) return "{\"success\":0}";
        touch(family);
        return "{\"success\":1}";
    }

    // ---- attached trees

    String attachTree(Map<String, String> f) {
        Family family = family(f.get("familyId")), from = family(f.get("attachFamilyId"));
        int memberId = toInt(f.get("attachFamilyContactId"));
        if (family == null || from == null || family == from || !from.contacts.containsKey(memberId)) return "{\"success\":0}";
        family.attached.put(memberId, new long[] {from.id, toInt(f.get("fatherId")), toInt(f.get("motherId"))});
        touch(family);
        return "{\"success\":1}";
    }

    String getAttachTree(Map<String, String> f) throws JSONException {
        Family family = family(f.get("familyId"));
        JSONArray list = new JSONArray();
        if (family != null) {
            for (Map.Entry<Integer, long[]> link : family.attached.entrySet()) {
                Family from = families.get(link.getValue()[0]);
                Map<String, String> member = from == null ? null : from.contacts.get(link.getKey());
                if (member == null) continue;
                list.put(new JSONObject().put("_id", member.get("_id")).put("name", member.get("name"))
                    .put("surname", member.get("surname")).put("attachedFamilyId", String.valueOf(from.id))
                    .put("familyName", from.name));
            }
        }
        return new JSONObject().put("success", 1).put("Attach", list).toString();
    }

    String detachTree(Map<String, String> f) {
        Family family = family(f.get("familyId"));
        long[] link = family == null ? null : family.attached.get(toInt(f.get("memberId")));
        if (link == null || link[0] != toLong(f.get("attachedFamilyId"))) return "{\"success\":0}";
        family.attached.remove(toInt(f.get("memberId")));
        touch(family);
        return "{\"success\":1}";
    }

    // ---- photos

    String addPhoto(Map<String, String> f) {
        String name = f.getOrDefault("filename", "");
        Family family = family(f.get("familyId"));
        if (family == null || !name.matches("[0-9]+\\.jpg")) return "0";
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(f.getOrDefault("image", ""));
        } catch (IllegalArgumentException e) {
            return "0";
        }
        if (image.length == 0) return "0";
        String path = family.id + "/" + name;
        long time = System.currentTimeMillis() / 1000 * 1000;
        photos.put(path, image);
        photoTimes.put(path, time);
        return String.valueOf(time);
    }

    String getPhotoList(Map<String, String> f) throws JSONException {
        JSONArray list = new JSONArray();
        for (Family family : families(f.get("existingFamilyIds"))) {
            for (Map.Entry<String, byte[]> photo : photos.entrySet()) {
                if (!photo.getKey().startsWith(family.id + "/")) continue;
                list.put(new JSONObject().put("fileName", photo.getKey().substring(photo.getKey().indexOf('/') + 1))
                    .put("timeStamp", String.valueOf(photoTimes.get(photo.getKey()) / 1000)).put("filePath", photo.getKey()));
            }
        }
        return new JSONObject().put("success", 1).put("PhotoList", list).toString();
    }

    // ---- mail and feedback

    String mailAdminIds(Map<String, String> f) throws IOException {
        String email = f.getOrDefault("email", "").trim();
        StringBuilder body = new StringBuilder();
        for (Family family : families.values()) {
            if (family.adminEmails.contains(email)) {
                body.append(family.name).append(" (").append(family.id).append("): admin id ").append(family.adminId).append('\n');
            }
        }
        if (email.isEmpty() || body.length() == 0) return "{\"success\":0}";
        mail(email, "Your family admin ids", body.toString());
        return "{\"success\":1}";
    }

    String mailFamilyDetails(Map<String, String> f) throws IOException {
        String email = f.getOrDefault("email", "").trim();
        Family family = family(f.get("familyId"));
        if (email.isEmpty() || family == null) return "{\"success\":0}";
        StringBuilder body = new StringBuilder();
        for (Map<String, String> c : family.contacts.values()) {
            body.append(c.get("name")).append(' ').append(c.get("surname"));
            for (String field : new String[] {"birthDate", "marriageAnniversary", "address", "mobileNumber", "landlineNumber", "emailId", "info"}) {
                if (!c.get(field).isEmpty()) body.append(", ").append(field).append(": ").append(c.get(field));
            }
            body.append('\n');
        }
        mail(email, "Profiles of the " + f.getOrDefault("familyName", family.name) + " family", body.toString());
        return "{\"success\":1}";
    }

    String addFeedback(Map<String, String> f) throws JSONException {
        if (f.getOrDefault("description", "").trim().isEmpty()) return "{\"success\":0}";
        feedback.add(f);
        return new JSONObject().put("success", feedback.size()).toString();
    }

    void mail(String to, String subject, String body) throws IOException {
        File folder = mailFile.getAbsoluteFile().getParentFile();
        if (folder != null) folder.mkdirs();
        try (Writer out = new FileWriter(mailFile, true)) {
            out.write("To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n");
        }
    }

    // ---- the dump

    JSONObject dump(List<Family> asked) throws JSONException {
        JSONArray contacts = new JSONArray(), events = new JSONArray(), announcements = new JSONArray(), rows = new JSONArray();
        for (Family family : asked) {
            for (Object row : iterable(contactRows(family, "deathAnniversaryINT"))) contacts.put(row);
            for (Map<String, String> e : family.events.values()) events.put(new JSONObject(e));
            for (Map<String, String> a : family.announcements.values()) announcements.put(new JSONObject(a));
            rows.put(new JSONObject().put("_id", String.valueOf(family.id)).put("familyName", family.name).put("lastUpdate", family.lastUpdate));
        }
        return new JSONObject().put("contacts", contacts).put("events", events).put("announcements", announcements).put("family", rows);
    }

    /** The family's own members, then each attached member with the branch below them. */
    JSONArray contactRows(Family family, String deathIntKey) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Map<String, String> c : family.contacts.values()) rows.put(row(c, family.id, deathIntKey));
        for (Map.Entry<Integer, long[]> link : family.attached.entrySet()) {
            Family from = families.get(link.getValue()[0]);
            if (from == null || !from.contacts.containsKey(link.getKey())) continue;
            List<Map<String, String>> branch = new ArrayList<>();
            collectBranch(from, from.contacts.get(link.getKey()), branch);
            List<String> ids = new ArrayList<>();
            for (Map<String, String> c : branch) ids.add(c.get("_id"));
            for (Map<String, String> c : branch) {
                JSONObject row = row(c, family.id, deathIntKey);
                if (c.get("_id").equals(String.valueOf(link.getKey()))) {
                    row.put("fatherId", String.valueOf(link.getValue()[1])).put("motherId", String.valueOf(link.getValue()[2]));
                } else {
                    // The branch stands on its own here: parents left in the other tree are not named.
                    if (!ids.contains(c.get("fatherId"))) row.put("fatherId", "0");
                    if (!ids.contains(c.get("motherId"))) row.put("motherId", "0");
                }
                rows.put(row);
            }
        }
        return rows;
    }

    void collectBranch(Family from, Map<String, String> member, List<Map<String, String>> branch) {
        if (branch.contains(member)) return;
        branch.add(member);
        Map<String, String> spouse = from.contacts.get(toInt(member.get("spouseId")));
        if (spouse != null && !branch.contains(spouse)) branch.add(spouse);
        for (Map<String, String> c : from.contacts.values()) {
            if (c.get("fatherId").equals(member.get("_id")) || c.get("motherId").equals(member.get("_id"))) {
                collectBranch(from, c, branch);
            }
        }
    }

    JSONObject row(Map<String, String> c, long familyId, String deathIntKey) throws JSONException {
        JSONObject row = new JSONObject();
        for (String field : CONTACT_FIELDS) {
            row.put(field.equals("deathAnniversaryInt") ? deathIntKey : field, c.getOrDefault(field, ""));
        }
        return row.put("familyId", String.valueOf(familyId));
    }

    // ---- helpers

    void setDetails(Map<String, String> c, Map<String, String> f) {
        c.put("info", f.getOrDefault("info", "").trim());
        c.put("address", f.getOrDefault("address", "").trim());
        c.put("mobileNumber", f.getOrDefault("mobileNumber", "").trim());
        c.put("landlineNumber", f.getOrDefault("landlineNumber", "").trim());
        c.put("emailId", f.getOrDefault("email", "").trim());
        c.put("isNoMore", String.valueOf(toInt(f.get("isNoMore")) == 1 ? 1 : 0));
        setDate(c, "birthDate", date(f.get("birthDate")));
        setDate(c, "deathAnniversary", c.get("isNoMore").equals("1") ? date(f.get("deathAnniversary")) : "");
        if (!c.containsKey("marriageAnniversary")) setDate(c, "marriageAnniversary", "");
    }

    void setEvent(Map<String, String> e, Map<String, String> f) {
        e.put("description", f.getOrDefault("description", ""));
        e.put("details", f.getOrDefault("details", ""));
        e.put("venue", f.getOrDefault("venue", ""));
        e.put("eventDate", date(f.get("eventDate")));
        e.put("eventDateInt", epoch(e.get("eventDate")));
    }

    void marry(Map<String, String> one, Map<String, String> other, String marriage) {
        one.put("spouseId", other.get("_id"));
        other.put("spouseId", one.get("_id"));
        one.put("isMarried", "1");
        other.put("isMarried", "1");
        setDate(one, "marriageAnniversary", marriage);
        setDate(other, "marriageAnniversary", marriage);
    }

    static void setDate(Map<String, String> c, String field, String date) {
        c.put(field, date);
        c.put(field + "Int", epoch(date));
    }

    int children(Family family, String fatherId, String motherId) {
        int count = 0;
        for (Map<String, String> c : family.contacts.values()) {
            if ((!fatherId.equals("0") && fatherId.equals(c.get("fatherId"))) || (!motherId.equals("0") && motherId.equals(c.get("motherId")))) count++;
        }
        return count;
    }

    void touch(Family family) {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        family.lastUpdate = String.valueOf(clock);
    }

    Family family(String id) {
        return families.get(toLong(id));
    }

    List<Family> families(String ids) {
        List<Family> list = new ArrayList<>();
        if (ids == null) return list;
        for (String id : ids.split(",")) {
            Family family = family(id);
            if (family != null && !list.contains(family)) list.add(family);
        }
        return list;
    }

    /** "yyyy-MM-dd" as sent by the app; "" or "0000-00-00" (no date) becomes "". */
    static String date(String value) {
        if (value == null || value.trim().isEmpty() || value.startsWith("0000")) return "";
        try {
            return LocalDate.parse(value.trim()).toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Epoch seconds of 00:00 UTC of the day, or "" for no date. */
    static String epoch(String date) {
        return date.isEmpty() ? "" : String.valueOf(LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond());
    }

    static int toInt(String value) {
        return (int) toLong(value);
    }

    static long toLong(String value) {
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    static Iterable<Object> iterable(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.get(i));
        return list;
    }

    void loadSamples(JSONArray samples) throws JSONException {
        for (int i = 0; i < samples.length(); i++) {
            JSONObject s = samples.getJSONObject(i);
            Family family = new Family();
            family.id = s.getLong("familyId");
            family.name = s.getString("familyName");
            family.adminId = s.getString("adminId");
            family.adminEmails.add(s.getString("adminEmail"));
            JSONArray members = s.getJSONArray("members");
            for (int m = 0; m < members.length(); m++) {
                JSONObject member = members.getJSONObject(m);
                Map<String, String> c = new LinkedHashMap<>();
                for (String field : new String[] {"_id", "name", "surname", "isMale", "fatherId", "motherId", "spouseId", "address",
                        "mobileNumber", "landlineNumber", "emailId", "info", "siblingSeq"}) {
                    c.put(field, member.optString(field, field.matches("(father|mother|spouse)Id|isMale") ? "0" : ""));
                }
                c.put("isMarried", c.get("spouseId").equals("0") ? "0" : "1");
                c.put("familyId", String.valueOf(family.id));
                c.put("isNoMore", member.has("deathAnniversary") ? "1" : "0");
                for (String field : new String[] {"birthDate", "marriageAnniversary", "deathAnniversary"}) {
                    setDate(c, field, member.optString(field, ""));
                }
                if (c.get("siblingSeq").isEmpty()) c.put("siblingSeq", "1");
                family.contacts.put(Integer.parseInt(c.get("_id")), c);
                nextContactId = Math.max(nextContactId, Integer.parseInt(c.get("_id")) + 1);
            }
            touch(family);
            families.put(family.id, family);
        }
    }
}
