package com.ixmelin.caisse.beans;

import java.math.BigDecimal;

/**
 * A price category of the ticket office: its id, name and amount.
 */
public class Tarif {
    private int id;
    private String nom;
    private BigDecimal montant;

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

    public BigDecimal getMontant() {
        return montant;
    }

    public void setMontant(BigDecimal montant) {
        this.montant = montant;
    }
}
