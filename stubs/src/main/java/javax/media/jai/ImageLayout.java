/*
 * Sustituto (stubs/) de ImageLayout de JAI 1.1.3: la disposición en teselas de una imagen. El
 * applet no la pasa a ninguna operación, y las imágenes del sustituto no van en teselas.
 */
package javax.media.jai;

public class ImageLayout {

    /**
     * Fija el ancho de las teselas; sin efecto en el sustituto.
     */
    public ImageLayout setTileWidth(int width) {
        return this;
    }

    /**
     * Fija el alto de las teselas; sin efecto en el sustituto.
     */
    public ImageLayout setTileHeight(int height) {
        return this;
    }
}
