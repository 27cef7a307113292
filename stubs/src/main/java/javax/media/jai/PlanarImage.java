/*
 * Sustituto (stubs/) de PlanarImage de JAI 1.1.3: una imagen en memoria, sobre BufferedImage.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class PlanarImage extends BufferedImage {

    /**
     * @param imagen la imagen cuyos píxeles se comparten
     */
    PlanarImage(BufferedImage imagen) {
        super(imagen.getColorModel(), imagen.getRaster(), imagen.isAlphaPremultiplied(), null);
    }
}
