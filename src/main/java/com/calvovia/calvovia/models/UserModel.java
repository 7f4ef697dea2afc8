/*
 * Plain mutable holder for the user that DBHandler fills from its row. id, name, number and email
 * map one to one onto the table columns of those names, and nothing here checks or formats them.
 */
package com.calvovia.calvovia.models;

/**
 * The registered user. id is the server's userid.
 */
public class UserModel {
    private int id;
    private String name;
    private String number;
    private String email;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
