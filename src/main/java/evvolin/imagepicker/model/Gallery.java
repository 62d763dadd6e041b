/*
 * Holds one image folder: its path, display name, cover image and scanned images, with equality
 * decided by path alone.
 */
package evvolin.imagepicker.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片文件夹Bean
 */
public class Gallery {
    public String path; // 图片文件夹路径
    public String name; // 图片文件夹名称
    public ImageFile cover; // 封面图片
    public List<ImageFile> images = new ArrayList<>(); // 扫描得到的图片集合

    public Gallery(String name, String path) {
        setInfo(name, path);
    }

    public void setInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public void setList(List<ImageFile> list) {
        // A null list empties the currently held images; any other list is kept by reference.
        if (null == list) {
            images.clear();
        } else {
            this.images = list;
        }
    }

    public int size() {
        // Counts images, treating a null list as 0.
        if (this.images == null) {
            return 0;
        }
        return this.images.size();
    }

    @Override
    public boolean equals(Object object) {
        // Two folders with the same path are equal whatever their name or cover; a non-Gallery
        // argument falls back to identity after the caught cast failure.
        try {
            Gallery other = (Gallery) object;
            return TextUtils.equals(this.path, other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return super.equals(object);
    }
}
