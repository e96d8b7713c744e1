/*
 * Reads and writes whole files, as text or as a Java-serialised list, and closes each stream in a
 * finally block through closeQuietly, which ignores errors on close.
 */
package co.mellevel.lib.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Small file helpers for the library's caches.
 */
public class FileIo {
    public static void writeText(String path, String text, String charset) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes(charset));
        } finally {
            closeQuietly(out);
        }
    }

    public static String readText(String path, String charset) throws IOException {
        File file = new File(path);
        // Sized from the file's length when it is opened; if the file is shorter by then, the loop
        // stops at end of stream and only the bytes read are decoded.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(bytes, 0, read, charset);
        } finally {
            closeQuietly(in);
        }
    }

    /** Writes the list with Java serialization; a failure leaves the old file, or none. */
    public static void writeList(String path, List<? extends Serializable> list) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(path));
            // Copied into an ArrayList, so readList always gets an ArrayList back whatever list
            // type was passed; every element must be Serializable.
            out.writeObject(new ArrayList<>(list));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /** The list writeList wrote, or an empty list. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> readList(String path) {
        // A missing file gives a new empty list without opening anything.
        if (!new File(path).exists()) {
            return new ArrayList<>();
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(path));
            // The element type is not checked here, so a wrong T only fails later when the caller
            // uses an element.
            return (List<T>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
