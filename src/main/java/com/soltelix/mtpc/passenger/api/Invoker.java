package com.soltelix.mtpc.passenger.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.soltelix.mtpc.app.InvokeHelper;
import com.soltelix.mtpc.app.InvokeHelper2;
import com.soltelix.mtpc.passenger.AppConfig;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.model.AppNoticeArg;
import com.soltelix.mtpc.passenger.model.AppSystemParams;
import com.soltelix.mtpc.passenger.model.CarInfo;
import com.soltelix.mtpc.passenger.model.Coupon;
import com.soltelix.mtpc.passenger.model.CouponList;
import com.soltelix.mtpc.passenger.model.Evalua;
import com.soltelix.mtpc.passenger.model.LineInfo;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderList;
import com.soltelix.mtpc.passenger.model.OrderPollStatus;
import com.soltelix.mtpc.passenger.model.OrderStatus;
import com.soltelix.mtpc.passenger.model.PriceInfo;
import com.soltelix.mtpc.passenger.model.SessionInfo;
import com.soltelix.mtpc.passenger.model.ShareCoupon;
import com.soltelix.mtpc.passenger.model.VersionUpdateInfo;
import com.soltelix.mtpc.passenger.ui.LoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Invoker
{
    private static final String TAG = Invoker.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Must run before any request completes, since parseResultWrapper copies these strings into
     * Result.message. Until then failures carry a null message.
     */
    public static void init(Context appContext) {
        sErrorUnknown = appContext.getString(R.string.invoker_error_unknown);
        sErrorTransport = appContext.getString(R.string.invoker_error_transport);
        sErrorServer = appContext.getString(R.string.invoker_error_server);
    }

    /**
     * Turns a raw response into a Result and hands it to the callback, once for each response it
     * is given. The parser runs only for Ok. Every other status skips parsing and gets a fixed
     * localized message, so the callback never sees partly parsed data from a failed transport.
     */
    private static <T> void parseResultWrapper(ResultCallback<T> callback, ResultParser<T> parser,
            InvokeHelper.Status status, JsonElement retval) {
        Result<T> r = new Result<T>();
        r.invokeStatus = status;
        // A parser that throws leaves the call marked failed, whatever it had set.
        r.succeeded = false;
        switch (status) {
        case Ok:
            // Parsers index JSON members without checks, so a missing member or wrong type throws
            // here. This is caught below and reported as an unknown error rather than escaping
            // into InvokeHelper.
            try {
                parser.doIt(r, retval);
                // A server failure with no message text still shows the user something. A success
                // with an empty message is left as it is.
                if (TextUtils.isEmpty(r.message) && !r.succeeded) {
                    r.message = sErrorUnknown;
                }
            }
            catch (Exception e) {
                // Keeps the cause for getException(). The user-facing text stays generic.
                r.succeeded = false;
                r.exception = e;
                r.message = sErrorUnknown;
            }
            break;

        case TransportError:
            r.message = sErrorTransport;
            break;

        // Malformed JSON and server-side errors share one message.
        case JsonError:
        case ServerError:
            r.message = sErrorServer;
            break;

        default:
            r.message = sErrorUnknown;
            break;
        }
        callback.onInvokeResult(r);
    }

    /**
     * JsonNull.getAsString() throws, so a JSON null Message is mapped to null. The member itself
     * must be present.
     */
    private static String getString(JsonObject obj) {
        JsonElement e = obj.get("Message");
        return e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * Parses "Y/M/D h:m:s", with one space between date and time, as UTC epoch milliseconds. The
     * month in the text is 1-based: a month field of 3 becomes Calendar value 2. Missing parts or
     * non-numeric fields throw, which fails the whole parse in the caller.
     */
    static long parseTimeString(String s) {
        String[] parts = s.split(" ");
        String[] dateParts = parts[0].split("/");
        String[] timeParts = parts[1].split(":");

        // getInstance() starts from the current moment. Every field is overwritten below so no
        // part of "now" leaks into the result. The calendar is lenient, so out-of-range values
        // such as minute 75 roll over instead of failing.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.YEAR, Integer.valueOf(dateParts[0]));
        c.set(Calendar.MONTH, Integer.valueOf(dateParts[1]) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dateParts[2]));
        c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeParts[0]));
        c.set(Calendar.MINUTE, Integer.valueOf(timeParts[1]));
        c.set(Calendar.SECOND, Integer.valueOf(timeParts[2]));
        // Without this the milliseconds of the current time would remain in the result.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * prepareInput fills the request parameters before the request is issued. parseOutput is only
     * reached through parseResultWrapper, and only for an Ok status.
     */
    private static interface InvokeCallback<T> {
        void prepareInput(Map<String, String> params);
        void parseOutput(Result<T> r, JsonElement retval);
    }

    private static interface ResultParser<T> {
        void doIt(Result<T> r, JsonElement retval);
    }

    /**
     * Outcome of one call. data is only meaningful when succeeded is true. exception is set only
     * when the parser threw.
     */
    public static class Result<T> {
        boolean succeeded;
        String message;
        T data;
        Exception exception;
        InvokeHelper.Status invokeStatus;

        public boolean isSucceeded() {
            return succeeded;
        }

        public String getMessage() {
            return message;
        }

        public T getData() {
            return data;
        }

        public Exception getException() {
            return exception;
        }
    }

    public interface ResultCallback<T> {
        void onInvokeResult(Result<T> result);
    }

    /**
     * Unlike ResultCallback, this gets the raw status and no mapped message.
     */
    public interface ResultCallback2<T> {
        void onInvokeResult(InvokeHelper.Status status, T result);
    }

    /**
     * Holds the target, typically a UI object, weakly so a pending request does not keep it alive.
     * If it has been collected by the time the response arrives, the result is dropped silently.
     */
    public static abstract class WeakResultCallback<T, U> implements ResultCallback<U> {
        private WeakReference<T> mObjectRef;

        protected WeakResultCallback(T obj) {
            mObjectRef = new WeakReference<T>(obj);
        }

        @Override
        public void onInvokeResult(Result<U> result) {
            T obj = mObjectRef.get();
            if (null != obj) {
                onResult(obj, result);
            }
        }

        protected abstract void onResult(T obj, Result<U> result);
    }

    /**
     * Unauthenticated GET with no Activity, since no session exists yet.
     */
    public static void login(String phone, String icode, ResultCallback<Long> callback) {
        invokeWrapper2(false, null, "Passenger/Login", callback, new InvokeCallback<Long>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.put("phone", phone);
                params.put("icode", icode);
            }

            @Override
            public void parseOutput(Result<Long> r, JsonElement retval) {
                JsonObject obj = retval.getAsJsonObject();
                r.succeeded = obj.get("Success").getAsBoolean();
                if (r.succeeded) {
                    r.data = obj.get("Data").getAsLong();
                }
                else {
                    // Only the failure branch reads Message, so a success carries no text.
                    r.message = getString(obj);
                }
            }
        });
    }

    public static void getICode(String phone, ResultCallback<String> callback) {
        invokeWrapper2(false, null, "Passenger/GetICode", callback, new InvokeCallback<String>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.put("phone", phone);
            }

            @Override
            public void parseOutput(Result<String> r, JsonElement retval) {
                JsonObject obj = retval.getAsJsonObject();
                r.succeeded = obj.get("Success").getAsBoolean();
                if (r.succeeded) {
                    r.data = obj.get("Data").getAsString();
                }
                else {
                    r.message = getString(obj);
                }
            }
        });
    }

    /**
     * Authenticated POST. Success is judged only by the Success flag and no data is returned.
     */
    public static void updateProfile(Activity activity, String phoneNumber, String nickname, int sex,
            ResultCallback<Void> callback) {
        invokeWrapper2(true, activity, true, "Passenger/update", callback, new InvokeCallback<Void>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.put("PhoneNumber", phoneNumber);
                params.put("nickName", nickname);
                params.put("sex", String.valueOf(sex));
            }

            @Override
            public void parseOutput(Result<Void> r, JsonElement retval) {
                r.succeeded = retval.getAsJsonObject().get("Success").getAsBoolean();
                if (r.succeeded) {
                    r.getData();
                }
            }
        });
    }

    /**
     * Pages through the user's coupons. pageNum and pageSize are passed through unchanged as
     * "page" and "rows".
     */
    public static void getCouponList(Activity activity, final long userId, final int pageNum, final int pageSize,
            ResultCallback<CouponList> callback) {
        invokeWrapper2(true, activity, "Coupon/GetMyCoupon", callback, new InvokeCallback<CouponList>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.put("id", String.valueOf(userId));
                params.put("page", String.valueOf(pageNum));
                params.put("rows", String.valueOf(pageSize));
            }

            @Override
            public void parseOutput(Result<CouponList> r, JsonElement retval) {
                JsonObject obj = retval.getAsJsonObject();
                r.succeeded = obj.get("Success").getAsBoolean();
                if (r.succeeded) {
                    CouponList result = new CouponList();
                    result.items = new ArrayList<Coupon>();

                    // Data is itself a JSON object serialized as a string, so it is parsed a
                    // second time.
                    JsonObject detailList = new JsonParser().parse(obj.get("Data").getAsString()).getAsJsonObject();

                    // totalCount is the server's total across all pages, not the size of this
                    // page.
                    result.totalCount = detailList.get("total").getAsInt();
                    JsonArray rows = detailList.get("rows").getAsJsonArray();
                    int count = rows.size();
                    for (int i = 0; i < count; i++) {
                        Coupon item = new Coupon();
                        result.items.add(item);

                        JsonObject row = rows.get(i).getAsJsonObject();
                        item.couponId = row.get("ID").getAsLong();
                        item.value = row.get("COUPONVALUE").getAsDouble();
                        // A malformed ENDDATE makes parseTimeString throw, which fails the whole
                        // page, not just this coupon.
                        item.endTime = parseTimeString(row.get("ENDDATE").getAsString());
                        item.name = safeGetString(row, "RULENAME");
                        item.isActive = safeGetInt(row, "ISACTIVE");
                        item.status = safeGetInt(row, "STATUS");
                        item.statusText = safeGetString(row, "STATUSTEXT");
                    }

                    r.data = result;
                }
            }
        });
    }

    /**
     * Same paging and double-encoded Data as getCouponList, but with upper-case column keys.
     */
    public static void getOrderList(Activity activity, final long userId, final int pageNum, final int pageSize,
            ResultCallback<OrderList> callback) {
        invokeWrapper2(true, activity, "Order/GetOrderListForPassenger", callback, new InvokeCallback<OrderList>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.put("id", String.valueOf(userId));
                params.put("page", String.valueOf(pageNum));
                params.put("rows", String.valueOf(pageSize));
            }

            @Override
            public void parseOutput(Result<OrderList> r, JsonElement retval) {
                JsonObject obj = retval.getAsJsonObject();
                r.succeeded = obj.get("Success").getAsBoolean();
                if (r.succeeded) {
                    OrderList result = new OrderList();
                    result.orders = new ArrayList<OrderStatus>();

                    JsonObject detailList = new JsonParser().parse(obj.get("Data").getAsString()).getAsJsonObject();

                    result.totalCount = detailList.get("total").getAsInt();
                    JsonArray rows = detailList.get("rows").getAsJsonArray();
                    int count = rows.size();
                    for (int i = 0; i < count; i++) {
                        JsonObject tmp = rows.get(i).getAsJsonObject();
                        LineInfo line = new LineInfo();

                        OrderStatus status = new OrderStatus();
                        // Members read with get() directly must exist and be non-null. The
                        // safeGet* helpers tolerate absence and yield 0 or null.
                        status.Id = tmp.get("ID").getAsInt();
                        status.DriverId = tmp.get("DRIVERID").getAsString();
                        status.CarId = safeGetInt(tmp, "CARID");
                        status.PassengerId = safeGetInt(tmp, "PASSENGERID");
                        status.PassengerNum = tmp.get("PASSENGERNUM").getAsString();
                        status.RideArea = safeGetInt(tmp, "RIDEAREA");
                        status.DebusArea = safeGetInt(tmp, "DEBUSAREA");
                        status.IsPay = safeGetInt(tmp, "ISPAY");
                        status.IsCollection = safeGetInt(tmp, "ISCOLLECTION");
                        // Skipping a JSON null leaves the model's default in place. The member
                        // must still be present, since get() on an absent key returns null.
                        if (!tmp.get("PAYTYPE").isJsonNull()) {
                            status.PayType = safeGetInt(tmp, "PAYTYPE");
                        }
                        status.Source = safeGetInt(tmp, "SOURCE");
                        status.IsAppointment = safeGetInt(tmp, "ISAPPOINTMENT");
                        status.Status = safeGetInt(tmp, "STATUS");
                        status.OperUser = safeGetInt(tmp, "OPERUSER");
                        // COUPONPRICE is read twice: truncated to an int here, and as a float
                        // below. A value of 7.5 gives CouponMoney 7 and couponPrice 7.5.
                        if(!tmp.get("COUPONPRICE").isJsonNull())
                            status.CouponMoney = safeGetInt(tmp, "COUPONPRICE");
                        status.CarShare = safeGetInt(tmp, "CARSHARE");
                        status.Price = safeGetFloat(tmp,"PRICE");
                        status.extraPrice = safeGetFloat(tmp,"EXTRAPRICE");
                        status.couponPrice = safeGetFloat(tmp, "COUPONPRICE");
                        status.hasEvalua = safeGetInt(tmp, "HASEVALUA");

                        status.OrderNo = tmp.get("ORDERNO").getAsString();
                        if (!tmp.get("DRIVERIDTEXT").isJsonNull()) {
                            status.DriverIdText = tmp.get("DRIVERIDTEXT").getAsString();
                        }
                        status.PassengerName = tmp.get("PASSENGERIDNAME").getAsString();
                        status.Ridecoordinate = tmp.get("RIDECOORDINATE").getAsString();
                        status.RideTime = tmp.get("RIDETIME").getAsString();
                        status.Debuscoordinate = tmp.get("DEBUSCOORDINATE").getAsString();
                        status.DebusTime = tmp.get("DEBUSTIME").getAsString();
                        status.AppointmentDate = tmp.get("APPOINTMENTDATE").getAsString();
                        status.Opertime = tmp.get("OPERTIME").getAsString();

                        if(!tmp.get("RECEIVER").isJsonNull())
                            status.Receiver = tmp.get("RECEIVER").getAsString();
                        if(!tmp.get("RECEIVERPHONE").isJsonNull())
                            status.ReceiverPhone = tmp.get("RECEIVERPHONE").getAsString();

                        if(!tmp.get("RIDEADDRESS").isJsonNull())
                            status.RideAddress = tmp.get("RIDEADDRESS").getAsString();
                        if(!tmp.get("DEBUSADDRESS").isJsonNull())
                            status.DebusAddress = tmp.get("DEBUSADDRESS").getAsString();

                        status.iver = safeGetString(tmp, "IVER");
                        status.isPassPay = safeGetString(tmp, "ISPASSEPAY");
                        status.busRider = safeGetString(tmp, "BUSRIDER");
                        status.busPhone = safeGetString(tmp, "BUSPHONE");
                        status.realPrice = safeGetString(tmp, "REALPRICE");

                        status.CarIdText = safeGetString(tmp, "CARIDTEXT");
                        status.PassengerIdText = safeGetString(tmp, "PASSENGERIDTEXT");
                        status.IsPayText = safeGetString(tmp, "ISPAYTEXT");
                        status.IsCollectionText = safeGetString(tmp, "ISCOLLECTIONTEXT");
                        status.PayTypeText = safeGetString(tmp, "PAYTYPETEXT");
                        status.SourceText = safeGetString(tmp, "SOURCETEXT");
                        status.IsAppointmentText = safeGetString(tmp, "ISAPPOINTMENTTEXT");
                        status.StatusText = safeGetString(tmp, "STATUSTEXT");
                        status.OperUserText = safeGetString(tmp, "OPERUSERTEXT");
                        status.CarShareText = safeGetString(tmp, "CARSHARETEXT");
                        status.num = safeGetInt(tmp, "NUM");
                        result.orders.add(status);
                    }

                    r.data = result;
                }
            }
        });
    }

    /**
     * Defaults to GET. POST callers use the overload below.
     */
    private static <T> void invokeWrapper2(boolean auth, Activity activity, String action, ResultCallback<T> callback,
            InvokeCallback<T> invokeCallback) {
        invokeWrapper2(auth, activity, false, action, callback, invokeCallback);
    }

    private static <T> void invokeWrapper2(boolean auth, Activity activity, boolean isPost, String action, ResultCallback<T> callback,
                                           InvokeCallback<T> invokeCallback) {
        // Parameters are collected on the calling thread before the request starts. Later changes
        // to caller maps passed via putAll do not affect this request.
        Map<String, String> params = new HashMap<String, String>();
        invokeCallback.prepareInput(params);
        InvokeHelper.getInstance().invokeUrl(auth, activity,isPost, String.format("%s/%s", AppConfig.getApiBaseUrl(), action), params,
                new InvokeHelper.Callback() {
                    @Override
                    public void onResult(InvokeHelper.Status status, JsonElement retval) {
                        parseResultWrapper(callback, new ResultParser<T>() {
                            @Override
                            public void doIt(Result<T> r, JsonElement retval) {
                                // A null response is still passed to parseOutput. The resulting
                                // exception is caught by parseResultWrapper.
                                if (retval != null) {
                                    Log.d(TAG, String.format("result: %s", retval.toString()));
                                }
                                invokeCallback.parseOutput(r, retval);
                            }
                        }, status, retval);
                    }
                }, LoginActivity.class, "commandKey");
    }

    /**
     * Lenient int read. It accepts a JSON number or a numeric string, so "42" gives 42 and 4.9
     * gives 4 (truncated). A missing member, JSON null, boolean, object or an unparsable string
     * such as "4.9" gives 0, which cannot be told apart from a real 0.
     */
    private static int safeGetInt(JsonObject obj, String memberName) {
        JsonElement el = obj.get(memberName);
        if (null != el && el.isJsonPrimitive()) {
            JsonPrimitive prim = el.getAsJsonPrimitive();
            if (prim.isNumber()) {
                return prim.getAsInt();
            }
            else if (prim.isString()) {
                try {
                    return Integer.valueOf(prim.getAsString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }


    /**
     * Float variant of safeGetInt. "4.9" gives 4.9f here, and anything missing or unparsable gives
     * 0.
     */
    private static float safeGetFloat(JsonObject obj, String memberName) {
        JsonElement el = obj.get(memberName);
        if (null != el && el.isJsonPrimitive()) {
            JsonPrimitive prim = el.getAsJsonPrimitive();
            if (prim.isNumber()) {
                return prim.getAsFloat();
            }
            else if (prim.isString()) {
                try {
                    return Float.valueOf(prim.getAsString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }


    /**
     * Returns only JSON string values. A number such as 5 gives null, not "5", as do missing
     * members and JSON null.
     */
    private static String safeGetString(JsonObject obj, String memberName) {
        JsonElement el = obj.get(memberName);
        if (null != el && el.isJsonPrimitive()) {
            JsonPrimitive prim = el.getAsJsonPrimitive();
            if (prim.isString()) {
                return prim.getAsString();
            }
        }
        return null;
    }

    private static String sErrorUnknown;
    private static String sErrorTransport;
    private static String sErrorServer;

    /**
     * Runs three authenticated GETs in sequence on a worker thread. Any exception, a false Success
     * flag or an empty line list aborts the sequence, and the callback receives InvokeHelper's
     * status instead of a partial SessionInfo.
     */
    public static void loadSessionInfo(Activity activity, final String phone, final long userId, ResultCallback2<SessionInfo> callback) {
        InvokeHelper.getInstance().invoke(true, activity, new InvokeHelper.InvokeCallback<SessionInfo>() {
            @Override
            public SessionInfo executeInWorkerThread(String auth) throws Exception {

                SessionInfo result = new SessionInfo();
                {
                    Collection<Pair<String, String> > params = new ArrayList<Pair<String, String> >();
                    params.add(new Pair<String, String>("id", String.valueOf(userId)));
                    // The response of this request is not read, but an exception from it still
                    // aborts the sequence.
                    InvokeHelper2.get(String.format("%s/values/Get", AppConfig.getApiBaseUrl()),
                            params, auth);
                }
                {
                    Collection<Pair<String, String> > params = new ArrayList<Pair<String, String> >();
                    params.add(new Pair<String, String>("phone", phone));
                    JsonObject obj = InvokeHelper2.get(String.format("%s/Passenger/get", AppConfig.getApiBaseUrl()),
                            params, auth).getAsJsonObject();
                    if (!obj.get("Success").getAsBoolean()) {
                        throw new InvokeHelper2.InvokeException();
                    }

                    JsonObject userInfoData = obj.get("Data").getAsJsonObject();
                    result.userId = userInfoData.get("Id").getAsLong();
                    result.nickname = safeGetString(userInfoData, "NickName");
                    result.phoneNumber = safeGetString(userInfoData, "PhoneNumber");
                    // Sex is read strictly, so a null or missing value aborts the session load.
                    result.sex = userInfoData.get("Sex").getAsInt();
                    result.baiduUserId = safeGetString(userInfoData, "BaiduUserId");
                }
                {
                    JsonObject obj = InvokeHelper2.get(String.format("%s/Order/getAllLine", AppConfig.getApiBaseUrl()),
                            null, auth).getAsJsonObject();
                    if (!obj.get("Success").getAsBoolean()) {
                        throw new InvokeHelper2.InvokeException();
                    }
                    result.allLines = new ArrayList<LineInfo>();
                    JsonArray ar = obj.get("Data").getAsJsonArray();
                    for (JsonElement e : ar) {
                        JsonObject lineObj = e.getAsJsonObject();

                        LineInfo line = new LineInfo();
                        line.Id = lineObj.get("Id").getAsInt();
                        line.LineName = lineObj.get("LineName").getAsString();

                        line.BeginCity = lineObj.get("BeginCity").getAsString();
                        line.EndCity = lineObj.get("EndCity").getAsString();

                        line.BeginCityName = lineObj.get("BeginCityName").getAsString();
                        line.EndCityName = lineObj.get("EndCityName").getAsString();

                        // Coordinates are "longitude,latitude" strings, e.g. "116.4,39.9" gives
                        // longitude 116.4 and latitude 39.9. A bad begin coordinate skips parsing
                        // of the end coordinate too. The line is still kept with whatever was
                        // parsed, and the other fields stay at defaults.
                        try {
                            String BeginCoordinate = lineObj.get("BeginCoordinate").getAsString();
                            line.beginLongitude = Double.valueOf(BeginCoordinate.split(",")[0]);
                            line.beginLatitude = Double.valueOf(BeginCoordinate.split(",")[1]);


                            String EndCoordinate = lineObj.get("EndCoordinate").getAsString();
                            line.endLongitude = Double.valueOf(EndCoordinate.split(",")[0]);
                            line.endLatitude = Double.valueOf(EndCoordinate.split(",")[1]);
                        }
                        catch (Exception ee) {
                            ee.printStackTrace();
                        }

                        result.allLines.add(line);
                    }
                    // A session with no lines is treated as a failed load.
                    if (result.allLines.isEmpty()) {
                        throw new InvokeHelper2.InvokeException();
                    }
                }
                return result;
            }

            @Override
            public void onResult(InvokeHelper.Status status, SessionInfo result) {
                callback.onInvokeResult(status, result);
            }
        }, LoginActivity.class, "commandKey");
    }

    /**
     * Lightweight status poll. Unlike the paged lists, Data here is a plain JSON array, not a
     * string.
     */
    public static void getOrderListForLoop(Activity activity, final long userId, ResultCallback<List<OrderPollStatus> > callback) {
        invokeWrapper2(true, activity, "Order/GetOrderListForLoop", callback, new InvokeCallback<List<OrderPollStatus> >() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.put("passengerId", String.valueOf(userId));
            }

            @Override
            public void parseOutput(Result<List<OrderPollStatus>> r, JsonElement retval) {

                JsonObject obj = retval.getAsJsonObject();
                r.succeeded = obj.get("Success").getAsBoolean();

                if (r.succeeded) {
                    r.data = new ArrayList<OrderPollStatus>();

                    JsonArray ar = obj.get("Data").getAsJsonArray();
                    for (JsonElement e : ar) {
                        OrderPollStatus st = new OrderPollStatus();
                        JsonObject o = e.getAsJsonObject();
                        st.orderId = o.get("Id").getAsLong();
                        st.carId = o.get("CarId").getAsLong();
                        st.status = o.get("Status").getAsInt();
                        r.data.add(st);
                    }
                }
            }
        });
    }

    /**
     * The caller's map is sent as-is. Any required keys are the caller's responsibility.
     */
    public static void getPrice(Activity a, final Map<String,String> pa, ResultCallback<PriceInfo> callback){
        invokeWrapper2(true, a, "Order/GetPrice", callback, new InvokeCallback<PriceInfo>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<PriceInfo> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();
                 // Message is read on success too. safeGetString leaves it null if it is absent.
                 r.message = safeGetString(jsonObject, "Message");

                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");
                    JsonObject tmp = data.getAsJsonObject();
                    PriceInfo info = new PriceInfo();
                    info.price = tmp.get("price").getAsFloat();
                    info.origAreaId = tmp.get("origAreaId").getAsInt();
                    info.destAreaId = tmp.get("destAreaId").getAsInt();
                    // Notice is read from the top-level object, not from Data. It is required on
                    // success.
                    info.Notice = jsonObject.get("Notice").getAsBoolean();
                    r.data = info;
                }
            }
        });
    }



    /**
     * POST. RealPrice is kept as the server's string, unlike getPayInfo, which reformats it from a
     * float.
     */
    public static void addOrderForApp(Activity a, final Map<String,String> pa, ResultCallback<Order> callback){
        invokeWrapper2(true, a, true, "Order/AddOrderForApp", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");

                    JsonObject object = data.getAsJsonObject();

                    Order order = new Order();

                    order.orderId = safeGetInt(object,"orderId");
                    order.orderNo = safeGetString(object,"orderNo");
                    order.price = safeGetString(object,"RealPrice");
                    order.prepayId = safeGetString(object,"prepayId");
                    r.data = order;
                }
                else{
                    // On failure Message must be present and must not be JSON null, or the call
                    // fails with the generic unknown error.
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }


            }
        });
    }
    /**
     * GET. The price is stored via a float, so 12 becomes "12.0" and an absent RealPrice becomes
     * "0.0".
     */
    public static void getPayInfo(Activity a, final Map<String,String> pa, ResultCallback<Order> callback){
        invokeWrapper2(true, a, "Order/getPayInfo", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");

                    JsonObject object = data.getAsJsonObject();

                    Order order = new Order();

                    order.orderId = safeGetInt(object,"orderId");
                    order.orderNo = safeGetString(object,"orderNo");
                    order.price = safeGetFloat(object,"RealPrice")+"";
                    order.prepayId = safeGetString(object,"prepayId");
                    r.data = order;
                }
                else{
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }


            }
        });
    }

    /**
     * POST. Only orderId and orderNo are filled. price and prepayId stay at the model defaults.
     */
    public static void paySuccess(Activity a, final Map<String,String> pa, ResultCallback<Order> callback){
        invokeWrapper2(true, a, true, "Order/PaySuccess", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");

                    JsonObject object = data.getAsJsonObject();

                    Order order = new Order();

                    order.orderId = safeGetInt(object,"orderId");
                    order.orderNo = safeGetString(object,"orderNo");

                    r.data = order;
                }
                else{
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }


            }
        });
    }
    /**
     * Unlike the line list built in loadSessionInfo, coordinates are not parsed, and an empty list
     * counts as success.
     */
    public static void getAllLine(Activity a, ResultCallback<ArrayList<LineInfo>> callback){
        invokeWrapper2(true, a, "Order/getAllLine", callback, new InvokeCallback<ArrayList<LineInfo>>() {
            @Override
            public void prepareInput(Map<String, String> params) {
            }

            @Override
            public void parseOutput(Result<ArrayList<LineInfo>> r, JsonElement retval) {
                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");

                    JsonArray lines = data.getAsJsonArray();
                    ArrayList<LineInfo> ll = new ArrayList<LineInfo>();
                    if(lines!=null && lines.isJsonArray() && lines.size()>0){

                        for(int i=0;i<lines.size();i++){
                            JsonElement line = lines.get(i);

                            JsonObject tmp = line.getAsJsonObject();
                            LineInfo li = new LineInfo();
                            li.Id = tmp.get("Id").getAsInt();
                            li.LineName = tmp.get("LineName").getAsString();

                            li.BeginCity = tmp.get("BeginCity").getAsString();
                            li.EndCity = tmp.get("EndCity").getAsString();

                            li.BeginCityName = tmp.get("BeginCityName").getAsString();
                            li.EndCityName = tmp.get("EndCityName").getAsString();

                            ll.add(li);
                        }
                    }

                    r.data = ll;
                }
            }
        });
    }


    /**
     * Uses camel-case keys, unlike the upper-case keys of getOrderList. Most fields are read
     * strictly, so a null in any of them fails the whole call. IsPay is the exception and
     * tolerates null or a string.
     */
    public static void getOrderById(Activity a, final Map<String,String> pa, ResultCallback<OrderStatus> callback){
        invokeWrapper2(true, a, "Order/GetOrder", callback, new InvokeCallback<OrderStatus>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<OrderStatus> r, JsonElement retval) {
                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");
                    JsonObject tmp = data.getAsJsonObject();
                    OrderStatus status = new OrderStatus();
                    status.Id = tmp.get("Id").getAsInt();
                    status.DriverId = tmp.get("DriverId").getAsString();
                    status.CarId = tmp.get("CarId").getAsInt();
                    status.PassengerId = tmp.get("PassengerId").getAsInt();
                    status.PassengerNum = tmp.get("PassengerNum").getAsString();
                    status.RideArea = tmp.get("RideArea").getAsInt();
                    status.DebusArea = tmp.get("DebusArea").getAsInt();
                    status.IsPay = safeGetInt(tmp, "IsPay");
                    status.IsCollection = tmp.get("IsCollection").getAsInt();
                    if (!tmp.get("PayType").isJsonNull()) {
                        status.PayType = tmp.get("PayType").getAsInt();
                    }
                    status.Source = tmp.get("Source").getAsInt();
                    status.IsAppointment = tmp.get("IsAppointment").getAsInt();
                    status.Status = tmp.get("Status").getAsInt();

                    status.OperUser = tmp.get("OperUser").getAsInt();
                    status.CouponId = tmp.get("CouponId").getAsInt();

                    status.CouponMoney = tmp.get("CouponMoney").getAsInt();

                    status.CarShare = tmp.get("CarShare").getAsInt();
                    status.Price = tmp.get("Price").getAsFloat();


                    status.OrderNo = tmp.get("OrderNo").getAsString();
                    if (!tmp.get("DriverPhoneNumber").isJsonNull()) {
                        status.DriverPhoneNumber = tmp.get("DriverPhoneNumber").getAsString();
                    }
                    status.PassengerPhoneNumber = tmp.get("PassengerPhoneNumber").getAsString();
                    if (!tmp.get("PassengerName").isJsonNull()) {
                        // The null check is needed only for the get() call. safeGetString would
                        // already yield null.
                        status.PassengerName = safeGetString(tmp, "PassengerName");
                    }
                    status.Ridecoordinate = tmp.get("Ridecoordinate").getAsString();
                    status.RideTime = tmp.get("RideTime").getAsString();
                    status.Debuscoordinate = tmp.get("Debuscoordinate").getAsString();

                    if (!tmp.get("DebusTime").isJsonNull()) {
                        status.DebusTime = safeGetString(tmp, "DebusTime");
                    }
                    if (!tmp.get("AppointmentDate").isJsonNull()) {
                        status.AppointmentDate = safeGetString(tmp, "AppointmentDate");
                    }
                    if (!tmp.get("Opertime").isJsonNull()) {
                        status.Opertime = safeGetString(tmp, "Opertime");
                    }

                    if(!tmp.get("Receiver").isJsonNull())
                        status.Receiver = tmp.get("Receiver").getAsString();
                    if(!tmp.get("ReceiverPhone").isJsonNull())
                        status.ReceiverPhone = tmp.get("ReceiverPhone").getAsString();

                    if(!tmp.get("RideAddress").isJsonNull())
                        status.RideAddress = tmp.get("RideAddress").getAsString();
                    if(!tmp.get("DebusAddress").isJsonNull())
                        status.DebusAddress = tmp.get("DebusAddress").getAsString();

                    r.data = status;
                }
                else{
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }

            }
        });
    }

    /**
     * 获取车辆信息
     * @param a
     * @param pa
     * @param callback
     */
    public static void getCarInfo(Activity a, final Map<String,String> pa, ResultCallback<CarInfo> callback){
        invokeWrapper2(true, a, "Car/GetCarInfo", callback, new InvokeCallback<CarInfo>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<CarInfo> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");
                    JsonObject tmp = data.getAsJsonObject();
                    CarInfo carinfo = new CarInfo();
                    // Each field is optional. A JSON null leaves the model's default.
                    if(!tmp.get("CarNo").isJsonNull())
                        carinfo.CarNo = tmp.get("CarNo").getAsString();
                    if(!tmp.get("Latitude").isJsonNull())
                        carinfo.latitude = tmp.get("Latitude").getAsDouble();
                    if(!tmp.get("Longitude").isJsonNull())
                        carinfo.longitude = tmp.get("Longitude").getAsDouble();
                    r.data = carinfo;
                }else{
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }
            }
        });
    }


    /**
     * Score is a float. Missing members give 0 or null instead of failing.
     */
    public static void getOrderEvalua(Activity a, final Map<String,String> pa, ResultCallback<Evalua> callback){
        invokeWrapper2(true, a, "Order/GetOrderEvalua", callback, new InvokeCallback<Evalua>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<Evalua> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");
                    JsonObject tmp = data.getAsJsonObject();
                    Evalua info = new Evalua();

                    info.id = safeGetInt(tmp,"Id");

                    info.orderId = safeGetInt(tmp,"OrderId");

                    info.score = safeGetFloat(tmp,"Score");

                    info.passengerid = safeGetInt(tmp,"PassengerId");

                    info.content = safeGetString(tmp,"Content");

                    info.operTime = safeGetString(tmp,"OperTime");

                    r.data = info;
                }else{
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }

            }
        });
    }



    /**
     * POST. The outcome is the Success flag plus Message, which is read in both cases and must be
     * present. No data is returned.
     */
    public static void updateOrderEvalua(Activity a, final Map<String,String> pa, ResultCallback<Order> callback){
        invokeWrapper2(true, a, true, "Order/UpdateOrderEvalua", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();
                JsonElement msg = jsonObject.get("Message");
                r.message = msg.getAsString();

                if (r.succeeded) {
                }

            }
        });
    }

    public static void addOrderEvalua(Activity a, final Map<String,String> pa, ResultCallback<Order> callback){
        invokeWrapper2(true, a, true, "Order/AddOrderEvalua", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();
                JsonElement msg = jsonObject.get("Message");
                r.message = msg.getAsString();

                if (r.succeeded) {
                }

            }
        });
    }


    /**
     * The order fields come from "Id" and "OrderExtraNo" rather than the "orderId" and "orderNo"
     * keys used by the other order calls. The price is reformatted via a float as in getPayInfo.
     */
    public static void addOrderExtraPrice(Activity a, final Map<String,String> pa, ResultCallback<Order> callback){
        invokeWrapper2(true, a, true, "Order/AddOrderExtraPrice", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();
                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");
                    JsonObject object = data.getAsJsonObject();
                    Order order = new Order();
                    order.orderId = safeGetInt(object,"Id");
                    order.orderNo = safeGetString(object,"OrderExtraNo");
                    order.price = safeGetFloat(object,"Price")+"";
                    order.prepayId = safeGetString(object,"prepayId");
                    r.data = order;
                }
                else{
                    JsonElement msg = jsonObject.get("Message");
                    r.message = msg.getAsString();
                }
            }
        });
    }
    /**
     * POST. Message is read whether or not the cancel succeeded and must be present. No data is
     * returned.
     */
    public static void cancelOrderByPassenger(Activity a, final Map<String,String> pa, ResultCallback<Order> callback){
        invokeWrapper2(true, a, true,"Order/CancelOrderByPassenger", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();
                JsonElement msg = jsonObject.get("Message");
                r.message = msg.getAsString();

                if (r.succeeded) {
                }

            }
        });
    }


    /**
     * The intervals are kept as strings exactly as sent. Converting them is left to the consumer.
     */
    public static void getAppSystemParams(Activity a, ResultCallback<AppSystemParams> callback){
        invokeWrapper2(true, a, "Base/GetAppSystemParams", callback, new InvokeCallback<AppSystemParams>() {
            @Override
            public void prepareInput(Map<String, String> params) {
            }

            @Override
            public void parseOutput(Result<AppSystemParams> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");
                    JsonObject tmp = data.getAsJsonObject();
                    AppSystemParams params = new AppSystemParams();
                    params.AppCallInterval = safeGetString(tmp, "AppCallInterval");
                    params.SubmitCoordinateInterval = safeGetString(tmp, "SubmitCoordinateInterval");

                    JsonElement NoticeArg = tmp.get("AppNoticeArg");

                    // AppNoticeArg is a JSON array serialized as a string
                    String nargsstr = NoticeArg.getAsString();


                    // An AppNoticeArg that is not valid JSON or is not an array throws, failing
                    // the whole call. An empty array yields no notices.
                    JsonArray nargs = new JsonParser().parse(nargsstr).getAsJsonArray();

                    for(int i=0;i<nargs.size();i++){
                        JsonElement arg = nargs.get(i);
                        JsonObject obj = arg.getAsJsonObject();
                        AppNoticeArg anag = new AppNoticeArg();
                        // Entries whose img or link is not a string get null for that field.
                        anag.img = safeGetString(obj,"img");
                        anag.link = safeGetString(obj,"link");
                        params.mAppNoticeArgs.add(anag);
                    }

                    r.data = params;
                }else{
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }

            }
        });
    }


    /**
     * sendCId falls back to 0 when absent or unparsable. The text fields fall back to null.
     */
    public static void getShareCoupon(Activity a,final Map<String,String> pa, ResultCallback<ShareCoupon> callback){
        invokeWrapper2(true, a, "Coupon/ShareCoupon", callback, new InvokeCallback<ShareCoupon>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<ShareCoupon> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");
                    JsonObject tmp = data.getAsJsonObject();
                    ShareCoupon params = new ShareCoupon();
                    params.sendCId = safeGetInt(tmp, "sendCId");
                    params.url = safeGetString(tmp, "url");
                    params.title = safeGetString(tmp, "title");
                    params.content = safeGetString(tmp, "content");
                    r.data = params;
                }else{
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }

            }
        });
    }


    /**
     * Data说明
     {
     ​	"Url":"是新版本的web地址"，
     ​	"Description":"	升级描述"，
     ​	"Version":"	版本号"
     }
     * @param a
     * @param pa
     * @param callback
     */
    public static void checkVersionIsUpdate(Activity a,final Map<String,String> pa, ResultCallback<VersionUpdateInfo> callback){
        // Each Data field is null when absent or not a string.
        invokeWrapper2(true, a, "CheckVersion/IsUpdate", callback, new InvokeCallback<VersionUpdateInfo>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<VersionUpdateInfo> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();


                if (r.succeeded) {
                    JsonElement data = jsonObject.get("Data");
                    JsonObject tmp = data.getAsJsonObject();
                    VersionUpdateInfo info = new VersionUpdateInfo();
                    info.Url = safeGetString(tmp, "Url");
                    info.Description = safeGetString(tmp, "Description");
                    info.Version = safeGetString(tmp, "Version");
                    r.data = info;
                }else{
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }

            }
        });
    }


    /**
     * 更新百度推送id
     * @param a
     * @param pa
     * @param callback
     */
    public static void updateBaiduUserId(Activity a,final Map<String,String> pa, ResultCallback<Order> callback){
        // POST. Success carries neither data nor message, and only a failure reads Message.
        invokeWrapper2(true, a,true, "Passenger/UpdateBaiduUserId", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(pa);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                JsonElement suc = jsonObject.get("Success");

                r.succeeded = suc.getAsBoolean();

                if (!r.succeeded) {
                    JsonElement msg = jsonObject.get("Message");

                    r.message = msg.getAsString();
                }

            }
        });
    }


}
