/*
 * Checked exception with no members beyond the implicit no-argument constructor.
 */
package sun.plugin.dom.exception;

public class InvalidStateException extends Exception {

}
