/*
 * Sustituto (stubs/) de ImageLayout de JAI 1.1.3: la disposición en teselas de una imagen.
 */
package javax.media.jai;

public class ImageLayout {

    private int tileWidth;
    private int tileHeight;

    /**
     * Fija el ancho de las teselas.
     */
    public ImageLayout setTileWidth(int width) {
        tileWidth = width;
        return this;
    }

    /**
     * Fija el alto de las teselas.
     */
    public ImageLayout setTileHeight(int height) {
        tileHeight = height;
        return this;
    }
}
