/*
 * Immutable holder of one booking's email, password and status. The constructor sets all three
 * once, and DatabaseHandler.addStatus reads the email and status from it.
 */
package com.solteno;

public class Booking {
    private final String email;
    private final String password;
    private final String status;

    public Booking(String email, String password, String status) {
        this.email = email;
        this.password = password;
        this.status = status;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getStatus() {
        return status;
    }
}
