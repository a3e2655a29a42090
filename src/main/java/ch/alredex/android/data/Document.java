/*
 * Holds one document's fields as a plain data object. Only name, filePath, docuIntlId and readFlag
 * have setters, so the other fields are only read in this class and must be filled in from outside
 * it. The filter type is stored as text and becomes a DocumentFilterType only when asked for.
 */
package ch.alredex.android.data;

import java.util.Date;

/**
 * One document of the documents lists. Personal (ELO) documents carry docuIdStr and extension,
 * generated ones a url to generate them from, general ones a filePath to download.
 */
public class Document {
    private String name;
    private String filePath;
    private String docuIntlId;
    /**
     * Starts false until setReadFlag changes it, as for any unset boolean field.
     */
    private boolean readFlag;
    private String filename;
    private String url;
    private Date creationDate;
    private String docuIdStr;
    private String extension;
    /**
     * Kept as raw text; getFilterTypeEnum converts it again on each call instead of storing the
     * enum.
     */
    private String filterType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDocuIntlId() {
        return docuIntlId;
    }

    public void setDocuIntlId(String docuIntlId) {
        this.docuIntlId = docuIntlId;
    }

    public boolean isReadFlag() {
        return readFlag;
    }

    public void setReadFlag(boolean readFlag) {
        this.readFlag = readFlag;
    }

    public String getFilename() {
        return filename;
    }

    public String getUrl() {
        return url;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDocuIdStr() {
        return docuIdStr;
    }

    public String getExtension() {
        return extension;
    }

    public DocumentFilterType getFilterTypeEnum() {
        // Passes the stored text to DocumentFilterType.fromString, so the result depends wholly on
        // how that method treats the value.
        return DocumentFilterType.fromString(filterType);
    }
}
