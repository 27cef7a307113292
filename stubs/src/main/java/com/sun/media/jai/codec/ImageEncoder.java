/*
 * Sustituto (stubs/) de ImageEncoder de JAI 1.1.3 (com.sun.media.jai.codec): codifica en JPEG,
 * con la calidad de JPEGEncodeParam, o en TIFF de varias páginas, con javax.imageio.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImageEncoder {

    private final String formato;
    private final OutputStream salida;
    private final Object param;

    ImageEncoder(String formato, OutputStream salida, Object param) {
        this.formato = formato;
        this.salida = salida;
        this.param = param;
    }

    /**
     * Escribe la imagen en el OutputStream; en TIFF, cada imagen de TIFFEncodeParam.setExtraImages
     * como una página más. El OutputStream queda vaciado (flush) y abierto.
     * @param im la imagen (la primera página)
     */
    public void encode(RenderedImage im) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(formato).next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(salida);
        writer.setOutput(ios);
        if (param instanceof TIFFEncodeParam) {
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(im, null, null), null);
            Iterator<?> extra = ((TIFFEncodeParam) param).getExtraImages();
            while (extra != null && extra.hasNext())
                writer.writeToSequence(new IIOImage((RenderedImage) extra.next(), null, null), null);
            writer.endWriteSequence();
        } else {
            ImageWriteParam p = writer.getDefaultWriteParam();
            if (param instanceof JPEGEncodeParam) {
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionQuality(((JPEGEncodeParam) param).getQuality());
            }
            writer.write(null, new IIOImage(im, null, null), p);
        }
        writer.dispose();
        ios.close();
        salida.flush();
    }
}
