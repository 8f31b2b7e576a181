/*
 * Checks value equality of LoadPhotoParam: the same six arguments give equal objects with equal
 * hash codes, while a different last argument, the first two swapped, or null are not equal.
 */
package com.baidu.weipai.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The photo map skips a load whose parameters equal the last one's. */
public class LoadPhotoParamTest {

    @Test
    public void equalByValue() {
        LoadPhotoParam a = new LoadPhotoParam(116.39, 116.41, 39.90, 39.92, 50, 15.5f);
        LoadPhotoParam b = new LoadPhotoParam(116.39, 116.41, 39.90, 39.92, 50, 15.5f);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new LoadPhotoParam(116.39, 116.41, 39.90, 39.92, 50, 16f));
        assertNotEquals(a, new LoadPhotoParam(116.41, 116.39, 39.90, 39.92, 50, 15.5f));
        assertNotEquals(a, null);
    }
}
