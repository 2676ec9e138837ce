/*
 * Carries the data of one API exchange: an api string, a result string, a game, a single record
 * and an array of records, all marked @Expose so that a Gson instance built to serialize only
 * exposed fields reads and writes them. Callers fill it through the setters and read it back
 * through the getters, and clear() empties it so it can be reused.
 */
package com.selnolor.catalunyaquiz.classes;

import com.google.gson.annotations.Expose;

public class ApiTransport {
    @Expose
    private String api = null;
    @Expose
    private String result = null;
    @Expose
    private RecordGame game = null;
    @Expose
    private Record record = null;
    @Expose
    private Record [] records = null;
    
    /**
     * Nulls each slot of the given array in place and does nothing for a null array; anyone still
     * holding that array from getRecords() sees the emptied slots.
     */
    public void clearArray(Object [] o) {
        if (o != null) {
            for(int i = 0; i < o.length; i++) {
                o[i] = null;
            }
        }
    }    
    public void clear() {
        // Must run before records is set to null, or the array's elements would no longer be
        // reachable here to be cleared.
        clearArray(records);
        records = null;
        record = null;
        game = null;
        api = null;
        result = null;
    }
    public String getApi() {
        return api;
    }
    public RecordGame getGame() {
        return game;
    }
    public Record getRecord() {
        return record;
    }
    public Record [] getRecords() {
        return records;
    }
    public String getResult() {
        return result;
    }
    public void setApi(String api) {
        this.api = api;
    }
    public void setGame(RecordGame game) {
        this.game = game;
    }
    public void setRecord(Record record) {
        this.record = record;
    }
    public void setRecords(Record[] records) {
        this.records = records;
    }
    public void setResult(String result) {
        this.result = result;
    }
}
