/*
 * Parses and writes a fixed-column text layout, one record per molecule. read takes a header, a
 * counts line, the atom and bond lines, then M lines up to M  END for superatom groups, then data
 * fields up to $$$$. write emits the same layout in the columns that read expects. TemplateHandler
 * reads the template groups with it, and SketchPanel saves them with it.
 */
package beldetia.struc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads and writes MDL SDfiles: the V2000 atom and bond blocks, superatom S-groups and data fields.
 */
public class SDFile {

    public static List<Molecule> read(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        List<Molecule> mols = new ArrayList<Molecule>();
        String line;

        // Each record must carry its M  END and $$$$ lines, since the inner loops read until they
        // find them.
        while (in.readLine() != null) { // the header's name line
            Molecule mol = new Molecule();
            // The program line and comment line of the header are skipped.
            in.readLine();
            in.readLine();
            String counts = in.readLine();
            // The counts sit in three-character columns, so a line starting "  3  2" gives 3 atoms
            // and 2 bonds.
            int natoms = Integer.parseInt(counts.substring(0, 3).trim());
            int nbonds = Integer.parseInt(counts.substring(3, 6).trim());

            for (int i = 0; i < natoms; i++) {
                line = in.readLine();
                // Columns 0-9 and 10-19 hold x and y, and columns 31-33 hold the symbol; z is
                // ignored.
                mol.getAtoms().add(new MolAtom(line.substring(31, 34).trim(),
                                               Double.parseDouble(line.substring(0, 10).trim()),
                                               Double.parseDouble(line.substring(10, 20).trim())));
            }
            for (int i = 0; i < nbonds; i++) {
                line = in.readLine();
                mol.getBonds().add(new MolBond(
                    mol.getAtoms().get(Integer.parseInt(line.substring(0, 3).trim()) - 1),
                    mol.getAtoms().get(Integer.parseInt(line.substring(3, 6).trim()) - 1),
                    Integer.parseInt(line.substring(6, 9).trim())));
            }

            Map<String, Molecule.Sgroup> sgroups = new HashMap<String, Molecule.Sgroup>();
            while (!(line = in.readLine()).startsWith("M  END")) {
                String[] f = line.trim().split("\\s+");
                // The fields are split on whitespace: f[0] is M, f[1] is the tag and f[2] is the
                // first value.
                if (f[1].equals("STY")) {
                    // STY gives a count, then pairs of group number and type; each pair makes a
                    // group keyed by its number, which SMT names later.
                    for (int i = 3; i + 1 < f.length; i += 2) {
                        Molecule.Sgroup sg = new Molecule.Sgroup(null);
                        sgroups.put(f[i], sg);
                        mol.sgroups.add(sg);
                    }
                } else if (f[1].equals("SAL")) {
                    // SAL gives the group number and a count, then atom numbers from f[4] on.
                    for (int i = 4; i < f.length; i++) {
                        sgroups.get(f[2]).atoms.add(mol.getAtoms().get(Integer.parseInt(f[i]) - 1));
                    }
                } else if (f[1].equals("SMT")) {
                    // Only the first whitespace-separated word after the group number becomes the
                    // name.
                    sgroups.get(f[2]).name = f[3];
                }
            }

            String field = null;
            while (!(line = in.readLine()).startsWith("$$$$")) {
                if (line.startsWith(">")) {
                    // The field name lies between the first < and the last >, as in "> <endrow>".
                    field = line.substring(line.indexOf('<') + 1, line.lastIndexOf('>'));
                } else if (field != null && line.length() > 0) {
                    mol.setProperty(field, line);
                    field = null;
                }
            }
            mols.add(mol);
        }
        return mols;
    }

    public static void write(File file, Molecule[] mols) throws IOException {
        PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8);

        for (Molecule mol : mols) {
            List<MolAtom> atoms = mol.getAtoms();
            // Three header lines are written: an empty name line, the program line and an empty
            // comment line, matching the three lines that read skips.
            out.print("\n  beldetia\n\n");
            // Locale.ROOT makes the digits and decimal points readable by read whatever the
            // default locale is.
            out.printf(Locale.ROOT, "%3d%3d  0  0  0  0  0  0  0  0999 V2000\n",
                       atoms.size(), mol.getBonds().size());
            for (MolAtom a : atoms) {
                // Three 10-character coordinates and then a space put the symbol at column 31,
                // where read looks for it.
                out.printf(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                           a.getX(), a.getY(), 0.0, a.getSymbol());
            }
            for (MolBond b : mol.getBonds()) {
                // indexOf finds the atom's position by identity, and adding 1 gives the file's
                // numbering.
                out.printf("%3d%3d%3d  0\n", atoms.indexOf(b.getAtom1()) + 1,
                           atoms.indexOf(b.getAtom2()) + 1, b.getOrder());
            }
            for (int i = 0; i < mol.sgroups.size(); i++) {
                Molecule.Sgroup sg = mol.sgroups.get(i);
                // Groups are numbered from 1, one STY line each. A second group with atoms 4 and 5
                // named X writes "M  STY  1   2 SUP", then "M  SAL   2  2   4   5", then "M  SMT
                // 2 X".
                out.printf("M  STY  1 %3d SUP\nM  SAL %3d%3d", i + 1, i + 1, sg.atoms.size());
                for (MolAtom a : sg.atoms) {
                    out.printf(" %3d", atoms.indexOf(a) + 1);
                }
                out.printf("\nM  SMT %3d %s\n", i + 1, sg.name);
            }
            out.print("M  END\n");
            for (Map.Entry<String, Object> e : mol.properties.entrySet()) {
                // Each property becomes a header line, its value and a blank line, which read
                // parses back.
                out.print("> <" + e.getKey() + ">\n" + e.getValue() + "\n\n");
            }
            out.print("$$$$\n");
        }
        out.close();
        // PrintWriter does not throw its write errors, so checkError after close is the only sign
        // that writing failed.
        if (out.checkError()) {
            throw new IOException("The templates could not be written");
        }
    }
}
