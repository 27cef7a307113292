package com.mirara.util.jtwain.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sube un fichero al servidor en una petición POST multipart/form-data.
 */
public class FileUploader {

    /**
     * Sube el fichero y lee la respuesta del servidor.
     * @param url dirección a la que se envía
     * @param paramName nombre del campo del fichero
     * @param fileName nombre con el que se envía el fichero
     * @param file el fichero
     * @param cookie cabecera Cookie que se envía, o null para ninguna
     * @throws IOException si la subida falla o el servidor responde con un error
     */
    public void upload(String url, String paramName, String fileName, File file, String cookie) throws IOException {
        String boundary = "----FileUploader" + System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setUseCaches(false);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);

        OutputStream out = c.getOutputStream();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + paramName + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();

        // Leemos la respuesta: un error HTTP llega aquí como IOException.
        InputStream answer = c.getInputStream();
        while (answer.read(buffer) != -1)
            ;
        answer.close();
    }
}
