/*
 * Sustituto (stubs/) del anfitrión de applets, la parte del Java Plug-in del navegador: crea el
 * applet por su nombre, le da sus parámetros, lo pone en una ventana y llama a init() y start().
 * Lo que el navegador abriría o mostraría se escribe en la salida estándar.
 *
 * Uso: AppletHost clase codebase [NOMBRE=VALOR ...]
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {

    private final URL codeBase;
    private final Map<String, String> parametros;
    private Applet applet;
    private JFrame ventana;

    /**
     * @param codeBase la URL de la que viene el applet
     * @param parametros los parámetros de la etiqueta applet
     */
    public AppletHost(URL codeBase, Map<String, String> parametros) {
        this.codeBase = codeBase;
        this.parametros = parametros;
    }

    /**
     * Arranca el applet como lo hace el navegador.
     * @param args la clase del applet, su codebase y sus parámetros NOMBRE=VALOR
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> parametros = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            int igual = args[i].indexOf('=');
            parametros.put(args[i].substring(0, igual), args[i].substring(igual + 1));
        }
        AppletHost host = new AppletHost(new URL(args[1]), parametros);
        host.applet = (Applet) Class.forName(args[0]).newInstance();
        host.applet.setStub(host);
        host.ventana = new JFrame(args[0]);
        host.ventana.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        host.ventana.add(host.applet);
        host.ventana.setSize(640, 480);
        host.applet.init();
        host.applet.start();
        host.ventana.setVisible(true);
    }

    public String getParameter(String name) {
        return parametros.get(name);
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public boolean isActive() {
        return true;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * Ajusta la ventana al tamaño que pide el applet.
     */
    public void appletResize(int width, int height) {
        if (ventana != null) {
            applet.setPreferredSize(new Dimension(width, height));
            ventana.pack();
        }
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("Navegador abre: " + url + " en " + target);
    }

    public void showStatus(String status) {
        System.out.println("Estado: " + status);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    // Lo que sigue no lo usa el applet.

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyList().iterator();
    }
}
