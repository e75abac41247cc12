/*
 * Builds a multipart/form-data request body in memory. Text fields and file parts are gathered in
 * two lists, and toByteArray serialises them: every text field first, in insertion order, then
 * every file. Each part opens with the same boundary, which the constructor generates once per
 * instance. The body and the Content-Type header must carry the same boundary, so setBoundary
 * should not be called between toByteArray and getBoundaryStr. Part names and file names pass
 * through formatHeaderParam, which switches to an encoded form for non-ASCII text.
 */
package com.brilefen.http;

import com.brilefen.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FormData {

    /**
     * One file part: the field name, the file name, the raw bytes, and the MIME type written into
     * its Content-Type line.
     */
    static private class File {
        public String name;
        public String contentType;
        public byte[] data;
        public String filename;
    }

    static private class Query {
        public String name;
        public String value;
    }

    private List<File> files = new ArrayList<File>();
    /**
     * Text fields in insertion order; a repeated name is kept and becomes a separate part each
     * time.
     */
    private List<Query> queryList = new ArrayList<Query>();
    private byte boundary[];

    public FormData() {
        Random rand = new Random();
        StringBuilder sb = new StringBuilder(64);
        String VALID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int chars_len = VALID_CHARS.length();
        // Sixteen picks from the 62 letters and digits form the random suffix appended to
        // ----WebKitFormBoundary.
        for (int i = 0; i < 16; i++) {
            sb.append(VALID_CHARS.charAt(rand.nextInt(chars_len)));
        }
        this.boundary = ("----WebKitFormBoundary" + sb).getBytes();
    }

    /**
     * Each map entry becomes a text field, in the map's iteration order.
     */
    public FormData(Map<String, String> m) {
        this();
        for (Map.Entry<String, String> ent : m.entrySet()) {
            Query q = new Query();
            q.name = ent.getKey();
            q.value = ent.getValue();
            this.queryList.add(q);
        }
    }

    /**
     * Rejects a part whose name or data IoUtils.isEmpty reports as empty; filename and contentType
     * are stored as given, unchecked.
     */
    public void addFile(String name, String filename, byte[] data, String contentType) {
        if (IoUtils.isEmpty(name) || IoUtils.isEmpty(data)) {
            throw new IllegalArgumentException("name and data can not be null.");
        }
        File f = new File();
        f.name = name;
        f.contentType = contentType;
        f.data = data;
        f.filename = filename;
        this.files.add(f);
    }

    public void addFile(String name, String filename, byte[] data) {
        // The MIME type is guessed from the file name's extension; when URLConnection has no
        // mapping for it, application/octet-stream is used.
        String contentType = URLConnection.guessContentTypeFromName(filename);
        if (contentType == null) {
            this.addFile(name, filename, data, "application/octet-stream");
        } else {
            this.addFile(name, filename, data, contentType);
        }
    }

    public void addQuery(String name, String value) {
        Query q = new Query();
        q.name = name;
        q.value = value;
        this.queryList.add(q);
    }

    /**
     * Each part is written as --boundary CRLF, a Content-Disposition line, a blank line, the
     * content and CRLF; the body ends with --boundary-- and no trailing CRLF. A field a=1 yields
     * --B, then Content-Disposition: form-data;name="a", then an empty line, then 1.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            for (Query query : this.queryList) {
                outputStream.write("--".getBytes());
                outputStream.write(this.boundary);
                outputStream.write("\r\n".getBytes());
                outputStream.write("Content-Disposition: form-data;".getBytes());
                byte[] param = formatHeaderParam("name", query.name);
                outputStream.write(param);
                outputStream.write("\r\n\r\n".getBytes());
                // Field values are written as UTF-8 bytes, while names go through
                // formatHeaderParam.
                outputStream.write(query.value.getBytes("utf-8"));
                outputStream.write("\r\n".getBytes());
            }
            for (File file : this.files) {
                outputStream.write("--".getBytes());
                outputStream.write(this.boundary);
                outputStream.write("\r\n".getBytes());
                outputStream.write("Content-Disposition: form-data;".getBytes());
                byte[] name = formatHeaderParam("name", file.name);
                outputStream.write(name);
                outputStream.write("; ".getBytes());
                byte[] filename = formatHeaderParam("filename", file.filename);
                outputStream.write(filename);
                outputStream.write("\r\n".getBytes());
                outputStream.write("Content-Type: ".getBytes());
                // The content type is written as given; the file bytes follow the blank line
                // unencoded.
                outputStream.write(file.contentType.getBytes("utf-8"));
                outputStream.write("\r\n\r\n".getBytes());
                outputStream.write(file.data);
                outputStream.write("\r\n".getBytes());
            }
            outputStream.write("--".getBytes());
            outputStream.write(this.boundary);
            outputStream.write("--".getBytes());
            return outputStream.toByteArray();
        } catch (UnsupportedEncodingException e) {
            return new byte[] {};
        } catch (IOException e) {
            return new byte[] {};
        }
    }

    public byte[] getBoundary() {
        return boundary;
    }

    /**
     * A body built before this call keeps the old boundary; later toByteArray and getBoundaryStr
     * calls use the new one.
     */
    public void setBoundary(byte[] boundary) {
        this.boundary = boundary;
    }

    public String getBoundaryStr() {
        return new String(boundary);
    }

    /**
     * The main path writes name="value" using the value's ASCII bytes. A value with other
     * characters takes the catch path, which writes name*=UTF8'' followed by the URL-encoded value.
     */
    private byte[] formatHeaderParam(String paramName, String value) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            try {
                // The exception is raised here so that a non-ASCII value falls into the encoded
                // branch below.
                if (!Charset.forName("ascii").newEncoder().canEncode(value)) {
                    throw new UnsupportedEncodingException(value);
                }
                byte[] ascii = value.getBytes("ascii");
                outputStream.write(paramName.getBytes());
                outputStream.write('=');
                outputStream.write('"');
                outputStream.write(ascii);
                outputStream.write('"');
            } catch (UnsupportedEncodingException e) {
                outputStream.write(paramName.getBytes());
                outputStream.write("*=UTF8''".getBytes());
                // URLEncoder writes spaces as '+', and a literal plus is already escaped to %2B,
                // so this replace changes only spaces: "é a" becomes %C3%A9%20a.
                outputStream.write(URLEncoder.encode(value, "utf-8").replace("+", "%20").getBytes());
            }
        } catch (IOException e) {
            // A write failure drops the whole parameter, leaving an empty fragment in the header
            // line.
            return new byte[] {};
        }
        return outputStream.toByteArray();
    }
}
