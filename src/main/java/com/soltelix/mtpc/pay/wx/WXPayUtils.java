/*
 * Builds a signed WeChat pay request from a prepay id and hands it to the WeChat API. genPayReq
 * fills in the fixed fields, a random nonce and a timestamp in seconds, then joins them in the key
 * order the signature needs and signs the string through md5. sendPayReq registers the app id and
 * sends the request. The two methods share no state, so the caller runs them in that order.
 */
package com.soltelix.mtpc.pay.wx;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class WXPayUtils {
    /**
     * Builds the WeChat pay request for a prepay id. sign is the upper-case MD5 of the fields
     * sorted by name, followed by &key=apiKey.
     */
    public static PayReq genPayReq(String prepayId, String appId, String partnerId, String apiKey) {
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        // UUID's 36-character form has four dashes, so the nonce is 32 hex characters.
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        // The timestamp is in seconds, not milliseconds: 1234567 ms gives "1234".
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

        String s = "appid=" + req.appId
                + "&noncestr=" + req.nonceStr
                + "&package=" + req.packageValue
                + "&partnerid=" + req.partnerId
                + "&prepayid=" + req.prepayId
                + "&timestamp=" + req.timeStamp
                + "&key=" + apiKey;
        // Locale.US keeps the upper-casing independent of the device locale.
        req.sign = md5(s).toUpperCase(Locale.US);
        return req;
    }

    /**
     * Registers appId and sends the request; false when WeChat did not take it.
     */
    public static boolean sendPayReq(IWXAPI api, PayReq req, String appId) {
        api.registerApp(appId);
        return api.sendReq(req);
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0..255, so a byte of -1 prints as "ff" and a
                // byte of 5 as "05", always two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so the checked exception is only rewrapped.
            throw new IllegalStateException(e);
        }
    }
}
