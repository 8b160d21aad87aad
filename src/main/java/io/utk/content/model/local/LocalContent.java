/*
 * Base type for content stored on the device, pairing a numeric content type, chosen by each
 * subclass, with a file and a display name. Its static helpers write any object to a file with
 * Java serialization and read it back. Reading turns a missing, unreadable or unknown-class file
 * into null, so subclasses can keep metadata beside their content without handling exceptions.
 */
package io.utk.content.model.local;

import io.utk.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LocalContent implements Serializable {

    private int contentType;
    private File file;
    private String name;

    public LocalContent(int contentType, File file) {
        // The display name defaults to the file's own name, so file must not be null here.
        this(contentType, file, file.getName());
    }

    public LocalContent(int contentType, File file, String name) {
        this.contentType = contentType;
        this.file = file;
        this.name = name;
    }

    /**
     * Writes the object into file with an ObjectOutputStream, as LocalServer keeps its Server.
     */
    protected static void writeObject(File file, Object object) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
        try {
            oos.writeObject(object);
        } finally {
            oos.close();
        }
    }

    /**
     * The object written by writeObject, or null when the file is not there or can't be read.
     */
    protected static Object readObject(File file) {
        if (!file.isFile())
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            LogUtils.log(LocalContent.class, "Failed to read " + file.getAbsolutePath(), e);
            return null;
        }
    }

    public int getContentType() {
        return contentType;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Java uses only the low five bits of an int shift distance, so the added 32 changes
        // nothing and the shift is file.hashCode() & 31; for type 1 and a shift of 3 this gives
        // 1337 >>> 3 = 167.
        return (contentType * 1337) >>> (file.hashCode() + 32);
    }

    @Override
    public String toString() {
        return "LocalContent{" +
                "contentType=" + contentType +
                ", file=" + file +
                ", name='" + name + '\'' +
                '}';
    }
}
