/*
 * Sustituto (stubs/) de ImageCodec de JAI 1.1.3 (com.sun.media.jai.codec): da codificadores
 * JPEG y TIFF hechos con javax.imageio.
 */
package com.sun.media.jai.codec;

import java.io.OutputStream;

public class ImageCodec {

    /**
     * @param name "JPEG" o "TIFF"
     * @param dst donde se escribe la imagen
     * @param param un JPEGEncodeParam o un TIFFEncodeParam
     * @return el codificador
     */
    public static ImageEncoder createImageEncoder(String name, OutputStream dst, Object param) {
        if (!name.equalsIgnoreCase("JPEG") && !name.equalsIgnoreCase("TIFF"))
            throw new IllegalArgumentException("Formato no soportado: " + name);
        return new ImageEncoder(name, dst, param);
    }
}
