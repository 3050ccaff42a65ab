/*
 * Wraps the passenger app's HTTP endpoints. Most public methods fill a parameter map, send it to
 * an action path under AppConfig's base URL through InvokeHelper, and turn the JSON reply into a
 * model handed to a ResultCallback. invokeWrapper drives that shared path: prepareInput first,
 * then the request, then parseResultWrapper, which maps the transport status to a Result and runs
 * the endpoint's parseOutput only when the status is Ok. The replies read here carry a Success
 * flag plus Data and Message members, and the safeGet helpers read optional members without
 * throwing. init must run before results arrive so failed Results carry the three error texts;
 * loadSessionInfo instead chains three InvokeHelper2 requests and reports through ResultCallback2.
 */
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

/**
 * Holds only static members; its only shared state is the three error strings that init sets and
 * that every Result built in parseResultWrapper draws from.
 */
public class Invoker
{
    /**
     * Tag for the raw-reply debug log written by the parser that invokeWrapper builds, so each Ok
     * reply body is logged under the class's simple name.
     */
    private static final String TAG = Invoker.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Must be called before any call's result is delivered; until then the three messages are
     * null, and a failed Result would carry a null message. The texts come from string resources,
     * so they follow the app's current locale.
     */
    public static void init(Context appContext) {
        sErrorUnknown = appContext.getString(R.string.invoker_error_unknown);
        sErrorTransport = appContext.getString(R.string.invoker_error_transport);
        sErrorServer = appContext.getString(R.string.invoker_error_server);
    }

    /**
     * Builds the one Result a call delivers and hands it to the callback on every branch,
     * including when the parser throws, because the catch below turns the exception into a failed
     * Result. Only an Ok status reaches the parser. TransportError gets the transport text,
     * JsonError and ServerError share the server text, and any other status gets the unknown text.
     */
    private static <T> void parseResultWrapper(ResultCallback<T> callback, ResultParser<T> parser,
            InvokeHelper.Status status, JsonElement retval) {
        Result<T> r = new Result<T>();
        r.invokeStatus = status;
        // A parser that throws leaves the call marked failed, whatever it had set.
        r.succeeded = false;
        switch (status) {
        case Ok:
            try {
                parser.parse(r, retval);
                // A parser that reports failure without text, such as updateProfile's, gets the
                // generic unknown message here, so a failed Ok call still has something to show.
                if (TextUtils.isEmpty(r.message) && !r.succeeded) {
                    r.message = sErrorUnknown;
                }
            }
            catch (Exception e) {
                r.succeeded = false;
                r.exception = e;
                r.message = sErrorUnknown;
            }
            break;

        // Non-Ok statuses skip the parser, so data and exception stay null and succeeded stays
        // false.
        case TransportError:
            r.message = sErrorTransport;
            break;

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
     * Returns null when Message is JSON null. If Message is absent, obj.get returns null and the
     * isJsonNull call throws; inside a parser, parseResultWrapper turns that into a failed Result
     * with the unknown text.
     */
    private static String getMessage(JsonObject obj) {
        JsonElement e = obj.get("Message");
        return e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * Reads "year/month/day hour:minute:second" as a UTC wall-clock time and returns epoch
     * milliseconds. Only the first two space-separated parts are used. A string with no space
     * throws at parts[1], and a piece such as "09.5" fails Integer.parseInt. Inside a parser, both
     * cases end as a failed Result.
     */
    static long parseTimeString(String s) {
        String[] parts = s.split(" ");
        String[] dateParts = parts[0].split("/");
        String[] timeParts = parts[1].split(":");

        // Calendar.getInstance starts from the current instant, so every field down to the
        // millisecond is overwritten to keep nothing from now leaking in. The calendar is lenient
        // by default, so day 31 in a 30-day month rolls into the next month instead of failing.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
        // Calendar months count from zero, so a month part of "12" is stored as 11 and "1" as 0.
        c.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
        c.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Per-endpoint contract for invokeWrapper. prepareInput runs first and fills the request
     * parameters. parseOutput runs only after an Ok status and sets succeeded, data and message on
     * the Result.
     */
    private static interface InvokeCallback<T> {
        void prepareInput(Map<String, String> params);
        void parseOutput(Result<T> r, JsonElement retval);
    }

    /**
     * The form parseResultWrapper calls. invokeWrapper adapts an InvokeCallback's parseOutput to
     * it and adds the raw-reply log.
     */
    private static interface ResultParser<T> {
        void parse(Result<T> r, JsonElement retval);
    }

    /**
     * Fields are package-private so the parsers in this class write them directly, while callers
     * read them through the getters. data stays null unless a parser sets it, which the endpoints
     * here do only when Success is true.
     */
    public static class Result<T> {
        boolean succeeded;
        String message;
        T data;
        Exception exception;
        /**
         * Transport status from InvokeHelper, kept apart from succeeded, which mirrors the
         * server's Success flag. None of the getters below returns it.
         */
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

    /**
     * Receives the single Result that parseResultWrapper builds for each invokeWrapper-based call.
     */
    public interface ResultCallback<T> {
        void onInvokeResult(Result<T> result);
    }

    /**
     * Used here by loadSessionInfo, which passes the helper's status and the model directly, with
     * no message or exception attached.
     */
    public interface ResultCallback2<T> {
        void onInvokeResult(InvokeHelper.Status status, T result);
    }

    /**
     * Holds the target object weakly, so a pending request does not keep it reachable. If it has
     * been collected by the time the reply arrives, the result is dropped and onResult is not
     * called. Subclasses implement onResult, which receives a strong reference for the duration of
     * the call.
     */
    public static abstract class WeakResultCallback<T, U> implements ResultCallback<U> {
        private WeakReference<T> mObjectRef;

        protected WeakResultCallback(T obj) {
            mObjectRef = new WeakReference<T>(obj);
        }

        @Override
        public void onInvokeResult(Result<U> result) {
            // Copied into a local strong reference so the object cannot be collected between the
            // null check and the onResult call.
            T obj = mObjectRef.get();
            if (null != obj) {
                onResult(obj, result);
            }
        }

        /**
         * Called only while the target is still reachable; obj is that target, never null here.
         */
        protected abstract void onResult(T obj, Result<U> result);
    }

    /**
     * GET with auth false and no Activity. On success Data must be a number read as a long. On
     * failure Message goes through getMessage, and a null Message is replaced by the unknown text
     * in parseResultWrapper.
     */
    public static void login(String phone, String icode, ResultCallback<Long> callback) {
        invokeWrapper(false, null, "Passenger/Login", callback, new InvokeCallback<Long>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.put("phone", phone);
                params.put("icode", icode);
            }

            @Override
            public void parseOutput(Result<Long> r, JsonElement retval) {
                JsonObject obj = retval.getAsJsonObject();
                // Success must be present and boolean; a reply without it throws and the call
                // reports failure with the unknown text.
                r.succeeded = obj.get("Success").getAsBoolean();
                if (r.succeeded) {
                    r.data = obj.get("Data").getAsLong();
                }
                else {
                    r.message = getMessage(obj);
                }
            }
        });
    }

    /**
     * Same shape as login, with only the phone sent; Data is read as a string on success and
     * Message on failure.
     */
    public static void getICode(String phone, ResultCallback<String> callback) {
        invokeWrapper(false, null, "Passenger/GetICode", callback, new InvokeCallback<String>() {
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
                    r.message = getMessage(obj);
                }
            }
        });
    }

    /**
     * POST, chosen by the true after activity in the six-argument invokeWrapper. sex is sent as
     * its decimal text, e.g. 1 becomes "1". Only Success is read, so a failure has no message of
     * its own and gets the unknown text from parseResultWrapper.
     */
    public static void updateProfile(Activity activity, String phoneNumber, String nickname, int sex,
            ResultCallback<Void> callback) {
        invokeWrapper(true, activity, true, "Passenger/update", callback, new InvokeCallback<Void>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.put("PhoneNumber", phoneNumber);
                params.put("nickName", nickname);
                params.put("sex", String.valueOf(sex));
            }

            @Override
            public void parseOutput(Result<Void> r, JsonElement retval) {
                r.succeeded = retval.getAsJsonObject().get("Success").getAsBoolean();
            }
        });
    }

    /**
     * Paged query. page and rows are sent unchanged, and the server's total lands in totalCount
     * while items holds only the requested page. For example, total 23 with rows 10 means three
     * pages, the last holding 3 items. A failed reply sets no message, so it carries the unknown
     * text.
     */
    public static void getCouponList(Activity activity, final long userId, final int pageNum, final int pageSize,
            ResultCallback<CouponList> callback) {
        invokeWrapper(true, activity, "Coupon/GetMyCoupon", callback, new InvokeCallback<CouponList>() {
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

                    // Data is a string holding a second JSON document, so it is parsed again. A
                    // non-string Data or invalid inner JSON throws and fails the whole call.
                    JsonObject detailList = new JsonParser().parse(obj.get("Data").getAsString()).getAsJsonObject();

                    result.totalCount = detailList.get("total").getAsInt();
                    JsonArray rows = detailList.get("rows").getAsJsonArray();
                    int count = rows.size();
                    // Each item joins the list before its fields are read. A bad row still throws
                    // out of the parser before r.data is set, so a half-filled list is not
                    // delivered.
                    for (int i = 0; i < count; i++) {
                        Coupon item = new Coupon();
                        result.items.add(item);

                        JsonObject row = rows.get(i).getAsJsonObject();
                        // ID, COUPONVALUE and ENDDATE are required and must have the right type.
                        // The members read through safeGet helpers fall back to null or 0.
                        item.couponId = row.get("ID").getAsLong();
                        item.value = row.get("COUPONVALUE").getAsDouble();
                        // ENDDATE must follow parseTimeString's slash-and-colon layout; any other
                        // form fails the call.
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
     * Same paging and double-parsed Data as getCouponList, but each row becomes an OrderStatus
     * built from a mix of strict and tolerant reads.
     */
    public static void getOrderList(Activity activity, final long userId, final int pageNum, final int pageSize,
            ResultCallback<OrderList> callback) {
        invokeWrapper(true, activity, "Order/GetOrderListForPassenger", callback, new InvokeCallback<OrderList>() {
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
                        JsonObject row = rows.get(i).getAsJsonObject();

                        OrderStatus order = new OrderStatus();
                        // Strict reads such as get(...).getAsInt() need the member present and
                        // non-null, and so do the getAsString reads of ORDERNO, PASSENGERIDNAME,
                        // the coordinate and time members and the others below. One missing value
                        // fails the whole page.
                        order.Id = row.get("ID").getAsInt();
                        order.DriverId = row.get("DRIVERID").getAsString();
                        order.CarId = safeGetInt(row, "CARID");
                        order.PassengerId = safeGetInt(row, "PASSENGERID");
                        order.PassengerNum = row.get("PASSENGERNUM").getAsString();
                        order.RideArea = safeGetInt(row, "RIDEAREA");
                        order.DebusArea = safeGetInt(row, "DEBUSAREA");
                        order.IsPay = safeGetInt(row, "ISPAY");
                        order.IsCollection = safeGetInt(row, "ISCOLLECTION");
                        // PayType keeps the model's own default when the member is JSON null;
                        // without the check, safeGetInt would write 0.
                        if (!row.get("PAYTYPE").isJsonNull()) {
                            order.PayType = safeGetInt(row, "PAYTYPE");
                        }
                        order.Source = safeGetInt(row, "SOURCE");
                        order.IsAppointment = safeGetInt(row, "ISAPPOINTMENT");
                        order.Status = safeGetInt(row, "STATUS");
                        order.OperUser = safeGetInt(row, "OPERUSER");
                        // COUPONPRICE is read twice, as an int here and as a float below. A
                        // numeric 12.5 gives CouponMoney 12 and couponPrice 12.5. A string "12.5"
                        // gives CouponMoney 0, since Integer.parseInt rejects it, and couponPrice
                        // 12.5.
                        if(!row.get("COUPONPRICE").isJsonNull())
                            order.CouponMoney = safeGetInt(row, "COUPONPRICE");
                        order.CarShare = safeGetInt(row, "CARSHARE");
                        // Prices are read tolerantly, as either numbers or numeric strings; absent
                        // or null values become 0.
                        order.Price = safeGetFloat(row,"PRICE");
                        order.extraPrice = safeGetFloat(row,"EXTRAPRICE");
                        order.couponPrice = safeGetFloat(row, "COUPONPRICE");
                        order.hasEvalua = safeGetInt(row, "HASEVALUA");

                        order.OrderNo = row.get("ORDERNO").getAsString();
                        // Checked first because getAsString on a JSON null throws; a null value
                        // leaves the field at the model's default.
                        if (!row.get("DRIVERIDTEXT").isJsonNull()) {
                            order.DriverIdText = row.get("DRIVERIDTEXT").getAsString();
                        }
                        order.PassengerName = row.get("PASSENGERIDNAME").getAsString();
                        order.Ridecoordinate = row.get("RIDECOORDINATE").getAsString();
                        order.RideTime = row.get("RIDETIME").getAsString();
                        order.Debuscoordinate = row.get("DEBUSCOORDINATE").getAsString();
                        order.DebusTime = row.get("DEBUSTIME").getAsString();
                        order.AppointmentDate = row.get("APPOINTMENTDATE").getAsString();
                        order.Opertime = row.get("OPERTIME").getAsString();

                        // The receiver, address and pickup members are optional; each is copied
                        // only when not JSON null, with the same reasoning as DRIVERIDTEXT.
                        if(!row.get("RECEIVER").isJsonNull())
                            order.Receiver = row.get("RECEIVER").getAsString();
                        if(!row.get("RECEIVERPHONE").isJsonNull())
                            order.ReceiverPhone = row.get("RECEIVERPHONE").getAsString();

                        if(!row.get("RIDEADDRESS").isJsonNull())
                            order.RideAddress = row.get("RIDEADDRESS").getAsString();
                        if(!row.get("DEBUSADDRESS").isJsonNull())
                            order.DebusAddress = row.get("DEBUSADDRESS").getAsString();

                        // safeGetString keeps only string values, so a REALPRICE or IVER sent as a
                        // JSON number ends up null rather than as its text.
                        order.iver = safeGetString(row, "IVER");
                        order.isPassPay = safeGetString(row, "ISPASSEPAY");
                        order.busRider = safeGetString(row, "BUSRIDER");
                        order.busPhone = safeGetString(row, "BUSPHONE");
                        order.realPrice = safeGetString(row, "REALPRICE");

                        order.CarIdText = safeGetString(row, "CARIDTEXT");
                        order.PassengerIdText = safeGetString(row, "PASSENGERIDTEXT");
                        order.IsPayText = safeGetString(row, "ISPAYTEXT");
                        order.IsCollectionText = safeGetString(row, "ISCOLLECTIONTEXT");
                        order.PayTypeText = safeGetString(row, "PAYTYPETEXT");
                        order.SourceText = safeGetString(row, "SOURCETEXT");
                        order.IsAppointmentText = safeGetString(row, "ISAPPOINTMENTTEXT");
                        order.StatusText = safeGetString(row, "STATUSTEXT");
                        order.OperUserText = safeGetString(row, "OPERUSERTEXT");
                        order.CarShareText = safeGetString(row, "CARSHARETEXT");
                        // NUM is read tolerantly; a missing count becomes 0 and cannot be told
                        // apart from a real 0.
                        order.num = safeGetInt(row, "NUM");
                        result.orders.add(order);
                    }

                    r.data = result;
                }
            }
        });
    }

    /**
     * Shorthand that sends a GET, passing isPost false to the full overload.
     */
    private static <T> void invokeWrapper(boolean auth, Activity activity, String action, ResultCallback<T> callback,
            InvokeCallback<T> invokeCallback) {
        invokeWrapper(auth, activity, false, action, callback, invokeCallback);
    }

    /**
     * Fills a fresh HashMap through prepareInput before the request is made, so each call sends
     * only its own parameters, and a key put twice keeps the last value. The URL is the base URL,
     * a slash, then the action, e.g. "Order/GetPrice" becomes the base followed by
     * "/Order/GetPrice". The reply status and body go straight into parseResultWrapper.
     */
    private static <T> void invokeWrapper(boolean auth, Activity activity, boolean isPost, String action, ResultCallback<T> callback,
                                          InvokeCallback<T> invokeCallback) {
        Map<String, String> params = new HashMap<String, String>();
        invokeCallback.prepareInput(params);
        InvokeHelper.getInstance().invokeUrl(auth, activity,isPost, String.format("%s/%s", AppConfig.getApiBaseUrl(), action), params,
                new InvokeHelper.Callback() {
                    @Override
                    public void onResult(InvokeHelper.Status status, JsonElement retval) {
                        parseResultWrapper(callback, new ResultParser<T>() {
                            @Override
                            public void parse(Result<T> r, JsonElement retval) {
                                // The body is logged only when present; parseOutput still runs on
                                // a null body, and the exception that follows is turned into a
                                // failed Result.
                                if (retval != null) {
                                    Log.d(TAG, String.format("result: %s", retval.toString()));
                                }
                                invokeCallback.parseOutput(r, retval);
                            }
                        }, status, retval);
                    }
                }, LoginActivity.class, LoginActivity.ARG_COMMAND_KEY);
    }

    /**
     * Tolerant int read. A number 7 gives 7; a string "7" gives 7; a string "7.5" or "abc" prints
     * a stack trace and gives 0. A numeric 7.5 goes through Gson's getAsInt and gives 7.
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
                    return Integer.parseInt(prim.getAsString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Also reached for absent members, JSON null, booleans, objects and arrays, so a returned
        // 0 does not tell a real 0 from a missing value.
        return 0;
    }


    /**
     * Float counterpart of safeGetInt. The number 3.5 and the string "3.5" both give 3.5f, while
     * "abc", absent, null or non-primitive values give 0.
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
                    return Float.parseFloat(prim.getAsString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }


    /**
     * Returns only string values. A number 42 or a boolean gives null rather than "42" or "true",
     * as do absent and JSON null members.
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

    /**
     * Written once by init and read by parseResultWrapper for every call, so all failed Results
     * share these texts.
     */
    private static String sErrorUnknown;
    private static String sErrorTransport;
    private static String sErrorServer;

    /**
     * Loads the session through InvokeHelper.invoke with auth. executeInWorkerThread runs three
     * requests in order with the auth string it receives: values/Get, then the profile, then all
     * lines. Any exception, including the InvokeExceptions thrown below, stops the sequence before
     * the later requests run. onResult forwards the helper's status and result to the
     * ResultCallback2.
     */
    public static void loadSessionInfo(Activity activity, final String phone, final long userId, ResultCallback2<SessionInfo> callback) {
        InvokeHelper.getInstance().invoke(true, activity, new InvokeHelper.InvokeCallback<SessionInfo>() {
            @Override
            public SessionInfo executeInWorkerThread(String auth) throws Exception {

                SessionInfo result = new SessionInfo();
                {
                    Collection<Pair<String, String> > params = new ArrayList<Pair<String, String> >();
                    params.add(new Pair<String, String>("id", String.valueOf(userId)));
                    // The reply is discarded; this request matters only in that it must complete
                    // without throwing before the profile is fetched.
                    InvokeHelper2.get(String.format("%s/values/Get", AppConfig.getApiBaseUrl()),
                            params, auth);
                }
                {
                    Collection<Pair<String, String> > params = new ArrayList<Pair<String, String> >();
                    params.add(new Pair<String, String>("phone", phone));
                    JsonObject obj = InvokeHelper2.get(String.format("%s/Passenger/get", AppConfig.getApiBaseUrl()),
                            params, auth).getAsJsonObject();
                    // A false Success aborts the load here, so the line list is never requested.
                    if (!obj.get("Success").getAsBoolean()) {
                        throw new InvokeHelper2.InvokeException();
                    }

                    JsonObject userInfoData = obj.get("Data").getAsJsonObject();
                    // Id and Sex are strict reads and must be present numbers; the string members
                    // fall back to null through safeGetString.
                    result.userId = userInfoData.get("Id").getAsLong();
                    result.nickname = safeGetString(userInfoData, "NickName");
                    result.phoneNumber = safeGetString(userInfoData, "PhoneNumber");
                    result.sex = userInfoData.get("Sex").getAsInt();
                    result.baiduUserId = safeGetString(userInfoData, "BaiduUserId");
                }
                {
                    // Sends no query parameters (null collection), unlike the two requests above.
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
                        // Id, names and city members are strict; a single malformed line throws
                        // out of executeInWorkerThread and fails the whole session load.
                        line.Id = lineObj.get("Id").getAsInt();
                        line.LineName = lineObj.get("LineName").getAsString();

                        line.BeginCity = lineObj.get("BeginCity").getAsString();
                        line.EndCity = lineObj.get("EndCity").getAsString();

                        line.BeginCityName = lineObj.get("BeginCityName").getAsString();
                        line.EndCityName = lineObj.get("EndCityName").getAsString();

                        // Coordinates are "longitude,latitude" text, e.g. "120.5,30.25" gives
                        // longitude 120.5 and latitude 30.25. A parse failure is caught per line,
                        // and the line is still added, keeping any values set before the failure.
                        // A good BeginCoordinate with a bad EndCoordinate leaves the begin pair
                        // set and the end pair at the model defaults.
                        try {
                            String BeginCoordinate = lineObj.get("BeginCoordinate").getAsString();
                            line.beginLongitude = Double.parseDouble(BeginCoordinate.split(",")[0]);
                            line.beginLatitude = Double.parseDouble(BeginCoordinate.split(",")[1]);


                            String EndCoordinate = lineObj.get("EndCoordinate").getAsString();
                            line.endLongitude = Double.parseDouble(EndCoordinate.split(",")[0]);
                            line.endLatitude = Double.parseDouble(EndCoordinate.split(",")[1]);
                        }
                        catch (Exception ee) {
                            ee.printStackTrace();
                        }

                        result.allLines.add(line);
                    }
                    // A reply with no lines counts as a failed load, unlike getAllLine, which
                    // accepts an empty list.
                    if (result.allLines.isEmpty()) {
                        throw new InvokeHelper2.InvokeException();
                    }
                }
                return result;
            }

            @Override
            public void onResult(InvokeHelper.Status status, SessionInfo result) {
                // Passes the helper's status and result on unchanged; there is no Result wrapper
                // or error text on this path.
                callback.onInvokeResult(status, result);
            }
        }, LoginActivity.class, LoginActivity.ARG_COMMAND_KEY);
    }

    /**
     * Sends only passengerId. Each Data element needs Id, CarId and Status as numbers. An empty
     * array gives a successful empty list, and a failed reply sets no message, so it gets the
     * unknown text.
     */
    public static void getOrderListForLoop(Activity activity, final long userId, ResultCallback<List<OrderPollStatus> > callback) {
        invokeWrapper(true, activity, "Order/GetOrderListForLoop", callback, new InvokeCallback<List<OrderPollStatus> >() {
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
     * The caller's map is copied into the fresh request map with putAll, so the caller's keys and
     * values are sent as given. Message is read on both outcomes through safeGetString, so an
     * absent or non-string Message is null and, on failure, becomes the unknown text.
     */
    public static void getPrice(Activity activity, final Map<String,String> requestParams, ResultCallback<PriceInfo> callback){
        invokeWrapper(true, activity, "Order/GetPrice", callback, new InvokeCallback<PriceInfo>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<PriceInfo> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();
                 r.message = safeGetString(jsonObject, "Message");

                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();
                    PriceInfo info = new PriceInfo();
                    info.price = data.get("price").getAsFloat();
                    info.origAreaId = data.get("origAreaId").getAsInt();
                    info.destAreaId = data.get("destAreaId").getAsInt();
                    // Notice comes from the top level of the reply, not from Data, and must be a
                    // present boolean, or the call fails.
                    info.Notice = jsonObject.get("Notice").getAsBoolean();
                    r.data = info;
                }
            }
        });
    }



    /**
     * POST. RealPrice goes through safeGetString, so a numeric RealPrice leaves price null, unlike
     * getPayInfo, which formats a float. On failure Message must be a string; a null or absent
     * Message throws, and the caller gets the unknown text instead.
     */
    public static void addOrderForApp(Activity activity, final Map<String,String> requestParams, ResultCallback<Order> callback){
        invokeWrapper(true, activity, true, "Order/AddOrderForApp", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();

                    Order order = new Order();

                    order.orderId = safeGetInt(data,"orderId");
                    order.orderNo = safeGetString(data,"orderNo");
                    order.price = safeGetString(data,"RealPrice");
                    order.prepayId = safeGetString(data,"prepayId");
                    r.data = order;
                }
                else{
                    r.message = jsonObject.get("Message").getAsString();
                }


            }
        });
    }
    /**
     * GET with the same Order fields as addOrderForApp, but price comes from safeGetFloat plus "":
     * 12 becomes "12.0", 12.5 stays "12.5", and a missing value becomes "0.0", so price is not
     * null on success.
     */
    public static void getPayInfo(Activity activity, final Map<String,String> requestParams, ResultCallback<Order> callback){
        invokeWrapper(true, activity, "Order/getPayInfo", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();

                    Order order = new Order();

                    order.orderId = safeGetInt(data,"orderId");
                    order.orderNo = safeGetString(data,"orderNo");
                    order.price = safeGetFloat(data,"RealPrice")+"";
                    order.prepayId = safeGetString(data,"prepayId");
                    r.data = order;
                }
                else{
                    r.message = jsonObject.get("Message").getAsString();
                }


            }
        });
    }

    /**
     * POST that keeps only the order id and number from Data; on failure Message must be a string,
     * as in addOrderForApp.
     */
    public static void paySuccess(Activity activity, final Map<String,String> requestParams, ResultCallback<Order> callback){
        invokeWrapper(true, activity, true, "Order/PaySuccess", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();

                    Order order = new Order();

                    order.orderId = safeGetInt(data,"orderId");
                    order.orderNo = safeGetString(data,"orderNo");

                    r.data = order;
                }
                else{
                    r.message = jsonObject.get("Message").getAsString();
                }


            }
        });
    }
    /**
     * GET with no parameters. It reads the same line members as loadSessionInfo, but leaves the
     * coordinates unset, and an empty Data is a success with an empty list rather than a failure.
     */
    public static void getAllLine(Activity activity, ResultCallback<ArrayList<LineInfo>> callback){
        invokeWrapper(true, activity, "Order/getAllLine", callback, new InvokeCallback<ArrayList<LineInfo>>() {
            @Override
            public void prepareInput(Map<String, String> params) {
            }

            @Override
            public void parseOutput(Result<ArrayList<LineInfo>> r, JsonElement retval) {
                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonArray lines = jsonObject.get("Data").getAsJsonArray();
                    ArrayList<LineInfo> lineList = new ArrayList<LineInfo>();
                    // getAsJsonArray has already thrown if Data was not an array, so by here only
                    // the size test can skip the loop.
                    if(lines!=null && lines.isJsonArray() && lines.size()>0){

                        for(int i=0;i<lines.size();i++){
                            JsonObject lineObj = lines.get(i).getAsJsonObject();
                            LineInfo line = new LineInfo();
                            line.Id = lineObj.get("Id").getAsInt();
                            line.LineName = lineObj.get("LineName").getAsString();

                            line.BeginCity = lineObj.get("BeginCity").getAsString();
                            line.EndCity = lineObj.get("EndCity").getAsString();

                            line.BeginCityName = lineObj.get("BeginCityName").getAsString();
                            line.EndCityName = lineObj.get("EndCityName").getAsString();

                            lineList.add(line);
                        }
                    }

                    r.data = lineList;
                }
            }
        });
    }


    /**
     * Fetches one order using the caller's parameters. Most reads are strict, so any unguarded
     * member that is missing or null fails the call; IsPay is the only int read tolerantly.
     */
    public static void getOrderById(Activity activity, final Map<String,String> requestParams, ResultCallback<OrderStatus> callback){
        invokeWrapper(true, activity, "Order/GetOrder", callback, new InvokeCallback<OrderStatus>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<OrderStatus> r, JsonElement retval) {
                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();
                    OrderStatus order = new OrderStatus();
                    order.Id = data.get("Id").getAsInt();
                    order.DriverId = data.get("DriverId").getAsString();
                    order.CarId = data.get("CarId").getAsInt();
                    order.PassengerId = data.get("PassengerId").getAsInt();
                    order.PassengerNum = data.get("PassengerNum").getAsString();
                    order.RideArea = data.get("RideArea").getAsInt();
                    order.DebusArea = data.get("DebusArea").getAsInt();
                    order.IsPay = safeGetInt(data, "IsPay");
                    order.IsCollection = data.get("IsCollection").getAsInt();
                    if (!data.get("PayType").isJsonNull()) {
                        order.PayType = data.get("PayType").getAsInt();
                    }
                    order.Source = data.get("Source").getAsInt();
                    order.IsAppointment = data.get("IsAppointment").getAsInt();
                    order.Status = data.get("Status").getAsInt();

                    order.OperUser = data.get("OperUser").getAsInt();
                    // CouponId and CouponMoney are strict int reads; a numeric 12.5 is truncated
                    // to 12 by Gson, and a JSON null throws.
                    order.CouponId = data.get("CouponId").getAsInt();

                    order.CouponMoney = data.get("CouponMoney").getAsInt();

                    order.CarShare = data.get("CarShare").getAsInt();
                    order.Price = data.get("Price").getAsFloat();


                    order.OrderNo = data.get("OrderNo").getAsString();
                    if (!data.get("DriverPhoneNumber").isJsonNull()) {
                        order.DriverPhoneNumber = data.get("DriverPhoneNumber").getAsString();
                    }
                    order.PassengerPhoneNumber = data.get("PassengerPhoneNumber").getAsString();
                    // Guarded members keep the model defaults when JSON null; the safeGetString
                    // reads inside them still yield null for non-string values.
                    if (!data.get("PassengerName").isJsonNull()) {
                        order.PassengerName = safeGetString(data, "PassengerName");
                    }
                    order.Ridecoordinate = data.get("Ridecoordinate").getAsString();
                    order.RideTime = data.get("RideTime").getAsString();
                    order.Debuscoordinate = data.get("Debuscoordinate").getAsString();

                    if (!data.get("DebusTime").isJsonNull()) {
                        order.DebusTime = safeGetString(data, "DebusTime");
                    }
                    if (!data.get("AppointmentDate").isJsonNull()) {
                        order.AppointmentDate = safeGetString(data, "AppointmentDate");
                    }
                    if (!data.get("Opertime").isJsonNull()) {
                        order.Opertime = safeGetString(data, "Opertime");
                    }

                    if(!data.get("Receiver").isJsonNull())
                        order.Receiver = data.get("Receiver").getAsString();
                    if(!data.get("ReceiverPhone").isJsonNull())
                        order.ReceiverPhone = data.get("ReceiverPhone").getAsString();

                    if(!data.get("RideAddress").isJsonNull())
                        order.RideAddress = data.get("RideAddress").getAsString();
                    if(!data.get("DebusAddress").isJsonNull())
                        order.DebusAddress = data.get("DebusAddress").getAsString();

                    r.data = order;
                }
                else{
                    r.message = jsonObject.get("Message").getAsString();
                }

            }
        });
    }

    /**
     * 获取车辆信息
     * @param activity
     * @param requestParams
     * @param callback
     */
    public static void getCarInfo(Activity activity, final Map<String,String> requestParams, ResultCallback<CarInfo> callback){
        // GET. CarNo, Latitude and Longitude must be present but may be null, in which case the
        // field keeps its default. The coordinates must be numbers or numeric strings for
        // getAsDouble.
        invokeWrapper(true, activity, "Car/GetCarInfo", callback, new InvokeCallback<CarInfo>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<CarInfo> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();
                    CarInfo carinfo = new CarInfo();
                    if(!data.get("CarNo").isJsonNull())
                        carinfo.CarNo = data.get("CarNo").getAsString();
                    if(!data.get("Latitude").isJsonNull())
                        carinfo.latitude = data.get("Latitude").getAsDouble();
                    if(!data.get("Longitude").isJsonNull())
                        carinfo.longitude = data.get("Longitude").getAsDouble();
                    r.data = carinfo;
                }else{
                    r.message = jsonObject.get("Message").getAsString();
                }
            }
        });
    }


    /**
     * GET. Every Data field uses a tolerant helper, so a missing member becomes 0 or null rather
     * than failing. Score is a float, e.g. "4.5" or 4.5 both give 4.5f.
     */
    public static void getOrderEvalua(Activity activity, final Map<String,String> requestParams, ResultCallback<Evalua> callback){
        invokeWrapper(true, activity, "Order/GetOrderEvalua", callback, new InvokeCallback<Evalua>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<Evalua> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();
                    Evalua info = new Evalua();

                    info.id = safeGetInt(data,"Id");

                    info.orderId = safeGetInt(data,"OrderId");

                    info.score = safeGetFloat(data,"Score");

                    info.passengerid = safeGetInt(data,"PassengerId");

                    info.content = safeGetString(data,"Content");

                    info.operTime = safeGetString(data,"OperTime");

                    r.data = info;
                }else{
                    r.message = jsonObject.get("Message").getAsString();
                }

            }
        });
    }



    /**
     * POST with no data returned. Message is read strictly on success as well as failure, so every
     * reply must carry a string Message; without one the call ends failed with the unknown text.
     */
    public static void updateOrderEvalua(Activity activity, final Map<String,String> requestParams, ResultCallback<Order> callback){
        invokeWrapper(true, activity, true, "Order/UpdateOrderEvalua", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();
                r.message = jsonObject.get("Message").getAsString();
            }
        });
    }

    /**
     * Same request and reply handling as updateOrderEvalua, sent to the add action.
     */
    public static void addOrderEvalua(Activity activity, final Map<String,String> requestParams, ResultCallback<Order> callback){
        invokeWrapper(true, activity, true, "Order/AddOrderEvalua", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();
                r.message = jsonObject.get("Message").getAsString();
            }
        });
    }


    /**
     * POST. Data's Id maps to orderId and OrderExtraNo to orderNo, and Price is formatted like
     * getPayInfo's price, e.g. 8 becomes "8.0". prepayId is null when absent or not a string.
     */
    public static void addOrderExtraPrice(Activity activity, final Map<String,String> requestParams, ResultCallback<Order> callback){
        invokeWrapper(true, activity, true, "Order/AddOrderExtraPrice", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();
                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();
                    Order order = new Order();
                    order.orderId = safeGetInt(data,"Id");
                    order.orderNo = safeGetString(data,"OrderExtraNo");
                    order.price = safeGetFloat(data,"Price")+"";
                    order.prepayId = safeGetString(data,"prepayId");
                    r.data = order;
                }
                else{
                    r.message = jsonObject.get("Message").getAsString();
                }
            }
        });
    }
    /**
     * POST with no data returned; like the evaluation calls, it requires a string Message in every
     * reply.
     */
    public static void cancelOrderByPassenger(Activity activity, final Map<String,String> requestParams, ResultCallback<Order> callback){
        invokeWrapper(true, activity, true,"Order/CancelOrderByPassenger", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();
                r.message = jsonObject.get("Message").getAsString();
            }
        });
    }


    /**
     * GET with no parameters. Both intervals are kept as strings, null unless sent as JSON
     * strings, so callers must parse them themselves.
     */
    public static void getAppSystemParams(Activity activity, ResultCallback<AppSystemParams> callback){
        invokeWrapper(true, activity, "Base/GetAppSystemParams", callback, new InvokeCallback<AppSystemParams>() {
            @Override
            public void prepareInput(Map<String, String> params) {
            }

            @Override
            public void parseOutput(Result<AppSystemParams> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();
                    AppSystemParams params = new AppSystemParams();
                    params.AppCallInterval = safeGetString(data, "AppCallInterval");
                    params.SubmitCoordinateInterval = safeGetString(data, "SubmitCoordinateInterval");

                    // AppNoticeArg is a JSON array serialized as a string
                    // An AppNoticeArg that is not valid JSON or is not an array throws, failing
                    // the whole call. An empty array yields no notices.
                    JsonArray noticeArgs = new JsonParser().parse(data.get("AppNoticeArg").getAsString()).getAsJsonArray();

                    for(int i=0;i<noticeArgs.size();i++){
                        // Each notice element must be a JSON object; img and link are null when
                        // absent or not strings.
                        JsonObject obj = noticeArgs.get(i).getAsJsonObject();
                        AppNoticeArg noticeArg = new AppNoticeArg();
                        noticeArg.img = safeGetString(obj,"img");
                        noticeArg.link = safeGetString(obj,"link");
                        params.mAppNoticeArgs.add(noticeArg);
                    }

                    r.data = params;
                }else{
                    r.message = jsonObject.get("Message").getAsString();
                }

            }
        });
    }


    /**
     * GET. sendCId becomes 0 and the text fields null when absent, so a successful result may
     * still lack a share link.
     */
    public static void getShareCoupon(Activity activity,final Map<String,String> requestParams, ResultCallback<ShareCoupon> callback){
        invokeWrapper(true, activity, "Coupon/ShareCoupon", callback, new InvokeCallback<ShareCoupon>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<ShareCoupon> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();
                    ShareCoupon shareCoupon = new ShareCoupon();
                    shareCoupon.sendCId = safeGetInt(data, "sendCId");
                    shareCoupon.url = safeGetString(data, "url");
                    shareCoupon.title = safeGetString(data, "title");
                    shareCoupon.content = safeGetString(data, "content");
                    r.data = shareCoupon;
                }else{
                    r.message = jsonObject.get("Message").getAsString();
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
     * @param activity
     * @param requestParams
     * @param callback
     */
    public static void checkVersionIsUpdate(Activity activity,final Map<String,String> requestParams, ResultCallback<VersionUpdateInfo> callback){
        // GET. All three fields are read tolerantly and are null when absent or non-string; on
        // failure Message must be a string.
        invokeWrapper(true, activity, "CheckVersion/IsUpdate", callback, new InvokeCallback<VersionUpdateInfo>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<VersionUpdateInfo> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();


                if (r.succeeded) {
                    JsonObject data = jsonObject.get("Data").getAsJsonObject();
                    VersionUpdateInfo info = new VersionUpdateInfo();
                    info.Url = safeGetString(data, "Url");
                    info.Description = safeGetString(data, "Description");
                    info.Version = safeGetString(data, "Version");
                    r.data = info;
                }else{
                    r.message = jsonObject.get("Message").getAsString();
                }

            }
        });
    }


    /**
     * 更新百度推送id
     * @param activity
     * @param requestParams
     * @param callback
     */
    public static void updateBaiduUserId(Activity activity,final Map<String,String> requestParams, ResultCallback<Order> callback){
        // POST whose only outcome is the Success flag; data is left null, and Message is read only
        // when Success is false.
        invokeWrapper(true, activity,true, "Passenger/UpdateBaiduUserId", callback, new InvokeCallback<Order>() {
            @Override
            public void prepareInput(Map<String, String> params) {
                params.putAll(requestParams);
            }

            @Override
            public void parseOutput(Result<Order> r, JsonElement retval) {

                JsonObject jsonObject = retval.getAsJsonObject();
                r.succeeded = jsonObject.get("Success").getAsBoolean();

                if (!r.succeeded) {
                    r.message = jsonObject.get("Message").getAsString();
                }

            }
        });
    }


}
