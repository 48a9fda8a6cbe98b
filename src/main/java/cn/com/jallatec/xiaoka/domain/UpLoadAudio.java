/*
 * Record of one uploaded audio file, with its name, size, type, URL and upload time, plus an id,
 * an optime, a command type and the analysed command text. All nine values are private Strings
 * reached only through the getters and setters. The class has only the default constructor.
 */
package cn.com.jallatec.xiaoka.domain;

public class UpLoadAudio {

    private String analysedcommand;
    private String commandtype;
    private String filename;
    /**
     * Size is kept as text, so summing or comparing sizes needs Long.parseLong or something
     * similar first.
     */
    private String filesize;
    private String filetype;
    private String fileurl;
    private String uploadtime;
    private String id;
    private String optime;

    public String getAnalysedcommand() {
        return analysedcommand;
    }

    public String getCommandtype() {
        return commandtype;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getFiletype() {
        return filetype;
    }

    public String getFileurl() {
        return fileurl;
    }

    public String getUploadtime() {
        return uploadtime;
    }

    public String getId() {
        return id;
    }

    public String getOptime() {
        return optime;
    }

    /**
     * The setters follow the getters in the same field order; none checks its argument, so null is
     * stored as given.
     */
    public void setAnalysedcommand(String analysedcommand) {
        this.analysedcommand = analysedcommand;
    }

    public void setCommandtype(String commandtype) {
        this.commandtype = commandtype;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public void setUploadtime(String uploadtime) {
        this.uploadtime = uploadtime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOptime(String optime) {
        this.optime = optime;
    }
}
