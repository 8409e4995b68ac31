/*
 * Reads and writes single user values in the private "tbcpref" shared preferences, one key per
 * method. Each setter commits synchronously before returning, so a getter called afterwards reads
 * the new value.
 */
package ir.valdevex.app.customer.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The values that /web/user/init returns, kept in the same "tbcpref" file as G's profile values.
 */
public class User {

    /**
     * Stored under "profile_image".
     */
    public static void setProfileImage(String profileImage, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("profile_image", profileImage);
        edit.commit();
    }

    /**
     * Returns "" if no currency has been saved; Factor and the wallet rows append this after each
     * amount.
     */
    public static String getCurrency(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        return prefs.getString("currency", "");
    }

    public static void setCurrency(String currency, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("currency", currency);
        edit.commit();
    }

    /**
     * Defaults to 0 when unset.
     */
    public static int getCurrencyType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        return prefs.getInt("currency_type", 0);
    }

    public static void setCurrencyType(int currencyType, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putInt("currency_type", currencyType);
        edit.commit();
    }

    /**
     * Also defaults to 0, so an unset balance and a zero balance read the same.
     */
    public static int getBalance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        return prefs.getInt("balance", 0);
    }

    public static void setBalance(int balance, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putInt("balance", balance);
        edit.commit();
    }

    /**
     * Source and destination pins are stored as strings under separate keys.
     */
    public static void setSourcePin(String sourcePin, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("source_pin", sourcePin);
        edit.commit();
    }

    public static void setDestinationPin(String destinationPin, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("destination_pin", destinationPin);
        edit.commit();
    }

    /**
     * Unlike the other getters, this defaults to null, so callers must handle a missing number.
     */
    public static String getSupportNumber(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        return prefs.getString("support_number", null);
    }

    public static void setSupportNumber(String supportNumber, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("support_number", supportNumber);
        edit.commit();
    }
}
