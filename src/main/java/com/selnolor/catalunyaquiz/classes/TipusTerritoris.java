/*
 * Names a category of territory and lists integer kind codes from 0 to 6 as constants. It keeps no
 * list of territories, and its toString uses the same "TIPUS_TERRITORI_" prefix as TipusTerritori,
 * so the two print alike.
 */
package com.selnolor.catalunyaquiz.classes;

import cat.lib.utils.StringUtils;

public class TipusTerritoris {
    public static final int TIPUS_PAIS     = 0;
    public static final int TIPUS_CIUTAT   = 1;
    public static final int TIPUS_RIU      = 2;
    public static final int TIPUS_MAR      = 3;
    public static final int TIPUS_LLAC     = 4;
    public static final int TIPUS_ILLA     = 5;
    public static final int TIPUS_OCEA     = 6;

    private String nom       = null;

    public TipusTerritoris() {
        nom = null;
    }
    public TipusTerritoris(String nom) {
        this.nom = nom;
    }
    @Override
    public String toString() {
        return "TIPUS_TERRITORI_" + nom;
    }
    public String getNom() {
        return StringUtils.notNull(nom);
    }
    /**
     * The stored name passes through StringUtils.notNull, while the constructor and clear() store
     * nom as given or null.
     */
    public void setNom(String nom) {
        this.nom = StringUtils.notNull(nom);
    }
    public void clear() {
        nom = null;
    }
}
