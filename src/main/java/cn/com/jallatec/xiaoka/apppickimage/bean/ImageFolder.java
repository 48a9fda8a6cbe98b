package cn.com.jallatec.xiaoka.apppickimage.bean;

/**
 * A folder holding pictures: its path, its newest picture (the cover) and how many it holds.
 */
public class ImageFolder {
    private String dirPath;
    private String coverPath;
    private int imageCount;

    public ImageFolder(String dirPath, String coverPath) {
        this.dirPath = dirPath;
        this.coverPath = coverPath;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void addImage() {
        imageCount++;
    }
}
