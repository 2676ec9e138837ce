// Substitut de la llibreria pròpia cat.lib: un punt del pla.
package cat.lib.geometry;

public class Point {
	private final double x;
	private final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
	public Point(int x, int y) {
		this((double) x, (double) y);
	}
	public double getX() {
		return x;
	}
	public double getY() {
		return y;
	}
}
