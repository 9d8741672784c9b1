/*
 * Wraps a JSON reply holding a list of Data items, a success flag, a microtime, a signature and an
 * error. validateSignature sorts the items by getOrder and concatenates their signature strings.
 * It optionally appends the stored auth key and then the microtime. It hashes the result with
 * SHA3-256 and then MD5 through NativeUtils, and compares the hash with the received signature.
 */
package com.velvitia.wellappmessenger.gson;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellcrypto.NativeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Response<T extends Data> {
    @SerializedName("data")
    private List<T> data;
    @SerializedName("success")
    private boolean success;
    @SerializedName("microtime")
    private String microtime;
    @SerializedName("signature")
    private String signature;
    @SerializedName("error")
    private Error error;

    @Nullable
    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    @NonNull
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @NonNull
    public String getMicrotime() {
        return microtime;
    }

    public void setMicrotime(String microtime) {
        this.microtime = microtime;
    }

    @Nullable
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Nullable
    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * A null list counts as empty, which guards both the sort and the validation.
     */
    public int getDataSize() {
        return data != null ? data.size() : 0;
    }

    private void orderData() {
        if (getDataSize() > 1) {
            Collections.sort(data,
                    new Comparator<T>() {
                        @Override
                        public int compare(T lhs, T rhs) {
                            int lhsOrder = lhs.getOrder();
                            int rhsOrder = rhs.getOrder();
                            // Orders items ascending by getOrder; Collections.sort is stable, so
                            // items with equal order keep their received order, and orders 3, 1, 1
                            // become 1, 1, 3.
                            return (lhsOrder != rhsOrder && lhsOrder > rhsOrder) ? 1 : (lhsOrder < rhsOrder ? -1 : 0);
                        }
                    }
            );
        }
    }

    public boolean validateSignature() {
        // Passes a null context, which is only read when withAuthKey is true, so this form never
        // reads preferences.
        return validateSignature(null, false);
    }

    public boolean validateSignature(Context context, boolean withAuthKey) {
        boolean res = false;
        // The sort works in place, so getData afterwards returns the sorted list.
        this.orderData();

        // With no data the method returns false, so an empty reply never validates even when it
        // carries a signature.
        if (getDataSize() > 0) {
            String signature = "";
            for (Data data : this.data) {
                signature += data.getSignatureString();
            }

            if (withAuthKey) {
                PreferencesUtil preferences = new PreferencesUtil(context, "welldata");
                signature += preferences.getPreference("authkey");
                // The auth key comes before the microtime; for an item string "uid42auth1", key K
                // and microtime M, the hashed text is "uid42auth1KM".
                signature += this.getMicrotime();
            } else {
                signature += this.getMicrotime();
            }

            // The signature string contains the auth key when it is used, so it is only logged without one
            if (!withAuthKey) {
                Log.i(this.getClass().getSimpleName(), "Signature string: " + signature);
            }
            signature = NativeUtils.md5String(NativeUtils.sha3256String(signature));
            Log.i(this.getClass().getSimpleName(), "Signature: " + signature);
            // The comparison is case-sensitive and gives false when the received signature is
            // null.
            res = signature.equals(getSignature());
        }

        return res;
    }
}
