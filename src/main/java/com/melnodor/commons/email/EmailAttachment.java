package com.melnodor.commons.email;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.InputStreamSource;

/**
 * A file attached to a mail. Its contents are held in memory, so each recipient's message reads
 * them anew.
 */
public class EmailAttachment {

    private final String fileName;

    private final byte[] contents;

    public EmailAttachment(String fileName, byte[] contents) {
        this.fileName = fileName;
        this.contents = contents;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStreamSource getContents() {
        return new ByteArrayResource(contents);
    }
}
