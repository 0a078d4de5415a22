/*
 * Holds one contact's numeric id, display name, email and photo URI, all set once by the
 * constructor. There are no setters, so a changed contact needs a new instance.
 */
package com.taldatix.panelsync.mediarewards.model;

public class Contact {
    private int id;
    private String displayName;
    private String email;
    private String photoUri;

    public Contact(int id, String displayName, String email, String photoUri) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.photoUri = photoUri;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
