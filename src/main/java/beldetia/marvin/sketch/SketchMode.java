/*
 * Base of the sketch modes: each supplies a molecule, and a clone is a field-by-field copy that
 * subclasses may deepen.
 */
package beldetia.marvin.sketch;

import beldetia.struc.Molecule;

public abstract class SketchMode implements Cloneable {

    public abstract Molecule getMol();

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
