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
     * Screen pixel to map coordinate. Despite their names, screenWidthD holds zoomWidth and
     * zoomWidthD holds screenWidth. Needs screenWidth, screenHeight and densitat nonzero; the
     * default densitat of 0 gives Infinity or NaN. Example: centerX 500, zoomWidth 400,
     * screenWidth 800, densitat 2, x 200 gives (300 + 400*200/800)/2 = 200.
     */
    public Point screenToBitmap(double pxntsX, double pxntsY) {
        // Convertir números a double
        double left = centerX - zoomWidth/2;
        double screenWidthD  = zoomWidth;
        double zoomWidthD  = screenWidth;
        double zoom        = left + screenWidthD*pxntsX/zoomWidthD;

        double top            = centerY - zoomHeight/2;
        double screenHeightD = zoomHeight;
        double zoomHeightD  = screenHeight;
        double zom1           = top + screenHeightD*pxntsY/zoomHeightD;

        zoom = zoom / densitat;
        zom1 = zom1 / densitat;

        return new Point(zoom, zom1);
    }
    /**
     * Same as screenToBitmap, but the result is truncated toward zero.
     */
    public Point screenToIntBitmap(double pxntsX, double pxntsY) {
        // Convertir números a double
        double left = centerX - zoomWidth/2;
        double screenWidthD  = zoomWidth;
        double zoomWidthD  = screenWidth;
        double zoom        = left + screenWidthD*pxntsX/zoomWidthD;

        double top = centerY - zoomHeight/2;
        double screenHeightD = zoomHeight;
        double zoomHeightD  = screenHeight;
        double zom1           = top + screenHeightD*pxntsY/zoomHeightD;

        zoom = zoom / densitat;
        zom1 = zom1 / densitat;

        return new Point((int) zoom, (int) zom1);
    }
    /**
     * Length only: pxnts*zoomWidth/(screenWidth*densitat), the inverse of bitmapToScreen(pxnts).
     * With densitat 2, zoomWidth 400 and screenWidth 800, 10 gives 2.5.
     */
    public double screenToBitmap(double pxnts) {
        // Convertir números a double
        double densitatD = densitat;
        double screenWidthD  = zoomWidth;
        double zoomWidthD = screenWidth;
        return (pxnts*screenWidthD)/(zoomWidthD*densitatD);
    }
    /**
     * Inverse of screenToBitmap(x, y). With the values above, x 200 gives 800/2 - (500 -
     * 400)*800/400 = 200. zoomWidth and zoomHeight must be nonzero.
     */
    public Point bitmapToScreen(double pxntsX, double pxntsY) {
        // ===== X
        // Convertir números a double
        double middleWidth = screenWidth/2;
        double centerX       = this.centerX;
        double densitatD   = densitat;
        double screenWidthD  = screenWidth;
        double zoomWidthD = zoomWidth;
        double zoom          = middleWidth - (centerX - pxntsX*densitatD) * screenWidthD / zoomWidthD;
        // ===== Y
        // Convertir números a double
        double middleHeight = screenHeight/2;
        double centerY = this.centerY;
        double screenHeightD = screenHeight;
        double zoomHeightD = zoomHeight;
        double zom1           = middleHeight - (centerY - pxntsY*densitatD) * screenHeightD / zoomHeightD;
        // Retornar punt convertit a pantalla
        return new Point(zoom, zom1);
    }
    public Point bitmapToScreen(Point punt) {
        return bitmapToScreen(punt.getX(), punt.getY());
    }
    public double bitmapToScreen(double pxnts) {
        // Convertir números a double
        double densitatD   = (double) densitat;
        double screenWidthD  = zoomWidth;
        double zoomWidthD = screenWidth;

        // The names are swapped here as well, so this is pxnts*densitat*screenWidth/zoomWidth.
        return pxnts*densitatD*zoomWidthD/screenWidthD;
    }
}
