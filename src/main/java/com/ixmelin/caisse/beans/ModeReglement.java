package com.ixmelin.caisse.beans;

/**
 * A payment mode: its id and name.
 */
public class ModeReglement {
    private int id;
    private String nom;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }
}
