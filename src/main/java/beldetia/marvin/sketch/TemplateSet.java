/*
 * Pairs a template group's name with its molecules; only the name can be read back here.
 */
package beldetia.marvin.sketch;

import beldetia.struc.Molecule;

public class TemplateSet {

    private final String name;
    private final Molecule[] templates;

    public TemplateSet(String name, Molecule[] templates) {
        this.name = name;
        this.templates = templates;
    }

    public String getName() {
        return name;
    }
}
