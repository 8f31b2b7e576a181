/*
 * Immutable values of one map photo request. equals and hashCode both come from the same boxed
 * array, so they always agree. Two requests with equal fields count as the same request.
 */
package com.baidu.weipai.model;

import java.util.Arrays;

/**
 * The box (X = longitude, Y = latitude), photo count and zoom level of one map request. Equal
 * values mean the same request.
 */
public class LoadPhotoParam {
    private final double minX;
    private final double maxX;
    private final double minY;
    private final double maxY;
    private final int count;
    private final float level;

    public LoadPhotoParam(double minX, double maxX, double minY, double maxY, int count, float level) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.count = count;
        this.level = level;
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }

    public int getCount() {
        return count;
    }

    public float getLevel() {
        return level;
    }

    /**
     * Boxing makes Arrays.equals compare with Double.equals and Float.equals. So NaN equals NaN,
     * and 0.0 differs from -0.0, unlike a comparison with ==.
     */
    private Object[] values() {
        return new Object[] { minX, maxX, minY, maxY, count, level };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LoadPhotoParam && Arrays.equals(values(), ((LoadPhotoParam) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        // Lists every field, for logging.
        return "LoadPhotoParam[minX=" + minX + ", maxX=" + maxX + ", minY=" + minY + ", maxY=" + maxY
                + ", count=" + count + ", level=" + level + "]";
    }
}
