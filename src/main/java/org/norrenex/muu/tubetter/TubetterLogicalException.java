/*
 * A checked exception that carries only a message, passed to Exception's constructor.
 */
package org.norrenex.muu.tubetter;

public class TubetterLogicalException extends Exception{
    public TubetterLogicalException(String s) {
        super(s);
    }
}
