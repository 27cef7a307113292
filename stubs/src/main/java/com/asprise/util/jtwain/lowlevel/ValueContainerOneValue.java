/*
 * Sustituto (stubs/) del contenedor TWAIN de un solo valor de la librería JTwain.
 */
package com.asprise.util.jtwain.lowlevel;

public class ValueContainerOneValue {

    private final ItemTypeInteger item;

    /**
     * @param item el valor contenido
     */
    public ValueContainerOneValue(ItemTypeInteger item) {
        this.item = item;
    }
}
