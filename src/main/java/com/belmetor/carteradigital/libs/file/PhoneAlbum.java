package com.belmetor.carteradigital.libs.file;

import com.belmetor.carteradigital.libs.DB;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo list is created lazily, so a new album holds no list until one is needed.
 */
public class PhoneAlbum extends DB.HP {
    private List<PhonePhoto> albumPhotos;
    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never returns null, and it returns the stored list itself, so photos added through it stay
     * in the album.
     */
    public List<PhonePhoto> getAlbumPhotos() {
        if (this.albumPhotos == null) {
            this.albumPhotos = new ArrayList<>();
        }
        return this.albumPhotos;
    }

    public void addPhoto(PhonePhoto photo) {
        getAlbumPhotos().add(photo);
    }
}
