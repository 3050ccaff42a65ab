/*
 * Carries a shared coupon's int id, with the text, title and URL used for sharing, through an
 * Android Parcel. writeToParcel and the private constructor handle int, String, String, String in
 * one fixed order.
 */
package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareCoupon implements Parcelable {

    /**
     * 优惠券保存在系统中对应的ID
     */
    public int sendCId;

    /**
     * 分享内容描述
     */
    public String content;

    /**
     * 分享title信息
     */
    public String title;

    /**
     * 分享的URL地址
     */
    public String url;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sendCId);
        dest.writeString(content);
        dest.writeString(title);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<ShareCoupon> CREATOR = new Parcelable.Creator<ShareCoupon>() {
        @Override
        public ShareCoupon createFromParcel(Parcel source) {
            return new ShareCoupon(source);
        }

        @Override
        public ShareCoupon[] newArray(int size) {
            return new ShareCoupon[size];
        }
    };

    /**
     * Must read sendCId, content, title and url in exactly the order written; swapping title and
     * content would exchange them silently, because both are strings.
     */
    private ShareCoupon(Parcel in) {
        sendCId = in.readInt();
        content = in.readString();
        title = in.readString();
        url = in.readString();
    }

    public ShareCoupon() {
    }

}
