// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.image;

import kd.bos.image.pojo.ImageInfo;

public class ImageServiceHelper {
    public static ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        return null;
    }
    public static String createImageInfo(ImageInfo imageInfo) {
        return null;
    }
}
