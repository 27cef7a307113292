/*
 * Sustituto (stubs/) del servidor de la aplicación web (su ServletSubirDoc y la descarga de la
 * DLL), sobre com.sun.net.httpserver en 127.0.0.1:
 * - GET envía el fichero de la carpeta que nombra la ruta;
 * - POST multipart/form-data, en cualquier ruta, guarda cada fichero en la carpeta con su nombre
 *   y escribe la ruta, la cookie y los demás campos en la salida estándar.
 *
 * Uso: UploadServer puerto carpeta
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadServer implements HttpHandler {

    private static final String BYTES = "ISO-8859-1";
    private final File carpeta;

    private UploadServer(File carpeta) {
        this.carpeta = carpeta;
    }

    /**
     * @param args el puerto y la carpeta
     */
    public static void main(String[] args) throws IOException {
        HttpServer servidor = iniciar(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Servidor en http://127.0.0.1:" + servidor.getAddress().getPort() + "/ con la carpeta " + args[1]);
    }

    /**
     * Arranca el servidor.
     * @param puerto el puerto, o 0 para uno libre
     * @param carpeta la carpeta que sirve y donde guarda
     * @return el servidor arrancado
     */
    public static HttpServer iniciar(int puerto, File carpeta) throws IOException {
        carpeta.mkdirs();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", new UploadServer(carpeta));
        servidor.start();
        return servidor;
    }

    public void handle(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        System.out.println("Servidor: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] datos;
        int estado = 200;
        if (ex.getRequestMethod().equals("GET")) {
            File fichero = new File(carpeta, new File(ruta).getName());
            if (fichero.isFile()) {
                datos = Files.readAllBytes(fichero.toPath());
            } else {
                estado = 404;
                datos = ("No existe " + ruta).getBytes("UTF-8");
            }
        } else {
            System.out.println("Servidor: Cookie: " + ex.getRequestHeaders().getFirst("Cookie"));
            datos = guardar(ex.getRequestHeaders().getFirst("Content-Type"), leer(ex.getRequestBody())).getBytes("UTF-8");
        }
        ex.sendResponseHeaders(estado, datos.length);
        ex.getResponseBody().write(datos);
        ex.close();
    }

    /**
     * Guarda los ficheros de un cuerpo multipart/form-data y escribe sus demás campos.
     * @return el texto de la respuesta, que nombra lo guardado
     */
    private String guardar(String tipo, byte[] cuerpo) throws IOException {
        String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
        StringBuilder respuesta = new StringBuilder();
        for (String parte : new String(cuerpo, BYTES).split(java.util.regex.Pattern.quote(limite))) {
            int fin = parte.indexOf("\r\n\r\n");
            if (parte.startsWith("--") || fin < 0)
                continue;
            String cabecera = parte.substring(0, fin);
            String valor = parte.substring(fin + 4, parte.length() - 2);
            String nombre = campo(cabecera, "name");
            String fichero = campo(cabecera, "filename");
            if (fichero == null) {
                System.out.println("Servidor: campo " + nombre + "=" + valor);
                continue;
            }
            File destino = new File(carpeta, new File(fichero).getName());
            OutputStream salida = new FileOutputStream(destino);
            salida.write(valor.getBytes(BYTES));
            salida.close();
            System.out.println("Servidor: guardado " + destino + " (" + destino.length() + " bytes) del campo " + nombre);
            respuesta.append("Guardado ").append(destino.getName()).append(" (").append(destino.length()).append(" bytes)\n");
        }
        return respuesta.length() == 0 ? "Ningún fichero recibido\n" : respuesta.toString();
    }

    private static String campo(String cabecera, String nombre) {
        int i = cabecera.indexOf(" " + nombre + "=\"");
        return i < 0 ? null : cabecera.substring(i + nombre.length() + 3, cabecera.indexOf('"', i + nombre.length() + 3));
    }

    private static byte[] leer(InputStream entrada) throws IOException {
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = entrada.read(buffer)) != -1; )
            datos.write(buffer, 0, n);
        return datos.toByteArray();
    }
}
