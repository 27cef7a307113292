/*
 * Sustituto (stubs/) de netscape.javascript.JSObject: la ventana JavaScript de la página en el
 * navegador. Aquí no hay navegador: eval escribe en la salida estándar el script que la página
 * ejecutaría.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    /**
     * @param applet el applet de la página
     * @return la ventana de la página
     */
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /**
     * @param script el script que ejecutaría la página
     * @return null
     */
    public Object eval(String script) {
        System.out.println("JavaScript: " + script);
        return null;
    }
}
