/*
 * Runs UploadAppletSimple the way its host would, against a folder scanner and a local HTTP
 * server, and checks what it uploads, saves and prints. preparar builds a temporary user home with
 * a JTwain folder holding a file named SourceManager.DLL_NAME, a folder of page images and a
 * folder served by the server, and points user.home, java.library.path and jtwain.pages at them.
 * The applet's standard output goes into salida. Each test creates the applet with applet(),
 * answers its dialogs in the order they appear with responder, and waits with fichero for a line
 * in salida. terminar restores the console and echoes what was captured.
 */
package com.mirara.util.jtwain.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.AppletHost;
import stubs.UploadServer;

/**
 * Los trabajos del applet, arrancado como lo hace su anfitrión: páginas hechas aquí, escaneadas por
 * el escáner de carpeta de stubs/, subidas al servidor de stubs/ y diálogos respondidos con sus botones.
 */
public class UploadAppletSimpleTest {

    /**
     * Taken when the class loads, before preparar redirects System.out, so terminar can put the
     * real console back and print the captured output to it.
     */
    private static final PrintStream CONSOLA = System.out;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Everything the applet prints lands here; fichero polls its text, and tests call reset when a
     * second run must not match lines left by the first.
     */
    private final ByteArrayOutputStream salida = new ByteArrayOutputStream();
    private File home, jtwain, paginas, servidor;
    private HttpServer http;
    private String base;

    @BeforeClass
    public static void espanol() {
        // With the Spanish locale, JOptionPane labels its buttons Aceptar, Cancelar, Sí and No,
        // which are the texts responder searches for.
        Locale.setDefault(new Locale("es", "ES"));
    }

    @Before
    public void preparar() throws Exception {
        home = tmp.newFolder("usuario");
        // Built by string concatenation with a backslash; ficheroPropiedades uses the same form,
        // so both refer to the same folder.
        jtwain = new File(home.getPath() + "\\JTwain");
        jtwain.mkdir();
        // SourceManager.instance only checks that a file of this name exists in a folder of
        // java.library.path, so any content lets it load.
        Files.write(new File(jtwain, SourceManager.DLL_NAME).toPath(), "dll".getBytes());
        paginas = tmp.newFolder("paginas");
        servidor = tmp.newFolder("servidor");
        // SourceManager.instance reads java.library.path on every call and the Source constructor
        // reads jtwain.pages, so values set here apply to the applet created later in the test.
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.library.path", jtwain.getPath());
        System.setProperty("jtwain.pages", paginas.getPath());
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        http = UploadServer.iniciar(0, servidor);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // Redirected last, so output from the setup above still goes to the console.
        System.setOut(new PrintStream(salida, true));
    }

    @After
    public void terminar() {
        System.setOut(CONSOLA);
        http.stop(0);
        // Printed only after stopping the server, so the captured run appears once on the real
        // console.
        CONSOLA.print(salida);
    }

    @Test
    public void pdfPaginaAPaginaSubidoYDevuelto() throws Exception {
        pagina("1.png", 400, 500);
        pagina("2.png", 300, 200);
        // Values such as TRAMITA_URL contain '=' of their own; applet() splits only at the first
        // one.
        UploadAppletSimple applet = applet("GOTTA_VERSION=7", "TRAMITA_URL=" + base + "tramita?id=1",
                "UPLOAD_URL=" + base + "ServletSubirDoc", "UPLOAD_PARAM_NAME=documento",
                "UPLOAD_OPEN_URL=" + base + "ver", "UPLOAD_OPEN_TARGET=_blank");
        applet.init();
        // Without DEBUG the content pane has two components; registroEnElAreaYRetornoAlContinuar
        // shows a third one with DEBUG=SI.
        assertEquals(2, applet.getContentPane().getComponentCount());
        responder("Seleccione la fuente", "Aceptar");
        responder("alimentador", "No");
        responder("Introduzca el documento", "Aceptar");
        responder("más páginas", "Sí");
        responder("más páginas", "No");
        // The regex captures the uploaded file name from the line that opens the tramita URL in
        // _self.
        String fichero = fichero("fichero=(\\S+) en _self");

        assertTrue(salida.toString().contains("Navegador abre: " + base + "ver en _blank"));
        assertTrue(salida.toString().contains(base + "tramita?id=1&fichero=" + fichero));
        assertTrue(salida.toString().contains("del campo documento"));
        assertFalse(salida.toString().contains("Fuente:"));
        PdfReader pdf = new PdfReader(new File(servidor, fichero).getPath());
        assertEquals(2, pdf.getNumberOfPages());
        // The second page is 200 pixels high, yet the PDF page is checked against A4 height within
        // half a point.
        assertEquals(PageSize.A4.getHeight(), pdf.getPageSize(2).getHeight(), 0.5f);
        assertFalse(new File(System.getProperty("java.io.tmpdir"), fichero).exists());
        Properties prop = propiedades();
        assertEquals(Source.NOMBRE, prop.getProperty("SCAN_DEVICE_NAME"));
        assertEquals("0", prop.getProperty("SCAN_ADF"));
        assertEquals("0.05", prop.getProperty("COMPRESSION"));
        JScrollPane scroll = (JScrollPane) applet.getContentPane().getComponent(1);
        // ImageDisplayPanel.setImage sizes the panel to the last page shown, 300 by 200.
        assertEquals(new Dimension(300, 200), scroll.getViewport().getView().getPreferredSize());
    }

    @Test
    public void tiffPorAlimentadorConGottaX() throws Exception {
        pagina("a.png", 120, 160);
        pagina("b.png", 200, 100);
        // With the source and feeder answer already saved, the applet shows no source or feeder
        // dialog; the first one answered is the request to insert the document.
        guardarPropiedades("1");
        applet("GOTTA_VERSION=X", "EXTENSION=TIFF", "JSESSIONID=s1", "APLICACION=tramita",
                "FUNCION_JAVASCRIPT=finCaptura").init();
        responder("Introduzca el documento", "Aceptar");
        responder(base + "ServletSubirDoc", "Aceptar");
        String fichero = fichero("JavaScript: finCaptura\\(\"([^\"]+)\"\\);");

        assertTrue(salida.toString().contains("POST /ServletSubirDoc?aplicacion=tramita&captura=ok"));
        assertTrue(salida.toString().contains("Cookie: JSESSIONID=s1"));
        ImageReader tiff = ImageIO.getImageReadersByFormatName("tiff").next();
        tiff.setInput(ImageIO.createImageInputStream(new File(servidor, fichero)));
        assertEquals(2, tiff.getNumImages(true));
        assertEquals(120, tiff.getWidth(0));
        // Source reads pages in name order, so widths 120 then 200 confirm that a.png comes first.
        assertEquals(200, tiff.getWidth(1));
    }

    @Test
    public void gottaXSinAplicacionYSubidaRechazada() throws Exception {
        pagina("1.png", 100, 100);
        guardarPropiedades("1");
        applet("GOTTA_VERSION=X", "FUNCION_JAVASCRIPT=fin").init();
        responder("Introduzca el documento", "Aceptar");
        responder(base + "ServletSubirDoc", "Aceptar");
        fichero("JavaScript: fin\\(\"([^\"]+)\"\\);");
        assertTrue(salida.toString().contains("POST /ServletSubirDoc?captura=ok"));

        http.createContext("/rechaza", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A 500 status with length -1 sends no body, and FileUploader's getInputStream
                // then throws an IOException.
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        // Without this reset, fichero would match the fin(...) line left by the first run.
        salida.reset();
        applet("GOTTA_VERSION=X", "FUNCION_JAVASCRIPT=fin", "UPLOAD_URL=" + base + "rechaza").init();
        responder("Introduzca el documento", "Aceptar");
        responder("500", "Aceptar");
        assertEquals("-1", fichero("JavaScript: fin\\(\"([^\"]+)\"\\);"));
    }

    @Test
    public void jpgYBmpDeLaPaginaEscaneada() throws Exception {
        pagina("1.png", 240, 320);
        guardarPropiedades("0");
        for (String formato : new String[] {"JPG", "BMP"}) {
            // Cleared on each pass so fichero finds this format's line and not the previous one.
            salida.reset();
            applet("GOTTA_VERSION=7", "EXTENSION=" + formato, "TRAMITA_URL=" + base + "t?a=1",
                    "UPLOAD_URL=" + base + "ServletSubirDoc").init();
            responder("Introduzca el documento", "Aceptar");
            responder("más páginas", "No");
            File subido = new File(servidor, fichero("fichero=(\\S+) en"));
            ImageReader lector = ImageIO.getImageReaders(ImageIO.createImageInputStream(subido)).next();
            // The reader's format name is lowercased before comparing, since JPEG and BMP readers
            // may report different cases.
            assertEquals(formato.equals("JPG") ? "jpeg" : "bmp", lector.getFormatName().toLowerCase());
            assertEquals(320, ImageIO.read(subido).getHeight());
        }
    }

    @Test
    public void dllDescargadaYCancelarAntesDeEscanear() throws Exception {
        // With the file gone, the applet has to fetch it from DOWNLOAD_URL; the final assertion
        // checks that the served content was written into the JTwain folder.
        new File(jtwain, SourceManager.DLL_NAME).delete();
        Files.write(new File(servidor, SourceManager.DLL_NAME).toPath(), "la dll".getBytes());
        applet("GOTTA_VERSION=7", "TRAMITA_URL=" + base + "t?a=1", "DLL_NAME=" + SourceManager.DLL_NAME,
                "DOWNLOAD_URL=" + base + SourceManager.DLL_NAME).init();
        responder("Seleccione la fuente", "Aceptar");
        responder("alimentador", "No");
        responder("Introduzca el documento", "Cancelar");
        responder("cancelada por el usuario", "Aceptar");

        assertEquals("-1", fichero("fichero=(\\S+) en"));
        assertEquals("la dll", new String(Files.readAllBytes(new File(jtwain, SourceManager.DLL_NAME).toPath())));
    }

    @Test
    public void sinFuenteElegidaDevuelveMenosUno() throws Exception {
        applet("GOTTA_VERSION=7", "TRAMITA_URL=" + base + "t?a=1").init();
        responder("Seleccione la fuente", "Cancelar");

        assertEquals("-1", fichero("fichero=(\\S+) en"));
        // The properties file is read, but no device name was stored in it.
        assertEquals(null, propiedades().getProperty("SCAN_DEVICE_NAME"));
    }

    @Test
    public void subidaFallidaDevuelveMenosUno() throws Exception {
        pagina("1.png", 100, 100);
        guardarPropiedades("1");
        // With the server stopped, the upload connection is refused and the error dialog text
        // contains ConnectException.
        http.stop(0);
        applet("GOTTA_VERSION=7", "TRAMITA_URL=" + base + "t?a=1", "UPLOAD_URL=" + base + "ServletSubirDoc").init();
        responder("Introduzca el documento", "Aceptar");
        responder("ConnectException", "Aceptar");

        assertEquals("-1", fichero("fichero=(\\S+) en"));
    }

    @Test
    public void instalacionDeLaDllRechazada() throws Exception {
        // CONSOLE sends the applet's messages to standard output, where salida captures them.
        applet("DEBUG=CONSOLE").checkJTwain();
        assertTrue(salida.toString().contains("Se ha encontrado dll JTwain"));
        applet("DEBUG=CONSOLE").installJTwain();
        assertTrue(salida.toString().contains("El parámetro DLL_NAME no está establecido!"));
        applet("DEBUG=CONSOLE", "DLL_NAME=x.dll").installJTwain();
        assertTrue(salida.toString().contains("El parámetro DOWNLOAD_URL no está establecido!"));
        Files.write(new File(servidor, "fuera.dll").toPath(), "x".getBytes());
        // A DLL_NAME with a parent-folder step is refused, and the served file must not appear
        // next to the JTwain folder.
        applet("DEBUG=CONSOLE", "DLL_NAME=../fuera.dll", "DOWNLOAD_URL=" + base + "fuera.dll").installJTwain();
        assertTrue(salida.toString().contains("El parámetro DLL_NAME no es un nombre de fichero válido!"));
        assertFalse(new File(jtwain.getParentFile(), "fuera.dll").exists());
    }

    @Test
    public void registroEnElAreaYRetornoAlContinuar() throws Exception {
        // Saving ADF 0 with no page files makes Source.acquireImage throw No hay más páginas on
        // the first scan.
        guardarPropiedades("0");
        UploadAppletSimple applet = applet("DEBUG=SI", "GOTTA_VERSION=7", "TRAMITA_URL=" + base + "t?a=1");
        applet.init();
        assertEquals(3, applet.getContentPane().getComponentCount());
        responder("Introduzca el documento", "Aceptar");
        responder("No hay más páginas", "Aceptar");
        // The pause shows the applet has not produced a result before Continuar is pressed.
        Thread.sleep(500);
        assertFalse(salida.toString().contains("fichero="));

        JScrollPane scroll = (JScrollPane) applet.getContentPane().getComponent(1);
        String log = ((JTextArea) scroll.getViewport().getView()).getText();
        assertTrue(log.startsWith("Iniciando\n"));
        assertTrue(log.contains("Fuente: " + Source.NOMBRE));
        // The log holds the exception's stack trace, which the base class writes through
        // printWriter into stringWriter.
        assertTrue(log.contains("\tat com.asprise.util.jtwain.Source.acquireImage"));
        pulsar(boton(applet.getContentPane(), "Continuar"));
        assertEquals("-1", fichero("fichero=(\\S+) en"));
    }

    /** Crea el applet y le da su anfitrión con los parámetros NOMBRE=VALOR. */
    private UploadAppletSimple applet(String... parametros) throws Exception {
        // Each argument splits at its first '=': UPLOAD_OPEN_TARGET=_blank gives the key
        // UPLOAD_OPEN_TARGET and the value _blank.
        Map<String, String> mapa = new HashMap<String, String>();
        for (String p : parametros)
            mapa.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        UploadAppletSimple applet = new UploadAppletSimple();
        applet.setStub(new AppletHost(new URL(base), mapa));
        return applet;
    }

    /** Escribe una página en la carpeta del escáner. */
    private void pagina(String nombre, int ancho, int alto) throws IOException {
        // PNG is used because the Source filter keeps only files whose suffix has an ImageIO
        // reader; the drawn name makes pages differ.
        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Graphics g = imagen.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, ancho, alto);
        g.setColor(Color.BLUE);
        g.drawString(nombre, 10, 30);
        ImageIO.write(imagen, "png", new File(paginas, nombre));
    }

    private File ficheroPropiedades() {
        // Same backslash form as preparar, so it names the file inside the JTwain folder created
        // there.
        return new File(home.getPath() + "\\JTwain\\jtwain.properties");
    }

    private Properties propiedades() throws IOException {
        Properties prop = new Properties();
        // Throws FileNotFoundException if the applet has not written the file yet.
        FileInputStream in = new FileInputStream(ficheroPropiedades());
        prop.load(in);
        in.close();
        return prop;
    }

    /** Guarda la fuente elegida y la respuesta del alimentador, como tras un primer uso. */
    private void guardarPropiedades(String adf) throws IOException {
        Properties prop = new Properties();
        // Source.NOMBRE is the only name SourceManager.selectSourceByName accepts.
        prop.setProperty("SCAN_DEVICE_NAME", Source.NOMBRE);
        prop.setProperty("SCAN_ADF", adf);
        FileOutputStream out = new FileOutputStream(ficheroPropiedades());
        prop.store(out, null);
        out.close();
    }

    /** Espera a que la salida case con la expresión y devuelve su primer grupo. */
    private String fichero(String expresion) throws InterruptedException {
        Pattern patron = Pattern.compile(expresion);
        // The sleep sits in the update clause, so the first check is immediate and failures wait
        // 100 ms, up to 600 tries or about a minute.
        for (int i = 0; i < 600; i++, Thread.sleep(100)) {
            Matcher m = patron.matcher(salida.toString());
            if (m.find())
                return m.group(1);
        }
        fail("No aparece en la salida: " + expresion);
        return null;
    }

    /** Espera al diálogo cuyo mensaje contiene el texto y pulsa su botón. */
    private void responder(String mensaje, String textoBoton) throws Exception {
        // Up to 300 rounds of 100 ms, about 30 seconds, checking every visible dialog.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Assumes the dialog's first content component is the JOptionPane;
                    // String.valueOf below also handles messages that are not strings.
                    JOptionPane panel = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    if (String.valueOf(panel.getMessage()).contains(mensaje)) {
                        pulsar(boton(panel, textoBoton));
                        // Waiting until the dialog hides keeps the next call from finding the same
                        // dialog again.
                        while (w.isShowing())
                            Thread.sleep(20);
                        return;
                    }
                }
            }
        }
        fail("No aparece el diálogo: " + mensaje);
    }

    /**
     * Depth-first search of nested containers that returns the first button with exactly this
     * text, or null if none is found.
     */
    private static JButton boton(Container c, String texto) {
        for (Component h : c.getComponents()) {
            if (h instanceof JButton && texto.equals(((JButton) h).getText()))
                return (JButton) h;
            JButton dentro = h instanceof Container ? boton((Container) h, texto) : null;
            if (dentro != null)
                return dentro;
        }
        return null;
    }

    private static void pulsar(final JButton boton) throws Exception {
        // invokeAndWait runs the click on the event dispatch thread and returns only after its
        // listeners have run; it cannot be called from that thread itself.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                boton.doClick();
            }
        });
    }
}
