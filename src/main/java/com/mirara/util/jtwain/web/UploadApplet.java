package com.mirara.util.jtwain.web;

import java.awt.HeadlessException;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.border.Border;

/**
 * Applet base de la captura de documentos: el estado que comparten sus subclases.
 */
public class UploadApplet extends JApplet {

    private static final long serialVersionUID = 1L;

    /** Borde del área de mensajes. */
    protected Border border1 = BorderFactory.createEtchedBorder();

    /** Fichero de la última página escaneada. */
    protected File lastImageAcquiredPath;

    /** Ruta de la DLL de JTwain, una vez descargada. */
    protected String installedDLL;

    /** Donde se escriben las trazas de las excepciones antes de mostrarlas. */
    protected StringWriter stringWriter = new StringWriter();
    protected PrintWriter printWriter = new PrintWriter(stringWriter);

    /**
     * @throws HeadlessException si no hay pantalla
     */
    public UploadApplet() throws HeadlessException {
        super();
    }
}
