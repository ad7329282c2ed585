package stubserver;

/*
 * Stand-in for every HTTPS server that the project's code calls (accounts, pay, tracking, policies,
 * the Juyou channel back end). One process, in-memory state, no canned answers: it keeps accounts,
 * checks passwords and signatures, issues tokens, codes and orders, computes age from an ID number
 * and checks words against a list. Pay orders stay unpaid until a test marks one paid.
 *
 * Start:  java -Dstub.keystore=<PKCS12, password changeit, every host of stubs/hosts as SAN>
 *              [-Dstub.port=443] -classpath <test class path> stubserver.StubServer
 * It listens on -Dstub.bind (default 127.0.0.1; default port 443), prints one line when ready and runs until killed.
 * When the port is already held by another instance of itself it exits quietly (status 0).
 * Requests are dispatched on the Host header and the path (the route table at the top of Api).
 *
 * Why not com.sun.net.httpserver: the client sends some values unencoded in the query (the word
 * check puts the raw text after "content="), so a Chinese text arrives as raw UTF-8 bytes in the
 * request line; the JDK HttpServer turns that into a 400 before any handler runs. This class
 * therefore reads HTTP/1.1 itself over a JDK SSLServerSocket (keep-alive, Content-Length, chunked
 * bodies, Expect: 100-continue).
 *
 * Known app:  appID 10001, open key "stub-open-key-10001" (the key every client part signs with:
 * YdTool, LoginServiceProxy, YdUserHttpUsage, the login screens, YdPay and Juyou all sign with the
 * open key that the app hands to the SDK).
 * Signs checked: "appID&json&ext" HMAC-SHA1 Base64 with key openKey+"&" (common/net/SignUtils and
 * pay/common/SignUtils getSign); getSign16 = lowercase hex HMAC-SHA1 with key openKey of
 * PackageUtils.mapToString(params without sign) (sorted k=v joined by &); pay/query:
 * "appID&orders&nonceStr" Base64 with openKey+"&". Each value is tried as it arrived and URL-decoded
 * once or twice, since callers encode before or after signing (ObjectUtil.formatParam adds no layer).
 * A bad sign gets {"statusCode":403,...} in the caller's error shape.
 *
 * Error shape (HTTP status is 200 for a handled call, channelAvailable=0 aside; every refusal
 * carries all three text fields so that each caller's parser finds its own):
 *   {"statusCode":<code>,"content":"<message>","message":"<message>","statusInfo":"<message>"}
 * Codes: 400 bad or missing parameter, 401 token not valid (heartbeat/logout), 403 sign mismatch,
 * 404 unknown app/account/order or no newer version, 409 conflict (name taken, order paid, nonce
 * reused), 412 wrong password, 413 wrong or expired verify code, 423 refused by a setting (guest
 * register off, bindGameFail, payRefusal, juyouVerify=0), 463 minor's daily play time used up,
 * 465 minor inside curfew hours, 467 minor pay limit.
 *
 * ADMIN CALLS (host stub.admin.example, GET or POST, parameters in query or form body; JSON answers)
 *   /admin/ping                         {"server":"stubserver"}; used to recognise a running instance
 *   /admin/set?NAME=VALUE[&NAME=VALUE]  change settings, answers them all; an unknown name is a 400
 *   /admin/reset                        settings back to defaults, accounts, codes, orders, devices,
 *                                       clicks, nonces and the request log emptied
 *   /admin/code?phone=TEL               last verify code "sent" to TEL: {"phone","code","type","used"}
 *                                       (404 when none)
 *   /admin/pay?orderId=ID               mark an order paid; ID is the game's order number or the stand-in's
 *   /admin/orders                       every order (pay and Juyou) with its status
 *   /admin/requests?path=P              requests received whose path ends with P (all when no P), in
 *                                       order: method, host, path, query, params (form-decoded once),
 *                                       raw (each parameter as it arrived), body (raw), time
 *   /admin/accounts                     every account
 *   /admin/account?userName=U&passwd=P[&tel=T][&idNumber=N][&realName=R]
 *                                       create (or update by userName) an account; passwd is the
 *                                       plain password (login accepts it or its MD5)
 *   /admin/idnumber?birthday=yyyyMMdd   a valid 18-character ID number for that birth date
 *
 * SETTINGS (name = default: meaning)
 *   sdkFlag = 1                 usr/sdk/init.do switch code (1 YdUser+YdPay, 2 channel+YdPay, other)
 *   clientPrintSign, clientHttpPrintLog, userLoginCanBackToClose = "" (true/false when set)
 *   clientHttpConnectTime, clientHttpReadTime = "" (ms when set)
 *   yinsiUrl, userAgreeUrl = "" init.do's optional client keys; each sent only when not empty
 *   words = 赌博,色情,外挂,badword   sensitive-word list (comma separated, case-insensitive match)
 *   noticeStatus = 1            status of the type-12 entry of api/v3/init/data; "" = empty agreeInfos
 *   noticeUrl = https://policies.sdk.example/notice.html
 *   oneRegisterSwitch = 1       api/v3/user/app/limit/register; 0 also refuses usr/registOne.do
 *   mediaChannelId = ""         channelId answered by api/v3/device/media/channel
 *   channelAvailable = 1        0 = api/v3/device/media/channel answers HTTP 503
 *   latestVersionCode = 0       api/v3/app/version: newer than the client's version => update offer
 *   updateSwitch = 0            1 = forced update
 *   versionDesc = 修复已知问题，提升稳定性
 *   updateUrl = ""              "" = https://user.accounts.example/download/game-<latestVersionCode>.apk
 *   downloadAvailable = 1       0 = every /download/*.apk answers HTTP 404
 *   identitySwitch = false, identityBoxSwitch = 1, antiAddictionSwitch = 1   (sent with each login)
 *   heartbeatInterval = 60      seconds, answered as antiHeartTime
 *   minorDailySeconds = 5400    play-time allowance per day of a verified minor (heartbeats add the
 *                               seconds they report); used up => 463
 *   minorCurfew = ""            hours "22-8" (Asia/Shanghai) when minors get 465; "" = none
 *   invitationSwitch = 0, invitationUrl = "" ("" = https://user.gamevendor.example/invite/index.html?appID=..)
 *   inviteContent = "", invitationImages = 1 (0 = no image URLs, the client uses its drawables)
 *   announcementTitle = "", announcementText = ""   api/v3/app/notice ("" text = no announcement)
 *   payWays = Z,W,B             pay ways offered (Z 支付宝, W 微信支付, B 银联支付, Q, U, C)
 *   payRefusal = ""             when set, getAllPayWay/submitOrder refuse with this statusInfo
 *   bindGameFail = 0            1 = usr/bindGame.do refuses
 *   juyouVerify = 1             0 = the Juyou token verify refuses every token
 *
 * ENDPOINTS (S = appID&json&ext sign, H = getSign16 sign, none = unsigned; answers {statusCode,content})
 *   accounts.sdk.example /usr/sdk/init.do (S) {sdkFlag,+optional keys}; /api/v3/app/word/check (H,
 *     query) {result 1|0, words}; /api/v3/init/data (none, GET; also user.accounts.example)
 *     {agreeInfos:[{type 12,status,url}]}; tracking.sdk.example /track/click/twzw2 (none) {ret 0 new
 *     click | 1 repeated, msg}
 *   user.gamevendor.example: /usr/login.do (S; json userName or tel, passwd)
 *     {uid,userName,tel,token,openId,sign,ts,age,birthday (yyyyMMdd),authState,identitySwitch,
 *     identityBoxSwitch,antiAddictionSwitch,loginType 0}, where sign = getSign16("openId=..&ts=..&uid=..");
 *     /usr/registOne.do (S) {uid,userName,passwd,loginType 1}; /usr/regist.do (S); /common/sendVerifyCode.do
 *     (S; tel must belong to an account) plain message; /usr/resetPasswd.do (S; tel, passwd MD5,
 *     verifyCode) plain message, old tokens revoked; /usr/bindGame.do (S); /api/v3/user/identity/submit
 *     (H) {result 1,authState 1,age,birthday}; /api/v3/user/verify/code (H) {message};
 *     /api/v3/user/register/phone (H) {uid,userName,tel,passwd,loginType 1 new | 0 existing (passwd is
 *     then the stored MD5)}; /api/v3/app/info/invitation, /api/v3/app/notice (none, GET)
 *   pay.gamevendor.example /pay/initalVerify.do (S)
 *   user.accounts.example: /api/v3/device/media/channel, /api/v3/user/app/limit/register,
 *     /api/v3/app/version (404 when no newer version), /api/v3/device/log/role, /api/v3/device/log/logout
 *     (revokes the token), /api/v3/device/heartbeat/monitor (all H) {antiHeartTime,...}; /usr/deviceActive.do (S)
 *   pay.paysdk.example (pay answers are top-level): /pay/getAllPayWay.do (S) {amount, content: JSON text
 *     [{pcode,name}]}; /pay/submitOrder.do (S) {pay_channel,payWay,wapOrApp WAP|WXWAP,url,orderNo};
 *     /pay/query (appID&orders&nonceStr, nonce single use) {orders:[{outTradeNo,tradeNo,status 0|1,
 *     amount,needCallBall}]}; /pay/wap?tradeNo= (HTML)
 *   channel.gamehub.example /juyou/device/active (S), /juyou/token/verify (token), /juyou/login/report (H)
 *     {uid,userName,openId,authState,age,birthday,token}, /juyou/order (S) {orderNo,cpOrderNo,notifyUrl},
 *     /juyou/role/report (H)
 *
 * Other served files: /download/<name>.apk (a small generated APK-shaped zip, any host),
 * /images/<name>.png (generated PNG, any host), the policy/help/user-centre/notice/invite pages
 * (small HTML, any host), and the WAP pay page https://pay.paysdk.example/pay/wap?tradeNo=.. whose
 * link id="finish" goes to the order's return URL without paying the order.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    static final Store S = new Store();

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("stub.port", 443);
        String ks = System.getProperty("stub.keystore");
        if (ks == null || ks.isEmpty()) {
            System.err.println("stubserver: -Dstub.keystore=<PKCS12 file> is required");
            System.exit(2);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[0], null); // a server: no trust store to load
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.bind", "127.0.0.1")), port), 100);
        } catch (BindException e) {
            if (isStubServer(port)) {
                System.exit(0); // another instance of this server already answers: nothing to do
            }
            System.err.println("stubserver: port " + port + " is taken by another program: " + e.getMessage());
            System.exit(1);
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-conn");
            t.setDaemon(true);
            return t;
        });
        System.out.println("stubserver ready on https://" + System.getProperty("stub.bind", "127.0.0.1") + ":" + port);
        System.out.flush();
        while (true) {
            Socket s = server.accept();
            pool.execute(() -> connection(s));
        }
    }

    /** Asks whatever holds the port for /admin/ping; true when it is this server. */
    private static boolean isStubServer(int port) {
        try {
            SSLContext trustAll = SSLContext.getInstance("TLS");
            trustAll.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            try (SSLSocket s = (SSLSocket) trustAll.getSocketFactory().createSocket(System.getProperty("stub.bind", "127.0.0.1"), port)) {
                s.setSoTimeout(3000);
                s.getOutputStream().write(("GET /admin/ping HTTP/1.1\r\nHost: stub.admin.example\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                return answer.contains("\"stubserver\"");
            }
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ HTTP/1.1 over TLS

    /** One request as received. raw holds each parameter exactly as it arrived (not decoded). */
    static final class Req {
        String method, host, path, query = "", version;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        final Map<String, String> raw = new LinkedHashMap<>();

        /** The parameter form-decoded once ("" when absent): what an ordinary server sees. */
        String p(String name) {
            String v = raw.get(name);
            return v == null ? "" : formDecode(v);
        }

        boolean has(String name) {
            return raw.containsKey(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Resp {
        final int http;
        final String type;
        final byte[] body;

        Resp(int http, String type, byte[] body) {
            this.http = http;
            this.type = type;
            this.body = body;
        }
    }

    private static void connection(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                if (line.isEmpty()) {
                    continue;
                }
                Req r = new Req();
                String[] parts = line.split(" ");
                if (parts.length < 2) {
                    write(out, new Resp(400, "text/plain", "bad request line".getBytes()), false, false);
                    return;
                }
                r.method = parts[0].toUpperCase(Locale.ROOT);
                r.version = parts.length > 2 ? parts[parts.length - 1] : "HTTP/1.0";
                // A raw space inside the target (the client does not encode some values) splits
                // it: everything between the method and the version is the target.
                String target = parts.length > 2 ? line.substring(parts[0].length() + 1, line.lastIndexOf(' ')) : parts[1];
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    int c = h.indexOf(':');
                    if (c > 0) {
                        r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                    }
                }
                if (h == null) {
                    return;
                }
                if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                if ("chunked".equalsIgnoreCase(r.headers.getOrDefault("transfer-encoding", ""))) {
                    r.body = readChunked(in);
                } else if (r.headers.containsKey("content-length")) {
                    r.body = readN(in, Integer.parseInt(r.headers.get("content-length").trim()));
                }
                parseTarget(r, target);
                Resp resp;
                try {
                    resp = dispatch(r);
                } catch (Exception e) {
                    e.printStackTrace();
                    resp = Api.fail(500, "stand-in error: " + e);
                }
                boolean close = "close".equalsIgnoreCase(r.headers.getOrDefault("connection", ""))
                        || "HTTP/1.0".equalsIgnoreCase(r.version);
                write(out, resp, close, "HEAD".equals(r.method));
                if (close) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, failed the TLS handshake or sent something unreadable
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int k = in.read(b, off, n - off);
            if (k < 0) {
                throw new IOException("body cut short");
            }
            off += k;
        }
        return b;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            String size = readLine(in);
            if (size == null) {
                throw new IOException("chunk cut short");
            }
            int semi = size.indexOf(';');
            int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
            if (n == 0) {
                String t;
                while ((t = readLine(in)) != null && !t.isEmpty()) {
                    // trailers ignored
                }
                return b.toByteArray();
            }
            b.write(readN(in, n));
            readLine(in);
        }
    }

    private static void write(OutputStream out, Resp r, boolean close, boolean head) throws IOException {
        String reason = r.http == 200 ? "OK" : r.http == 404 ? "Not Found" : r.http == 400 ? "Bad Request" : "Error";
        String head1 = "HTTP/1.1 " + r.http + " " + reason + "\r\n"
                + "Content-Type: " + r.type + "\r\n"
                + "Content-Length: " + r.body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
        out.write(head1.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(r.body);
        }
        out.flush();
    }

    /** Splits the request target and collects the raw parameters of the query and the body. */
    private static void parseTarget(Req r, String target) {
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        // the request line was read byte by byte as ISO-8859-1; the bytes are UTF-8
        target = new String(target.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        int q = target.indexOf('?');
        r.path = formDecodePath(q < 0 ? target : target.substring(0, q));
        r.query = q < 0 ? "" : target.substring(q + 1);
        String host = r.headers.getOrDefault("host", "");
        int colon = host.lastIndexOf(':');
        if (colon > 0 && !host.endsWith("]")) {
            host = host.substring(0, colon);
        }
        r.host = host.toLowerCase(Locale.ROOT);
        addPairs(r, r.query);
        if (r.body.length > 0) {
            String text = r.bodyText().trim();
            if (text.startsWith("{")) {
                JSONObject o = Api.parse(text);
                if (o != null) {
                    for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                        String k = it.next();
                        r.raw.putIfAbsent(k, urlEncode(o.optString(k)));
                    }
                }
            } else if (!r.headers.getOrDefault("content-type", "").startsWith("multipart/")) {
                addPairs(r, text);
            }
        }
    }

    private static void addPairs(Req r, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = formDecode(eq < 0 ? pair : pair.substring(0, eq));
            r.raw.putIfAbsent(k, eq < 0 ? "" : pair.substring(eq + 1));
        }
    }

    // ------------------------------------------------------------------ dispatch and admin

    private static Resp dispatch(Req r) throws Exception {
        if (r.host.equals("stub.admin.example")) {
            synchronized (S) {
                return admin(r);
            }
        }
        synchronized (S) {
            S.logRequest(r);
            return Api.handle(r);
        }
    }

    private static Resp admin(Req r) throws Exception {
        String cmd = r.path.replaceAll("/+$", "");
        switch (cmd) {
            case "/admin/ping":
                return json(Api.o("server", "stubserver", "port", Integer.getInteger("stub.port", 443)));
            case "/admin/set": {
                Map<String, String> changes = new LinkedHashMap<>();
                for (String k : r.raw.keySet()) {
                    changes.put(k, r.p(k));
                }
                for (String k : changes.keySet()) {
                    if (!Store.DEFAULTS.containsKey(k)) {
                        return new Resp(400, "application/json; charset=utf-8", Api.o("error", "unknown setting: " + k,
                                "settings", new JSONArray(Store.DEFAULTS.keySet())).toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                S.settings.putAll(changes);
                return json(new JSONObject(S.settings));
            }
            case "/admin/reset":
                S.reset();
                return json(Api.o("reset", true));
            case "/admin/code": {
                Store.Code c = S.codes.get(r.p("phone"));
                if (c == null) {
                    return new Resp(404, "application/json; charset=utf-8", Api.o("error", "no code sent to " + r.p("phone")).toString().getBytes(StandardCharsets.UTF_8));
                }
                return json(Api.o("phone", r.p("phone"), "code", c.code, "type", c.type, "used", c.used, "time", c.time));
            }
            case "/admin/pay": {
                Store.Order o = S.findOrder(r.p("orderId"));
                if (o == null) {
                    return new Resp(404, "application/json; charset=utf-8", Api.o("error", "no order " + r.p("orderId")).toString().getBytes(StandardCharsets.UTF_8));
                }
                o.status = 1;
                o.paidAt = System.currentTimeMillis();
                return json(o.toJson());
            }
            case "/admin/orders": {
                JSONArray a = new JSONArray();
                for (Store.Order o : S.orders.values()) {
                    a.put(o.toJson());
                }
                return json(a);
            }
            case "/admin/requests": {
                JSONArray a = new JSONArray();
                String path = r.p("path");
                for (JSONObject o : S.requests) {
                    if (path.isEmpty() || o.optString("path").endsWith(path)) {
                        a.put(o);
                    }
                }
                return json(a);
            }
            case "/admin/accounts": {
                JSONArray a = new JSONArray();
                for (Store.Account acc : S.accounts.values()) {
                    a.put(acc.toJson());
                }
                return json(a);
            }
            case "/admin/account": {
                String name = r.p("userName");
                if (name.isEmpty() || r.p("passwd").isEmpty()) {
                    return new Resp(400, "application/json; charset=utf-8", Api.o("error", "userName and passwd are required").toString().getBytes(StandardCharsets.UTF_8));
                }
                Store.Account acc = S.byName(name);
                if (acc == null) {
                    acc = S.newAccount(name);
                }
                acc.setPassword(r.p("passwd"));
                if (r.has("tel")) {
                    acc.tel = r.p("tel");
                }
                if (!r.p("idNumber").isEmpty()) {
                    String birth = Store.idBirthday(r.p("idNumber"));
                    if (birth == null) {
                        return new Resp(400, "application/json; charset=utf-8", Api.o("error", "bad idNumber").toString().getBytes(StandardCharsets.UTF_8));
                    }
                    acc.idNumber = r.p("idNumber");
                    acc.realName = r.p("realName").isEmpty() ? "测试用户" : r.p("realName");
                    acc.birthday = birth;
                    acc.authState = 1;
                }
                return json(acc.toJson());
            }
            case "/admin/idnumber": {
                String id = Store.makeIdNumber(r.p("birthday"));
                if (id == null) {
                    return new Resp(400, "application/json; charset=utf-8", Api.o("error", "birthday must be yyyyMMdd").toString().getBytes(StandardCharsets.UTF_8));
                }
                return json(Api.o("idNumber", id, "birthday", r.p("birthday"), "age", Store.age(r.p("birthday"))));
            }
            default:
                return new Resp(404, "application/json; charset=utf-8", Api.o("error", "no admin call " + cmd).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static Resp json(Object o) {
        return new Resp(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ encoding and signs

    /** application/x-www-form-urlencoded decoding, UTF-8, '+' is a space, a bad escape stays. */
    static String formDecode(String s) {
        return pctDecode(s, true);
    }

    private static String formDecodePath(String s) {
        return pctDecode(s, false);
    }

    static String pctDecode(String s, boolean plusIsSpace) {
        if (s.indexOf('%') < 0 && (!plusIsSpace || s.indexOf('+') < 0)) {
            return s;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            byte c = in[i];
            if (c == '+' && plusIsSpace) {
                b.write(' ');
            } else if (c == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
                b.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
                i += 2;
            } else {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static int hex(byte c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    static String urlEncode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** A value as it arrived, decoded once, decoded twice (distinct ones only). */
    static List<String> variants(String raw) {
        LinkedHashSet<String> v = new LinkedHashSet<>();
        v.add(raw);
        String d = formDecode(raw);
        v.add(d);
        v.add(formDecode(d));
        return new ArrayList<>(v);
    }

    private static boolean signMatches(String computed, String rawSign) {
        for (String s : new String[]{rawSign, pctDecode(rawSign, false), formDecode(rawSign)}) {
            if (computed.equals(s) || computed.equals(s.replace(' ', '+'))) {
                return true;
            }
        }
        return false;
    }

    static byte[] hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SignUtils.getSign: Base64 HMAC-SHA1 with key openKey + "&". */
    static String sign64(String data, String openKey) {
        return Base64.getEncoder().encodeToString(hmac(data, openKey + "&"));
    }

    /** SignUtils.getSign16: lowercase hex HMAC-SHA1 with key openKey. */
    static String sign16(String data, String openKey) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hmac(data, openKey)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks sign = getSign(appID&json&ext, openKey) and answers {json, ext} as they were signed,
     * or null when no reading of the values matches.
     */
    static String[] checkSign3(Req r, String openKey) {
        String sign = r.raw.get("sign");
        if (sign == null || !r.has("json") && !r.has("ext")) {
            return null;
        }
        String appID = r.p("appID");
        for (String json : variants(r.raw.getOrDefault("json", ""))) {
            for (String ext : variants(r.raw.getOrDefault("ext", ""))) {
                if (signMatches(sign64(appID + "&" + json + "&" + ext, openKey), sign)) {
                    return new String[]{json, ext};
                }
            }
        }
        return null;
    }

    /** Checks sign = getSign(a&b&c, openKey) over three named parameters (pay/query). */
    static boolean checkSignJoined(Req r, String openKey, String a, String b, String c) {
        String sign = r.raw.get("sign");
        if (sign == null) {
            return false;
        }
        for (String vb : variants(r.raw.getOrDefault(b, ""))) {
            for (String vc : variants(r.raw.getOrDefault(c, ""))) {
                if (signMatches(sign64(r.p(a) + "&" + vb + "&" + vc, openKey), sign)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks sign = getSign16(mapToString(every parameter but sign), openKey). */
    static boolean checkSign16(Req r, String openKey) {
        String sign = r.raw.get("sign");
        if (sign == null) {
            return false;
        }
        TreeMap<String, List<String>> vals = new TreeMap<>();
        for (Map.Entry<String, String> e : r.raw.entrySet()) {
            if (!e.getKey().equals("sign")) {
                vals.put(e.getKey(), variants(e.getValue()));
            }
        }
        if (vals.isEmpty()) {
            return false;
        }
        List<String> keys = new ArrayList<>(vals.keySet());
        int[] idx = new int[keys.size()];
        for (int tries = 0; tries < 4096; tries++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < keys.size(); i++) {
                sb.append(i == 0 ? "" : "&").append(keys.get(i)).append('=').append(vals.get(keys.get(i)).get(idx[i]));
            }
            if (signMatches(sign16(sb.toString(), openKey), sign)) {
                return true;
            }
            int k = 0;
            while (k < idx.length && ++idx[k] == vals.get(keys.get(k)).size()) {
                idx[k++] = 0;
            }
            if (k == idx.length) {
                return false;
            }
        }
        return false;
    }

    static JSONObject requestJson(Req r) {
        JSONObject params = new JSONObject();
        try {
            for (String k : r.raw.keySet()) {
                params.put(k, r.p(k));
            }
            return Api.o("time", System.currentTimeMillis(), "method", r.method, "host", r.host, "path", r.path,
                    "query", r.query, "params", params, "raw", new JSONObject(r.raw), "body", r.bodyText());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
