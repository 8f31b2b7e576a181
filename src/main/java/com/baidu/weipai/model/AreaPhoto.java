/*
 * Keeps a list of photos plus a pointer to the one to show, chosen each time addPhoto is called.
 * Removals only shrink the list and leave currentPhoto unchanged.
 */
package com.baidu.weipai.model;

import android.graphics.Bitmap;

import com.baidu.weipai.utils.StringUtils;

import java.util.ArrayList;

/**
 * A group of photos sharing one area, with one of them shown as current.
 */
public class AreaPhoto {
    ArrayList<Photo> photos = new ArrayList<Photo>();
    Photo currentPhoto;
    private Bitmap icon;

    public int getCount() {
        return photos.size();
    }

    public boolean overlapped() {
        return photos.size() > 1;
    }

    /**
     * A newer photo always wins: with current time 100, p at 200 becomes current. At time 100 or
     * less, p wins only when the current photo has no path80 and p has one.
     */
    public void addPhoto(Photo p) {
        if (currentPhoto == null) {
            currentPhoto = p;
        } else if (currentPhoto.getTime() < p.getTime()) {
            currentPhoto = p;
        } else {
            if (StringUtils.isEmpty(currentPhoto.getPath80()) && !StringUtils.isEmpty(p.getPath80())) {
                currentPhoto = p;
            }
        }
        photos.add(p);
    }

    /**
     * A match is also removed from the list. Returning right after the remove keeps the for-each
     * loop from stepping on over a modified list.
     */
    public boolean containPhoto(int pid) {
        for (Photo p : photos) {
            if (p.getId() == pid) {
                photos.remove(p);
                return true;
            }
        }
        return false;
    }

    public void removePhoto(Photo p) {
        photos.remove(p);
    }

    public void removePhoto(int pid) {
        for (Photo p : photos) {
            if (p.getId() == pid) {
                photos.remove(p);
                break;
            }
        }
    }

    public Photo getCurrentPhoto() {
        return currentPhoto;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }
}
