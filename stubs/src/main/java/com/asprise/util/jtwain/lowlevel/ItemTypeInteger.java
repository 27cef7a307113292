/*
 * Sustituto (stubs/) del valor entero de una capacidad TWAIN de la librería JTwain.
 */
package com.asprise.util.jtwain.lowlevel;

public class ItemTypeInteger {

    private final int type;
    private final long value;

    /**
     * @param type tipo TWAIN del valor
     * @param value el valor
     */
    public ItemTypeInteger(int type, long value) {
        this.type = type;
        this.value = value;
    }
}
