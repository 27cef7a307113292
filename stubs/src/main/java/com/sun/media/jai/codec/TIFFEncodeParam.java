/*
 * Sustituto (stubs/) de TIFFEncodeParam de JAI 1.1.3 (com.sun.media.jai.codec): las páginas que
 * siguen a la primera. La TIFF se escribe sin comprimir, la compresión por defecto de JAI.
 */
package com.sun.media.jai.codec;

import java.util.Iterator;

public class TIFFEncodeParam {

    private Iterator<?> extraImages;

    /**
     * @param extraImages las imágenes de las páginas que siguen a la primera
     */
    public void setExtraImages(Iterator<?> extraImages) {
        this.extraImages = extraImages;
    }

    /**
     * @return las imágenes de las páginas que siguen a la primera
     */
    public Iterator<?> getExtraImages() {
        return extraImages;
    }

    /**
     * Parámetros JPEG: solo rigen con compresión JPEG, que no se fija; se ignoran.
     */
    public void setJPEGEncodeParam(JPEGEncodeParam param) {
    }
}
