/*
 * Sustituto (stubs/) de RenderedOp de JAI 1.1.3: la imagen que da una operación de JAI.create.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends PlanarImage {

    RenderedOp(BufferedImage imagen) {
        super(imagen);
    }
}
