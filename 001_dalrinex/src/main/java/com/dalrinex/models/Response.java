/*
 * Carries a reply with error and registered flags, a message, a token and a user. Only the error
 * flag and the message have setters, so code can mark a reply failed and give it its own text.
 */
package com.dalrinex.models;

public class Response {

    private boolean isError;
    private boolean isRegistered;
    private String message;
    private String token;
    private User user;

    public boolean isError() {
        return isError;
    }

    public void setIsError(boolean isError) {
        this.isError = isError;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }
}
