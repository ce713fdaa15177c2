/*
 * An error in the mod's own data, such as a model whose outliner holds a node of no known kind.
 */
package com.lanvorio.decocraft;

public class DecoException extends RuntimeException {
    public DecoException(String message) {
        super(message);
    }
}
