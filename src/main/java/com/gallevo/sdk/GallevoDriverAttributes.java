package com.gallevo.sdk;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Driver attributes that can be sent to Gallevo at initialization to personalize the driver
 * experience.
 */
public class GallevoDriverAttributes {

    private HashMap<String, String> attributes = new HashMap<>();

    private int customAttributeCount = 0;

    /**
    * Sets the first name of the driver
    * @param firstName First name of the driver (max length=64).
    */
    public void setFirstName(String firstName) {
        // Each setter overwrites the previous value under the same key, and a null value throws
        // from validateLength.
        attributes.put("FirstName", validateLength(firstName, "Value"));
    }

    /**
     * Sets the last name of the driver
     * @param lastName - Last name of the driver (max length=64).
     */
    public void setLastName(String lastName) {
        attributes.put("LastName", validateLength(lastName, "Value"));
    }

    /**
     * Sets the email address of the driver
     * @param email Email address of the driver (max length=64).
     */
    public void setEmail(String email) {
        attributes.put("Email", validateLength(email, "Value"));
    }

    /**
     * Sets the group of the driver for segmenting reports
     * @param group driver group (max length=64).
     */
    public void setGroup(String group) {
        attributes.put("Group", validateLength(group, "Value"));
    }

    /**
     * Sets the phone number of the driver for SDK initialization
     * @param phoneNumber driver phone number, digits only (max length = 20 characters)
     */
    public void setPhoneNumber(String phoneNumber) {
        // Validate phone number
        if (!TextUtils.isDigitsOnly(phoneNumber) || phoneNumber.length() > 20) {
            // A null number throws NullPointerException in isDigitsOnly before this message can be
            // built.
            throw new IllegalArgumentException("Number "+phoneNumber+" exceeds length/contains non-numeric characters.");
        }
        // Prefixes "+", so a 20 digit number becomes 21 characters, which is still inside the 64
        // character limit.
        attributes.put("Phone", validateLength("+" + phoneNumber, "Value"));
    }

    /**
     * Sets the start date of the driver
     * @param startDate A java Date object. Only the year, month and date are used
     */
    public void setDriverStartDate(Date startDate) {
        // The pattern is fixed to Locale.US so the digits stay ASCII on every device, for example
        // "2015-03-07".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dateToSend = formatter.format((Object) startDate);
        attributes.put("StartDate", validateLength(dateToSend, "Value"));
    }

    /**
     * Custom attributes
     * Users can upload additional custom attributes. However,
     * this is capped to 4 custom attributes.
     *
     * @param customAttributeName Name of the attribute (max length=64).
     * @param customAttributeValue Value of the attribute (max length=64).
     */
    public void setCustomAttribute(String customAttributeName, String customAttributeValue) {
        // Overwriting a custom key that is already present does not count toward the limit of
        // four.
        if (attributes.containsKey(validateLength(customAttributeName, "Key"))) {
            attributes.put(validateLength(customAttributeName, "Key"), validateLength(customAttributeValue, "Value"));
            return;
        }
        // The counter only grows when a new key is added, so the fifth distinct custom name
        // throws.
        if (customAttributeCount >= 4) {
            throw new IllegalStateException("4 Custom attributes already specified. More attributes cannot be specified at this point.");
        }
        attributes.put(validateLength(customAttributeName, "Key"), validateLength(customAttributeValue, "Value"));
        customAttributeCount++;
    }

    final String toJson() {
        JsonObject jsonObject = new Gson().toJsonTree(attributes).getAsJsonObject();
        return jsonObject.toString();
    }

    final String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    /**
     * Throws on null input, and on anything over 64 characters. A value of exactly 64 characters
     * is accepted.
     */
    private static String validateLength(String dateToSend, String fieldType) {
        if (dateToSend.length() > 64) {
            throw new IllegalArgumentException(fieldType + " \""+ dateToSend +"\" is longer than 64 characters. Not supported.");
        }
        return dateToSend;
    }
}
