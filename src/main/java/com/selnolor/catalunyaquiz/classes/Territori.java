package com.selnolor.catalunyaquiz.classes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import cat.lib.geometry.Point;
import cat.lib.utils.StringUtils;

import com.selnolor.catalunyaquiz.GameView;
import com.selnolor.catalunyaquiz.R;
import com.google.gson.annotations.Expose;

import java.util.Vector;

/*
 * Un territori del mapa (comarca, província, ciutat, cim, riu...): el contorn en unitats de mapa
 * (0-1600), les dades que es pregunten i com es dibuixa.
 */
public class Territori {
	// Tipus de territori, en l'ordre dels índexs de tipus (0-26)
	public static final int[] TIPUS_NAMES = {
		R.string.tipusPais, R.string.tipusArea, R.string.tipusEstat, R.string.tipusMar, R.string.tipusLlac,
		R.string.tipusIlla, R.string.tipusOcea, R.string.tipusCim, R.string.tipusCiutat,
		R.string.tipusNivell1, R.string.tipusNivell2, R.string.tipusNivell3, R.string.tipusNivell4,
		R.string.tipusNivell5, R.string.tipusNivell6, R.string.tipusNivell7,
		R.string.tipusNivellMari1, R.string.tipusNivellMari2, R.string.tipusNivellMari3,
		R.string.tipusNivellMari4, R.string.tipusNivellMari5,
		R.string.tipusRiu, R.string.tipusTerritori, R.string.tipusCosta, R.string.tipusProvincia,
		R.string.tipusComarca, R.string.tipusFossaMarina
	};
	public static final int[] PREGUNTA_TIPUS_NAMES = {
		R.string.preguntaPais, R.string.preguntaArea, R.string.preguntaEstat, R.string.preguntaMar, R.string.preguntaLlac,
		R.string.preguntaIlla, R.string.preguntaOcea, R.string.preguntaCim, R.string.preguntaCiutat,
		R.string.preguntaNivell1, R.string.preguntaNivell2, R.string.preguntaNivell3, R.string.preguntaNivell4,
		R.string.preguntaNivell5, R.string.preguntaNivell6, R.string.preguntaNivell7,
		R.string.preguntaNivellMari1, R.string.preguntaNivellMari2, R.string.preguntaNivellMari3,
		R.string.preguntaNivellMari4, R.string.preguntaNivellMari5,
		R.string.preguntaRiu, R.string.preguntaTerritori, R.string.preguntaCosta, R.string.preguntaProvincia,
		R.string.preguntaComarca, R.string.preguntaFossaMarina
	};
	// Dificultat 5: no es pregunta mai
	public static final int[] DIFFICULTY_NAMES = {
		R.string.dificultatVeryEasy, R.string.dificultatEasy, R.string.dificultatNormal,
		R.string.dificultatDifficult, R.string.dificultatExtrem, R.string.dificultatNoPreguntable
	};
	public static final int[] CONTINENT_NAMES = {
		R.string.catalunyaCentral, R.string.catalunyaLitoral, R.string.catalunyaNord
	};
	// Colors clars, perquè el text negre s'hi llegeixi
	public static final int[] COLORS = {
		0xfff0c878, 0xffaad28c, 0xfff0a096, 0xffa0bee6, 0xffdcb4dc, 0xfffae682,
		0xff96d2c8, 0xffe6aa6e, 0xffc8c896, 0xffbea08c, 0xffb4dcf0, 0xffd28caa
	};
	public static final int COLOR_MAR = 0xff9cc8e8;

	// Tipus dibuixats a cada mapa: 0 províncies, 1 comarques, 2 físic
	public static final boolean[][] TIPUS_TERRITORIS_MAPA = {
		tipus(0, 2, 3, 6, 8, 24),
		tipus(0, 2, 3, 6, 8, 25),
		tipus(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 26)
	};
	// Mapa que s'ensenya per a cada tipus
	public static final int[] TIPUS_MAPA_PER_TERRITORIS = {
		1, 2, 1, 1, 2, 2, 1, 2, 1,
		2, 2, 2, 2, 2, 2, 2,
		2, 2, 2, 2, 2,
		2, 2, 2, 0, 1, 2
	};
	// Les franges d'altura i de profunditat (9-20) no es poden seleccionar
	public static final boolean[] TERRITORIS_SELECCIONABLES = tipus(0, 1, 2, 3, 4, 5, 6, 7, 8, 21, 22, 23, 24, 25, 26);
	// Tipus de Pregunta per a cada tipus de territori
	public static final int[][] PREGUNTES_PER_TERRITORI = {
		{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 2, 3}, {0, 3, 4},
		{0}, {0}, {0}, {0}, {0}, {0}, {0},
		{0}, {0}, {0}, {0}, {0},
		{0}, {0}, {0}, {0, 4, 5}, {0, 1, 3, 4, 5}, {0, 2}
	};
	// Tipus preguntats a cada nivell
	public static final int[][] TIPUS_TERRITORIS_PER_DIFICULTAT = {
		{24, 25},
		{25, 8},
		{8, 7, 21},
		{8, 7, 21, 4, 1},
		{8, 7, 21, 4, 1, 3, 23, 24, 25}
	};

	// Tolerància del toc sobre punts i línies, en dp de pantalla
	private static final int TOLERANCIA = 10;

	private GameView owner = null;
	private String nom  = null;
	private String pais = null;
	@Expose
	private String code        = null;
	@Expose
	private String countryCode = null;
	@Expose
	private int tipus      = -1;
	@Expose
	private int dificultat = -1;
	@Expose
	private int continent  = -1;
	@Expose
	private int color      = -1;
	@Expose
	private int align      = -1;
	@Expose
	private String points  = null;    // "x,y;x,y;..." en unitats de mapa
	@Expose
	private int centerX    = -1;
	@Expose
	private int centerY    = -1;

	private Vector<Point> punts = new Vector<Point>();
	private Vector<String> capitals = new Vector<String>();
	private Vector<String> ciutats = new Vector<String>();

	// Projecció a pantalla feta per calcInScreen: x,y alternats
	private float[] pantalla = new float[0];
	private float ampladaPantalla = 0;
	private Mapa mapaCalc = null;

	private boolean editing = false;
	private int focusedPoint = -1;
	private int previousFocusedPoint = -1;

	private boolean capital = false;
	private boolean correcte = false;
	private int poblacio = 0;         // En els cims, l'altura
	private int superficie = 0;
	private double pluviometria = 0;
	private double temperatura = 0;

	private int flagId = 0;
	private Bitmap flagBitmap = null;

	public Territori() {
	}
	public Territori(GameView owner) {
		this.owner = owner;
	}
	private static boolean[] tipus(int... llista) {
		boolean[] ret = new boolean[27];
		for (int t : llista) {
			ret[t] = true;
		}
		return ret;
	}
	/**
	 * Copia tot, els punts un per un. La còpia no està en edició i la bandera es torna a carregar.
	 */
	@Override
	public Territori clone() {
		Territori clon = new Territori(owner);
		clon.nom = nom;
		clon.pais = pais;
		clon.code = code;
		clon.countryCode = countryCode;
		clon.tipus = tipus;
		clon.dificultat = dificultat;
		clon.continent = continent;
		clon.color = color;
		clon.align = align;
		clon.points = points;
		clon.centerX = centerX;
		clon.centerY = centerY;
		for (Point p : punts.toArray(new Point[0])) {
			clon.punts.add(new Point(p.getX(), p.getY()));
		}
		clon.capitals.addAll(capitals);
		clon.ciutats.addAll(ciutats);
		clon.focusedPoint = focusedPoint;
		clon.previousFocusedPoint = previousFocusedPoint;
		clon.capital = capital;
		clon.correcte = correcte;
		clon.poblacio = poblacio;
		clon.superficie = superficie;
		clon.pluviometria = pluviometria;
		clon.temperatura = temperatura;
		clon.flagId = flagId;
		return clon;
	}
	public void dispose() {
		recycleFlag();
		punts.clear();
		capitals.clear();
		ciutats.clear();
		nom = null;
		pais = null;
		code = null;
		countryCode = null;
		points = null;
		tipus = -1;
	}
	public void setOwner(GameView owner) {
		this.owner = owner;
	}

	// ===== Dades
	public String getCode() {
		return StringUtils.notNull(code);
	}
	public void setCode(String code) {
		this.code = StringUtils.notNull(code);
	}
	public String getCountryCode() {
		return StringUtils.notNull(countryCode);
	}
	public void setCountryCode(String code) {
		this.countryCode = StringUtils.notNull(code);
	}
	public String getNom() {
		return StringUtils.notNull(nom);
	}
	public void setNom(String nom) {
		this.nom = StringUtils.notNull(nom);
	}
	public String getPais() {
		return StringUtils.notNull(pais);
	}
	public void setPais(String pais) {
		this.pais = StringUtils.notNull(pais);
	}
	/**
	 * "Nom (Pais)"; sense nom, només el país.
	 */
	public String getNomComplet() {
		String ret = getNom();
		if (ret.length() == 0) {
			ret = getPais();
		}
		else if (StringUtils.isNotEmpty(pais)) {
			ret += " (" + pais + ")";
		}
		return ret;
	}
	public int getTipus() {
		return tipus;
	}
	public void setTipus(int tipus) {
		this.tipus = tipus;
	}
	/**
	 * Les franges d'altura (9-15) compten com una de sola, i les de profunditat (16-20) també.
	 */
	public int getGeneralTipus() {
		if (tipus >= 9 && tipus <= 15) {
			return 9;
		}
		if (tipus >= 16 && tipus <= 20) {
			return 16;
		}
		return tipus;
	}
	public int getDificultat() {
		return dificultat;
	}
	public void setDificultat(int dificultat) {
		this.dificultat = dificultat;
	}
	public int getContinent() {
		return continent;
	}
	public void setContinent(int continent) {
		this.continent = continent;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public void nextColor() {
		color = (color + 1) % COLORS.length;
		if (color < 0) {
			color = 0;
		}
	}
	public void nextAlign() {
		align = (align < 0) ? 1 : (align + 1) % 5;
	}
	public boolean getCorrecte() {
		return correcte;
	}
	public void setCorrecte(boolean correcte) {
		this.correcte = correcte;
	}

	// ===== Capitals i ciutats (codis; sense duplicats, es recarreguen en canviar d'idioma)
	public void addCapital(String code) {
		if (!capitals.contains(code)) {
			capitals.add(code);
		}
	}
	public void addCiutat(String code) {
		if (!ciutats.contains(code)) {
			ciutats.add(code);
		}
	}
	public Vector<String> getCapitals() {
		return capitals;
	}
	public boolean haveCapital() {
		return !capitals.isEmpty();
	}
	public String getCapitalsAsString() {
		return nomsAsString(capitals);
	}
	public String getCiutatsAsString() {
		return nomsAsString(ciutats);
	}
	// Noms dels territoris de la llista separats per comes (el codi si no el troba)
	private String nomsAsString(Vector<String> codis) {
		String ret = "";
		Territori[] territoris = (owner != null) ? owner.getTerritoris() : null;
		for (String codi : codis) {
			String nomCodi = codi;
			for (int i = 0; territoris != null && i < territoris.length; i++) {
				if (territoris[i] != null && codi.equalsIgnoreCase(territoris[i].getCode()) && StringUtils.isNotEmpty(territoris[i].nom)) {
					nomCodi = territoris[i].nom;
					break;
				}
			}
			ret = (ret.length() == 0) ? nomCodi : ret + ", " + nomCodi;
		}
		return ret;
	}
	public boolean isCapital() {
		return capital;
	}
	public void setIsCapital(boolean capital) {
		this.capital = capital;
	}
	public boolean haveCountry() {
		return StringUtils.isNotEmpty(countryCode) && !countryCode.equalsIgnoreCase(code);
	}

	// ===== Xifres
	public void setPoblacioSuperficie(int poblacio, int superficie) {
		this.poblacio = poblacio;
		this.superficie = superficie;
	}
	public int getPoblacio() {
		return poblacio;
	}
	public int getSuperficie() {
		return superficie;
	}
	/**
	 * Habitants per km2; 0 sense superfície.
	 */
	public double getDensitat() {
		return (superficie > 0) ? (double) poblacio / superficie : 0;
	}
	public double getPluviometria() {
		return pluviometria;
	}
	public void setPluviometria(double pluviometria) {
		this.pluviometria = pluviometria;
	}
	public double getTemperatura() {
		return temperatura;
	}
	public void setTemperatura(double temperatura) {
		this.temperatura = temperatura;
	}
	// En els cims i les fosses la xifra és una altura o una profunditat, no una població
	private boolean esAltura() {
		return tipus == 7 || tipus == 26;
	}
	public boolean havePoblacio() {
		return poblacio > 0 && !esAltura();
	}
	public boolean haveDensitat() {
		return havePoblacio() && superficie > 0;
	}
	public boolean haveAlturaProfunditat() {
		return poblacio > 0 && esAltura();
	}
	public boolean populationIsLess(int n) {
		return poblacio < n;
	}
	public boolean populationIsInclusiveBetween(int min, int max) {
		return poblacio >= min && poblacio <= max;
	}
	public boolean populationIsEqualOrBigger(int n) {
		return poblacio >= n;
	}
	public boolean densityIsLess(double n) {
		return getDensitat() < n;
	}
	public boolean densityIsInclusiveBetween(double min, double max) {
		return getDensitat() >= min && getDensitat() <= max;
	}
	public boolean densityIsEqualOrBigger(double n) {
		return getDensitat() >= n;
	}

	// ===== Bandera
	public void setFlagId(int flagId) {
		this.flagId = flagId;
	}
	public boolean haveFlag() {
		return flagId != 0;
	}
	public void loadFlag(Resources resources) {
		if (flagId != 0 && (flagBitmap == null || flagBitmap.isRecycled())) {
			flagBitmap = BitmapFactory.decodeResource(resources, flagId);
		}
	}
	public Bitmap getFlagBitmap() {
		return flagBitmap;
	}
	public void recycleFlag() {
		if (flagBitmap != null && !flagBitmap.isRecycled()) {
			flagBitmap.recycle();
		}
		flagBitmap = null;
	}

	// ===== Punts
	/**
	 * Llegeix el camp points ("x,y;x,y;...") a la llista de punts.
	 */
	public void setPointsFromString() {
		Vector<Point> llista = new Vector<Point>();
		if (StringUtils.isNotEmpty(points)) {
			for (String parella : points.split(";")) {
				String[] xy = parella.split(",");
				if (xy.length == 2) {
					llista.add(new Point(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())));
				}
			}
		}
		punts = llista;
	}
	// Torna a escriure points a partir de la llista, perquè es desi igual que es veu
	private void actualitzaPoints() {
		StringBuilder sb = new StringBuilder();
		for (Point p : punts.toArray(new Point[0])) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(Math.round(p.getX())).append(',').append(Math.round(p.getY()));
		}
		points = sb.toString();
	}
	public int getNumPoints() {
		return punts.size();
	}
	public void addPoint(Point punt) {
		punts.add(punt);
		actualitzaPoints();
	}
	public void edit() {
		editing = true;
		focusedPoint = -1;
		previousFocusedPoint = -1;
	}
	public boolean isEditing() {
		return editing;
	}
	public void setEditing(boolean editing) {
		this.editing = editing;
	}
	/**
	 * El punt que tenia el focus passa a ser l'anterior (getNextFocusedPointIndex).
	 */
	public void setFocusedPoint(int index) {
		if (index != focusedPoint) {
			previousFocusedPoint = focusedPoint;
			focusedPoint = index;
		}
	}
	public int getFocusedPointIndex() {
		return focusedPoint;
	}
	public int getNextFocusedPointIndex() {
		return previousFocusedPoint;
	}
	/**
	 * Afegeix un punt després de l'index, a mig camí del següent (el primer després de l'últim).
	 */
	public void insertPoint(int index) {
		int n = punts.size();
		if (index >= 0 && index < n) {
			Point a = punts.get(index);
			Point b = punts.get((index + 1) % n);
			punts.add(index + 1, new Point((int) Math.round((a.getX() + b.getX()) / 2), (int) Math.round((a.getY() + b.getY()) / 2)));
			if (previousFocusedPoint > index) {
				previousFocusedPoint++;
			}
			if (focusedPoint > index) {
				focusedPoint++;
			}
			actualitzaPoints();
		}
	}
	public void deletePoint(int index) {
		if (index >= 0 && index < punts.size()) {
			punts.remove(index);
			focusedPoint = -1;
			if (previousFocusedPoint == index) {
				previousFocusedPoint = -1;
			}
			else if (previousFocusedPoint > index) {
				previousFocusedPoint--;
			}
			actualitzaPoints();
		}
	}
	/**
	 * Esborra els punts que hi ha entre des i fins, anant endavant i donant la volta al final;
	 * els dos extrems es queden. deletePoints(a, b) i deletePoints(b, a) es reparteixen el contorn
	 * tallat per la línia a-b.
	 */
	public void deletePoints(int des, int fins) {
		int n = punts.size();
		if (des >= 0 && des < n && fins >= 0 && fins < n && des != fins) {
			int tram = (fins - des + n) % n;
			Vector<Point> llista = new Vector<Point>();
			for (int i = 0; i < n; i++) {
				int d = (i - des + n) % n;
				if (d == 0 || d >= tram) {
					llista.add(punts.get(i));
				}
			}
			punts = llista;
			focusedPoint = -1;
			previousFocusedPoint = -1;
			actualitzaPoints();
		}
	}
	/**
	 * Mou el punt amb el focus.
	 */
	public void movePoint(Point punt) {
		if (focusedPoint >= 0 && focusedPoint < punts.size()) {
			punts.set(focusedPoint, punt);
			actualitzaPoints();
		}
	}
	/**
	 * Index del punt més proper, o -1 si no n'hi ha cap.
	 */
	public int detectPuntMesProper(Point punt) {
		int index = -1;
		double minim = Double.MAX_VALUE;
		Point[] llista = punts.toArray(new Point[0]);
		for (int i = 0; i < llista.length; i++) {
			double dx = llista[i].getX() - punt.getX();
			double dy = llista[i].getY() - punt.getY();
			if (dx * dx + dy * dy < minim) {
				minim = dx * dx + dy * dy;
				index = i;
			}
		}
		return index;
	}

	// ===== Centre i mida (unitats de mapa)
	public void setCenter(Point centre) {
		centerX = (int) centre.getX();
		centerY = (int) centre.getY();
	}
	// minX, minY, maxX, maxY dels punts; null si no n'hi ha
	private double[] getCaixa() {
		Point[] llista = punts.toArray(new Point[0]);
		if (llista.length == 0) {
			return null;
		}
		double[] caixa = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (Point p : llista) {
			caixa[0] = Math.min(caixa[0], p.getX());
			caixa[1] = Math.min(caixa[1], p.getY());
			caixa[2] = Math.max(caixa[2], p.getX());
			caixa[3] = Math.max(caixa[3], p.getY());
		}
		return caixa;
	}
	/**
	 * El centre desat, o el del rectangle que tanca els punts.
	 */
	public Point getTerritoriCenter() {
		if (centerX != -1 && centerY != -1) {
			return new Point(centerX, centerY);
		}
		double[] caixa = getCaixa();
		if (caixa == null) {
			return new Point(0, 0);
		}
		return new Point((caixa[0] + caixa[2]) / 2, (caixa[1] + caixa[3]) / 2);
	}
	/**
	 * La mida més gran del rectangle que tanca els punts, perquè les formes altes també hi càpiguen.
	 */
	public int getTerritoriWidth() {
		double[] caixa = getCaixa();
		if (caixa == null) {
			return 0;
		}
		return (int) Math.max(caixa[2] - caixa[0], caixa[3] - caixa[1]);
	}

	// ===== Toc
	/**
	 * Dins del polígon per a les àrees; a prop de la línia per als rius i costes (21, 23); a prop
	 * del punt per als cims i ciutats (7, 8). La tolerància són uns pocs píxels de pantalla.
	 */
	public boolean onTouch(Mapa mapa, Point mapPoint) {
		Point[] llista = punts.toArray(new Point[0]);
		int n = llista.length;
		if (n == 0) {
			return false;
		}
		double x = mapPoint.getX();
		double y = mapPoint.getY();
		double tol = mapa.screenToBitmap(TOLERANCIA * mapa.densitat, 0).getX() - mapa.screenToBitmap(0, 0).getX();
		if (tipus == 7 || tipus == 8 || n == 1) {
			return Math.hypot(llista[0].getX() - x, llista[0].getY() - y) <= tol;
		}
		if (tipus == 21 || tipus == 23) {
			for (int i = 1; i < n; i++) {
				if (distanciaSegment(x, y, llista[i - 1], llista[i]) <= tol) {
					return true;
				}
			}
			return false;
		}
		// Raig horitzontal: dins si travessa un nombre senar de costats
		boolean dins = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = llista[i].getX(), yi = llista[i].getY();
			double xj = llista[j].getX(), yj = llista[j].getY();
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				dins = !dins;
			}
		}
		return dins;
	}
	private static double distanciaSegment(double x, double y, Point a, Point b) {
		double dx = b.getX() - a.getX();
		double dy = b.getY() - a.getY();
		double llarg = dx * dx + dy * dy;
		double t = (llarg == 0) ? 0 : ((x - a.getX()) * dx + (y - a.getY()) * dy) / llarg;
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(a.getX() + t * dx - x, a.getY() + t * dy - y);
	}

	// ===== Dibuix
	/**
	 * Projecta els punts a la pantalla del mapa donat.
	 */
	public void calcInScreen(Mapa mapa) {
		Point[] llista = punts.toArray(new Point[0]);
		float[] xy = new float[llista.length * 2];
		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		for (int i = 0; i < llista.length; i++) {
			Point p = mapa.bitmapToScreen(llista[i]);
			xy[2 * i] = (float) p.getX();
			xy[2 * i + 1] = (float) p.getY();
			minX = Math.min(minX, xy[2 * i]);
			maxX = Math.max(maxX, xy[2 * i]);
		}
		pantalla = xy;
		ampladaPantalla = (llista.length > 0) ? maxX - minX : 0;
		mapaCalc = mapa;
	}
	// Color segons el mode: 0 el del territori; 1 població, 2 densitat, 3 temperatura, 4 pluja
	private int getColorPintat(int tipusColor) {
		int base = COLORS[(color >= 0 && color < COLORS.length) ? color : 0];
		switch (tipusColor) {
			case 1:
				// Escala logarítmica: la capital no aixafa la resta
				if (havePoblacio()) {
					return escala(Math.log(poblacio), Math.log(owner.getMinPoblacio()), Math.log(owner.getMaxPoblacio()), 0xfffff0aa, 0xffb41414);
				}
				break;
			case 2:
				if (haveDensitat()) {
					return escala(Math.log(getDensitat()), Math.log(owner.getMinDensitat()), Math.log(owner.getMaxDensitat()), 0xfffff0aa, 0xffb41414);
				}
				break;
			case 3:
				if (temperatura != 0) {
					return escala(temperatura, owner.getMinTemperatura(), owner.getMaxTemperatura(), 0xff3c6edc, 0xffdc3228);
				}
				break;
			case 4:
				if (pluviometria > 0) {
					return escala(pluviometria, owner.getMinPluviometria(), owner.getMaxPluviometria(), 0xffe6f0c8, 0xff143ca0);
				}
				break;
		}
		return base;
	}
	private static int escala(double valor, double minim, double maxim, int color0, int color1) {
		double t = (maxim > minim) ? (valor - minim) / (maxim - minim) : 1;
		t = Math.max(0, Math.min(1, t));
		return Color.rgb(
			(int) (Color.red(color0) + t * (Color.red(color1) - Color.red(color0))),
			(int) (Color.green(color0) + t * (Color.green(color1) - Color.green(color0))),
			(int) (Color.blue(color0) + t * (Color.blue(color1) - Color.blue(color0))));
	}
	private static int fosc(int c) {
		return Color.rgb(Color.red(c) * 3 / 5, Color.green(c) * 3 / 5, Color.blue(c) * 3 / 5);
	}
	private static boolean esFosc(int c) {
		return Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000;
	}
	/**
	 * Cims (triangle) i ciutats (cercle) com a símbol, rius i costes com a línia, la resta com a
	 * polígon ple. Els que tenen el focus fan pampallugues amb l'alfa del GameView; en edició el
	 * farcit pren la transparència triada i es marquen els punts.
	 */
	public void drawTerritori(Canvas canvas, Mapa mapa, int gameMode, boolean editMode, boolean focus, int tipusColor) {
		if (mapa != mapaCalc) {
			calcInScreen(mapa);
		}
		float[] xy = pantalla;
		int n = xy.length / 2;
		if (n == 0) {
			return;
		}
		float dp = mapa.densitat;
		int alfa = editMode ? owner.getTransparencia() : 255;
		if (focus) {
			alfa = alfa * owner.getAlfa() / 255;
		}
		int colorPintat = getColorPintat(tipusColor);

		Paint farcit = new Paint(Paint.ANTI_ALIAS_FLAG);
		farcit.setStyle(Paint.Style.FILL);
		farcit.setColor(colorPintat);
		farcit.setAlpha(alfa);
		Paint vora = new Paint(Paint.ANTI_ALIAS_FLAG);
		vora.setStyle(Paint.Style.STROKE);
		vora.setColor(focus ? Color.BLACK : Color.DKGRAY);
		vora.setStrokeWidth((focus ? 2 : 1) * dp);

		if (tipus == 7 || tipus == 8) {
			float r = 4 * dp;
			float x = xy[0];
			float y = xy[1];
			if (tipus == 8) {
				canvas.drawCircle(x, y, r, farcit);
				canvas.drawCircle(x, y, r, vora);
			}
			else {
				Path triangle = new Path();
				triangle.moveTo(x, y - r * 1.3f);
				triangle.lineTo(x + r * 1.2f, y + r);
				triangle.lineTo(x - r * 1.2f, y + r);
				triangle.close();
				canvas.drawPath(triangle, farcit);
				canvas.drawPath(triangle, vora);
			}
		}
		else {
			Path path = new Path();
			path.moveTo(xy[0], xy[1]);
			for (int i = 1; i < n; i++) {
				path.lineTo(xy[2 * i], xy[2 * i + 1]);
			}
			if (tipus == 21 || tipus == 23) {
				Paint linia = new Paint(Paint.ANTI_ALIAS_FLAG);
				linia.setStyle(Paint.Style.STROKE);
				linia.setStrokeJoin(Paint.Join.ROUND);
				linia.setStrokeCap(Paint.Cap.ROUND);
				linia.setColor(fosc(colorPintat));
				linia.setAlpha(alfa);
				linia.setStrokeWidth((focus ? 4 : 2) * dp);
				canvas.drawPath(path, linia);
			}
			else {
				path.close();
				canvas.drawPath(path, farcit);
				canvas.drawPath(path, vora);
			}
		}

		// Marques dels punts en edició
		if (editMode && (focus || editing)) {
			Paint marca = new Paint(Paint.ANTI_ALIAS_FLAG);
			float m = 2.5f * dp;
			for (int i = 0; i < n; i++) {
				marca.setStyle(Paint.Style.FILL);
				marca.setColor(Color.WHITE);
				canvas.drawRect(xy[2 * i] - m, xy[2 * i + 1] - m, xy[2 * i] + m, xy[2 * i + 1] + m, marca);
				marca.setStyle(Paint.Style.STROKE);
				marca.setColor(Color.BLACK);
				canvas.drawRect(xy[2 * i] - m, xy[2 * i + 1] - m, xy[2 * i] + m, xy[2 * i + 1] + m, marca);
			}
			marca.setStyle(Paint.Style.FILL);
			if (previousFocusedPoint >= 0 && previousFocusedPoint < n) {
				marca.setColor(0xffff8c00);
				canvas.drawCircle(xy[2 * previousFocusedPoint], xy[2 * previousFocusedPoint + 1], 4 * dp, marca);
			}
			if (focusedPoint >= 0 && focusedPoint < n) {
				marca.setColor(Color.RED);
				canvas.drawCircle(xy[2 * focusedPoint], xy[2 * focusedPoint + 1], 5 * dp, marca);
			}
		}
	}
	/**
	 * Escriu el nom al centre amb l'alineació triada (0 centre, 1 esquerra, 2 dreta, 3 a sobre,
	 * 4 a sota). Amb nomesSiCap, un nom sense focus només s'escriu si hi cap: dins l'amplada
	 * del territori a la pantalla, o per als cims i ciutats quan el mapa no està allunyat.
	 */
	public void drawNomTerritori(Canvas canvas, Mapa mapa, String nom, boolean focus, int tipusColor, boolean nomesSiCap) {
		if (StringUtils.isEmpty(nom) || punts.isEmpty()) {
			return;
		}
		if (mapa != mapaCalc) {
			calcInScreen(mapa);
		}
		float dp = mapa.densitat;
		boolean esPunt = tipus == 7 || tipus == 8;
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setTextSize((focus ? 14 : 12) * dp);
		text.setFakeBoldText(focus);
		float amplada = text.measureText(nom);
		if (nomesSiCap && !focus) {
			if (esPunt ? mapa.zoomWidth > mapa.screenWidth : ampladaPantalla < amplada) {
				return;
			}
		}

		Point centre = mapa.bitmapToScreen(getTerritoriCenter());
		float x = (float) centre.getX();
		float y = (float) centre.getY();
		float sep = (esPunt ? 6 : 2) * dp;
		float alt = text.getTextSize();
		switch (align) {
			case 1:
				text.setTextAlign(Paint.Align.RIGHT);
				x -= sep;
				y += alt / 3;
				break;
			case 2:
				text.setTextAlign(Paint.Align.LEFT);
				x += sep;
				y += alt / 3;
				break;
			case 3:
				text.setTextAlign(Paint.Align.CENTER);
				y -= sep;
				break;
			case 4:
				text.setTextAlign(Paint.Align.CENTER);
				y += sep + alt;
				break;
			default:
				// Centrat; als cims i ciutats, just a sobre del símbol
				text.setTextAlign(Paint.Align.CENTER);
				y = esPunt ? y - sep : y + alt / 3;
				break;
		}
		// Text clar sobre un farcit fosc
		boolean clar = !esPunt && tipus != 21 && tipus != 23 && esFosc(getColorPintat(tipusColor));
		Paint halo = new Paint(text);
		halo.setStyle(Paint.Style.STROKE);
		halo.setStrokeWidth(3 * dp);
		halo.setColor(clar ? Color.BLACK : Color.WHITE);
		text.setColor(clar ? Color.WHITE : (focus ? 0xff800000 : Color.BLACK));
		canvas.drawText(nom, x, y, halo);
		canvas.drawText(nom, x, y, text);
	}
}
