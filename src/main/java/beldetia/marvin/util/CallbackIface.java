/*
 * One string-keyed entry point through which modules and their owners exchange calls.
 */
package beldetia.marvin.util;

public interface CallbackIface {
    Object callback(String action, Object data);
}
