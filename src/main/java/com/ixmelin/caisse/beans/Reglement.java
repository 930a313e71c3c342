package com.ixmelin.caisse.beans;

import java.math.BigDecimal;

/**
 * One payment of an order: its amount and payment mode.
 */
public class Reglement {
    private BigDecimal montant;
    private ModeReglement modeReglement;

    public BigDecimal getMontant() {
        return montant;
    }

    public void setMontant(BigDecimal montant) {
        this.montant = montant;
    }

    public ModeReglement getModeReglement() {
        return modeReglement;
    }

    public void setModeReglement(ModeReglement modeReglement) {
        this.modeReglement = modeReglement;
    }
}
