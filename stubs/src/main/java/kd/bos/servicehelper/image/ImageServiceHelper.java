// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.image;

import kd.bos.image.pojo.ImageInfo;

/** The image (scanning) system: there is none here; an image number is made for each bill. */
public class ImageServiceHelper {
    public static ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        return imageInfo;
    }
    public static String createImageInfo(ImageInfo imageInfo) {
        return imageInfo.getImageNo() != null ? imageInfo.getImageNo() : "IMG" + standin.Store.nextId();
    }
}
