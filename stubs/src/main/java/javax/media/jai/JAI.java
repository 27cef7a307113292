/*
 * Sustituto (stubs/) de JAI 1.1.3 (javax.media.jai.JAI): las operaciones "fileload", "encode" y
 * "filestore", hechas con javax.imageio.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JAI {

    /**
     * Operación "fileload": lee un fichero de imagen.
     * @param opName "fileload"
     * @param param el nombre del fichero, o un ParameterBlock que lo lleva como primer parámetro
     * @return la imagen leída
     */
    public static RenderedOp create(String opName, Object param) {
        Object fichero = param instanceof ParameterBlock ? ((ParameterBlock) param).getObjectParameter(0) : param;
        if (!"fileload".equalsIgnoreCase(opName))
            throw new IllegalArgumentException("Operación no soportada: " + opName);
        try {
            return new RenderedOp(ImageIO.read(new File(fichero.toString())));
        } catch (IOException e) {
            throw new RuntimeException("No se puede leer " + fichero, e);
        }
    }

    /**
     * Operaciones "encode" (escribe la imagen en un OutputStream) y "filestore" (en un fichero).
     * @param opName "encode" o "filestore"
     * @param src la imagen
     * @param destino el OutputStream, o el nombre del fichero
     * @param formato el formato, por ejemplo "BMP"
     * @param param parámetros de codificación, que el sustituto no usa
     */
    public static void create(String opName, RenderedImage src, Object destino, Object formato, Object param) {
        try {
            if ("encode".equalsIgnoreCase(opName)) {
                escribir(src, formato.toString(), (OutputStream) destino);
            } else if ("filestore".equalsIgnoreCase(opName)) {
                OutputStream salida = new FileOutputStream(destino.toString());
                try {
                    escribir(src, formato.toString(), salida);
                } finally {
                    salida.close();
                }
            } else {
                throw new IllegalArgumentException("Operación no soportada: " + opName);
            }
        } catch (IOException e) {
            throw new RuntimeException(opName + " de " + destino + " ha fallado", e);
        }
    }

    private static void escribir(RenderedImage src, String formato, OutputStream salida) throws IOException {
        if (!ImageIO.write(src, formato, salida))
            throw new IOException("No hay escritor para el formato " + formato);
        salida.flush();
    }
}
