/*
 * Holds one entry of a score table: a numeric id, the game id, the player name, points, a date
 * string, a rank position and a user id, all marked @Expose for Gson. Name and game id pass
 * through StringUtils.copy with a limit of 12 when set, while the other setters store values as
 * given.
 */
package com.selnolor.catalunyaquiz.classes;

import cat.lib.utils.StringUtils;

import com.google.gson.annotations.Expose;

public class Record {
    @Expose
    private int id   = 0;
    @Expose
    private String idGame = null;
    @Expose
    private String nom   = null;
    @Expose
    private long punts   = 0;
    @Expose
    private String data   = null;
    @Expose
    private int posicio = 0;
    @Expose
    private String idUser = null;

    @Override
    public String toString() {
        // An id of 7 prints as "RECORD.7".
        return "RECORD." + id;
    }
    public String getData() {
        return data;
    }
    public String getIdGame() {
        return StringUtils.notNull(idGame);
    }
    public int getId() {
        return id;
    }
    public String getIdUser() {
        return idUser;
    }
    public String getNom() {
        return StringUtils.notNull(nom);
    }
    public int getPosicio() {
        return posicio;
    }
    public int getPunts() {
        // Points are kept as a long but returned as int, so a value outside the int range, which
        // only deserialization could set since setPunts takes an int, wraps around.
        return (int) punts;
    }
    public void setData(String data) {
        this.data = data;
    }
    public void setIdGame(String idGame) {
        this.idGame = StringUtils.copy(idGame, 12);
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }
    public void setNom(String nom) {
        this.nom = StringUtils.copy(nom, 12);
    }
    public void setPosicio(int posicio) {
        this.posicio = posicio;
    }
    public void setPunts(int punts) {
        this.punts = punts;
    }
}
