/*
 * Holds a 2D structure as live lists of atoms and bonds that callers edit directly, plus superatom
 * S-groups, named data properties and an optional anchor location. SDFile fills and reads the
 * package-private group and property fields. The S-group methods either drop the groups, collapse
 * each group into one labelled atom, or list the atoms bonded to the groups. Atoms are compared by
 * identity throughout, since MolAtom defines no equality of its own.
 */
package beldetia.struc;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Molecule {

    /**
     * A superatom S-group: its name and its atoms.
     */
    static class Sgroup {
        /**
         * Null until an SMT line read by SDFile sets it.
         */
        String name;
        final List<MolAtom> atoms = new ArrayList<MolAtom>();

        Sgroup(String name) {
            this.name = name;
        }
    }

    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();
    final List<Sgroup> sgroups = new ArrayList<Sgroup>();
    /**
     * Insertion order is kept, so SDFile writes the data fields in the order they were read or
     * set.
     */
    final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    /**
     * Null when the molecule has no anchor; placeTemplate then uses calcCenter instead.
     */
    private Point2D location;

    public List<MolAtom> getAtoms() {
        return atoms;
    }

    public List<MolBond> getBonds() {
        return bonds;
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        // A null value removes the key, so setProperty never stores null.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public Point2D getLocation() {
        return location;
    }

    public void setLocation(Point2D location) {
        this.location = location;
    }

    /**
     * Drops the S-group definitions; their atoms stay.
     */
    public void ungroupSgroups() {
        sgroups.clear();
    }

    /**
     * Replaces each S-group by one atom labelled with the group's name, placed where the group's
     * attachment atom was and bonded where the group was. The group then holds that atom alone.
     */
    public void contractSgroups() {
        for (Sgroup sg : sgroups) {
            // The group's first atom is the fallback anchor, used when no bond leaves the group;
            // an empty group fails here.
            MolAtom attach = sg.atoms.get(0);
            for (MolBond b : bonds) {
                // The first bond with exactly one end inside the group picks that end as the
                // attachment atom. For a group {A, B} with bonds A-B and B-L, the attachment atom
                // is B, so the new atom sits at B's position.
                if (sg.atoms.contains(b.getAtom1()) != sg.atoms.contains(b.getAtom2())) {
                    attach = sg.atoms.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
                    break;
                }
            }
            MolAtom atom = new MolAtom(sg.name, attach.getX(), attach.getY());
            List<MolBond> kept = new ArrayList<MolBond>();
            for (MolBond b : bonds) {
                boolean in1 = sg.atoms.contains(b.getAtom1());
                boolean in2 = sg.atoms.contains(b.getAtom2());
                // Bonds with both ends inside the group are dropped. Every other bond is rebuilt
                // with any group end replaced by the new atom and its order kept, so A-B vanishes
                // and B-L becomes a bond from the new atom to L.
                if (!in1 || !in2) {
                    kept.add(new MolBond(in1 ? atom : b.getAtom1(), in2 ? atom : b.getAtom2(),
                                         b.getOrder()));
                }
            }
            bonds.clear();
            bonds.addAll(kept);
            atoms.removeAll(sg.atoms);
            // The new atom goes last in the list, so the atom numbers that SDFile writes shift.
            atoms.add(atom);
            sg.atoms.clear();
            sg.atoms.add(atom);
        }
    }

    /**
     * Returns the atoms outside every S-group that are bonded to a group atom, or null when there
     * are none.
     */
    public MolAtom[] getSgroupLigands() {
        List<MolAtom> grouped = new ArrayList<MolAtom>();
        for (Sgroup sg : sgroups) {
            grouped.addAll(sg.atoms);
        }
        List<MolAtom> ligands = new ArrayList<MolAtom>();
        for (MolBond b : bonds) {
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // A bond with exactly one grouped end crosses a group boundary; its other end is a
            // ligand, listed once, in the order the bonds are met.
            if (grouped.contains(a1) != grouped.contains(a2)) {
                MolAtom ligand = grouped.contains(a1) ? a2 : a1;
                if (!ligands.contains(ligand)) {
                    ligands.add(ligand);
                }
            }
        }
        return ligands.isEmpty() ? null : ligands.toArray(new MolAtom[0]);
    }

    public void removeNode(MolAtom atom) {
        atoms.remove(atom);
        // The loop runs backwards so that removing a bond does not shift the next unchecked bond
        // past the index.
        for (int i = bonds.size() - 1; i >= 0; i--) {
            if (bonds.get(i).getAtom1() == atom || bonds.get(i).getAtom2() == atom) {
                bonds.remove(i);
            }
        }
    }

    /**
     * Returns the centre of the atoms' bounding box.
     */
    public Point2D calcCenter() {
        // An empty molecule has its centre at (0, 0).
        if (atoms.isEmpty()) {
            return new Point2D.Double();
        }
        double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
        // -MAX_VALUE is used, not MIN_VALUE, because MIN_VALUE is the smallest positive double and
        // would fail for negative coordinates.
        double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (MolAtom a : atoms) {
            minx = Math.min(minx, a.getX());
            maxx = Math.max(maxx, a.getX());
            miny = Math.min(miny, a.getY());
            maxy = Math.max(maxy, a.getY());
        }
        // Atoms at (0, 0), (2, 1) and (1, 3) span x 0..2 and y 0..3, which gives the centre (1,
        // 1.5).
        return new Point2D.Double((minx + maxx) / 2, (miny + maxy) / 2);
    }

    /**
     * Returns a deep copy: changing it never alters this molecule.
     */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        // The map is keyed by identity and links each original atom to its copy, so the copied
        // bonds and groups point at copies, not originals.
        Map<MolAtom, MolAtom> copies = new IdentityHashMap<MolAtom, MolAtom>();
        for (MolAtom a : atoms) {
            MolAtom c = new MolAtom(a.getSymbol(), a.getX(), a.getY());
            copies.put(a, c);
            m.atoms.add(c);
        }
        for (MolBond b : bonds) {
            m.bonds.add(new MolBond(copies.get(b.getAtom1()), copies.get(b.getAtom2()), b.getOrder()));
        }
        for (Sgroup sg : sgroups) {
            Sgroup c = new Sgroup(sg.name);
            for (MolAtom a : sg.atoms) {
                c.atoms.add(copies.get(a));
            }
            m.sgroups.add(c);
        }
        m.properties.putAll(properties);
        if (location != null) {
            // The point is cloned, so changing it through getLocation on one molecule leaves the
            // other's anchor alone.
            m.location = (Point2D) location.clone();
        }
        return m;
    }
}
