/*
 * Moves an evaluation record through an Android Parcel: ids, a float score, content text and an
 * operation time string. writeToParcel and the private constructor share one field order.
 */
package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Evalua implements Parcelable {
	public Evalua() {

	}

	public int id;

	public int orderId;

	public float score;

	public int passengerid;

	public String content;

	public String operTime;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(orderId);
		dest.writeFloat(score);
		dest.writeInt(passengerid);
		dest.writeString(content);
		dest.writeString(operTime);
	}

	public static final Parcelable.Creator<Evalua> CREATOR = new Creator<Evalua>() {
		@Override
		public Evalua[] newArray(int size) {
			return new Evalua[size];
		}

		@Override
		public Evalua createFromParcel(Parcel source) {
			return new Evalua(source);
		}
	};

	/**
	 * Reads int, int, float, int, String, String; changing score to another numeric type must
	 * change both sides, or the later fields misalign.
	 */
	private Evalua(Parcel source) {
		id = source.readInt();
		orderId = source.readInt();
		score = source.readFloat();
		passengerid = source.readInt();
		content = source.readString();
		operTime = source.readString();
	}
}
