/*
 * Lists the states a client can be in; toString wraps each name in HTML font markup colored by
 * state.
 */
package com.norberen.ud;

public enum ClientStatus {
    Checking, Up, Down, Starting, Failed;

    public String toString() {
        // Checking keeps this default black.
        String color = "black";
        switch (this) {
            case Up:
                color = "green";
                break;
            case Down:
                color = "red";
                break;
            case Starting:
                color = "blue";
                break;
            case Failed:
                color = "#F09030";
        }
        return String.format("<html><font color='%s'>%s</font></html>", color, this.name());
    }
}
