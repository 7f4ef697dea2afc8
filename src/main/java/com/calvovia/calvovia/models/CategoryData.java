/*
 * Plain holder for one category tile, read and written only through its accessors. id is a long,
 * matching the long category_id extra the tests read, such as 3 for the first exam tile.
 */
package com.calvovia.calvovia.models;

/**
 * One exam or college category tile: its id (sent to the server as category_id), its name and its
 * image resource.
 */
public class CategoryData {
    private long id;
    private String name;
    private int imageSource;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageSource() {
        return imageSource;
    }

    public void setImageSource(int imageSource) {
        this.imageSource = imageSource;
    }
}
