// Stand-in for the servers' stored data (accounts, codes, orders, ...), kept in memory.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stand-in's in-memory state (settings, apps, accounts, codes, orders, ...) and generators. */
final class Store {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final SecureRandom RND = new SecureRandom();

    /** Settings and their defaults; documented at the top of StubServer. */
    static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        String[] d = {
                "sdkFlag", "1",
                "clientPrintSign", "", "clientHttpPrintLog", "", "clientHttpConnectTime", "", "clientHttpReadTime", "",
                "userLoginCanBackToClose", "", "yinsiUrl", "", "userAgreeUrl", "",
                "words", "赌博,色情,外挂,badword",
                "noticeStatus", "1", "noticeUrl", "https://policies.sdk.example/notice.html",
                "oneRegisterSwitch", "1", "mediaChannelId", "", "channelAvailable", "1",
                "latestVersionCode", "0", "updateSwitch", "0", "versionDesc", "修复已知问题，提升稳定性", "updateUrl", "",
                "downloadAvailable", "1",
                "identitySwitch", "false", "identityBoxSwitch", "1", "antiAddictionSwitch", "1",
                "heartbeatInterval", "60", "minorDailySeconds", "5400", "minorCurfew", "",
                "invitationSwitch", "0", "invitationUrl", "", "inviteContent", "", "invitationImages", "1",
                "announcementTitle", "", "announcementText", "",
                "payWays", "Z,W,B", "payRefusal", "",
                "bindGameFail", "0", "juyouVerify", "1",
        };
        for (int i = 0; i < d.length; i += 2) {
            DEFAULTS.put(d[i], d[i + 1]);
        }
    }

    final Map<String, String> settings = new LinkedHashMap<>();
    final Map<String, String> apps = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    final Set<String> clicks = new HashSet<>();
    final Set<String> nonces = new HashSet<>();
    final ArrayDeque<JSONObject> requests = new ArrayDeque<>();
    int nextUid, nextOrder;

    Store() {
        reset();
    }

    void reset() {
        settings.clear();
        settings.putAll(DEFAULTS);
        apps.clear();
        apps.put("10001", "stub-open-key-10001");
        accounts.clear();
        codes.clear();
        orders.clear();
        devices.clear();
        clicks.clear();
        nonces.clear();
        requests.clear();
        nextUid = 100001;
        nextOrder = 1;
    }

    String s(String name) {
        return settings.getOrDefault(name, "");
    }

    int i(String name) {
        try {
            return Integer.parseInt(s(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean b(String name) {
        String v = s(name).trim();
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    void logRequest(StubServer.Req r) {
        requests.addLast(StubServer.requestJson(r));
        while (requests.size() > 5000) {
            requests.removeFirst();
        }
    }

    // ------------------------------------------------------------------ accounts

    static final class Account {
        String uid, userName, tel = "", hash = "", realName = "", idNumber = "", birthday = "";
        String channelUser = "", nickName = "";
        int authState;
        final Set<String> tokens = new LinkedHashSet<>();
        final List<String> gameUids = new ArrayList<>();
        final List<JSONObject> roles = new ArrayList<>();
        String playDay = "";
        long playSeconds;
        final long created = System.currentTimeMillis();

        /** Stores the credential: a 32-hex MD5 as given, anything else as its MD5. */
        void setPassword(String passwd) {
            hash = passwd.matches("[0-9a-fA-F]{32}") ? passwd.toLowerCase() : StubServer.md5(passwd);
        }

        /** The client sends the MD5 of the typed password, or a password handed back earlier. */
        boolean passwordMatches(String passwd) {
            return !hash.isEmpty() && (hash.equalsIgnoreCase(passwd) || hash.equals(StubServer.md5(passwd)));
        }

        int age() {
            return authState == 1 ? Store.age(birthday) : 0;
        }

        boolean minor() {
            return authState == 1 && age() < 18;
        }

        String issueToken() {
            String t = Store.randomHex(16);
            tokens.add(t);
            return t;
        }

        JSONObject toJson() {
            return Api.o("uid", uid, "userName", userName, "tel", tel, "passwdMd5", hash, "authState", authState,
                    "realName", realName, "idNumber", idNumber, "birthday", birthday, "age", age(),
                    "tokens", new JSONArray(tokens), "gameUids", new JSONArray(gameUids), "roles", new JSONArray(roles),
                    "channelUser", channelUser, "nickName", nickName, "playSecondsToday", playSeconds, "created", created);
        }
    }

    Account newAccount(String userName) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.userName = userName == null ? "yd" + a.uid : userName;
        accounts.put(a.uid, a);
        return a;
    }

    Account byName(String nameOrTel) {
        if (nameOrTel == null || nameOrTel.isEmpty()) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.userName.equals(nameOrTel)) {
                return a;
            }
        }
        for (Account a : accounts.values()) {
            if (!a.tel.isEmpty() && a.tel.equals(nameOrTel)) {
                return a;
            }
        }
        return null;
    }

    Account byTel(String tel) {
        for (Account a : accounts.values()) {
            if (!tel.isEmpty() && a.tel.equals(tel)) {
                return a;
            }
        }
        return null;
    }

    static String openId(String appID, String uid) {
        return StubServer.md5(appID + ":" + uid).substring(0, 24);
    }

    // ------------------------------------------------------------------ verify codes

    static final class Code {
        String code, type;
        long time;
        boolean used;
    }

    String sendCode(String tel, String type) {
        Code c = new Code();
        c.code = String.format("%06d", RND.nextInt(1000000));
        c.type = type;
        c.time = System.currentTimeMillis();
        codes.put(tel, c);
        return c.code;
    }

    /** True when code is the last one sent to tel, unused and at most 10 minutes old; uses it. */
    boolean useCode(String tel, String code) {
        Code c = codes.get(tel);
        if (c == null || c.used || !c.code.equals(code) || System.currentTimeMillis() - c.time > 600_000) {
            return false;
        }
        c.used = true;
        return true;
    }

    // ------------------------------------------------------------------ orders

    static final class Order {
        String tradeNo, appID, cpOrderNo, channel, uid = "", userName = "", productNo = "", productName = "";
        String payWay = "", returnUrl = "", callbackUrl = "", userpara = "", request = "";
        int amount, status;
        long created = System.currentTimeMillis(), paidAt;

        JSONObject toJson() {
            return Api.o("tradeNo", tradeNo, "orderNo", cpOrderNo, "appID", appID, "channel", channel, "uid", uid,
                    "userName", userName, "productNo", productNo, "productName", productName, "amount", amount,
                    "payWay", payWay, "returnUrl", returnUrl, "callbackUrl", callbackUrl, "userpara", userpara,
                    "status", status, "created", created, "paidAt", paidAt, "request", request);
        }
    }

    Order newOrder(String appID, String cpOrderNo, String channel) {
        Order o = new Order();
        o.tradeNo = (channel.equals("juyou") ? "JY" : "YD")
                + LocalDate.now(ZONE).format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%06d", nextOrder++);
        o.appID = appID;
        o.cpOrderNo = cpOrderNo;
        o.channel = channel;
        orders.put(o.tradeNo, o);
        return o;
    }

    Order findOrder(String id) {
        Order o = orders.get(id);
        if (o != null) {
            return o;
        }
        Order found = null;
        for (Order x : orders.values()) {
            if (x.cpOrderNo.equals(id)) {
                found = x; // the latest order with that game order number
            }
        }
        return found;
    }

    Order findOrder(String appID, String channel, String cpOrderNo) {
        for (Order x : orders.values()) {
            if (x.appID.equals(appID) && x.channel.equals(channel) && x.cpOrderNo.equals(cpOrderNo)) {
                return x;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ ID numbers and age

    private static final int[] W = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK = "10X98765432";
    private static final Set<String> PROVINCES = new HashSet<>(List.of(
            "11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37",
            "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65",
            "71", "81", "82", "83", "91"));

    /** The birth date (yyyyMMdd) of a well-formed 15- or 18-character ID number, or null. */
    static String idBirthday(String id) {
        if (id == null) {
            return null;
        }
        String birth;
        if (id.matches("\\d{17}[\\dXx]")) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (id.charAt(i) - '0') * W[i];
            }
            if (Character.toUpperCase(id.charAt(17)) != CHECK.charAt(sum % 11)) {
                return null;
            }
            birth = id.substring(6, 14);
        } else if (id.matches("\\d{15}")) {
            birth = "19" + id.substring(6, 12);
        } else {
            return null;
        }
        if (!PROVINCES.contains(id.substring(0, 2))) {
            return null;
        }
        LocalDate d = date(birth);
        if (d == null || d.getYear() < 1900 || d.isAfter(LocalDate.now(ZONE))) {
            return null;
        }
        return birth;
    }

    static LocalDate date(String yyyyMMdd) {
        try {
            return LocalDate.parse(yyyyMMdd, DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
        } catch (Exception e) {
            return null;
        }
    }

    /** Full years from the birth date to today (Asia/Shanghai); 0 for none. */
    static int age(String yyyyMMdd) {
        LocalDate d = date(yyyyMMdd);
        return d == null ? 0 : Period.between(d, LocalDate.now(ZONE)).getYears();
    }

    static String makeIdNumber(String yyyyMMdd) {
        if (date(yyyyMMdd) == null) {
            return null;
        }
        // Every generated number starts with the fixed region code 110105 and uses a sequence part
        // from 001 to 998, unlike real ID numbers, whose first six digits vary with the place of
        // registration; the final character still comes from the standard weighted sum mod 11, so
        // idBirthday's check-character test accepts the result.
        String body = "110105" + yyyyMMdd + String.format("%03d", 1 + RND.nextInt(998));
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * W[i];
        }
        return body + CHECK.charAt(sum % 11);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String randomPassword() {
        String abc = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(abc.charAt(RND.nextInt(abc.length())));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ generated files

    /** A PNG of the given size: a two-colour gradient whose colours come from the name. */
    static byte[] png(String name, int w, int h) {
        Random r = new Random(name.hashCode());
        int[] c1 = {r.nextInt(256), r.nextInt(256), r.nextInt(256)}, c2 = {r.nextInt(256), r.nextInt(256), r.nextInt(256)};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                double t = (x + y) / (double) (w + h);
                for (int k = 0; k < 3; k++) {
                    raw.write((int) (c1[k] * (1 - t) + c2[k] * t));
                }
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw.toByteArray());
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) {
            z.write(buf, 0, def.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w,
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.writeBytes(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    /** A small APK-shaped zip (about 24 KB, so that a download reports several progress steps). */
    static byte[] apk(String name) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                // Unlike a real APK, which carries a binary-XML manifest, compiled dex code and a
                // signature, this zip holds a plain-text manifest and random bytes as classes.dex
                // and has no signature, so Android would not install it; it only serves as a
                // download of realistic size.
                z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                z.write(("<manifest package=\"com.sum.wsdk\"><!-- stand-in package " + name + " --></manifest>")
                        .getBytes(StandardCharsets.UTF_8));
                ZipEntry dex = new ZipEntry("classes.dex");
                byte[] data = new byte[24 * 1024];
                new Random(name.hashCode()).nextBytes(data);
                dex.setMethod(ZipEntry.STORED);
                dex.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                dex.setCrc(crc.getValue());
                z.putNextEntry(dex);
                z.write(data);
            }
            return b.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
