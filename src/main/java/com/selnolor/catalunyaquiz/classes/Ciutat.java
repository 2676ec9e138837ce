/*
 * Holds one city or capital: its display name, country name, code, country code, a type
 * (TIPUS_CAPITAL or TIPUS_CIUTAT by its constants) and an integer position. Only code,
 * countryCode, tipus, posX and posY carry @Expose, so a Gson instance limited to exposed fields
 * leaves nom, pais and owner out. The owning GameView is passed in by the constructor or setOwner
 * and is shared, not copied, by clone().
 */
package com.selnolor.catalunyaquiz.classes;

import android.graphics.Canvas;

import cat.lib.geometry.Point;
import cat.lib.utils.StringUtils;

import com.selnolor.catalunyaquiz.GameView;
import com.google.gson.annotations.Expose;

public class Ciutat {
    public static final int TIPUS_CAPITAL   = 0;
    public static final int TIPUS_CIUTAT    = 1;

    private GameView owner = null;
    private String nom      = null;
    private String pais     = null;
    @Expose
    private String code         = null;
    @Expose
    private String countryCode  = null;
    @Expose
    private int tipus    = -1;
    @Expose
    private int posX     = -1;
    @Expose
    private int posY     = -1;
    public Ciutat() {
    }
    public Ciutat(GameView owner) {
        this.owner = owner;
    }
    @Override
    public Ciutat clone() {
        // Copies every field into a new object; owner is the same reference, so both objects point
        // at one GameView.
        Ciutat clon = new Ciutat(owner);
        clon.nom  = nom;
        clon.pais = pais;
        clon.code = code;
        clon.countryCode = countryCode;
        clon.tipus = tipus;
        clon.posX = posX;
        clon.posY = posY;
        return clon;
    }
    public String getCode() {
        return StringUtils.notNull(code);
    }
    public String getCountryCode() {
        return StringUtils.notNull(countryCode);
    }
    public String getNom() {
        return StringUtils.notNull(nom);
    }
    public String getPais() {
        return StringUtils.notNull(pais);
    }
    /**
     * Returns pais when nom is empty, otherwise nom followed by the country in brackets if there
     * is one, e.g. nom "Girona" and pais "Catalunya" give "Girona (Catalunya)". Unlike getNom and
     * getPais, the raw fields are returned without passing through StringUtils.notNull.
     */
    public String getNomComplet() {
        String ret = nom;
        if (StringUtils.isEmpty(nom)) {
            ret = pais;
        }
        else if (StringUtils.isNotEmpty(pais)) {
            ret += " (" + pais + ")";
        }
        return ret;
    }
    public void setNom(String nom) {
        this.nom = StringUtils.notNull(nom);
    }
    public void setCode(String code) {
        this.code = StringUtils.notNull(code);
    }
    public void setCountryCode(String code) {
        this.countryCode = StringUtils.notNull(code);
    }
    public void setPais(String pais) {
        this.pais = StringUtils.notNull(pais);
    }
    /**
     * The casts drop the fraction toward zero, so a centre at 12.7, 40.2 is stored as 12, 40.
     */
    public void setCenter(Point centre) {
        posX = (int) centre.getX();
        posY = (int) centre.getY();
    }
    public void calcInScreen(Mapa mapa) { }
    /**
     * Clears only the four strings; tipus and the position keep their values, whereas dispose()
     * also resets tipus to -1.
     */
    public void clear() {
        nom  = null;
        pais = null;
        code = null;
        countryCode = null;
    }
    public void dispose() {
        nom  = null;
        pais = null;
        code = null;
        countryCode = null;
        tipus  = -1;
    }
    public void drawCiutat(Canvas canvas, Mapa mapa, int width, boolean showPais, boolean showPausa) { }
    public void drawNomCiutat(Canvas canvas, Mapa mapa, String idioma, boolean showPais) { }
    public int getTipus() {
        return tipus;
    }
    public void setOwner(GameView owner) {
        this.owner = owner;
    }
    public void setPos(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    public void setTipus(int tipus) {
        this.tipus = tipus;
    }
    @Override
    public String toString() {
        // Returns the raw nom field, not the getNom() form.
        return nom;
    }
}
