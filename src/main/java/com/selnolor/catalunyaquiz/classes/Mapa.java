package com.selnolor.catalunyaquiz.classes;

import cat.lib.geometry.Point;

/*
 * S'encarrega de guardar les dades del mapa i fer les conversions entre la
 * pantalla i el mapa sencer
 */

public class Mapa  {
    public int screenWidth   = -1;      // Amplada de la pantalla
    public int screenHeight  = -1;      // Alçada de la pantalla
    public int zoomWidth     = 0;       // Amplada del zoom
    public int zoomHeight    = 0;       // Alçada del zoom
    public int centerX       = 0;       // Centre del mapa (x)
    public int centerY       = 0;       // Centre del mapa (y)
    public double proporcio  = 0;
    
    public float densitat  = 0;         // Densitat

    public int tempCenterX   = 0;       // Centre temporal x
    public int tempCenterY   = 0;       // Centre temporal y

    public boolean working   = false;
    
    public Mapa() {
    }
    /**
     * Copies every field except working, which starts false in the copy.
     */
    @Override
    public Mapa clone() {
        Mapa mapa = new Mapa();
        mapa.screenWidth  = screenWidth;
        mapa.screenHeight = screenHeight;
        mapa.zoomWidth    = zoomWidth;
        mapa.zoomHeight   = zoomHeight;
        mapa.centerX      = centerX;
        mapa.centerY      = centerY;
        mapa.proporcio    = proporcio;
        mapa.densitat     = densitat;
        mapa.tempCenterX  = tempCenterX;
        mapa.tempCenterY  = tempCenterY;
        return mapa;
    }
    /**
     * Screen pixel to map coordinate. Needs screenWidth, screenHeight and densitat nonzero; the
     * default densitat of 0 gives Infinity or NaN. Example: centerX 500, zoomWidth 400,
     * screenWidth 800, densitat 2, x 200 gives (300 + 400*200/800)/2 = 200.
     */
    public Point screenToBitmap(double puntsX, double puntsY) {
        double left = centerX - zoomWidth/2;
        double x    = left + zoomWidth*puntsX/screenWidth;

        double top  = centerY - zoomHeight/2;
        double y    = top + zoomHeight*puntsY/screenHeight;

        x = x / densitat;
        y = y / densitat;

        return new Point(x, y);
    }
    /**
     * Same as screenToBitmap, but the result is truncated toward zero.
     */
    public Point screenToIntBitmap(double puntsX, double puntsY) {
        double left = centerX - zoomWidth/2;
        double x    = left + zoomWidth*puntsX/screenWidth;

        double top  = centerY - zoomHeight/2;
        double y    = top + zoomHeight*puntsY/screenHeight;

        x = x / densitat;
        y = y / densitat;

        return new Point((int) x, (int) y);
    }
    /**
     * Length only: punts*zoomWidth/(screenWidth*densitat), the inverse of bitmapToScreen(punts).
     * With densitat 2, zoomWidth 400 and screenWidth 800, 10 gives 2.5.
     */
    public double screenToBitmap(double punts) {
        return (punts*zoomWidth)/(screenWidth*(double) densitat);
    }
    /**
     * Inverse of screenToBitmap(x, y). With the values above, x 200 gives 800/2 - (500 -
     * 400)*800/400 = 200. zoomWidth and zoomHeight must be nonzero.
     */
    public Point bitmapToScreen(double puntsX, double puntsY) {
        // ===== X
        double middleWidth = screenWidth/2;
        double x           = middleWidth - (centerX - puntsX*densitat) * screenWidth / zoomWidth;
        // ===== Y
        double middleHeight = screenHeight/2;
        double y            = middleHeight - (centerY - puntsY*densitat) * screenHeight / zoomHeight;
        // Retornar punt convertit a pantalla
        return new Point(x, y);
    }
    public Point bitmapToScreen(Point punt) {
        return bitmapToScreen(punt.getX(), punt.getY());
    }
    public double bitmapToScreen(double punts) {
        return punts*densitat*screenWidth/zoomWidth;
    }
}
