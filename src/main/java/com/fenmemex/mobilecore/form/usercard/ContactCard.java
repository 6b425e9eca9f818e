/*
 * Holds the fields parsed from one contact card response; a card counts as empty until a full-name
 * value has been set.
 */
package com.fenmemex.mobilecore.form.usercard;

public class ContactCard {

    String name;
    String title;
    RowInfo email;
    RowInfo work;
    RowInfo mobile;
    RowInfo localTime;
    RowInfo location;
    RowInfo preferred;
    String imageUrl;

    boolean active = false;

    boolean isEmpty() {
        return name == null;
    }

    static class RowInfo {
        public String value;
        public String name;
    }
}
