/*
 * Sends a multipart/form-data POST with file parts. The constructor sets the headers and opens the
 * request body stream, addFile writes one part per call, and finish closes the body with the final
 * boundary and reads the reply. Calls must therefore run in that order, with finish last. Text
 * goes through a PrintWriter and file bytes go straight to the underlying stream, so both write
 * into one shared output.
 */
package abbi.io.abbisdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploader {

    private final String boundary;
    private OutputStream outputStream;
    private HttpURLConnection connection;
    private String charset;
    private PrintWriter writer;

    public MultipartUploader(String requestURL, String charset, String xAbbiKey, String xAbbiAuth) throws IOException{
        this.charset = charset;
        // The boundary is "===" plus a millisecond count plus "===". It opens each part and, with
        // a trailing "--", ends the body.
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "ABBI SDK Agent");
        if(xAbbiAuth != null) {
            connection.setRequestProperty("auth", xAbbiAuth);
        }
        if(xAbbiKey != null) {
            connection.setRequestProperty("X-ABBI-KEY", xAbbiKey);
        }
        // Requesting the output stream connects, so every request property must be set before this
        // line.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public List<String> finish() {
        List<String> response = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // Closing the writer also closes the request body; only after that is the response
            // code read.
            writer.append("\r\n").flush();
            writer.append("--").append(boundary).append("--").append("\r\n");
            writer.close();

            // checks server's status code first
            int status = connection.getResponseCode();
            // Only a 200 reply has its body read, one list entry per line; any other status or any
            // exception yields whatever lines were gathered, often an empty list.
            if (status == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
                reader.close();
                connection.disconnect();
            }
        } catch (Exception e) {

        } finally {
            try {
                reader.close();
            } catch (Exception e2) {

            }
        }
        return response;
    }


    public void addFile(String fieldName, File uploadFile, String name) {
        FileInputStream inputStream = null;
        try {

            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"")
                    .append(fieldName).append("\"; filename=\"")
                    .append(name).append("\"")
                    .append("\r\n");
            writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(name)).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            // Flushing here pushes the buffered header text out before the raw file bytes are
            // written to outputStream directly, which keeps them in order in the body.
            writer.flush();

            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            inputStream = new FileInputStream(uploadFile);
            // The file is copied in 4096-byte chunks, and the CRLF written afterwards separates
            // the data from the next boundary.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            inputStream.close();
            writer.append("\r\n");
            writer.flush();
        } catch (Exception e) {

        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {

                }
            }
        }
    }
}
