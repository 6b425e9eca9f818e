/*
 * Turns a contact card JSON response into a ContactCard. parse reads three sections in a fixed
 * order: main, then contact, then location. Each section holds a "fixed" array of rows, and every
 * row is matched by its "attrid" against the constants below and kept only when its "show" flag is
 * true. The section parsers fill the card in place, so a JSON error partway through leaves the
 * fields set so far.
 */
package com.fenmemex.mobilecore.form.usercard;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ContactCardParser {
    /**
     * Attribute ids compared with a row's "attrid"; each section checks only its own subset, so an
     * id found in the wrong section is ignored.
     */
    private static final int AVATAR = 1;
    private static final int CALENDAR = 2;
    private static final int EMAIL = 3;
    private static final int FULLNAME = 4;
    private static final int LASTACTIVITY = 5;
    private static final int LOCALE = 6;
    private static final int LOCALTIME = 7;
    private static final int LOCATION = 108;
    private static final int MOBILE = 8;
    private static final int OOOFFICE = 9;
    private static final int PHONE = 10;
    private static final int PREFEREDCONTACT = 11;
    private static final int STATUS = 12;
    private static final int TIMEZONE = 13;
    private static final int TITLE = 14;


    /**
     * Never returns null: an empty response or malformed JSON yields a card with no name, which
     * isEmpty reports and the dialog treats as a failed load.
     */
    static ContactCard parse(String response) {
        ContactCard contactCard = new ContactCard();

        if (!TextUtils.isEmpty(response)) {
            try {
                final JSONObject cardJson = new JSONObject(response);
                // A missing main section throws here, so contact and location are skipped and the
                // card stays empty.
                parseMain(contactCard, cardJson);
                parseContact(contactCard, cardJson);
                parseLocation(contactCard, cardJson);
            } catch (JSONException e) {
                Log.e("ContactCardParser", "parseRow", e);
            }
        }

        return contactCard;
    }

    private static void parseMain(ContactCard contactCard, JSONObject cardJson) throws JSONException {
        JSONObject main = cardJson.getJSONObject("main");
        JSONArray fixedArray = main.getJSONArray("fixed");
        // Each row goes to the first matching id in the chain; if two visible rows share an id,
        // the later one overwrites the earlier.
        for (int i = 0; i < fixedArray.length(); ++i) {
            JSONObject row = fixedArray.getJSONObject(i);
            ContactCard.RowInfo ri;
            ri = parseRow(row, AVATAR);
            if (ri != null) {
                contactCard.imageUrl = ri.value;
            } else {
                ri = parseRow(row, FULLNAME);
                if (ri != null) {
                    contactCard.name = ri.value;
                } else {
                    ri = parseRow(row, TITLE);
                    if (ri != null) {
                        contactCard.title = ri.value;
                    } else {
                        ri = parseRow(row, EMAIL);
                        if (ri != null) {
                            contactCard.email = ri;
                        } else {
                            // For the last-activity row only the row's "active" boolean is used,
                            // defaulting to false when absent.
                            if (matchAndShow(row, LASTACTIVITY)) {
                                contactCard.active =row.optBoolean("active");
                            }
                        }
                    }
                }
            }
        }
    }


    private static void parseContact(ContactCard contactCard, JSONObject cardJson) throws JSONException {
        JSONObject main = cardJson.getJSONObject("contact");
        JSONArray fixedArray = main.getJSONArray("fixed");
        for (int i = 0; i < fixedArray.length(); ++i) {
            JSONObject row = fixedArray.getJSONObject(i);
            ContactCard.RowInfo ri;
            ri = parseRow(row, PHONE);
            if (ri != null) {
                contactCard.work = ri;
            } else {
                ri = parseRow(row, MOBILE);
                if (ri != null) {
                    contactCard.mobile = ri;
                } else {
                    ri = parseRow(row, PREFEREDCONTACT);
                    if (ri != null) {
                        contactCard.preferred = ri;
                    }
                }
            }
        }
    }

    private static void parseLocation(ContactCard contactCard, JSONObject cardJson) throws JSONException {

        JSONObject main = cardJson.getJSONObject("location");
        JSONArray fixedArray = main.getJSONArray("fixed");
        for (int i = 0; i < fixedArray.length(); ++i) {
            JSONObject row = fixedArray.getJSONObject(i);
            ContactCard.RowInfo ri;
            ri = parseRow(row, LOCALTIME);
            if (ri != null) {
                contactCard.localTime = ri;
            } else {
                ri = parseRow(row, LOCATION);
                if (ri != null) {
                    contactCard.location = ri;
                }
            }
        }
    }

    /**
     * Returns null when the row is hidden or has another id; otherwise copies "value" and "name",
     * which become empty strings when the keys are missing.
     */
    private static ContactCard.RowInfo parseRow(JSONObject row, int imageValue) {
        ContactCard.RowInfo rowInfo = null;
        if (matchAndShow(row, imageValue)) {
            rowInfo = new ContactCard.RowInfo();
            rowInfo.value = row.optString("value");
            rowInfo.name = row.optString("name");
        }
        return rowInfo;
    }

    /**
     * A row without "show" counts as hidden, and a missing "attrid" reads as 0, which matches none
     * of the constants.
     */
    private static boolean matchAndShow(JSONObject row, int value) {
        boolean show;
        show = row.optBoolean("show");
        show = show && row.optInt("attrid") == value;
        return show;
    }
}
