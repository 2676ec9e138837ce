/*
 * Models one quiz question: the territory it is about, the question text, four answer strings with
 * the index of the right one, a question type and a count of attempts. Callers fill it with
 * setPregunta, setTipusPregunta and setResposta, then each answer is checked with isCorrecte,
 * which also counts the attempt. getScore reads that count, so it needs at least one prior
 * isCorrecte call.
 */
package com.selnolor.catalunyaquiz.classes;

public class Pregunta {
    public static final int NOM_TERRITORI   = 0;
    public static final int CAPITAL_TERRITORI = 1;
    public static final int ALTURA_PROFUNDITAT_TERRITORI  = 2;
    public static final int NOM_COUNTRY  = 3;
    public static final int POBLACIO_TERRITORI   = 4;
    public static final int DENSITAT_TERRITORI   = 5;
    
    /**
     * Rows are picked by the argument to getScore, columns by the attempt number minus one; e.g.
     * row 2 gives 5 on the first attempt, -2 on the third and -5 from the fifth on.
     */
    public static final int [][] SCORE = { 
            { 0,     0, 0, 0,  0  },
            { 1,     0, 0, -1, 0  },
            { 5,     2,-2, -5,-1  },
            { 5,     2,-2, -5,-1  },
    };

    private Territori territori = null;
    private String pregunta = null;

    /**
     * Stays -1 until setResposta marks an answer correct, so until then isCorrecte is false for
     * every index from 0 to 3.
     */
    private int correcte    = -1;
    private int tipus       = NOM_TERRITORI;
    private boolean showNomTerritori = false;

    private String [] respostes = new String[4];

    private int intents = 0;

    /**
     * An index outside 0..3 is ignored; passing true records idx as the right answer and a later
     * true call replaces it, while false leaves the earlier choice in place.
     */
    public void setResposta(String resposta, int idx, boolean correcte) {
        if (0 <= idx && idx < respostes.length) {
            respostes[idx] = resposta;
            if (correcte) this.correcte = idx;
        }
    }
    public String getResposta(int index) {
        // No bounds check here, so an index outside 0..3 throws ArrayIndexOutOfBoundsException.
        return respostes[index];
    }
    public int getScore(int tipus) {
        // Five or more attempts all use column 3; with intents at 0 the index below is -1 and the
        // lookup throws.
        if (intents-1 >= 4) return SCORE[tipus][3];
        return SCORE[tipus][intents-1];
    }
    public String getPregunta() {
        return pregunta;
    }
    public String [] getRespostes() {
        return respostes;
    }
    public Territori getTerritori() {
        return territori;
    }
    public boolean isCorrecte(int idx) {
        // Every call counts as an attempt, even a repeated answer.
        intents++;
        return idx == correcte;
    }
    public boolean isPrimerIntent() {
        return intents == 1;
    }
    public boolean isTipusAlturaProfunditatTerritori() {
        return tipus == Pregunta.ALTURA_PROFUNDITAT_TERRITORI;
    }
    public boolean isTipusCapitalTerritori() {
        return tipus == Pregunta.CAPITAL_TERRITORI;
    }
    public boolean isTipusDensitatTerritori() {
        return tipus == Pregunta.DENSITAT_TERRITORI;
    }
    public boolean isTipusNomCountry() {
        return tipus == Pregunta.NOM_COUNTRY;
    }
    public boolean isTipusNomTerritori() {
        return tipus == Pregunta.NOM_TERRITORI;
    }
    public boolean isTipusPoblacioTerritori() {
        return tipus == Pregunta.POBLACIO_TERRITORI;
    }
    public void setPregunta(Territori territori, String pregunta) {
        this.pregunta = pregunta;
        this.territori = territori;
    }
    public void setShowNomTerritori(boolean show) {
        showNomTerritori = show;
    }
    public void setTipusPregunta(int tipus) {
        this.tipus = tipus;
    }
    public boolean showNomTerritori() {
        return showNomTerritori;
    }
}
