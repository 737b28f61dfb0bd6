/*
 * Stand-in for the app's backend server and for the WeChat sign-in API (sns/oauth2/access_token,
 * sns/userinfo): an HTTP server on 127.0.0.1 holding all state in memory. Cities, schools, coaches,
 * the student roster, comment tags and settings come from stubs/backend/data.json (system property
 * backend.data); accounts, sessions, orders, rates, learning posts and pictures are made by the
 * requests. Verification codes are printed to System.out in place of an SMS. A call that needs a user
 * answers 2012 without a known session, 2011 for a session ended by a change of the account's password.
 * HTTP is served on a plain socket: the JDK's HttpServer sends "Set-cookie", which the app's
 * case-sensitive lookup of "Set-Cookie" misses under the JDK's HttpURLConnection.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static final String TAG = "BackendServer";
    private static final String SESSION_COOKIE = "SESSID";
    private static final String PHONE_REGEX = "1\\d{10}";
    private static final List<String> ACTIVE = Arrays.asList("NEW", "PUSHING", "PUSHED", "ACCEPTED");

    private ServerSocket server;
    private ExecutorService executor;
    private String strBase;
    private JSONArray jCities, jRoster;
    private JSONObject jTags, jStandard, jSettings;
    private final Map<Long, JSONObject> mSchools = new LinkedHashMap<>();
    private final Map<Long, JSONObject> mCoaches = new LinkedHashMap<>();
    private final Map<Long, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Long> mSessions = new HashMap<>();
    private final Set<String> sEnded = new LinkedHashSet<>();   // sessions ended by a password change
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mWxTokens = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final List<Order> lOrders = new ArrayList<>();
    private final List<Rate> lRates = new ArrayList<>();
    private final List<Post> lPosts = new ArrayList<>();
    private final Map<String, String> mNext = new HashMap<>();  // path -> the next answer, set by tests
    private final Random random = new Random();
    private long lNextId = 10001;
    private byte[] bWxAvatar;

    private static class User {
        long lId, lSchool, lCoach;
        String strPhone = "", strPassword = "", strOpenId = "", strName = "", strNick = "", strPhoto = "";
        String strIdCard = "", strLearnCard = "", strDeviceToken = "";
        final Set<String> sStatus = new LinkedHashSet<>(Arrays.asList("SCHOOL_TO_BE_BOUND", "COACH_TO_BE_BOUND"));
        int iExam = 1, iMinutes, iMiles;
        final long[][] lSubject = new long[5][2];   // [subject][0 start, 1 end], unix seconds
    }

    private static class Order {
        long lId, lUser, lCoach, lStart, lEnd, lCreated;
        double dDuration, dLat, dLon;
        String strExam, strPriceType, strLocation, strCity, strStatus = "NEW";
        int iPrice, iCount;
    }

    private static class Rate {
        String strType, strComment;
        long lTarget, lUser, lTime;
        double dScore;
        final List<String> lTags = new ArrayList<>();
    }

    private static class Post {
        long lUser;
        int iSubject;
        JSONObject jItem;
    }

    private static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String strHeaders = "";
        String strSession;
        User user;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        long l(String k) {
            return (long) d(k);
        }

        int i(String k) {
            return (int) d(k);
        }
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer b = new BackendServer();
        try {
            b.load();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        b.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        b.strBase = "http://127.0.0.1:" + b.getPort() + "/";
        b.executor = Executors.newCachedThreadPool();
        b.executor.execute(() -> {
            while (!b.server.isClosed()) {
                try {
                    Socket s = b.server.accept();
                    b.executor.execute(() -> b.handle(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return b;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        executor.shutdownNow();
    }

    /** The verification code last sent to the phone and not used yet, or null. */
    public synchronized String lastCode(String strPhone) {
        return mCodes.get(strPhone);
    }

    /** The next request to strPath (e.g. "/school/list") gets strJson as its answer, not the served one. */
    public synchronized void answerNext(String strPath, String strJson) {
        mNext.put(strPath, strJson);
    }

    /** The push token the account's device reported, or null. */
    public synchronized String deviceToken(String strPhoneOrOpenId) {
        for (User u : mUsers.values())
            if (strPhoneOrOpenId.equals(u.strPhone) || strPhoneOrOpenId.equals(u.strOpenId))
                return u.strDeviceToken;
        return null;
    }

    public static void main(String[] args) throws IOException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(TAG + " listening on " + b.strBase);
    }

    private void load() throws IOException, JSONException {
        String strPath = System.getProperty("backend.data", "stubs/backend/data.json");
        JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(strPath)), StandardCharsets.UTF_8));
        jCities = d.getJSONArray("cities");
        jRoster = d.getJSONArray("roster");
        jTags = d.getJSONObject("tags");
        jStandard = d.getJSONObject("learn_standard");
        jSettings = d.getJSONObject("settings");
        // Placeholder pictures, one colour per kind: schools blue, coaches green, WeChat avatars orange.
        byte[] bSchool = png(0x3F7FBF), bCoach = png(0x3FA05F);
        bWxAvatar = png(0xE08A2E);
        JSONArray a = d.getJSONArray("schools");
        for (int i = 0; i < a.length(); i++) {
            mSchools.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
            mFiles.put("school_" + a.getJSONObject(i).getLong("id") + ".png", bSchool);
        }
        a = d.getJSONArray("coaches");
        for (int i = 0; i < a.length(); i++) {
            mCoaches.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
            mFiles.put("coach_" + a.getJSONObject(i).getLong("id") + ".png", bCoach);
        }
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** One request per connection (Connection: close); the body is read by its Content-Length. */
    private void handle(Socket sock) {
        try (Socket s = sock) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] strRequest = readLine(in).split(" ");
            if (strRequest.length < 2)
                return;
            Map<String, String> mHeaders = new HashMap<>();
            for (String h = readLine(in); h.indexOf(':') > 0; h = readLine(in))
                mHeaders.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            byte[] body = in.readNBytes(Integer.parseInt(mHeaders.getOrDefault("content-length", "0")));
            String[] strUri = strRequest[1].split("\\?", 2);
            String strPath = strUri[0].replaceAll("/+", "/");
            if (strPath.startsWith("/files/")) {
                byte[] b;
                synchronized (this) {
                    b = mFiles.get(strPath.substring(7));
                }
                send(s, b, strPath.endsWith(".png") ? "image/png" : "image/jpeg", "");
                return;
            }
            Req r = new Req();
            parseForm(strUri.length > 1 ? strUri[1] : null, r.p);
            String strType = mHeaders.getOrDefault("content-type", "");
            if (strType.startsWith("multipart/"))
                parseMultipart(body, strType, r);
            else
                parseForm(new String(body, StandardCharsets.UTF_8), r.p);
            for (String kv : mHeaders.getOrDefault("cookie", "").split(";"))
                if (kv.trim().startsWith(SESSION_COOKIE + "="))
                    r.strSession = kv.trim().substring(SESSION_COOKIE.length() + 1);
            JSONObject ret;
            try {
                synchronized (this) {
                    Long lUser = r.strSession == null ? null : mSessions.get(r.strSession);
                    r.user = lUser == null ? null : mUsers.get(lUser);
                    ret = mNext.containsKey(strPath) ? new JSONObject(mNext.remove(strPath)) : route(strPath, r);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = new JSONObject().put("retcode", 0).put("info", "服务器异常：" + e);
            }
            send(s, ret.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", r.strHeaders);
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                sb.append((char) c);
        return sb.toString();
    }

    /** HTTP 200 with the body, or 404 when it is null. */
    private static void send(Socket s, byte[] b, String strType, String strHeaders) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + (b == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + strType
                + "\r\nContent-Length: " + (b == null ? 0 : b.length) + "\r\nConnection: close\r\n" + strHeaders + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        if (b != null)
            out.write(b);
        out.flush();
    }

    /** Form fields as the app sends them: values URL-encoded (the comment tags each inside their raw JSON array); decoded once. */
    private static void parseForm(String s, Map<String, String> p) {
        if (s == null)
            return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0)
                continue;
            String v = kv.substring(i + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception e) {
                // a bare '%' in free text: keep the raw value
            }
            p.putIfAbsent(kv.substring(0, i), v);
        }
    }

    /**
     * learnState/add: "multipart/form-data;;boundary=B". As a real parser reads it (RFC 2046): each
     * delimiter is a line end then "--B", and a part's content ends before that line end.
     */
    private static void parseMultipart(byte[] body, String strType, Req r) {
        Matcher m = Pattern.compile("boundary=([^;\\s]+)").matcher(strType);
        if (!m.find())
            return;
        byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter opens the body, with no line end before it
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        int i = indexOf(b, delim, 0);
        while (i >= 0) {
            int from = i + delim.length, to = indexOf(b, delim, from);
            if (to < 0 || (b.length > from + 1 && b[from] == '-' && b[from + 1] == '-'))
                break;
            String strPart = new String(b, from, to - from, StandardCharsets.ISO_8859_1);
            int h = strPart.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : strPart.substring(0, h));
            if (n.find()) {
                byte[] content = Arrays.copyOfRange(b, from + h + 4, to);
                if (strPart.substring(0, h).contains("filename="))
                    r.files.put(n.group(1), content);
                else
                    r.p.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            i = to;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private JSONObject route(String strPath, Req r) throws JSONException {
        switch (strPath) {
            case "/auth/login": return login(r);
            case "/auth/third-login": return thirdLogin(r);
            case "/auth/register": return register(r);
            case "/auth/change-password":
            case "/auth/forget-password": return resetPassword(r);
            case "/auth/logout":
                mSessions.remove(r.strSession == null ? "" : r.strSession);
                return ret(1, "已退出登录", null);
            case "/common/send-verification-code": return sendCode(r);
            case "/common/get-settings": return ret(1, "", jSettings);
            case "/common/city-list": return ret(1, "", jCities);
            case "/common/get-tags": return tags(r);
            case "/common/search": return search(r);
            case "/school/list": return schoolList(r);
            case "/school/detail": return schoolDetail(r);
            case "/school/branch": return branches(r);
            case "/coach/list": return coachList(r);
            case "/coach/detail": return coachDetail(r);
            case "/rate/get-data": return rateData(r);
            case "/rate/get-data-detail": return rateDetail(r);
            case "/sns/oauth2/access_token": return wxToken(r);
            case "/sns/userinfo": return wxUser(r);
        }
        User u = r.user;
        if (u == null && sEnded.contains(r.strSession))
            return ret(2011, "密码已修改，请重新登录", null);
        if (u == null)
            return ret(2012, "登录已失效，请重新登录", null);
        switch (strPath) {
            case "/auth/profile": return ret(1, "", profile(u));
            case "/auth/student-profile-update": return updateProfile(r);
            case "/auth/student-bind-school": return bindSchool(r);
            case "/auth/student-bind-coach": return bindCoach(r);
            case "/auth/student-bind-phone": return bindPhone(r);
            case "/common/report":
                u.strDeviceToken = r.s("device_token");
                return ret(1, "ok", null);
            case "/order/create": return orderCreate(r);
            case "/order/list": return orderList(r);
            case "/order/update": return orderUpdate(r);
            case "/order/push-status": return pushStatus(r);
            case "/order/unrated-count":
                int n = 0;
                for (Order o : lOrders)
                    if (o.lUser == u.lId && o.strStatus.equals("FINISHED_BY_STU"))
                        n++;
                return ret(1, "", new JSONObject().put("count", n));
            case "/rate/create-to-order": return rateOrder(r);
            case "/rate/create-to-coach":
                return u.lCoach == 0 ? ret(0, "请先绑定教练", null) : addRate(r, "COACH", u.lCoach);
            case "/rate/create-to-school":
                return u.lSchool == 0 ? ret(0, "请先绑定驾校", null) : addRate(r, "SCHOOL", u.lSchool);
            case "/learnState/summary": return learnSummary(u);
            case "/learnState/list": return learnList(u);
            case "/learnState/start-subject": return startSubject(r);
            case "/learnState/add": return learnAdd(r);
            default: return ret(0, "未知接口", null);
        }
    }

    private static JSONObject ret(int code, String strInfo, Object data) throws JSONException {
        JSONObject o = new JSONObject().put("retcode", code).put("info", strInfo);
        return data == null ? o : o.put("data", data);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static <T> List<T> page(List<T> l, Req r) {
        int off = Math.min(Math.max(0, r.i("offset")), l.size());
        int lim = r.i("limit") > 0 ? r.i("limit") : 20;
        return l.subList(off, Math.min(l.size(), off + lim));
    }

    private String store(byte[] b, String strExt) {
        String strName = "p" + (lNextId++) + "." + strExt;
        mFiles.put(strName, b);
        return strBase + "files/" + strName;
    }

    // ---- accounts ----

    private User userByPhone(String strPhone) {
        for (User u : mUsers.values())
            if (!strPhone.isEmpty() && strPhone.equals(u.strPhone))
                return u;
        return null;
    }

    private User newUser() {
        User u = new User();
        u.lId = lNextId++;
        u.lSubject[1][0] = now();
        mUsers.put(u.lId, u);
        return u;
    }

    /** A code is good once. */
    private boolean useCode(String strPhone, String strCode) {
        if (strCode.isEmpty() || !strCode.equals(mCodes.get(strPhone)))
            return false;
        mCodes.remove(strPhone);
        return true;
    }

    private JSONObject signIn(User u, Req r, String strInfo) throws JSONException {
        String strId = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(strId, u.lId);
        r.strHeaders += "Set-Cookie: " + SESSION_COOKIE + "=" + strId + "; Path=/\r\n";
        return ret(1, strInfo, profile(u));
    }

    private JSONObject login(Req r) throws JSONException {
        User u = userByPhone(r.s("username"));
        if (u == null || u.strPassword.isEmpty() || !u.strPassword.equals(r.s("password")))
            return ret(0, "用户名或密码错误", null);
        return signIn(u, r, "登录成功");
    }

    /** Keyed by open_id only (the platform is not sent); the first sign-in creates the student. */
    private JSONObject thirdLogin(Req r) throws JSONException {
        String strOpenId = r.s("open_id");
        if (strOpenId.isEmpty())
            return ret(0, "缺少open_id", null);
        for (User u : mUsers.values())
            if (strOpenId.equals(u.strOpenId))
                return signIn(u, r, "登录成功");
        User u = newUser();
        u.strOpenId = strOpenId;
        u.strNick = r.s("name");
        u.strPhoto = r.s("photo");
        u.sStatus.add("PHONE_TO_BE_VERIFIED");
        return signIn(u, r, "登录成功");
    }

    private JSONObject register(Req r) throws JSONException {
        String strPhone = r.s("username"), strPass = r.s("password");
        if (!strPhone.matches(PHONE_REGEX))
            return ret(0, "手机号格式不正确", null);
        if (userByPhone(strPhone) != null)
            return ret(0, "该手机号已注册", null);
        if (strPass.length() < 6)
            return ret(0, "密码至少6位", null);
        if (!useCode(strPhone, r.s("code")))
            return ret(0, "验证码错误", null);
        User u = newUser();
        u.strPhone = strPhone;
        u.strPassword = strPass;
        u.strNick = r.s("nick").isEmpty() ? strPhone : r.s("nick");
        return signIn(u, r, "注册成功");
    }

    private JSONObject resetPassword(Req r) throws JSONException {
        User u = userByPhone(r.s("username"));
        if (u == null)
            return ret(0, "该手机号未注册", null);
        if (r.s("password").length() < 6)
            return ret(0, "密码至少6位", null);
        if (!useCode(u.strPhone, r.s("code")))
            return ret(0, "验证码错误", null);
        u.strPassword = r.s("password");
        for (Iterator<Map.Entry<String, Long>> it = mSessions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (e.getValue() == u.lId) {
                sEnded.add(e.getKey());
                it.remove();
            }
        }
        return signIn(u, r, "密码已修改");
    }

    private JSONObject sendCode(Req r) throws JSONException {
        String strPhone = r.s("phone"), strType = r.s("type");
        if (!strPhone.matches(PHONE_REGEX))
            return ret(0, "手机号格式不正确", null);
        boolean bKnown = userByPhone(strPhone) != null;
        if (bKnown && (strType.equals("REGISTER") || strType.equals("GENERAL")))
            return ret(0, "该手机号已被使用", null);
        if (!bKnown && (strType.equals("FORGET_PASSWORD") || strType.equals("MODIFY_PASSWORD")))
            return ret(0, "该手机号未注册", null);
        String strCode = String.valueOf(100000 + random.nextInt(900000));
        mCodes.put(strPhone, strCode);
        System.out.println(TAG + ": SMS to " + strPhone + " (" + strType + "): verification code " + strCode);
        return ret(1, "验证码已发送", null);
    }

    private JSONObject profile(User u) throws JSONException {
        JSONObject jStd = new JSONObject();
        for (Iterator<String> it = jStandard.keys(); it.hasNext(); ) {
            String k = it.next();
            jStd.put(k, new JSONObject().put("info", jStandard.getString(k)));
        }
        JSONObject s = mSchools.get(u.lSchool);
        return new JSONObject().put("user_id", u.lId).put("name", u.strName).put("nick", u.strNick)
                .put("photo", u.strPhoto).put("phone", u.strPhone)
                .put("user_status", u.sStatus.isEmpty() ? "VERIFIED" : String.join("|", u.sStatus))
                .put("status", u.iExam).put("learn_status_editable", u.iExam == -1 ? 0 : 1)
                .put("minutes", u.iMinutes).put("miles", u.iMiles).put("sex", 0).put("birthday", "")
                .put("id_card_num", u.strIdCard).put("learn_card_num", u.strLearnCard)
                .put("belongs_to_coach_id", u.lCoach).put("belongs_to_coach_name", coachInfo(u.lCoach, "name"))
                .put("belongs_to_school_id", u.lSchool).put("belongs_to_school_title", s == null ? "" : s.getString("title"))
                .put("learn_stardard", jStd);
    }

    /** One field per call: photo (a URL, or base64 picture data stored here), name (the nick) or status. */
    private JSONObject updateProfile(Req r) throws JSONException {
        User u = r.user;
        if (r.p.containsKey("photo")) {
            String strPhoto = r.s("photo");
            if (!strPhoto.startsWith("http")) {
                try {
                    byte[] b = Base64.getDecoder().decode(strPhoto.replaceFirst("^data:[^,]*,", "").replace(' ', '+'));
                    strPhoto = b.length == 0 ? "" : store(b, "jpg");
                } catch (IllegalArgumentException e) {
                    strPhoto = "";
                }
            }
            if (strPhoto.isEmpty())
                return ret(0, "头像无效", null);
            u.strPhoto = strPhoto;
        } else if (r.p.containsKey("name")) {
            if (r.s("name").isEmpty())
                return ret(0, "昵称不能为空", null);
            u.strNick = r.s("name");
        } else if (r.p.containsKey("status")) {
            int i = r.i("status");
            if (i != -1 && (i < 1 || i > 4))
                return ret(0, "科目不正确", null);
            u.iExam = i;
        } else {
            return ret(0, "缺少参数", null);
        }
        return ret(1, "修改成功", new JSONObject().put("photo", u.strPhoto).put("nick", u.strNick).put("status", u.iExam));
    }

    private JSONObject bindSchool(Req r) throws JSONException {
        User u = r.user;
        for (int i = 0; i < jRoster.length(); i++) {
            JSONObject o = jRoster.getJSONObject(i);
            if (o.getString("learn_card_num").equalsIgnoreCase(r.s("learn_card_num"))
                    && o.getString("id_card_num").equalsIgnoreCase(r.s("id_card_num"))) {
                u.lSchool = o.getLong("school");
                u.strLearnCard = o.getString("learn_card_num");
                u.strIdCard = o.getString("id_card_num");
                u.strName = o.getString("name");
                u.sStatus.remove("SCHOOL_TO_BE_BOUND");
                if (o.getLong("coach") > 0) {
                    u.lCoach = o.getLong("coach");
                    u.sStatus.remove("COACH_TO_BE_BOUND");
                }
                return ret(1, "绑定成功", profile(u));
            }
        }
        return ret(0, "学员卡号或身份证号不正确", null);
    }

    private JSONObject bindCoach(Req r) throws JSONException {
        for (JSONObject c : mCoaches.values()) {
            if (c.getString("code").equalsIgnoreCase(r.s("data"))) {
                r.user.lCoach = c.getLong("id");
                r.user.sStatus.remove("COACH_TO_BE_BOUND");
                return ret(1, "绑定成功", new JSONObject().put("coach_id", r.user.lCoach).put("coach_name", c.getString("name")));
            }
        }
        return ret(0, "教练备案码无效", null);
    }

    private JSONObject bindPhone(Req r) throws JSONException {
        String strPhone = r.s("phone");
        User o = userByPhone(strPhone);
        if (!strPhone.matches(PHONE_REGEX))
            return ret(0, "手机号格式不正确", null);
        if (o != null && o != r.user)
            return ret(0, "该手机号已被绑定", null);
        if (!useCode(strPhone, r.s("code")))
            return ret(0, "验证码错误", null);
        r.user.strPhone = strPhone;
        r.user.sStatus.remove("PHONE_TO_BE_VERIFIED");
        return ret(1, "绑定成功", null);
    }

    // ---- cities, schools, coaches ----

    /** cid: a city id from city-list, else a district ad code of the city (first 4 digits), else the default city. */
    private String cityId(Req r) throws JSONException {
        String cid = r.s("cid");
        for (int i = 0; i < jCities.length(); i++)
            if (jCities.getJSONObject(i).getString("id").equals(cid))
                return cid;
        for (int i = 0; i < jCities.length(); i++)
            if (cid.length() >= 4 && jCities.getJSONObject(i).getString("id").startsWith(cid.substring(0, 4)))
                return jCities.getJSONObject(i).getString("id");
        return jCities.getJSONObject(0).getString("id");
    }

    private JSONObject tags(Req r) throws JSONException {
        JSONObject data = new JSONObject();
        for (String strType : r.s("type").split("\\|")) {
            JSONArray src = jTags.optJSONArray(strType), a = new JSONArray();
            for (int i = 0; src != null && i < src.length(); i++)
                a.put(new JSONObject().put("name", src.getString(i)));
            if (src != null)
                data.put(strType, a);
        }
        return ret(1, "", data);
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat, double lon, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon) / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    private List<JSONObject> coachesOf(long lSchool) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : mCoaches.values())
            if (c.getLong("school") == lSchool)
                l.add(c);
        return l;
    }

    private int studentsOf(String strKind, long lId) {
        int n = 0;
        for (User u : mUsers.values())
            if ((strKind.equals("SCHOOL") ? u.lSchool : u.lCoach) == lId)
                n++;
        return n;
    }

    /** A school or branch as the lists read it (pass_rate is a percentage, price in yuan). */
    private JSONObject schoolItem(JSONObject s) throws JSONException {
        long id = s.getLong("id");
        return new JSONObject(s.toString()).put("name", s.getString("title"))
                .put("logo", strBase + "files/school_" + id + ".png").put("is_branch", s.getLong("parent") == 0 ? 0 : 1)
                .put("coach_amount", coachesOf(id).size()).put("score", rateSummary("SCHOOL", id).getDouble("score"));
    }

    private JSONArray schoolItems(List<JSONObject> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : l)
            a.put(schoolItem(s));
        return a;
    }

    /** Head schools of the cid city, sorted by {"DISTANCE"|"FEE"|"PASSRATE": "ASC"|"DESC"}; range is not applied. */
    private JSONObject schoolList(Req r) throws JSONException {
        String strCity = cityId(r);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : mSchools.values())
            if (s.getString("city").equals(strCity) && s.getLong("parent") == 0)
                l.add(s);
        JSONObject jSort = new JSONObject(r.s("sort").isEmpty() ? "{}" : r.s("sort"));
        String strKey = jSort.keys().hasNext() ? jSort.keys().next() : "DISTANCE";
        double lat = r.d("latitude"), lon = r.d("longitude");
        Comparator<JSONObject> cmp = Comparator.comparingDouble(s -> strKey.equals("FEE") ? s.optDouble("price")
                : strKey.equals("PASSRATE") ? s.optDouble("pass_rate")
                : distance(lat, lon, s.optDouble("latitude"), s.optDouble("longitude")));
        l.sort("DESC".equalsIgnoreCase(jSort.optString(strKey)) ? cmp.reversed() : cmp);
        return ret(1, "", schoolItems(page(l, r)));
    }

    private JSONObject schoolDetail(Req r) throws JSONException {
        JSONObject s = mSchools.get(r.l("school_id"));
        if (s == null)
            return ret(0, "驾校不存在", null);
        int n = studentsOf("SCHOOL", s.getLong("id"));
        return ret(1, "", schoolItem(s).put("images", "").put("ads_image", "").put("ads_redirect_url", "")
                .put("ads_title", "").put("hq_price", s.getInt("price")).put("student_amount_current", n)
                .put("student_amount_total", s.getLong("student_amount_total") + n));
    }

    /** The branches of a head school; none for a branch. */
    private JSONObject branches(Req r) throws JSONException {
        long id = r.l("school_id");
        if (!mSchools.containsKey(id))
            return ret(0, "驾校不存在", null);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : mSchools.values())
            if (s.getLong("parent") == id)
                l.add(s);
        return ret(1, "", new JSONObject().put("school", schoolItems(l)));
    }

    private String coachInfo(long lCoach, String strWhat) throws JSONException {
        JSONObject c = mCoaches.get(lCoach);
        if (c == null)
            return "";
        if (strWhat.equals("photo"))
            return strBase + "files/coach_" + lCoach + ".png";
        if (strWhat.equals("school"))
            return mSchools.get(c.getLong("school")).getString("title");
        return c.getString(strWhat);
    }

    /** level: the rounded average score once rated, else the level from the data file. */
    private JSONObject coachItem(JSONObject c) throws JSONException {
        long id = c.getLong("id");
        JSONObject jRate = rateSummary("COACH", id), o = new JSONObject(c.toString());
        o.remove("code");
        return o.put("coach_uid", 900000 + id).put("photo", coachInfo(id, "photo"))
                .put("belongs_to_school", coachInfo(id, "school")).put("id_card_num", "")
                .put("level", jRate.getInt("count") > 0 ? (int) Math.round(jRate.getDouble("score")) : c.getInt("level"));
    }

    private JSONArray coachItems(List<JSONObject> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject c : l)
            a.put(coachItem(c));
        return a;
    }

    private JSONObject coachList(Req r) throws JSONException {
        return ret(1, "", coachItems(page(coachesOf(r.l("school_id")), r)));
    }

    private JSONObject coachDetail(Req r) throws JSONException {
        JSONObject c = mCoaches.get(r.l("coach_id"));
        if (c == null)
            return ret(0, "教练不存在", null);
        int n = studentsOf("COACH", c.getLong("id"));
        return ret(1, "", coachItem(c).put("student_amount_current", n)
                .put("student_amount_total", c.getLong("student_amount_total") + n));
    }

    /** Schools (title, address) and coaches (name) of the cid city; both arrays always present. */
    private JSONObject search(Req r) throws JSONException {
        String strKey = r.s("keywords"), strScope = r.s("scope"), strCity = cityId(r);
        List<JSONObject> ls = new ArrayList<>(), lc = new ArrayList<>();
        for (JSONObject s : mSchools.values())
            if (strScope.contains("SCHOOL") && s.getString("city").equals(strCity)
                    && (s.getString("title").contains(strKey) || s.getString("address").contains(strKey)))
                ls.add(s);
        for (JSONObject c : mCoaches.values())
            if (strScope.contains("COACH") && mSchools.get(c.getLong("school")).getString("city").equals(strCity)
                    && c.getString("name").contains(strKey))
                lc.add(c);
        return ret(1, "", new JSONObject().put("school", schoolItems(page(ls, r))).put("coach", coachItems(page(lc, r))));
    }

    // ---- orders ----

    private Order order(User u, long id) {
        for (Order o : lOrders)
            if (o.lId == id && o.lUser == u.lId)
                return o;
        return null;
    }

    private JSONObject orderCreate(Req r) throws JSONException {
        Order o = new Order();
        o.lStart = r.l("start_time");
        o.dDuration = r.d("duration");
        o.strExam = r.s("exam_type");
        o.strPriceType = r.s("price_type");
        o.iPrice = r.i("price");
        if (o.lStart <= 0 || o.dDuration <= 0 || o.iPrice <= 0 || !(o.strExam.equals("2") || o.strExam.equals("3"))
                || !(o.strPriceType.equals("BY_HOUR") || o.strPriceType.equals("BY_OCCUR")))
            return ret(0, "订单信息不完整", null);
        o.lId = lNextId++;
        o.lUser = r.user.lId;
        o.lEnd = o.lStart + (long) o.dDuration;
        o.lCreated = now();
        o.strLocation = r.s("pick_location");
        o.dLat = r.d("pick_latitude");
        o.dLon = r.d("pick_longitude");
        o.strCity = cityId(r);
        lOrders.add(o);
        return ret(1, "订单提交成功", null);
    }

    private JSONObject orderList(Req r) throws JSONException {
        List<String> lTypes = Arrays.asList(r.s("type").split("\\|"));
        List<Order> l = new ArrayList<>();
        for (Order o : lOrders)
            if (o.lUser == r.user.lId && lTypes.contains(o.strStatus))
                l.add(o);
        boolean bStart = r.s("sortKey").equals("start_time");
        Comparator<Order> cmp = Comparator.<Order>comparingLong(o -> bStart ? o.lStart : o.lCreated).thenComparingLong(o -> o.lId);
        l.sort(r.s("sortValue").equalsIgnoreCase("ASC") ? cmp : cmp.reversed());
        JSONArray a = new JSONArray();
        for (Order o : page(l, r))
            a.put(new JSONObject().put("id", o.lId).put("start_time", o.lStart).put("end_time", o.lEnd)
                    .put("duration", o.dDuration).put("exam_type", o.strExam).put("price_type", o.strPriceType)
                    .put("price", o.iPrice).put("pick_location", o.strLocation).put("pick_latitude", o.dLat)
                    .put("pick_longitude", o.dLon).put("status", o.strStatus).put("nick", r.user.strNick)
                    .put("name", coachInfo(o.lCoach, "name")).put("mobile", coachInfo(o.lCoach, "phone"))
                    .put("coach_id", o.lCoach).put("coach_uid", o.lCoach == 0 ? 0 : 900000 + o.lCoach)
                    .put("yixun_photo", coachInfo(o.lCoach, "photo")).put("belongs_to_school", coachInfo(o.lCoach, "school")));
        // hash: any non-empty digest of the list
        return ret(1, "", a).put("hash", Integer.toHexString(a.toString().hashCode()));
    }

    private JSONObject orderUpdate(Req r) throws JSONException {
        Order o = order(r.user, r.l("id"));
        if (o == null)
            return ret(0, "订单不存在", null);
        String strType = r.s("type");
        boolean bOk = strType.equals("CANCELED_BY_STU") ? ACTIVE.contains(o.strStatus)
                : strType.equals("FINISHED_BY_STU") && o.strStatus.equals("ACCEPTED");
        if (!bOk)
            return ret(0, "当前订单状态不能进行此操作", null);
        o.strStatus = strType;
        return ret(1, "操作成功", null);
    }

    /**
     * The push to coaches and a coach accepting are server-side events the app cannot trigger, so
     * each poll moves an order one step: NEW -> PUSHED (count = coaches of the order's city) on the
     * first poll -> ACCEPTED on the second, by the student's bound coach if among them, else by the
     * coach whose school is nearest to the pick-up point.
     */
    private JSONObject pushStatus(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (String strId : r.s("id").split("\\|")) {
            Order o = strId.matches("\\d+") ? order(r.user, Long.parseLong(strId)) : null;
            if (o == null)
                continue;
            List<JSONObject> lCoaches = new ArrayList<>();
            for (JSONObject c : mCoaches.values())
                if (mSchools.get(c.getLong("school")).getString("city").equals(o.strCity))
                    lCoaches.add(c);
            if (o.strStatus.equals("NEW")) {
                o.strStatus = "PUSHED";
                o.iCount = lCoaches.size();
            } else if (o.strStatus.equals("PUSHED") && !lCoaches.isEmpty()) {
                lCoaches.sort(Comparator.comparingDouble(c -> c.optLong("id") == r.user.lCoach ? -1
                        : distance(o.dLat, o.dLon, mSchools.get(c.optLong("school")).optDouble("latitude"),
                        mSchools.get(c.optLong("school")).optDouble("longitude"))));
                o.lCoach = lCoaches.get(0).getLong("id");
                o.strStatus = "ACCEPTED";
            }
            a.put(new JSONObject().put("order_id", o.lId).put("status", o.strStatus).put("count", o.iCount)
                    .put("name", coachInfo(o.lCoach, "name")).put("photo", coachInfo(o.lCoach, "photo"))
                    .put("belongs_to_school_title", coachInfo(o.lCoach, "school")).put("phone", coachInfo(o.lCoach, "phone")));
        }
        return ret(1, "", a);
    }

    // ---- rates ----

    /** Rating a finished order rates its coach and marks the order RATED. */
    private JSONObject rateOrder(Req r) throws JSONException {
        Order o = order(r.user, r.l("order_id"));
        if (o == null || !o.strStatus.equals("FINISHED_BY_STU"))
            return ret(0, "该订单不能评价", null);
        JSONObject ret = addRate(r, "COACH", o.lCoach);
        if (ret.getInt("retcode") == 1)
            o.strStatus = "RATED";
        return ret;
    }

    /** tag: a JSON array of tags, each URL-encoded by the app (decoded with the form). */
    private JSONObject addRate(Req r, String strType, long lTarget) throws JSONException {
        Rate x = new Rate();
        x.dScore = r.d("score");
        if (x.dScore <= 0 || x.dScore > 5)
            return ret(0, "请选择评分", null);
        x.strType = strType;
        x.lTarget = lTarget;
        x.lUser = r.user.lId;
        x.lTime = now();
        x.strComment = r.s("comment");
        try {
            JSONArray a = new JSONArray(r.s("tag"));
            for (int i = 0; i < a.length(); i++)
                if (!a.getString(i).trim().isEmpty())
                    x.lTags.add(a.getString(i).trim());
        } catch (JSONException e) {
            // no tags
        }
        lRates.add(x);
        return ret(1, "评价成功", null);
    }

    /** count, average score (one decimal) and the 10 most frequent tags. */
    private JSONObject rateSummary(String strType, long lId) throws JSONException {
        int n = 0;
        double dSum = 0;
        Map<String, Integer> mTags = new HashMap<>();
        for (Rate x : lRates) {
            if (x.strType.equals(strType) && x.lTarget == lId) {
                n++;
                dSum += x.dScore;
                for (String t : x.lTags)
                    mTags.merge(t, 1, Integer::sum);
            }
        }
        List<String> l = new ArrayList<>(mTags.keySet());
        l.sort((a, b) -> mTags.get(b) - mTags.get(a));
        JSONArray a = new JSONArray();
        for (String t : l.subList(0, Math.min(10, l.size())))
            a.put(new JSONObject().put("name", t));
        return new JSONObject().put("count", n).put("score", n == 0 ? 0 : Math.round(dSum / n * 10) / 10.0).put("tags", a);
    }

    private JSONObject rateData(Req r) throws JSONException {
        if (!r.s("type").equals("SCHOOL") && !r.s("type").equals("COACH"))
            return ret(0, "参数错误", null);
        return ret(1, "", rateSummary(r.s("type"), r.l("id")));
    }

    private JSONObject rateDetail(Req r) throws JSONException {
        List<Rate> l = new ArrayList<>();
        for (int i = lRates.size() - 1; i >= 0; i--)
            if (lRates.get(i).strType.equals(r.s("type")) && lRates.get(i).lTarget == r.l("id"))
                l.add(lRates.get(i));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        JSONArray a = new JSONArray();
        for (Rate x : page(l, r)) {
            String strNick = mUsers.get(x.lUser).strNick;
            a.put(new JSONObject().put("comment", x.strComment).put("score", x.dScore)
                    .put("created_at", fmt.format(new Date(x.lTime * 1000))).put("name", strNick.isEmpty() ? "学员" : strNick));
        }
        return ret(1, "", a);
    }

    // ---- learning states ----

    private JSONObject learnSummary(User u) throws JSONException {
        JSONObject data = new JSONObject();
        for (int k = 1; k <= 4; k++)
            if (u.lSubject[k][0] > 0)
                data.put("" + k, new JSONObject().put("start_time", u.lSubject[k][0]).put("end_time", u.lSubject[k][1])
                        .put("info", jStandard.optString("" + k)));
        return ret(1, "", data);
    }

    private static JSONObject subject(JSONObject data, int k) throws JSONException {
        if (!data.has("" + k))
            data.put("" + k, new JSONObject().put("state", new JSONArray()));
        return data.getJSONObject("" + k);
    }

    /**
     * Every post of the user, newest first, keyed by subject; offset/limit are not applied, as the
     * app pages locally over what it gets. progress.ratio of the current subject = its practice
     * minutes / total_minutes_subject_N of the settings.
     */
    private JSONObject learnList(User u) throws JSONException {
        JSONObject data = new JSONObject();
        int[] iMinutes = new int[5];
        for (int i = lPosts.size() - 1; i >= 0; i--) {
            Post p = lPosts.get(i);
            if (p.lUser == u.lId) {
                subject(data, p.iSubject).getJSONArray("state").put(p.jItem);
                iMinutes[p.iSubject] += p.jItem.optInt("minutes");
            }
        }
        int cur = u.iExam == -1 ? 4 : u.iExam, total = jSettings.optInt("total_minutes_subject_" + cur);
        double ratio = u.iExam == -1 ? 1 : total > 0 ? Math.min(1.0, (double) iMinutes[cur] / total) : 0;
        subject(data, cur).put("progress", new JSONObject().put("ratio", ratio));
        return ret(1, "", data);
    }

    /** subject: the next one (current + 1), or -1 after subject 4. */
    private JSONObject startSubject(Req r) throws JSONException {
        User u = r.user;
        int next = u.iExam == 4 ? -1 : u.iExam + 1;
        if (u.iExam == -1 || r.i("subject") != next)
            return ret(0, "不能开启该科目", null);
        u.lSubject[u.iExam][1] = now();
        if (next > 0)
            u.lSubject[next][0] = now();
        u.iExam = next;
        return ret(1, "ok", null);
    }

    /**
     * One post gives a STATE entry (text, pictures, place) and/or a TIME_MILE entry (minutes,
     * metres, added to the profile totals). Pictures are image_N files (stored, served under
     * /files/) or photo_N URLs.
     */
    private JSONObject learnAdd(Req r) throws JSONException {
        User u = r.user;
        int iSubject = r.i("subject"), iMin = r.i("minutes"), iMile = r.i("mileage");
        if (iSubject < 1 || iSubject > 4)
            return ret(0, "科目不正确", null);
        Map<Integer, String> mPhotos = new TreeMap<>();
        for (Map.Entry<String, String> e : r.p.entrySet())
            if (e.getKey().matches("photo_\\d+"))
                mPhotos.put(Integer.parseInt(e.getKey().substring(6)), e.getValue());
        for (Map.Entry<String, byte[]> e : r.files.entrySet())
            if (e.getKey().matches("image_\\d+"))
                mPhotos.put(Integer.parseInt(e.getKey().substring(6)), store(e.getValue(), "jpg"));
        String strDesc = r.s("description"), strLocation = r.s("location");
        boolean bState = !strDesc.isEmpty() || !mPhotos.isEmpty() || !strLocation.isEmpty();
        if (!bState && iMin == 0 && iMile == 0)
            return ret(0, "内容不能为空", null);
        if (iMin != 0 || iMile != 0) {
            addPost(u, iSubject, new JSONObject().put("type", "TIME_MILE").put("time", now()).put("minutes", iMin).put("mileage", iMile));
            u.iMinutes += iMin;
            u.iMiles += iMile;
        }
        if (bState)
            addPost(u, iSubject, new JSONObject().put("type", "STATE").put("time", now()).put("description", strDesc)
                    .put("photo", new JSONArray(mPhotos.values())).put("location", strLocation));
        return ret(1, "发布成功", null);
    }

    private void addPost(User u, int iSubject, JSONObject jItem) {
        Post p = new Post();
        p.lUser = u.lId;
        p.iSubject = iSubject;
        p.jItem = jItem;
        lPosts.add(p);
    }

    // ---- WeChat sign-in API ----

    /** The openid follows from the code: "wx_" + code. */
    private JSONObject wxToken(Req r) throws JSONException {
        // Unlike WeChat's access_token endpoint, this stub never reads appid, secret or grant_type
        // and accepts any non-empty code. It also accepts the same code again, whereas WeChat lets
        // a code be exchanged only once. The openid it returns follows from the code itself rather
        // than being the user's fixed openid for the app.
        if (r.s("code").isEmpty())
            return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
        String strToken = UUID.randomUUID().toString().replace("-", "");
        mWxTokens.put(strToken, "wx_" + r.s("code"));
        // WeChat's answer also carries a refresh_token, which this stub leaves out. Its tokens
        // also never expire here, because mWxTokens entries are never removed, although expires_in
        // promises 7200 seconds.
        return new JSONObject().put("access_token", strToken).put("expires_in", 7200)
                .put("openid", "wx_" + r.s("code")).put("scope", "snsapi_userinfo");
    }

    private JSONObject wxUser(Req r) throws JSONException {
        // WeChat's userinfo answer also includes province, city, country and privilege. This stub
        // returns only openid, nickname, sex and headimgurl, with sex always 1 and a nickname
        // built from the openid's last characters.
        String strOpenId = mWxTokens.get(r.s("access_token"));
        if (strOpenId == null || !strOpenId.equals(r.s("openid")))
            return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
        // The avatar is a flat orange PNG served by this same server under /files/, not a picture
        // on WeChat's image host.
        mFiles.put(strOpenId + ".png", bWxAvatar);
        return new JSONObject().put("openid", strOpenId)
                .put("nickname", "微信用户" + strOpenId.substring(Math.max(3, strOpenId.length() - 4)))
                .put("sex", 1).put("headimgurl", strBase + "files/" + strOpenId + ".png");
    }
}
