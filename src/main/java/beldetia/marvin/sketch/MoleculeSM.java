/*
 * A sketch mode that carries the molecule to place. A clone gets its own deep copy of that
 * molecule, so placing a clone never moves the original.
 */
package beldetia.marvin.sketch;

import beldetia.struc.Molecule;

/**
 * The sketch mode that places a molecule.
 */
public class MoleculeSM extends SketchMode {

    private Molecule mol;

    public MoleculeSM(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMol() {
        return mol;
    }

    public Object clone() {
        MoleculeSM sm = (MoleculeSM) super.clone();
        sm.mol = mol.cloneMolecule();
        return sm;
    }
}
