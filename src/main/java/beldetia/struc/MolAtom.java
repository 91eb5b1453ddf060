/*
 * An atom: an element symbol fixed at creation and a movable 2D position in model units, whose y
 * axis points up.
 */
package beldetia.struc;

public class MolAtom {

    private final String symbol;
    private double x;
    private double y;

    public MolAtom(String symbol, double x, double y) {
        this.symbol = symbol;
        this.x = x;
        this.y = y;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
