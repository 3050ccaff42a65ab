package com.soltelix.mtpc.passenger.model;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

/**
 * A list of serializable objects to a Base64 string and back, so that it fits in SharedPreferences.
 */
public class ListStringUtils {

    public static String List2String(List list) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(list);
        oos.close();
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * An empty string ends in EOFException; text that is not Base64 in StreamCorruptedException.
     */
    public static List String2List(String str) throws StreamCorruptedException, IOException,
            ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = Base64.decode(str, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new StreamCorruptedException(e.getMessage());
        }
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return (List) ois.readObject();
        } finally {
            ois.close();
        }
    }
}
