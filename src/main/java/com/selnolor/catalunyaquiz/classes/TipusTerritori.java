/*
 * Groups territories under one named category, keeping them in a Vector with no repeated entries.
 * addTerritori fills the list, and getTerritoris hands out the live Vector itself rather than a
 * copy.
 */
package com.selnolor.catalunyaquiz.classes;

import cat.lib.utils.StringUtils;

import java.util.Vector;

public class TipusTerritori {
    private String nom       = null;
    private Vector<Territori> territoris = null;     // Llistat de territoris que tenen aquest tipus de territori.
    public TipusTerritori() {
        nom = null;
        territoris = new Vector<Territori>();
    }
    public TipusTerritori(String nom) {
        this.nom = nom;
        territoris = new Vector<Territori>();
    }
    @Override
    public String toString() {
        return "TIPUS_TERRITORI_" + nom;
    }
    public String getNom() {
        return StringUtils.notNull(nom);
    }
    public void setNom(String nom) {
        this.nom = StringUtils.notNull(nom);
    }
    /*
     * Afegeixo territori nou a la llista de territoris d'aquest tipus
     */
    public void addTerritori(Territori territori) {
        // contains scans the whole list and compares with Territori.equals, so duplicates are
        // judged by that method.
        if (!territoris.contains(territori))
            territoris.add(territori);
    }
    /**
     * Resets only the name; the territory list keeps its entries.
     */
    public void clear() {
        nom = null;
    }
    public Vector<Territori> getTerritoris() {
        return territoris;
    }
}
