/*
 * Sustituto (stubs/) del gestor de fuentes TWAIN de la librería JTwain y de su DLL nativa.
 * No hay escáner ni DLL: la "DLL" es un fichero AspriseJTwain.dll en una carpeta de
 * java.library.path, y la única fuente es el escáner de carpeta de Source.
 */
package com.asprise.util.jtwain;

import java.io.File;

import javax.swing.JOptionPane;

public class SourceManager {

    /** Nombre del fichero que hace las veces de la DLL nativa. */
    public static final String DLL_NAME = "AspriseJTwain.dll";

    private final File dll;

    private SourceManager(File dll) {
        this.dll = dll;
    }

    /**
     * Carga la librería: la busca en cada llamada en las carpetas de java.library.path.
     * @return el gestor de fuentes
     * @throws UnsatisfiedLinkError si la DLL no está en ninguna de ellas
     */
    public static SourceManager instance() {
        String ruta = System.getProperty("java.library.path", "");
        for (String carpeta : ruta.split(File.pathSeparator)) {
            File dll = new File(carpeta, DLL_NAME);
            if (carpeta.length() > 0 && dll.isFile())
                return new SourceManager(dll);
        }
        throw new UnsatisfiedLinkError("No se encuentra " + DLL_NAME + " en java.library.path: " + ruta);
    }

    /**
     * Libera el gestor de fuentes. El sustituto no retiene nada que liberar.
     */
    public static void closeSourceManager() {
    }

    /**
     * @return la versión de la DLL cargada
     */
    public String getJTwainDLLVersion() {
        return "sustituto (" + dll.getPath() + ", " + dll.length() + " bytes)";
    }

    /**
     * @param name nombre de la fuente
     * @return la fuente de ese nombre, o null si no existe
     */
    public Source selectSourceByName(String name) {
        return Source.NOMBRE.equals(name) ? new Source() : null;
    }

    /**
     * Muestra el diálogo de selección de fuentes.
     * @return la fuente elegida, o null si se cancela
     */
    public Source selectSourceUI() {
        Object elegida = JOptionPane.showInputDialog(null, "Seleccione la fuente TWAIN:", "Fuentes TWAIN",
                JOptionPane.QUESTION_MESSAGE, null, new Object[] {Source.NOMBRE}, Source.NOMBRE);
        return elegida == null ? null : new Source();
    }
}
