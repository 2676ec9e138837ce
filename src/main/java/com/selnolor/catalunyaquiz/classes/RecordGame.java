/*
 * Holds a game's id and name, both marked @Expose; the name goes through StringUtils.copy with a
 * limit of 40, while the id is stored as given.
 */
package com.selnolor.catalunyaquiz.classes;

import cat.lib.utils.StringUtils;

import com.google.gson.annotations.Expose;

public class RecordGame {
    @Expose
    private String id    = null;
    @Expose
    private String nom   = null;

    @Override
    public String toString() {
        // Concatenates the raw id, so an unset id prints as "GAME.null".
        return "GAME." + id;
    }
    public String getId() {
        return StringUtils.notNull(id);
    }
    public String getNom() {
        return StringUtils.notNull(nom);
    }
    public void setNom(String nom) {
        this.nom = StringUtils.copy(nom, 40);
    }
    public void setId(String idGame) {
        this.id = idGame;
    }
}
