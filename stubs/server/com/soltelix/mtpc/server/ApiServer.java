// Stand-in for the operator's JSON-over-HTTP API server that api/Invoker.java calls, plus a small
// operator call for the drivers' side. State lives in memory; lines, cars and params come from server-data.json,
// and the banner's images and page that it names are served from the resources folder beside it.
package com.soltelix.mtpc.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Answers the passenger app's calls under /api from maps and lists held in memory, so all
 * passengers, codes, coupons, orders and ratings are lost when the process stops. Verification
 * codes are only printed to this server's console. A phone's first login hands out the coupons
 * listed in server-data.json. Prepay ids are random strings made here, without any call to WeChat.
 */
public class ApiServer {

    private static final String[] STATUS_TEXT = {"已取消", "乘客取消", "等待派车", "已派车", "行程中", "已完成"};
    private static final String[] CAR_SHARE_TEXT = {"", "拼车", "包车", "小件物流"};
    private static final String[] COUPON_STATUS_TEXT = {"", "未使用", "已使用", "已过期"};

    private final HttpServer mServer;
    private final JsonObject mData;
    private final JsonArray mLines;
    private final Map<Long, JsonObject> mCars = new HashMap<Long, JsonObject>();
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<String, String> mCodes = new HashMap<String, String>();      // phone -> last code issued
    private final Map<String, String> mLogins = new HashMap<String, String>();     // phone -> code of last login
    private final Map<String, JsonObject> mPassengers = new HashMap<String, JsonObject>();
    private final List<JsonObject> mCoupons = new ArrayList<JsonObject>();
    private final List<JsonObject> mOrders = new ArrayList<JsonObject>();
    private final List<JsonObject> mEvaluas = new ArrayList<JsonObject>();
    private long mNextId = 1001;

    private ApiServer(int port) throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/server-data.json");
        mData = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        in.close();
        mLines = mData.getAsJsonArray("Lines");
        for (JsonElement e : mData.getAsJsonArray("Cars")) {
            mCars.put(e.getAsJsonObject().get("Id").getAsLong(), e.getAsJsonObject().deepCopy());
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api", ex -> handle(ex));
        mServer.createContext("/img", ex -> serveFile(ex));
        mServer.createContext("/news", ex -> serveFile(ex));
        mServer.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public void stop() {
        mServer.stop(0);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api";
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("API server on " + s.baseUrl() + "; verification codes are printed here");
        Thread.currentThread().join();
    }

    // ---- for tests and the operator's side

    public synchronized String lastCode(String phone) {
        return mCodes.get(phone);
    }

    /** {BaiduUserId, BaiduChannelId} stored by Passenger/UpdateBaiduUserId, or null. */
    public synchronized String[] pushIds(String phone) {
        JsonObject p = mPassengers.get(phone);
        return p == null || !p.has("BaiduChannelId") ? null
                : new String[] {str(p, "BaiduUserId"), str(p, "BaiduChannelId")};
    }

    public synchronized void clearLines() {
        while (mLines.size() > 0) {
            mLines.remove(0);
        }
    }

    /** Gives the order a car and its driver; a waiting order moves to status 1. */
    public synchronized boolean assignCar(long orderId, long carId) {
        JsonObject o = order(orderId);
        JsonObject car = mCars.get(carId);
        if (o == null || car == null) {
            return false;
        }
        o.addProperty("CarId", carId);
        o.addProperty("CarIdText", str(car, "CarNo"));
        o.addProperty("DriverId", str(car, "DriverId"));
        o.addProperty("DriverIdText", str(car, "DriverName"));
        o.addProperty("DriverPhoneNumber", str(car, "DriverPhone"));
        if (o.get("Status").getAsInt() == 0) {
            o.addProperty("Status", 1);
        }
        return true;
    }

    /** 0 waiting, 1 car assigned, 2 on the way, 3 done, -1/-2 cancelled. */
    public synchronized boolean setOrderStatus(long orderId, int status) {
        JsonObject o = order(orderId);
        if (o == null || status < -2 || status > 3) {
            return false;
        }
        o.addProperty("Status", status);
        if (status == 2) {
            o.addProperty("RideTime", now("yyyy-MM-dd HH:mm"));
        } else if (status == 3) {
            o.addProperty("DebusTime", now("yyyy-MM-dd HH:mm"));
        } else if (status < 0) {
            releaseCoupon(o);
        }
        return true;
    }

    public synchronized boolean setCarPosition(long carId, double lat, double lng) {
        JsonObject car = mCars.get(carId);
        if (car == null) {
            return false;
        }
        car.addProperty("Latitude", lat);
        car.addProperty("Longitude", lng);
        return true;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length() + 1);
        int code = 200;
        JsonObject body;
        synchronized (this) {
            try {
                Map<String, String> q = params(ex);
                JsonObject me = passenger(ex.getRequestHeaders().getFirst("Authorization"));
                boolean open = action.startsWith("Operator/") || action.equals("Passenger/GetICode")
                        || action.equals("Passenger/Login");
                if (!open && me == null) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
                    ex.sendResponseHeaders(401, -1);
                    ex.close();
                    return;
                }
                body = call(action, q, me);
                if (body == null) {
                    code = 404;
                    body = fail("未知接口: " + action);
                }
            } catch (RuntimeException e) {
                code = 500;
                body = fail("参数错误: " + e);
            }
        }
        reply(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The banner's images and pages that server-data.json names, from this server's resources folder. */
    private void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        InputStream in = ApiServer.class.getResourceAsStream(path);
        if (in == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = readAll(in);
        in.close();
        reply(ex, 200, path.endsWith(".html") ? "text/html; charset=utf-8" : "image/png", bytes);
    }

    /** Sends the body with its Content-Length, which InvokeHelper2 needs on a 200. */
    private static void reply(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            all.write(buf, 0, n);
        }
        return all.toByteArray();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String kv : all.split("&")) {
            if (!kv.isEmpty()) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                q.put(URLDecoder.decode(k, "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    /** The passenger whose "Basic phone:code" matches a login, or null. */
    private JsonObject passenger(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] pc = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pc.length == 2 && pc[1].equals(mLogins.get(pc[0])) ? mPassengers.get(pc[0]) : null;
    }

    private JsonObject call(String action, Map<String, String> q, JsonObject me) {
        switch (action) {
        case "Passenger/GetICode": return getICode(q.get("phone"));
        case "Passenger/Login": return login(q.get("phone"), q.get("icode"));
        case "values/Get": {
            Set<String> cities = new LinkedHashSet<String>();
            for (JsonElement l : mLines) {
                cities.add(str(l.getAsJsonObject(), "BeginCityName"));
                cities.add(str(l.getAsJsonObject(), "EndCityName"));
            }
            JsonArray a = new JsonArray();
            for (String c : cities) {
                a.add(c);
            }
            return ok(a, "");
        }
        case "Passenger/get": {
            JsonObject p = mPassengers.get(q.get("phone"));
            return p == null ? fail("乘客不存在") : ok(p.deepCopy(), "");
        }
        case "Passenger/update": {
            JsonObject p = mPassengers.get(q.get("PhoneNumber"));
            if (p == null) {
                return fail("乘客不存在");
            }
            p.addProperty("NickName", q.get("nickName"));
            p.addProperty("Sex", Integer.parseInt(q.get("sex")));
            return ok(null, "修改成功");
        }
        case "Passenger/UpdateBaiduUserId": {
            JsonObject p = mPassengers.get(q.get("PhoneNumber"));
            if (p == null) {
                return fail("乘客不存在");
            }
            p.addProperty("BaiduUserId", q.get("BaiduUserId"));
            p.addProperty("BaiduChannelId", q.get("BaiduChannelId"));
            p.addProperty("Platform", q.get("Platform"));
            return ok(null, "");
        }
        case "Order/getAllLine": return ok(mLines.deepCopy(), "");
        case "Coupon/GetMyCoupon": return getMyCoupon(Long.parseLong(q.get("id")), q);
        case "Coupon/ShareCoupon": {
            if (!me.get("Id").getAsString().equals(q.get("uid"))) {
                return fail("只能分享自己的优惠券");
            }
            JsonObject s = mData.getAsJsonObject("ShareCoupon");
            JsonObject d = new JsonObject();
            long id = mNextId++;
            d.addProperty("sendCId", id);
            d.addProperty("url", str(s, "Url") + "?uid=" + q.get("uid") + "&sendCId=" + id);
            d.addProperty("title", str(s, "Title"));
            d.addProperty("content", String.format(str(s, "Content"), name(me)));
            return ok(d, "");
        }
        case "Base/GetAppSystemParams": {
            JsonObject d = mData.getAsJsonObject("AppSystemParams").deepCopy();
            d.addProperty("AppNoticeArg", d.get("AppNoticeArg").toString());
            return ok(d, "");
        }
        case "CheckVersion/IsUpdate": {
            JsonObject v = mData.getAsJsonObject("Version");
            return newer(str(v, "Version"), q.get("versionNum")) ? ok(v.deepCopy(), "") : fail("已是最新版本");
        }
        case "Car/GetCarInfo": {
            JsonObject car = mCars.get(Long.parseLong(q.get("CarID")));
            return car == null ? fail("车辆不存在") : ok(car.deepCopy(), "");
        }
        case "Order/GetPrice": return getPrice(q);
        case "Order/AddOrderForApp": return addOrder(q, me);
        case "Order/GetOrderListForPassenger": {
            long id = Long.parseLong(q.get("id"));
            JsonArray rows = new JsonArray();
            for (int i = mOrders.size() - 1; i >= 0; i--) {
                if (mOrders.get(i).get("PassengerId").getAsLong() == id) {
                    rows.add(row(view(mOrders.get(i))));
                }
            }
            return ok(page(rows, q), "");
        }
        case "Order/GetOrderListForLoop": {
            long id = Long.parseLong(q.get("passengerId"));
            JsonArray a = new JsonArray();
            for (JsonObject o : mOrders) {
                if (o.get("PassengerId").getAsLong() == id) {
                    JsonObject s = new JsonObject();
                    s.add("Id", o.get("Id"));
                    s.add("CarId", o.get("CarId"));
                    s.add("Status", o.get("Status"));
                    a.add(s);
                }
            }
            return ok(a, "");
        }
        case "Order/GetOrder": {
            JsonObject o = order(q);
            return o == null ? fail("订单不存在") : ok(view(o), "");
        }
        case "Order/getPayInfo": {
            JsonObject o = order(q);
            if (o == null || o.get("Status").getAsInt() < 0 || o.get("IsPay").getAsInt() == 1) {
                return fail(o == null ? "订单不存在" : "订单无需支付");
            }
            o.addProperty("prepayId", prepayId());
            return ok(payData(o), "");
        }
        case "Order/PaySuccess": {
            JsonObject o = order(q);
            if (o == null || o.get("Status").getAsInt() < 0) {
                return fail("订单不存在或已取消");
            }
            o.addProperty("IsPay", 1);
            o.addProperty("PayType", 1);
            return ok(payData(o), "支付成功");
        }
        case "Order/CancelOrderByPassenger": {
            JsonObject o = order(q);
            if (o == null || o.get("Status").getAsInt() < 0 || o.get("Status").getAsInt() > 1) {
                return fail("当前订单状态不能取消");
            }
            setOrderStatus(o.get("Id").getAsLong(), -1);
            return ok(null, "订单已取消");
        }
        case "Order/AddOrderExtraPrice": {
            JsonObject o = order(q);
            double add = Double.parseDouble(first(q, "price", "extraPrice", "money"));
            if (o == null || o.get("Status").getAsInt() < 0 || add <= 0) {
                return fail("不能为该订单加价");
            }
            o.addProperty("ExtraPrice", o.get("ExtraPrice").getAsDouble() + add);
            o.addProperty("ExtraCount", o.get("ExtraCount").getAsInt() + 1);
            o.addProperty("IsPay", 0); // the added cost is due until Order/PaySuccess
            reprice(o);
            JsonObject d = new JsonObject();
            d.add("Id", o.get("Id"));
            d.addProperty("OrderExtraNo", str(o, "OrderNo") + "-E" + o.get("ExtraCount").getAsInt());
            d.addProperty("Price", add);
            d.addProperty("prepayId", prepayId());
            return ok(d, "加价成功");
        }
        case "Order/AddOrderEvalua": {
            JsonObject o = order(Long.parseLong(q.get("OrderId")));
            if (o == null || o.get("Status").getAsInt() != 3 || o.get("HasEvalua").getAsInt() > 0) {
                return fail("该订单不能评价");
            }
            JsonObject e = new JsonObject();
            e.addProperty("Id", mNextId++);
            e.add("OrderId", o.get("Id"));
            e.addProperty("PassengerId", Long.parseLong(q.get("PassengerId")));
            mEvaluas.add(e);
            evalua(e, q);
            o.addProperty("HasEvalua", 1);
            return ok(null, "评价成功");
        }
        case "Order/GetOrderEvalua": {
            for (JsonObject e : mEvaluas) {
                if (e.get("OrderId").getAsString().equals(q.get("OrderId"))) {
                    return ok(e.deepCopy(), "");
                }
            }
            return fail("暂无评价");
        }
        case "Order/UpdateOrderEvalua": {
            for (JsonObject e : mEvaluas) {
                if (e.get("Id").getAsString().equals(q.get("Id"))) {
                    evalua(e, q);
                    return ok(null, "评价已修改");
                }
            }
            return fail("评价不存在");
        }
        case "Operator/UpdateOrder": {
            long id = Long.parseLong(q.get("orderId"));
            boolean done = order(id) != null;
            if (done && q.containsKey("carId")) {
                done = assignCar(id, Long.parseLong(q.get("carId")));
            }
            if (done && q.containsKey("status")) {
                done = setOrderStatus(id, Integer.parseInt(q.get("status")));
            }
            return done ? ok(view(order(id)), "") : fail("订单或车辆不存在");
        }
        case "Operator/SetCarPosition":
            return setCarPosition(Long.parseLong(q.get("carId")), Double.parseDouble(q.get("latitude")),
                    Double.parseDouble(q.get("longitude"))) ? ok(null, "") : fail("车辆不存在");
        default:
            return null;
        }
    }

    // ---- passengers and coupons

    private JsonObject getICode(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return fail("手机号码格式不正确");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": code " + code);
        return ok(new com.google.gson.JsonPrimitive("验证码已发送"), "");
    }

    private JsonObject login(String phone, String icode) {
        String code = mCodes.get(phone);
        if (code == null) {
            return fail("请先获取验证码");
        }
        if (!code.equals(icode)) {
            return fail("验证码错误");
        }
        mLogins.put(phone, code);
        JsonObject p = mPassengers.get(phone);
        if (p == null) {
            p = new JsonObject();
            p.addProperty("Id", mNextId++);
            p.add("NickName", JsonNull.INSTANCE);
            p.addProperty("PhoneNumber", phone);
            p.addProperty("Sex", 0);
            p.add("BaiduUserId", JsonNull.INSTANCE);
            mPassengers.put(phone, p);
            for (JsonElement e : mData.getAsJsonArray("CouponRules")) {
                JsonObject rule = e.getAsJsonObject();
                JsonObject c = new JsonObject();
                c.addProperty("ID", mNextId++);
                c.add("PassengerId", p.get("Id"));
                c.add("COUPONVALUE", rule.get("Value"));
                c.add("RULENAME", rule.get("Name"));
                c.addProperty("End", System.currentTimeMillis() + rule.get("Days").getAsLong() * 86400000L);
                c.addProperty("Used", rule.has("Used") && rule.get("Used").getAsBoolean());
                mCoupons.add(c);
            }
        }
        return ok(p.get("Id"), "登录成功");
    }

    /** 1 usable, 2 used, 3 expired. */
    private static int couponStatus(JsonObject c) {
        return c.get("Used").getAsBoolean() ? 2 : c.get("End").getAsLong() < System.currentTimeMillis() ? 3 : 1;
    }

    private JsonObject getMyCoupon(long passengerId, Map<String, String> q) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray rows = new JsonArray();
        for (JsonObject c : mCoupons) {
            if (c.get("PassengerId").getAsLong() == passengerId) {
                JsonObject r = c.deepCopy();
                int status = couponStatus(c);
                r.addProperty("ENDDATE", f.format(new Date(c.get("End").getAsLong())));
                r.addProperty("ISACTIVE", 1);
                r.addProperty("STATUS", status);
                r.addProperty("STATUSTEXT", COUPON_STATUS_TEXT[status]);
                rows.add(r);
            }
        }
        return ok(page(rows, q), "");
    }

    private void releaseCoupon(JsonObject o) {
        for (JsonObject c : mCoupons) {
            if (c.get("ID").getAsLong() == o.get("CouponId").getAsLong()) {
                c.addProperty("Used", false);
            }
        }
    }

    // ---- orders

    /** The line (named by lineId, if sent) travelled in either direction between origCityId and destCityId. */
    private JsonObject line(Map<String, String> q) {
        for (JsonElement e : mLines) {
            JsonObject l = e.getAsJsonObject();
            String b = str(l, "BeginCity");
            String d = str(l, "EndCity");
            String o = q.get("origCityId");
            String t = q.get("destCityId");
            if ((q.get("lineId") == null || l.get("Id").getAsString().equals(q.get("lineId")))
                    && (b.equals(o) && d.equals(t) || b.equals(t) && d.equals(o))) {
                return l;
            }
        }
        return null;
    }

    /** Type 1 shared ride: fare per seat; 2 charter; 3 parcel. */
    private static double price(JsonObject line, Map<String, String> q) {
        switch (Integer.parseInt(q.get("type"))) {
        case 2: return line.get("CharterPrice").getAsDouble();
        case 3: return line.get("ParcelPrice").getAsDouble();
        default: return line.get("Fare").getAsDouble() * Integer.parseInt(q.get("userNum"));
        }
    }

    private JsonObject getPrice(Map<String, String> q) {
        JsonObject line = line(q);
        if (line == null) {
            return fail("没有该线路");
        }
        JsonObject d = new JsonObject();
        d.addProperty("price", price(line, q));
        d.addProperty("origAreaId", Integer.parseInt(q.get("origCityId")));
        d.addProperty("destAreaId", Integer.parseInt(q.get("destCityId")));
        String notice = str(line, "Notice");
        JsonObject r = ok(d, notice);
        r.addProperty("Notice", !notice.isEmpty());
        return r;
    }

    private JsonObject addOrder(Map<String, String> q, JsonObject me) {
        JsonObject line = line(q);
        if (line == null) {
            return fail("没有该线路");
        }
        int type = Integer.parseInt(q.get("type"));
        double price = price(line, q);
        JsonObject coupon = null;
        String couponId = q.get("couponId");
        if (couponId != null && !couponId.isEmpty() && !couponId.equals("0")) {
            for (JsonObject c : mCoupons) {
                if (c.get("ID").getAsString().equals(couponId) && c.get("PassengerId").equals(me.get("Id"))
                        && couponStatus(c) == 1) {
                    coupon = c;
                }
            }
            if (coupon == null) {
                return fail("优惠券不可用");
            }
            coupon.addProperty("Used", true);
        }
        boolean appointment = "1".equals(q.get("isAppointment"));
        String now = now("yyyy-MM-dd HH:mm:ss");
        long id = mNextId++;
        JsonObject o = new JsonObject();
        o.addProperty("Id", id);
        o.addProperty("OrderNo", now("yyyyMMdd") + id);
        o.addProperty("DriverId", "");
        o.addProperty("CarId", 0);
        o.add("PassengerId", me.get("Id"));
        o.addProperty("PassengerNum", type == 3 || q.get("userNum") == null ? "0" : q.get("userNum"));
        o.addProperty("RideArea", Integer.parseInt(q.get("origCityId")));
        o.addProperty("DebusArea", Integer.parseInt(q.get("destCityId")));
        o.addProperty("IsPay", 0);
        o.addProperty("IsCollection", 0);
        o.add("PayType", JsonNull.INSTANCE);
        o.addProperty("Source", 1);
        o.addProperty("IsAppointment", appointment ? 1 : 0);
        o.addProperty("Status", 0);
        o.addProperty("OperUser", 0);
        o.addProperty("CouponId", coupon == null ? 0 : coupon.get("ID").getAsLong());
        o.addProperty("CouponMoney", coupon == null ? 0 : coupon.get("COUPONVALUE").getAsDouble());
        o.addProperty("CarShare", type);
        o.addProperty("Price", price);
        o.addProperty("ExtraPrice", 0);
        o.addProperty("ExtraCount", 0);
        o.addProperty("HasEvalua", 0);
        o.add("DriverPhoneNumber", JsonNull.INSTANCE);
        o.add("DriverIdText", JsonNull.INSTANCE);
        o.add("CarIdText", JsonNull.INSTANCE);
        o.add("PassengerPhoneNumber", me.get("PhoneNumber"));
        o.addProperty("Ridecoordinate", q.get("origAdd"));
        o.addProperty("RideTime", appointment ? q.get("date") : now("yyyy-MM-dd HH:mm"));
        o.addProperty("Debuscoordinate", q.get("destAdd"));
        o.addProperty("DebusTime", "");
        o.addProperty("AppointmentDate", appointment ? q.get("date") : "");
        o.addProperty("Opertime", now);
        o.addProperty("Receiver", q.get("receiver"));
        o.addProperty("ReceiverPhone", q.get("receiverPhone"));
        o.addProperty("RideAddress", q.get("rideAddress"));
        o.addProperty("DebusAddress", q.get("debusAddress"));
        o.addProperty("IsPassePay", "1".equals(q.get("isPassePay")) ? "1" : "0");
        o.addProperty("BusRider", q.get("busRider"));
        o.addProperty("BusPhone", q.get("busPhone"));
        o.addProperty("prepayId", prepayId());
        reprice(o);
        mOrders.add(o);
        return ok(payData(o), "下单成功");
    }

    /** Price less coupon plus extra costs, never below 0. */
    private static void reprice(JsonObject o) {
        double p = o.get("Price").getAsDouble() - o.get("CouponMoney").getAsDouble() + o.get("ExtraPrice").getAsDouble();
        o.addProperty("RealPrice", money(Math.max(0, p)));
    }

    private static JsonObject payData(JsonObject o) {
        JsonObject d = new JsonObject();
        d.add("orderId", o.get("Id"));
        d.add("orderNo", o.get("OrderNo"));
        d.add("RealPrice", o.get("RealPrice"));
        d.add("prepayId", o.get("prepayId"));
        return d;
    }

    /** The order as Order/GetOrder returns it, with the display texts. */
    private JsonObject view(JsonObject o) {
        JsonObject v = o.deepCopy();
        int status = o.get("Status").getAsInt();
        int isPay = status < 0 && o.get("IsPay").getAsInt() == 0 ? -1 : o.get("IsPay").getAsInt();
        JsonObject p = passengerById(o.get("PassengerId").getAsLong());
        v.addProperty("PassengerName", name(p));
        v.addProperty("PassengerIdText", name(p));
        v.addProperty("IsPay", isPay);
        v.addProperty("IsPayText", isPay == 1 ? "已支付" : isPay == 0 ? "未支付" : "无需支付");
        v.addProperty("PayTypeText", o.get("PayType").isJsonNull() ? "" : "微信支付");
        v.addProperty("IsCollectionText", "否");
        v.addProperty("SourceText", "APP");
        v.addProperty("IsAppointmentText", o.get("IsAppointment").getAsInt() == 1 ? "是" : "否");
        v.addProperty("StatusText", STATUS_TEXT[status + 2]);
        v.addProperty("OperUserText", "");
        v.addProperty("CarShareText", CAR_SHARE_TEXT[o.get("CarShare").getAsInt()]);
        v.addProperty("Num", Integer.parseInt(str(o, "PassengerNum")));
        return v;
    }

    /** A row of Order/GetOrderListForPassenger: the same members in upper case. */
    private static JsonObject row(JsonObject v) {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : v.entrySet()) {
            r.add(e.getKey().toUpperCase(), e.getValue());
        }
        r.add("PASSENGERIDNAME", v.get("PassengerName"));
        r.add("COUPONPRICE", v.get("CouponMoney"));
        return r;
    }

    private JsonObject order(long id) {
        for (JsonObject o : mOrders) {
            if (o.get("Id").getAsLong() == id) {
                return o;
            }
        }
        return null;
    }

    private JsonObject order(Map<String, String> q) {
        return order(Long.parseLong(first(q, "id", "orderId")));
    }

    private static void evalua(JsonObject e, Map<String, String> q) {
        e.addProperty("Score", Float.parseFloat(q.get("Score")));
        e.addProperty("Content", q.get("Content"));
        e.addProperty("OperTime", now("yyyy-MM-dd HH:mm:ss"));
    }

    // ---- helpers

    private JsonObject passengerById(long id) {
        for (JsonObject p : mPassengers.values()) {
            if (p.get("Id").getAsLong() == id) {
                return p;
            }
        }
        return null;
    }

    /** Nickname, or the phone number while none is set. */
    private static String name(JsonObject p) {
        String n = p == null ? null : str(p, "NickName");
        return n == null || n.isEmpty() ? (p == null ? "" : str(p, "PhoneNumber")) : n;
    }

    /** 1-based page "page" of "rows" items, as {"total","rows"} serialized into a string. */
    private static JsonElement page(JsonArray all, Map<String, String> q) {
        int page = Integer.parseInt(q.get("page"));
        int size = Integer.parseInt(q.get("rows"));
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(all.size(), page * size); i++) {
            rows.add(all.get(i));
        }
        JsonObject d = new JsonObject();
        d.addProperty("total", all.size());
        d.add("rows", rows);
        return new com.google.gson.JsonPrimitive(d.toString());
    }

    /** True when version a is newer than b, compared number by number ("1.10" > "1.9"). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = num(x, i) - num(y, i);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static int num(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
    }

    /** The first of the names present in q, ignoring case (the order screens' senders vary). */
    private static String first(Map<String, String> q, String... names) {
        for (String n : names) {
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (e.getKey().equalsIgnoreCase(n)) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    private String prepayId() {
        return String.format("wx%016x", mRandom.nextLong());
    }

    private static String money(double v) {
        return new BigDecimal(String.valueOf(v)).stripTrailingZeros().toPlainString();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject ok(JsonElement data, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("Success", true);
        r.add("Data", data == null ? JsonNull.INSTANCE : data);
        r.addProperty("Message", message);
        return r;
    }

    private static JsonObject fail(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("Success", false);
        r.add("Data", JsonNull.INSTANCE);
        r.addProperty("Message", message);
        return r;
    }
}
