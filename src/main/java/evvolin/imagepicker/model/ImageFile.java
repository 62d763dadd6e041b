/*
 * Holds one image's path, name and creation time; equality by path alone is what the adapters'
 * contains and lookups rely on.
 */
package evvolin.imagepicker.model;

import android.text.TextUtils;

public class ImageFile {
    public String path; // 图片路径
    public String name; // 图片名称
    public long create_time; // 创建的时间

    public ImageFile(String path, String name, long create_time) {
        setInfo(path, name, create_time);
    }

    public void setInfo(String path, String name, long create_time) {
        this.path = path;
        this.name = name;
        this.create_time = create_time;
    }

    @Override
    public boolean equals(Object object) {
        // name and create_time are ignored; a non-ImageFile argument falls back to identity after
        // the caught cast failure.
        try {
            ImageFile other = (ImageFile) object;
            return TextUtils.equals(this.path, other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(object);
    }
}
