/*
 * Carries a notice's link and img strings between components, either through an Android Parcel or
 * through Java serialization. writeToParcel writes link then img, and the private Parcel
 * constructor reads them back in that same order.
 */
package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AppNoticeArg implements Serializable,Parcelable {
	
	public AppNoticeArg() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(link);
		dest.writeString(img);
	}
	
	public static final Parcelable.Creator<AppNoticeArg> CREATOR = new Creator<AppNoticeArg>() {
		
		@Override
		public AppNoticeArg createFromParcel(Parcel source) {
			return new AppNoticeArg(source);
		}
		
		@Override
		public AppNoticeArg[] newArray(int size) {
			
			return new AppNoticeArg[size];
		}
	};
	
	private AppNoticeArg(Parcel in) {
		link = in.readString();
		img = in.readString();
	}
	
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -2491873001873543092L;

	public String link;
	
	public String img;
	
}
