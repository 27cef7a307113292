/*
 * Sustituto (stubs/) de una fuente TWAIN de la librería JTwain: un escáner alimentado desde la
 * carpeta que nombra la propiedad de sistema jtwain.pages, cuyas imágenes, por orden de nombre,
 * son las páginas del documento.
 */
package com.asprise.util.jtwain;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.asprise.util.jtwain.lowlevel.ValueContainerOneValue;

public class Source {

    /** Nombre de la única fuente. */
    public static final String NOMBRE = "Escaner de carpeta (jtwain.pages)";

    private final File[] paginas;
    private int siguiente = 0;
    private boolean abierta = false;
    private BufferedImage ultima;
    private final Map<Integer, ValueContainerOneValue> capacidades = new HashMap<Integer, ValueContainerOneValue>();

    Source() {
        String carpeta = System.getProperty("jtwain.pages", "");
        File[] ficheros = new File(carpeta).listFiles(new FileFilter() {
            public boolean accept(File f) {
                String nombre = f.getName();
                return f.isFile() && ImageIO.getImageReadersBySuffix(nombre.substring(nombre.lastIndexOf('.') + 1)).hasNext();
            }
        });
        paginas = ficheros == null ? new File[0] : ficheros;
        Arrays.sort(paginas);
    }

    /**
     * @return el nombre de la fuente
     */
    public String getSourceName() {
        return NOMBRE;
    }

    /**
     * Abre la fuente.
     */
    public void open() {
        abierta = true;
    }

    /**
     * Cierra la fuente.
     */
    public void close() {
        abierta = false;
    }

    /**
     * @return el valor fijado para la capacidad cap, o null si no se ha fijado
     */
    public ValueContainerOneValue getCapability(int itemType, int cap, int msg) {
        return capacidades.get(cap);
    }

    /**
     * Fija el valor de una capacidad.
     */
    public void setCapability(int cap, ValueContainerOneValue value) {
        capacidades.put(cap, value);
    }

    /**
     * Activa el alimentador. La carpeta alimenta siempre las páginas que tiene.
     */
    public void setFeederEnabled(boolean enabled) {
    }

    /**
     * Activa la alimentación automática. La carpeta alimenta siempre las páginas que tiene.
     */
    public void setAutoFeed(boolean autoFeed) {
    }

    /**
     * Fija cuántas páginas se transfieren. La carpeta transfiere las páginas que tiene.
     */
    public void setTransferCount(int count) {
    }

    /**
     * Escanea la siguiente página de la carpeta.
     * @return la página como imagen RGB
     * @throws Exception si la fuente no está abierta, no quedan páginas o no se puede leer
     */
    public Image acquireImage() throws Exception {
        if (!abierta)
            throw new IllegalStateException("La fuente no está abierta.");
        if (siguiente >= paginas.length)
            throw new Exception("No hay más páginas en " + System.getProperty("jtwain.pages"));
        BufferedImage leida = ImageIO.read(paginas[siguiente++]);
        ultima = new BufferedImage(leida.getWidth(), leida.getHeight(), BufferedImage.TYPE_INT_RGB);
        ultima.getGraphics().drawImage(leida, 0, 0, null);
        return ultima;
    }

    /**
     * Guarda la última página escaneada en un fichero temporal nuevo.
     * @return el fichero PNG escrito
     */
    public File saveLastAcquiredImageIntoTemporaryFile() throws Exception {
        File fichero = File.createTempFile("jtwain", ".png");
        fichero.deleteOnExit();
        ImageIO.write(ultima, "png", fichero);
        return fichero;
    }

    /**
     * @return si quedan páginas en la carpeta
     */
    public boolean hasMoreImages() {
        return siguiente < paginas.length;
    }
}
