/*
 * Sustituto (stubs/) de JPEGEncodeParam de JAI 1.1.3 (com.sun.media.jai.codec). Solo la calidad
 * llega al escritor JPEG de javax.imageio; el submuestreo y el intervalo de reinicio son los suyos.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam {

    private float quality = 0.75f;

    /**
     * @param quality calidad de 0.0 a 1.0
     */
    public void setQuality(float quality) {
        this.quality = quality;
    }

    /**
     * @return la calidad fijada
     */
    public float getQuality() {
        return quality;
    }

    /**
     * Submuestreo horizontal de un componente: javax.imageio aplica el suyo.
     */
    public void setHorizontalSubsampling(int component, int subsample) {
    }

    /**
     * Submuestreo vertical de un componente: javax.imageio aplica el suyo.
     */
    public void setVerticalSubsampling(int component, int subsample) {
    }

    /**
     * Intervalo de reinicio: javax.imageio no escribe marcadores de reinicio.
     */
    public void setRestartInterval(int restartInterval) {
    }
}
