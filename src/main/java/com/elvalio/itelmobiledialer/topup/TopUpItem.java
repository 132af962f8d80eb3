package com.elvalio.itelmobiledialer.topup;

/**
 * A country, operator or service of the top-up server: its id and name.
 */
final class TopUpItem {
    private int id = 0;
    private String name = "";

    TopUpItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
