/*
 * Serializable result of a file upload, holding file name, size, type, URL, status and times as
 * public Strings with no behaviour.
 */
package cn.com.jallatec.xiaoka.communicate.Bean;

import java.io.Serializable;

public class FileUploadResult implements Serializable {

    public String analysedcommand;
    public String commandtype;
    public String filename;
    public String filesize;
    public String filetype;
    public String fileurl;
    public String id;
    public String optime;
    public String status;
    public String uploadtime;


}
