package de.norrivia.zkl.binding;

import java.util.List;

/**
 * Callback interface, which must be implemented to verify the content of a list of identifiers.
 *
 */
public interface IdentifierVerfificationCallback {

    /**
     * Verify, if the specified list contains all required identifiers.
     *
     * @param identifiers list of identifiers extracted from a binding.
     * @return <code>true</code>, if the list is valid, otherwise <code>false</code>.
     */
    boolean checkIdentifiers(List<Identifier> identifiers);

}
