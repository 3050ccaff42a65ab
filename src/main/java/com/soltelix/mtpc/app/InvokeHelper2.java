/*
 * Sends one blocking HTTP GET or POST with URL-encoded parameters and an optional Authorization
 * header, and parses the reply as JSON. get and post each build an Impl, which runs the request on
 * a new worker thread while the caller joins it. The caller then rethrows whatever the worker
 * stored, or returns the parsed result. If the caller is interrupted while waiting, abort flags
 * the Impl and disconnects the connection shared under the Impl's lock, and the caller waits for
 * the worker before rethrowing. Status 401 maps to UnauthorizedException, 5xx to
 * ServerFailedException unless the error body parses as JSON, and any other non-200 code to
 * InvokeException.
 */
package com.soltelix.mtpc.app;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;

public class InvokeHelper2 {

    /**
     * Base failure type for a request; the subclasses carry no message and are told apart only by
     * class.
     */
    public static class InvokeException extends Exception {
        public InvokeException() {
            super();
        }

        public InvokeException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown when a 200 reply body is not valid JSON.
     */
    public static class JsonException extends InvokeException {
    }

    public static class ServerFailedException extends InvokeException {
    }

    public static class UnauthorizedException extends InvokeException {
    }

    private static final String TAG = InvokeHelper2.class.getSimpleName();

    /**
     * Blocks the calling thread until the request ends; non-empty params go in the URL query, and
     * a non-null auth is sent verbatim as the Authorization header, for example a buildAuth value.
     * Returns null for a 200 reply with an empty body.
     */
    public static JsonElement get(String url, Collection<Pair<String, String>> params, String auth) throws IOException, InterruptedException, InvokeException {
        return new Impl(url, params, false, auth).exec();
    }

    public static JsonElement post(String url, Collection<Pair<String, String>> params, String auth) throws IOException, InterruptedException, InvokeException {
        return new Impl(url, params, true, auth).exec();
    }

    /**
     * Joins pairs as key=value separated by '&', each side URL-encoded as UTF-8; a null value
     * leaves just key=, and null params give an empty string. Example: [("a","1"),("b c",null)]
     * becomes a=1&b+c=.
     */
    private static String buildQuery(Collection<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            boolean first = true;
            for (Pair<String, String> e : params) {
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(e.first, "utf-8"));
                sb.append("=");
                if (e.second != null)
                    sb.append(URLEncoder.encode(e.second, "utf-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Reads exactly contentLength bytes in chunks of up to 8192; for 10000 it asks for 8192 and
     * then for the remaining 1808. A read returning no data before the count is reached throws
     * InvokeException rather than returning a short body.
     */
    private static byte[] readBody(InputStream in, int contentLength) throws IOException, InvokeException {
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentLength, buf.length));
        int remain = contentLength;
        while (remain > 0) {
            int bytesRead = in.read(buf, 0, Math.min(buf.length, remain));
            if (bytesRead <= 0) {
                throw new InvokeException();
            }
            out.write(buf, 0, bytesRead);
            remain -= bytesRead;
        }
        return out.toByteArray();
    }

    /**
     * Asks for the status code a second time if the first attempt throws IOException; a second
     * failure propagates.
     */
    private static int getResponseCode(HttpURLConnection conn) throws IOException {
        int responseCode;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            responseCode = conn.getResponseCode();
        }
        return responseCode;
    }

    /**
     * Encodes "username:password" with a null part left empty, so (null, null) encodes ":". The
     * text is trimmed, dropping leading spaces of the username and trailing spaces of the
     * password; NO_WRAP keeps the header free of line breaks.
     */
    public static String buildAuth(String username, String password) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (username != null)
            sb.append(username);
        sb.append(":");
        if (password != null)
            sb.append(password);
        return String.format("Basic %s", Base64.encodeToString(sb.toString().trim().getBytes("utf-8"), Base64.NO_WRAP));
    }

    private static class Impl {
        private String mUrl;
        private String mAuth;
        private Collection<Pair<String, String>> mParams;
        private boolean mPost;

        /**
         * Set only while the worker runs a request, and touched only under the Impl lock, so abort
         * can disconnect it from the caller thread.
         */
        private HttpURLConnection mConn;

        private boolean mAborted;

        private Exception mException;
        private JsonElement mResult;

        Impl(String url, Collection<Pair<String, String>> params, boolean post, String auth) {
            mUrl = url;
            mParams = params;
            mPost = post;
            mAuth = auth;
        }

        /**
         * InvokeException and IOException from the worker are rethrown as they are (a
         * MalformedURLException counts as IOException); any other exception is wrapped in
         * RuntimeException. Join makes the worker's writes to mException and mResult visible here.
         */
        JsonElement exec() throws InterruptedException, IOException, InvokeException {
            Thread workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        execInWorkerThread();
                    } catch (Exception e) {
                        mException = e;
                    }
                }
            });
            workerThread.start();

            try {
                workerThread.join();
                if (mException != null) {
                    if (mException instanceof InvokeException)
                        throw (InvokeException) mException;
                    if (mException instanceof IOException)
                        throw (IOException) mException;
                    throw new RuntimeException(mException);
                }

                return mResult;
            } catch (InterruptedException e) {
                // The InterruptedException cleared the interrupt status, so this join waits for
                // the worker to unwind after the disconnect unless the thread is interrupted
                // again.
                abort();
                workerThread.join();
                throw e;
            }
        }

        void abort() {
            // The flag stops a worker that has not yet opened a connection; the lock pairs with
            // the worker's publish and clear of mConn.
            mAborted = true;

            synchronized (this) {
                if (mConn != null)
                    mConn.disconnect();
            }
        }

        void execInWorkerThread() throws IOException, InvokeException {
            String query = buildQuery(mParams);
            URL url;
            if (mPost) {
                url = new URL(mUrl);
            } else {
                if (!query.isEmpty()) {
                    url = new URL(String.format("%s?%s", mUrl, query));
                } else {
                    url = new URL(mUrl);
                }
            }
            // When abort ran before this point no request is made and mResult stays null.
            if (!mAborted) {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                synchronized (this) {
                    mConn = conn;
                }
                try {
                    if (mAuth != null)
                        conn.setRequestProperty("Authorization", mAuth);
                    if (mPost) {
                        Log.d(TAG, String.format("doPost %s", mUrl));
                        doPost(conn, query.getBytes("utf-8"));
                    } else {
                        Log.d(TAG, String.format("doGet %s", mUrl));
                        doGet(conn);
                    }
                } finally {
                    // mConn is cleared first so abort cannot reach a connection being torn down;
                    // disconnect runs whether the request succeeded or threw.
                    synchronized (this) {
                        mConn = null;
                    }

                    conn.disconnect();
                }
            }
        }

        void doPost(HttpURLConnection conn, byte[] data) throws IOException, InvokeException {
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            if (data != null && data.length > 0) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));

                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.flush();
                os.close();
            } else {
                conn.setDoOutput(false);
            }

            doCommon(conn);
        }

        void doGet(HttpURLConnection conn) throws IOException, InvokeException {
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);

            doCommon(conn);
        }

        void doCommon(HttpURLConnection conn) throws IOException, InvokeException {
            // For POST the connection is already open from getOutputStream, and connect then has
            // no effect.
            conn.connect();

            int responseCode = getResponseCode(conn);
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new UnauthorizedException();
            } else if (responseCode / 100 == 5) {
                int contentLength = conn.getContentLength();
                if (contentLength <= 0) {
                    throw new ServerFailedException();
                }
                try {
                    InputStream in = conn.getErrorStream();
                    byte[] data = readBody(in, contentLength);
                    String s = new String(data, "UTF-8");
                    System.out.println("http result =" + s);
                    mResult = new JsonParser().parse(s);
                } catch (Exception e) {
                    throw new ServerFailedException();
                }

            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                int contentLength = conn.getContentLength();
                // -1 means the length is unknown, which readBody cannot handle; a length of 0
                // leaves mResult null.
                if (contentLength < 0) {
                    throw new InvokeException();
                } else if (contentLength > 0) {
                    InputStream in = conn.getInputStream();
                    byte[] data = readBody(in, contentLength);

                    try {

                        System.out.println("http result =" + new String(data, "utf-8"));
                        mResult = new JsonParser().parse(new String(data, "utf-8"));
                    } catch (JsonParseException e) {
                        throw new JsonException();
                    }
                }
            } else {
                // Any other code reaching here fails without reading the body.
                throw new InvokeException();
            }
        }
    }
}
