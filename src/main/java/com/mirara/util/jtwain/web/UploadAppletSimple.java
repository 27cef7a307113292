/*
 * Runs an applet that, on a background thread, checks the JTwain native library (downloading it if
 * that check fails), loads per-user scanner settings, scans one or more pages through dialogs,
 * writes them to a temporary PDF, JPG, BMP or TIFF file, and uploads that file. escanear fixes the
 * order: checkJTwain, loadProp, scanNow, then uploadNow only when scanning succeeded, then
 * retornar unless DEBUG is set. scanNow stores the output file in archivo and each acquired AWT
 * image in imageAwt through capturarImagen; uploadNow and retornar read archivo afterwards. The
 * int field retorno carries 1 for success or 0 for failure to retornar, which reports it to the
 * page. Settings persist in jtwain.properties inside a JTwain folder under the user's home
 * directory.
 */
package com.mirara.util.jtwain.web;

import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.asprise.util.jtwain.lowlevel.ItemTypeInteger;
import com.asprise.util.jtwain.lowlevel.ValueContainerOneValue;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import netscape.javascript.JSObject;

/**
 * Applet que captura un documento y lo sube al servidor.
 */
public class UploadAppletSimple extends UploadApplet {

	private static final long serialVersionUID = 7034579348326921163L;
	/**
	 * UI components, each created on first call of its getter so it is built only once.
	 */
	private JPanel jContentPane = null;
    private JLabel labelTitle = null;
    private JScrollPane scrollPane = null;

    private JTextArea message = null;
    private JPanel panelButtons = null;
    private JButton buttonContinuar = null;
    private ImageDisplayPanel imageDisplayPanel = null;
    Vector imagesAcquiredPath = new Vector();

    /**
     * Pages gathered for TIFF output; scanNow replaces it with an empty Vector at the start of
     * every scan, and the final encoding removes the first page from it.
     */
    Vector paginasTiff = null;
    /**
     * Last image returned by the scanner, set by capturarImagen and read by the PDF branches of
     * scanNow.
     */
    Image imageAwt;
	private RenderedOp resultado;
    
	/**
	 * Temporary output file created by scanNow; its name is what retornar reports, and escanear
	 * deletes it after an upload attempt.
	 */
	File archivo;
    /**
     * Per-user scanner settings (SCAN_DEVICE_NAME, SCAN_ADF, COMPRESSION); filled by loadProp and
     * written back to disk each time scanNow adds a missing key.
     */
    private Properties prop 					= new Properties();
	/**
	 * Applet parameter names; EXTENSION picks the output format and defaults to PDF when absent.
	 */
	static final String PARAM_TRAMITA_URL 		= "TRAMITA_URL";
    static final String PARAM_GOTTA_VERSION 	= "GOTTA_VERSION";
    static final String PARAM_FUNCION_JAVASCRIPT = "FUNCION_JAVASCRIPT";
    static final String PARAM_DEBUG 			= "DEBUG";
    static final String PARAM_COMPRESSION 		= "COMPRESSION";
    static final String PARAM_FILETYPE 			= "FILETYPE";
    static final String PARAM_EXTENSION			= "EXTENSION";
    static final String PARAM_EXTENSION_PDF		= "PDF";
    static final String PARAM_EXTENSION_JPG		= "JPG";
    static final String PARAM_EXTENSION_TIFF	= "TIFF";
    static final String PARAM_EXTENSION_BMP		= "BMP";
    static final String PARAM_EXTENSION_PNG		= "PNG";
    /**
     * DEBUG value that sends log output to the console; any other non-null DEBUG value shows the
     * text area and the Continuar button instead.
     */
    private static final String CONSOLE			="CONSOLE";
    private static final String SIETE			="7";
    /**
     * When GOTTA_VERSION equals this value (ignoring case), uploadNow builds the multipart request
     * itself and retornar calls a JavaScript function instead of navigating.
     */
    private static final String OCHO			="X";
    private static final int TIFF_RESOLUTION_INCHES = 2 ; //Number of inches.
    /**
     * Result passed to retornar: starts at 1 and escanear sets it to 0 when scanning or uploading
     * fails.
     */
    int retorno = 1;
    
    /**
     * Runs escanear on its own thread so init returns at once while the scan dialogs and the
     * upload run.
     */
    static class HiloEscaneo extends Thread{
    	final UploadAppletSimple applet;
    	HiloEscaneo(UploadAppletSimple applet){
    		this.applet = applet;
    	}
    	
		public void run() {
			applet.escanear();
		}
    }
    
      
    /**
     * This is the default constructor
     * @throws HeadlessException
     */
    public UploadAppletSimple() throws HeadlessException {
        super();
    }

    
    /**
     * This method initializes this
     */
    public void init() {
    	
        // The content pane is built before the thread starts because log appends to the text area,
        // which getJContentPane creates in debug mode.
        setSize(300, 200);
        setContentPane(getJContentPane());

        HiloEscaneo scan = new HiloEscaneo(this);
        scan.start();
    }
    
    
    /**
     * Drives the whole capture: library check, settings, scan, upload, cleanup and reporting, in
     * that order.
     */
    public void escanear(){

    	/* Verificamos cuestiones generales*/
        checkJTwain();
        
        /* Leemos el fichero de configuración*/
        loadProp();
        
        /* Mostrmos el formulario de captura al usuario. */
        if(scanNow()){
        	// Upload is attempted only after a successful scan; the temporary file is deleted
        	// whether the upload succeeded or not.
        	if(!uploadNow())
        		retorno=0;
        	archivo.delete();
        }else
        	retorno=0;

        // With DEBUG set, the result is not reported here; the Continuar button reports it
        // instead.
        if(getParameter(PARAM_DEBUG)==null)
        	retornar(retorno,null);
    }
    
    
    /**
     * This method initializes the scroll pane
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getScrollPane() {
        // The viewport starts with the image panel; in debug mode getJContentPane puts the text
        // area into the viewport in its place.
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getImageDisplayPanel());
        }
        return scrollPane;
    }


    /**
     * This method initializes message
     * 
     * @return JTextArea message
     */
    private JTextArea getTextArea() {
        // The log call runs after message is assigned, so log's append finds the text area already
        // there.
        if (message == null) {
            message = new JTextArea();
            message.setForeground(new Color(0, 0, 155));
            message.setBorder(border1);
            message.setDoubleBuffered(false);
            message.setEditable(false);
            message.setTabSize(8);
            log("Iniciando");

        }
        return message;
    }
    /**
     * This method initializes panelButtons
     * 
     * @return JPanel
     */
    private JPanel getPanelButtons() {
        if (panelButtons == null) {
            panelButtons = new JPanel();
            
            panelButtons.add(getButtonContinuar(), null);
        }
        return panelButtons;
    }
    /**
     * This method initializes buttonContinuar	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getButtonContinuar() {
        // The button reports whatever retorno holds when pressed, so it reflects the finished scan
        // and upload only if clicked after escanear ends.
        if (buttonContinuar == null) {
            buttonContinuar = new JButton();
            buttonContinuar.setText("Continuar");
            buttonContinuar.addActionListener(new ActionListener() { 

                public void actionPerformed(ActionEvent e) {    
                	retornar(retorno,null);
                }
            });
        }
        return buttonContinuar;
    }


    /**
     * This method initializes imageDisplayPanel 
     * 
     * @return com.mirara.util.jtwain.web.ImageDisplayPanel
     */
    private ImageDisplayPanel getImageDisplayPanel() {
        if (imageDisplayPanel == null) {
            imageDisplayPanel = new ImageDisplayPanel();
        }
        return imageDisplayPanel;
    }

    
	public static void main(String[] args) {

	}


	/**
     * This method initializes jContentPane
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        // The label, scroll pane and, in debug mode, buttons are created together on the first
        // call only.
        if (jContentPane == null) {
            labelTitle = new JLabel();
            labelTitle.setHorizontalAlignment(SwingConstants.CENTER);
            labelTitle.setFont(new Font("Dialog", Font.PLAIN, 14));
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(labelTitle, BorderLayout.NORTH);
            jContentPane.add(getScrollPane(), BorderLayout.CENTER);

            // Para no meter texto y color y que no salga la campo inferior
            if(getParameter(PARAM_DEBUG)!=null)
	            if(!getParameter(PARAM_DEBUG).equals(UploadAppletSimple.CONSOLE))
	            	{
	            	jContentPane.add(getPanelButtons(), BorderLayout.SOUTH);
	            	scrollPane.getViewport().add(getTextArea(), null);
	            }
        }
        return jContentPane;
    }
    

    /**
     * Upload the document scanned to the server 
     *  
     */
    boolean uploadNow() {

        // A null path means capturarImagen never ran, so there is nothing to send.
        if (lastImageAcquiredPath == null) {
            JOptionPane.showMessageDialog(this, "No se han capturado imagenés todavía!");
            return false;
        }


        String fileName = archivo.getName();

        // Without UPLOAD_URL the target becomes the applet's code base plus ServletSubirDoc, and a
        // dialog shows the chosen URL.
        String url = getParameter("UPLOAD_URL");
        if (url == null || url.length() == 0) {
            String codeBase = getCodeBase().toString();
			url = codeBase + "ServletSubirDoc";
			
            JOptionPane.showMessageDialog(this, "" + url, "Captura de documentos", JOptionPane.INFORMATION_MESSAGE);
        }

        
        // Field name used only by the FileUploader branch.
        String parameter = getParameter("UPLOAD_PARAM_NAME");
      
        try {

    		if(getParameter(this.PARAM_GOTTA_VERSION).equalsIgnoreCase(this.OCHO)){
    			
    			String jsessionId = null;
    			
    			if(getParameter("JSESSIONID")!=null)
    					jsessionId = getParameter("JSESSIONID");
    			
    			// Built only for console output; the session id goes to the server through the
    			// Cookie header below.
    			String param="PARAM_JSISSION_ID"+jsessionId+" \n";
    			 
    			System.out.println(param);
    			
    			String aplicacion = getParameter("APLICACION");
    			if(aplicacion!=null)
    				url += "?aplicacion=" + aplicacion;
    			
    			System.out.print("URL"+url+" \n"); 
    			
            	// Example: with APLICACION set to abc the URL ends in ?aplicacion=abc&captura=ok;
            	// without it, it ends in ?captura=ok.
            	url += (aplicacion != null ? "&" : "?") + "captura=ok";
            	
            	URL u = new URL(url);
            		      	
              	URLConnection c = u.openConnection();
            	// Output must be enabled before getOutputStream is called, or the request body
            	// cannot be written.
            	c.setDoOutput(true);
                c.setDoInput(true);
                c.setUseCaches(false);
              
                c.setRequestProperty("Connection", "Keep-Alive");
                // The boundary declared here must match the ****4353 delimiters written into the
                // body below.
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=****4353");

                // Inyectamos la sesión.
                if(jsessionId!=null)
                	c.setRequestProperty("Cookie","JSESSIONID=" + jsessionId );
                
                // Escribimos datos en el fichero cabecera.
                DataOutputStream dstream = new DataOutputStream(c.getOutputStream()); 

                // Cabecera.
                dstream.writeBytes("--****4353\r\n");
                // The file is sent as the form field myfile, under the temporary file's own name.
                dstream.writeBytes("Content-Disposition: form-data; name=\"myfile\"; " +
                                "filename=\"" + fileName + "\"\r\n");
                dstream.writeBytes("Content-Type: application/octet-stream\r\n");
                dstream.writeBytes("\r\n");
                System.out.print("Cabecera completada \n"); 

                // Leemos datos el fichero PDF manejado.
                FileInputStream fi = new FileInputStream(archivo);
                byte[] bt = new byte[1000];
                // Full 1000-byte chunks are written inside the loop; the first shorter read ends
                // it, and that tail is written after the loop. Example: a 2500-byte file gives
                // reads of 1000, 1000 and 500, the last written after the loop.
                int cnt = fi.read(bt);
                
                // Leemos y escribimos al chorro añadiendo los datos recogido del chorro.
                while (cnt == bt.length) {
                    dstream.write(bt, 0, cnt);
                    cnt = fi.read(bt);
                }
                System.out.print("Fichero insertado \n"); 
                
                // Final.
                if (cnt > 0)
                    dstream.write(bt, 0, cnt);
   
  	            // Two more form fields with fixed values follow the file, then the closing
  	            // boundary with its trailing dashes.
  	            dstream.writeBytes("\r\n--****4353\r\n");
            	dstream.writeBytes("Content-Disposition: form-data; name=\"TargetURL\"\r\n");
            	dstream.writeBytes("\r\n");           	            	
            	dstream.writeBytes("/IntranetContent/TelephoneGuide/Upload/");

  	            dstream.writeBytes("\r\n--****4353\r\n");
            	dstream.writeBytes("Content-Disposition: form-data; name=\"redirectURL\"\r\n");
            	dstream.writeBytes("\r\n");           	            	
            	dstream.writeBytes("http://none/none");
            	
            	dstream.writeBytes("\r\n--****4353--\r\n\r\n");

                // Closing the output stream completes the body; reading the input stream below
                // then gets the server's reply.
                dstream.flush();
                dstream.close();
                System.out.print("Fichero enviado \n"); 
                
                fi.close();

                // Solicitamos la repuesta al chorro  
                // Response returned from servlet.
                System.out.print("Recibiendo cabecera \n"); 
                // The reply is only echoed to the console; its content does not change the
                // returned value.
                DataInputStream in =
                  new DataInputStream(new BufferedInputStream(c.getInputStream()));
                String sIn = in.readLine();
                
                System.out.print("Mostrnado respuesta: \n"); 
                while (sIn != null) {
                  System.out.println(sIn);
                  sIn = in.readLine();  
                }
                in.close();
                
                // Todo ok    
                return true; 

    		}else{
    			  // FileUploader sends the file under the UPLOAD_PARAM_NAME field; afterwards the
    			  // browser opens UPLOAD_OPEN_URL, in UPLOAD_OPEN_TARGET, if it is longer than one
    			  // character.
    			  FileUploader uploader = new FileUploader();
                  uploader.upload(url, parameter, fileName, archivo,null);
                  
                  String openURL = getParameter("UPLOAD_OPEN_URL");
                  String target = getParameter("UPLOAD_OPEN_TARGET");
                  if (openURL != null && openURL.length() > 1) {
                      getAppletContext().showDocument(new URL(openURL), target);
                  }
                  return true;
    		}
          
        } catch (Exception ee) {

            // Any failure on either path shows the exception and returns false, which escanear
            // turns into retorno 0.
            ee.printStackTrace();
            JOptionPane.showMessageDialog(this, ee);
            return false;
        }
    }

    
    /**
     * Captura el documento
     *  
     */
    boolean scanNow() {
        
		// Local flag that hides the field of the same name; it becomes the method's result.
		boolean retorno=true;

		String extension = "";
    	paginasTiff = new Vector();
    	
		// Zero margins let scaleToFit below use the whole A4 page for each image.
		Document document = new Document(PageSize.A4, 0, 0, 0, 0);
		float widthFit = document.getPageSize().getWidth();
		float heightFit = document.getPageSize().getHeight();
		
		PdfWriter pdfWriter = null;
		try {
	   
    	if(this.getParameter(this.PARAM_EXTENSION)==null)
    		extension= this.PARAM_EXTENSION_PDF;
    	else
    		extension= getParameter(this.PARAM_EXTENSION);


       	Calendar c = Calendar.getInstance();
    	// The current time in milliseconds becomes the temp-file prefix, and the extension
    	// parameter its suffix.
    	String prefixFile = Long.toString(c.getTimeInMillis());
    	
		archivo = File.createTempFile(prefixFile, "." + extension);
				
		// Only PDF output needs the iText writer and an open document; the other formats write
		// archivo through JAI.
		if(extension.equalsIgnoreCase(PARAM_EXTENSION_PDF)){
		
		// Obtener una instancia de PDFWriter
		pdfWriter = PdfWriter
				.getInstance(document, new FileOutputStream(archivo));

		// Abrir el documento.
		document.open();
		
		}
		
        // Seleccionar dispositivo
        Source source = null;
        // A saved device name is tried first; the selection dialog appears only if it is missing
        // or not found.
        if (prop.getProperty("SCAN_DEVICE_NAME") != null) {
            source = SourceManager.instance().selectSourceByName(prop.getProperty("SCAN_DEVICE_NAME"));
        }

        // Si no lo encuentra, el usuario elige la fuente TWAIN.
        if (source == null) {
            source = SourceManager.instance().selectSourceUI();
            // The chosen device is saved so later scans skip the dialog.
            if (source != null) {
                prop.setProperty("SCAN_DEVICE_NAME", source.getSourceName());
                OutputStream outputStream = new FileOutputStream(System.getProperty("user.home") + "\\JTwain\\jtwain.properties");
                prop.store(outputStream, "JTwain properties file");
                outputStream.close();
            }
        }

        // No device means no scan; the finally block still closes the source manager.
        if (source == null) {

            log("No se ha seleccionado la fuente TWAIN.");
            return false;
        }
        
        log("Fuente: " + source.getSourceName());

        // Alimentador automático
        if (prop.getProperty("SCAN_ADF") == null) {

            int resp = JOptionPane.showConfirmDialog(
                    this,
                    "¿El escáner tiene conectado un alimentador de hojas automático?",
                    "Captura de documentos",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (resp == JOptionPane.CANCEL_OPTION || resp == JOptionPane.CLOSED_OPTION) {
                JOptionPane.showMessageDialog(this, "Operación cancelada por el usuario.", "Captura de documentos",
                        JOptionPane.INFORMATION_MESSAGE);
                return false;
            } else if (resp == JOptionPane.NO_OPTION) {
            	//no
                prop.setProperty("SCAN_ADF", "0");
            } else {
            	//si
                prop.setProperty("SCAN_ADF", "1");
            }
            OutputStream outputStream = new FileOutputStream(System.getProperty("user.home") + "\\JTwain\\jtwain.properties");
            prop.store(outputStream, "JTwain properties file");
            outputStream.close();
        }
        // Compresion factor
        if (prop.getProperty("COMPRESSION") == null) {
            prop.setProperty("COMPRESSION", "0.05");
            OutputStream outputStream = new FileOutputStream(System.getProperty("user.home") + "\\JTwain\\jtwain.properties");
            prop.store(outputStream, "JTwain properties file");
            outputStream.close();
        }
        
        log("Compresión: " + prop.getProperty("COMPRESSION"));
        // Compresion factor fin

        // Confirmamos que existan documento.
        int resp = JOptionPane.showConfirmDialog(this, "Introduzca el documento en el escáner y pulse ACEPTAR.",
                "Captura de documentos", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
        
        // The user gets one chance to cancel before the first page is acquired.
        if (resp == JOptionPane.CANCEL_OPTION || resp == JOptionPane.CLOSED_OPTION) {
            JOptionPane.showMessageDialog(this, "Operación cancelada por el usuario.", "Captura de documentos",
                    JOptionPane.INFORMATION_MESSAGE);
            return retorno=false;
        }
        
        // Si no es ASF
        if (prop.getProperty("SCAN_ADF").equals("0")) {
            
        	// Si no utiliza ASF -->jtwain.properties 
        	int counter = 0;
            
        	log("ASF: No");

            while (true) {
                // A partir de la segunda página se pregunta si quedan más páginas.
                if (counter > 0) {
                    resp = JOptionPane.showConfirmDialog(this,
                            "Si el documento tiene más páginas introduzca la siguiente en el escáner y pulse SÍ.\n                 Si el documento está completamente escaneado pulse NO.",
                            "Captura de documentos", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    // Closing this dialog marks the scan as failed but still ends the loop and
                    // closes the document below.
                    if (resp == JOptionPane.CANCEL_OPTION || resp == JOptionPane.CLOSED_OPTION) {
                        JOptionPane.showMessageDialog(this, "Operación cancelada por el usuario.",
                                "Captura de documentos", JOptionPane.INFORMATION_MESSAGE);
                        retorno = false;
                    }
                    if (resp == JOptionPane.CANCEL_OPTION || resp == JOptionPane.CLOSED_OPTION || resp == JOptionPane.NO_OPTION) {
                        //Codificamos las imágenes en un tiff de varias páginas.
                        if (extension.equalsIgnoreCase(this.PARAM_EXTENSION_TIFF)){
                            TIFFEncodeParam param = new TIFFEncodeParam(); 
                            PlanarImage[] image = new PlanarImage[counter]; 
                            image[0]=(PlanarImage)paginasTiff.remove(0); 
                            param.setExtraImages(paginasTiff.iterator());
                            // Fijamos compresion JPEG
                            JPEGEncodeParam jpegParam = new JPEGEncodeParam();
                            jpegParam.setQuality(1.0f);
                            param.setJPEGEncodeParam(jpegParam);
                            FileOutputStream os = new FileOutputStream(archivo.getPath());
                            // Codificamos la imagen
                            ImageEncoder encoder = ImageCodec.createImageEncoder("TIFF", os,param); 
                            encoder.encode(image[0]);
                            os.close();
                        }
                        break;
                    }
                }

                // The source is opened for every page and closed at the end of the same pass.
                source.open();
                log("Página: " + (counter + 1));

                // Captura la imagen del escáner y la guarda en lastImageAcquiredPath.
                capturarImagen(source, counter);
                
                // Each image is scaled to A4; a new page is started before every image except the
                // first.
                if(extension.equalsIgnoreCase(this.PARAM_EXTENSION_PDF)){
                com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(pdfWriter, imageAwt,Float.valueOf(prop.getProperty("COMPRESSION")).floatValue());
                image.scaleToFit(widthFit, heightFit);

                if (counter > 0)
                document.newPage();

                // add the image
                document.add(image);
                }else if(extension.equalsIgnoreCase(this.PARAM_EXTENSION_BMP)){
                String inputFile = lastImageAcquiredPath.getAbsolutePath();
                String outputFile = archivo.getPath();

         	   RenderedOp src = JAI.create("fileload", inputFile); 

         	    FileOutputStream os = new FileOutputStream(outputFile); 
         	    
         	    // Guardamos el fichero en formato bmp.
         	    JAI.create("encode", src, os, "BMP", null); 
         	    os.close();
         	    
         	    JAI.create("filestore", src, outputFile, "BMP", null);
         	    
         		}else if(extension.equalsIgnoreCase(this.PARAM_EXTENSION_JPG)){

            ImageEncoder encoder = null ;
            JPEGEncodeParam encodeParam = null ;
            String inFile=lastImageAcquiredPath.getAbsolutePath();
            String outputFile = archivo.getPath();
            FileOutputStream jpegOut = null ; 
            jpegOut = new FileOutputStream(outputFile) ; 
            // Load the input image. 
            ParameterBlock pb = new ParameterBlock().add(inFile); 
            PlanarImage src = JAI.create("fileload", pb); 
            if (src == null) { 
              System.out.println("Error in loading image " + inFile ); 
              System.exit(1); 
            } 

            double [] constants = {0.0, 0.0, 0.0} ;
            pb = new ParameterBlock() ; 
            pb.addSource(src) ; 
            pb.add(constants) ; 
            ImageLayout layout = new ImageLayout() ; 
            layout.setTileWidth(57) ; 
            layout.setTileHeight(57) ; 
            encodeParam = new JPEGEncodeParam() ; 
            // Quality 0.10 with components 1 and 2 halved horizontally only, which is 4:2:2 chroma
            // subsampling.
            encodeParam.setQuality(0.10f) ; 
            encodeParam.setHorizontalSubsampling(0,1) ; 
            encodeParam.setHorizontalSubsampling(1,2) ; 
            encodeParam.setHorizontalSubsampling(2,2) ; 
            encodeParam.setVerticalSubsampling(0,1) ;    
            encodeParam.setVerticalSubsampling(1,1) ; 
            encodeParam.setVerticalSubsampling(2,1) ; 
            // A restart marker is written every 64 coded units.
            encodeParam.setRestartInterval(64) ;    
            encoder = ImageCodec.createImageEncoder("JPEG", jpegOut, encodeParam); 
            encoder.encode(src) ; 
            jpegOut.close() ; 
       	}
         	else if(extension.equalsIgnoreCase(this.PARAM_EXTENSION_TIFF)){
  	   		  	// TIFF pages are only collected here; they are encoded once the user says no more
  	   		  	// pages are left.
  	   		  	RenderedImage src = readAsPlanarImage(lastImageAcquiredPath.getAbsolutePath());
  	   		  	paginasTiff.add(src);
  	   		      	}
         
         		counter++;
                source.close();
            }

        // Si utiliza ASF
        } else {
        	
         	// Feeder mode: the source stays open across all pages and closes only after the last
         	// one.
         	log("ASF: Sí");

            source.open();
            try {
                 // 4115 = CAP_DUPLEX
                 System.out.println("Is CAP_DUPLEX supported? " + 
                 source.getCapability(1, 4115, 5));
                 // Duplex is requested through capability 4115; failure only produces warnings and
                 // scanning continues.
                 source.setCapability(4115, new ValueContainerOneValue(new ItemTypeInteger(6, 1L)));
            } catch (Exception e1) {
                JOptionPane.showMessageDialog(this, "Funcionalidad CAP_DUPLEX no soportada: " + e1, "Captura de documentos",
                        JOptionPane.ERROR_MESSAGE);
                JOptionPane.showMessageDialog(this, "Es posible que el alimentador automático de hojas no funcione",
                        "Captura de documentos", JOptionPane.WARNING_MESSAGE);
            }

            // A failure to enable automatic feeding is reported, and scanning still goes on.
            source.setFeederEnabled(true);
            try {
                source.setAutoFeed(true);
            } catch (Exception e2) {
                JOptionPane.showMessageDialog(this, "No se puede activar el alimentador automático de hojas: " + e2,
                        "Captura de documentos", JOptionPane.ERROR_MESSAGE);
                JOptionPane.showMessageDialog(this, "Es posible que el alimentador automático de hojas no funcione",
                        "Captura de documentos", JOptionPane.WARNING_MESSAGE);
            }
            // In TWAIN a transfer count of -1 accepts any number of pages, so the feeder decides
            // when to stop.
            source.setTransferCount(-1);
            int counter = 0;
            // mientras haya imagenés con el feeder
            while (true) {
                log("Página: " + (counter + 1));
               
                // Captura la imagen del escáner y la guarda en lastImageAcquiredPath.
                capturarImagen(source, counter);
                if (extension.equalsIgnoreCase(this.PARAM_EXTENSION_PDF)){
                com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(pdfWriter, imageAwt,Float.valueOf(prop.getProperty("COMPRESSION")).floatValue() );
                image.scaleToFit(widthFit, heightFit);

                if (counter > 0)
                document.newPage();

                // add the image
                document.add(image);
                
                }else if(extension.equalsIgnoreCase(this.PARAM_EXTENSION_BMP)){
                              
                String inputFile = lastImageAcquiredPath.getAbsolutePath();
                String outputFile = archivo.getPath();

            	   RenderedOp src = JAI.create("fileload", inputFile); 

            	    FileOutputStream os = new FileOutputStream(outputFile); 
            	    
            	    // Guardamos el fichero en formato bmp.
            	    JAI.create("encode", src, os, "BMP", null); 
            	    os.close();
            	    
            	    JAI.create("filestore", src, outputFile, "BMP", null);
            	    
                		}else if(extension.equalsIgnoreCase(this.PARAM_EXTENSION_JPG)){
                    
                            ImageEncoder encoder = null ;
                            JPEGEncodeParam encodeParam = null ;
                            String inFile=lastImageAcquiredPath.getAbsolutePath();
                            String outputFile = archivo.getPath();
                            FileOutputStream jpegOut = null ; 
                            jpegOut = new FileOutputStream(outputFile) ; 
                            // Load the input image. 
                            ParameterBlock pb = new ParameterBlock().add(inFile); 
                            PlanarImage src = JAI.create("fileload", pb); 
                            if (src == null) { 
                              System.out.println("Error in loading image " + inFile ); 
                              System.exit(1); 
                            } 

                            double [] constants = {0.0, 0.0, 0.0} ;
                            pb = new ParameterBlock() ; 
                            pb.addSource(src) ; 
                            pb.add(constants) ; 
                            ImageLayout layout = new ImageLayout() ; 
                            layout.setTileWidth(57) ; 
                            layout.setTileHeight(57) ; 
                            encodeParam = new JPEGEncodeParam() ; 
                            encodeParam.setQuality(0.10f) ; 
                            encodeParam.setHorizontalSubsampling(0,1) ; 
                            encodeParam.setHorizontalSubsampling(1,2) ; 
                            encodeParam.setHorizontalSubsampling(2,2) ; 
                            encodeParam.setVerticalSubsampling(0,1) ;    
                            encodeParam.setVerticalSubsampling(1,1) ; 
                            encodeParam.setVerticalSubsampling(2,1) ; 
                            encodeParam.setRestartInterval(64) ;    
                            encoder = ImageCodec.createImageEncoder("JPEG", jpegOut, encodeParam); 
                            encoder.encode(src) ; 
                            jpegOut.close() ; 
                		}
                		else if(extension.equalsIgnoreCase(this.PARAM_EXTENSION_TIFF)){
           	       		  	RenderedImage src = readAsPlanarImage(lastImageAcquiredPath.getAbsolutePath());
           	       		  	paginasTiff.add(src);
           	       		      	}
                
                counter++;
                
                // The loop ends when the source reports no further images; TIFF pages are encoded
                // at that point.
                if (!source.hasMoreImages()) {
                	
                	 //Codificamos las imágenes en un tiff de varias páginas.
                    if (extension.equalsIgnoreCase(this.PARAM_EXTENSION_TIFF)){
                     TIFFEncodeParam param = new TIFFEncodeParam(); 
                     PlanarImage[] image = new PlanarImage[counter]; 
                   	 image[0]=(PlanarImage)paginasTiff.remove(0); 
            	        param.setExtraImages(paginasTiff.iterator());
            	        // Fijamos compresion JPEG
            	        JPEGEncodeParam jpegParam = new JPEGEncodeParam();
            	        jpegParam.setQuality(1.0f);
            	        param.setJPEGEncodeParam(jpegParam);
            	        FileOutputStream os = new FileOutputStream(archivo.getPath());
            	        // Codificamos la imagen
            	        ImageEncoder encoder = ImageCodec.createImageEncoder("TIFF", os,param); 
            	        encoder.encode(image[0]);
            	        os.close();
                        }
                
                    source.close();
                    break;
                }
            }

        }

        // Closing the document finishes the PDF file; for other formats archivo was already
        // written.
        document.close();
         
        log("Documento capturado satisfactoriamente.");
    } catch (DocumentException de) {
        JOptionPane.showMessageDialog(this, de.getMessage(), "Captura de documentos", JOptionPane.ERROR_MESSAGE);
        log(de);
        retorno=false;
        return retorno;
    } catch (IOException ioe) {
        JOptionPane.showMessageDialog(this, ioe.getMessage(), "Captura de documentos", JOptionPane.ERROR_MESSAGE);
        log(ioe);
        retorno=false;

        return retorno;
    } catch (Exception eee) {
        log(eee);
        
        JOptionPane.showMessageDialog(this, eee.getMessage(), "Captura de documentos", JOptionPane.ERROR_MESSAGE);
         	
        retorno=false;
        return retorno;
    } finally {
        SourceManager.closeSourceManager();
    }
    
    return retorno;
    }

    /**
     * Captura la imagen 
     */
    void capturarImagen(Source source, int counter) throws Exception {

    	// acquireImage returns the scanned page as an AWT image.
    	imageAwt = source.acquireImage();

        // MediaTracker waits until the image is fully loaded before it is shown or added to a PDF;
        // counter serves as the tracker id.
        MediaTracker m = new MediaTracker(this);
        m.addImage(imageAwt, counter);
        m.waitForAll();
        getImageDisplayPanel().setImage(imageAwt);

        // The saved file feeds the JAI branches of scanNow and the null check in uploadNow.
        lastImageAcquiredPath = source.saveLastAcquiredImageIntoTemporaryFile();
    }


    /**
     * Check if JTwain has been installed correctly. An invalid DLL might have been loaded into memory.
     *  
     */
    void checkJTwain() {
        // If the library answers, its version is logged and the method returns; the finally block
        // closes the manager on both outcomes.
        try {

            SourceManager sm = SourceManager.instance();

            log("Se ha encontrado dll JTwain, versión: " + sm.getJTwainDLLVersion());
            return;

        } catch (Throwable t) {

            log(t);
        } finally {

            SourceManager.closeSourceManager();
        }
        // Reached only when loading the library threw, so a fresh copy is downloaded.
        installJTwain();
        log("java.library.path=" + System.getProperty("java.library.path"));
    }
    
    

    /**
     * Creates the JTwain folder in the user's home and downloads the library named by DLL_NAME
     * from DOWNLOAD_URL; both parameters are required.
     */
    void installJTwain() {
        File userDir = new File(System.getProperty("user.home") + "\\JTwain");
        if (!userDir.exists())
            userDir.mkdir();
        
        if (getParameter("DLL_NAME") == null) {
            log("El parámetro DLL_NAME no está establecido!");
            return;
        }
        if (getParameter("DOWNLOAD_URL") == null) {
            log("El parámetro DOWNLOAD_URL no está establecido!");
            return;
        }
        
        String sourceURL = getParameter("DOWNLOAD_URL");
        File file = new File(userDir.getPath(), getParameter("DLL_NAME"));

        try{
        // Names that resolve outside the JTwain folder are rejected, for example a DLL_NAME
        // starting with ..\.
        if (!isInsideFolder(userDir, file)) {
            log("El parámetro DLL_NAME no es un nombre de fichero válido!");
            return;
        }
        log("Descargando desde " + sourceURL + " a " + file);
        downloadFile(sourceURL, file);
        this.installedDLL = file.toString();
        log("La librería JTwain ha sido correctamente instalada en " + installedDLL);
        }catch(FileNotFoundException fe){
        	log(fe);
        	log("La librería existente se ha cargada y usada por el JRE. ");
        	
        }catch(IOException ioe){
        	log(ioe);
        }
        		
    }

    /**
     * Compares canonical paths; the trailing separator keeps a sibling folder such as JTwainX from
     * matching the prefix JTwain.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Download a file from an URL
     */
    private void downloadFile(String sourceURL, File targetFile) throws IOException {

        this.getClass().getResourceAsStream(sourceURL);
        
        showStatus("Conexión abierta, esperando transferencia ...");
        log("Conexión abierta, esperando transferencia ...");

        // Establecemos la conexión.
        URLConnection urlLoader = new URL(sourceURL).openConnection();
        // Connects before the target file is created, so a bad URL fails before anything is
        // written.
        urlLoader.connect();

        // Creammos el fichero que destino de la nueva copia.
        FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
        
        // Obtenemos los datos del servidor
        InputStream in = urlLoader.getInputStream();
        BufferedOutputStream out = null;
        
        // Creamos un buffer para recoger los datos.
        byte[] buffer = new byte[8192];

        try {
            // Output is buffered with the same 8192-byte size as the read buffer.
            out = new BufferedOutputStream(fileOutputStream, buffer.length);
            int loaded = 0;
            int fetched = 0;
            
            // Obtenemos los datos.
            while ((fetched = in.read(buffer)) != -1) {
                
                // Los escribimos.
                out.write(buffer, 0, fetched);
                // Vamos contando los datos que llegan.
                loaded += fetched;
                
                // The status bar shows the running byte total after each chunk.
                showStatus(loaded + " bytes transfered.");
            }
            log("Fichero descargado satisfactoriamente.");
          } catch (Exception e) {
            e.printStackTrace();
            throw e;
          } finally {
              // Both streams are closed on success and on failure.
              in.close();
              out.close();
          }
    }

    

    /**
     * Reports the result: a success gives the temporary file's name, anything else gives -1.
     */
    private void retornar(int retorno, String msg){    	

    	String url = getParameter(PARAM_TRAMITA_URL);
    	 
    	String fichero;
    	
    	if(retorno==1)
    		fichero=archivo.getName();
    	else
    		fichero="-1";
     
    	// The name is appended with &, so TRAMITA_URL is expected to carry a query already.
    	// Example: page?id=5 becomes page?id=5&fichero=-1 on failure.
    	url += "&fichero="+fichero;
    	try{
    		// JavaScript mode calls the function named by FUNCION_JAVASCRIPT with the name in
    		// quotes, for example f("-1"); otherwise the browser navigates to the built URL.
    		if(getParameter(PARAM_GOTTA_VERSION).equalsIgnoreCase(this.OCHO)){
    	        JSObject win = JSObject.getWindow(this); 
    	        win.eval(getParameter(PARAM_FUNCION_JAVASCRIPT)+"(\""+fichero+"\");"); 	
    		}else{
        		log("Completo. Retorno("+retorno+"). url: "+url);
        		
             	getAppletContext().showDocument(new URL(url));
       	}
    	}catch (Exception e){
    		
    		// Failures are only logged, so the page receives no report if this call fails.
    		log(e.toString());
    	}
    }    
    
    /**
     * Log a Throwable log 
     * @param e Throwable log
     */
    public void log(Throwable e){
    	
    	// Nothing is logged without DEBUG; CONSOLE prints the stack trace, any other value writes
    	// it into the text area.
    	if(getParameter(PARAM_DEBUG)!=null){
    	
    	if(getParameter(PARAM_DEBUG).equals(UploadAppletSimple.CONSOLE))
        		e.printStackTrace();
    	else{
    		// The shared writer is emptied first so only this trace is appended.
    		stringWriter.getBuffer().setLength(0);
            e.printStackTrace(printWriter);
            printWriter.flush();
            stringWriter.flush();
            message.append(stringWriter.getBuffer().toString()+"\n");
            // Moving the caret to the end keeps the newest line in view.
            message.setCaretPosition(message.getDocument().getLength());
    	}
    	}
    }
    
    /**
     * Log  
     * @param s String to log
     */
    public void log(String s){
    	// Same routing as log(Throwable): no output without DEBUG, console for CONSOLE, text area
    	// otherwise.
    	if(getParameter(PARAM_DEBUG)!=null)
    	{
    		if(getParameter(PARAM_DEBUG).equals(UploadAppletSimple.CONSOLE))
        	  
        		System.out.println(s);
            else{
	        message.append(s+"\n");
            message.setCaretPosition(message.getDocument().getLength());
    		}
    	
    	}	
    }
    
    /**
     * Loads jtwain.properties from the user's JTwain folder; on any read failure it creates the
     * folder and writes the current, possibly empty, settings.
     */
    private void loadProp(){

	    try {
	        // Intendamos cargar el fichero de propiedades. 
	        InputStream inputStream = new FileInputStream(System.getProperty("user.home") + "\\JTwain\\jtwain.properties");
	        prop.load(inputStream);
	       
	        inputStream.close();
	        
	        log("Fichero de configuración cargado.");
	        
	    } catch (IOException ioe) {
	        try {
	        
		        log("Fichero de configuración no encontrado.");
		        
		        // Intendamos crear el fichero de propiedades.
		        new File(System.getProperty("user.home") + "\\JTwain").mkdir();
		        OutputStream outputStream = new FileOutputStream(System.getProperty("user.home") +
	            "\\JTwain\\jtwain.properties");
		        prop.store(outputStream, "JTwain properties file");
		        outputStream.close();
		        log("Fichero de configuración creado.");
	        } catch (IOException ioe2) {
		        log(ioe2.toString());
	        }
	    }
    
    }
    
    /**
     * Loads an image file through JAI; scanNow uses it to collect TIFF pages.
     */
    public static PlanarImage readAsPlanarImage(String filename) {
		return JAI.create("fileload", filename);
	}
    
}
