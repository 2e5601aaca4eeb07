/*
 * Gives the multipart body calls several alias names, each passing its arguments unchanged to
 * MultipartUtils. A body is written as begin or writeStart, then fields and files, then end or
 * writeEnd, all with the same boundary and stream. Pairs such as begin and writeStart, or end and
 * writeEnd, are the same call, so either name can open or close a body.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import common.MultipartUtils;

/**
 * A multipart/form-data body under the names the community screens write it by (MultipartUtils writes it).
 */
public class MultipartWriter {

    public static void begin(OutputStream os, String boundary) throws IOException {
        MultipartUtils.beginBody(os, boundary);
    }

    public static void writeStart(OutputStream os, String boundary) throws IOException {
        MultipartUtils.beginBody(os, boundary);
    }

    /**
     * addField and writeField are the same call. hasPrevious is passed on unchanged to
     * MultipartUtils for each part.
     */
    public static void addField(OutputStream os, String boundary, String name, String value, boolean hasPrevious)
            throws IOException {
        MultipartUtils.writeField(os, boundary, name, value, hasPrevious);
    }

    public static void writeField(OutputStream os, String boundary, String name, String value, boolean hasPrevious)
            throws IOException {
        MultipartUtils.writeField(os, boundary, name, value, hasPrevious);
    }

    public static void addFile(OutputStream os, String boundary, String contentDisposition, String path,
                               InputStream in, boolean hasPrevious) throws IOException {
        // The file's bytes are read from in, and contentDisposition and path are passed on exactly
        // as given.
        MultipartUtils.writeFile(os, boundary, contentDisposition, path, in, hasPrevious);
    }

    public static void end(OutputStream os, String boundary) throws IOException {
        MultipartUtils.endBody(os, boundary);
    }

    public static void writeEnd(OutputStream os, String boundary) throws IOException {
        MultipartUtils.endBody(os, boundary);
    }
}
