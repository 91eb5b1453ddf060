package beldetia.marvin.util;

public class MarvinModule {

    /**
     * Creates a new instance of the module class <code>"beldetia.marvin." + name</code> through
     * the owner's class loader.
     */
    public static Object load(String name, Object owner) {
        try {
            // The class needs an accessible no-argument constructor.
            return owner.getClass().getClassLoader().loadClass("beldetia.marvin." + name)
                .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an unchecked error, with its cause kept.
            throw (NoClassDefFoundError) new NoClassDefFoundError(name).initCause(e);
        }
    }
}
