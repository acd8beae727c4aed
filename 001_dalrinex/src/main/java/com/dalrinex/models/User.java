/*
 * Read-only user record of id, name, email and phone number; nothing in the class assigns them, so
 * unset fields read null.
 */
package com.dalrinex.models;

public class User {

    private String userId;
    private String name;
    private String email;
    private String phoneNumber;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
