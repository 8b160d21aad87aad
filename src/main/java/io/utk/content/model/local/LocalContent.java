package io.utk.content.model.local;

import java.io.File;
import java.io.Serializable;

/**
 * Base for content stored on the device. Each subclass fixes contentType in its constructor: 1
 * map, 2 mod, 4 server, 5 skin, 6 texture pack.
 */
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
