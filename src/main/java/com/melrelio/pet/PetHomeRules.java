/*
 * Holds configured size limits for a pet home, raising each limit to at least its fixed minimum,
 * and checks a home against them in a fixed order so that the first failing rule decides the
 * result.
 */
package com.melrelio.pet;

public record PetHomeRules(int maxWidth, int maxLength, int maxHeight, int maxChunks, int maxArea) {
    public static final int MIN_WIDTH = 3;
    public static final int MIN_LENGTH = 3;
    public static final int MIN_HEIGHT = 2;

    public PetHomeRules {
        maxWidth = Math.max(MIN_WIDTH, maxWidth);
        maxLength = Math.max(MIN_LENGTH, maxLength);
        maxHeight = Math.max(MIN_HEIGHT, maxHeight);
        maxChunks = Math.max(1, maxChunks);
        // The floor of 9 matches MIN_WIDTH × MIN_LENGTH = 3 × 3.
        maxArea = Math.max(9, maxArea);
    }

    public enum Result {
        OK,
        TOO_SMALL,
        TOO_LARGE,
        AREA_TOO_LARGE,
        TOO_MANY_CHUNKS
    }

    public Result check(PetHome home) {
        // A null home is reported as TOO_SMALL rather than throwing; a home of width 10 and length
        // 2 also stops here, even if its width exceeds maxWidth.
        if (home == null || home.width() < MIN_WIDTH || home.length() < MIN_LENGTH || home.height() < MIN_HEIGHT) {
            return Result.TOO_SMALL;
        }
        if (home.width() > maxWidth || home.length() > maxLength || home.height() > maxHeight) {
            return Result.TOO_LARGE;
        }
        // Reached only when every dimension is within its limit, so a 10 × 10 home with maxArea 50
        // fails here even though each side is allowed.
        if (home.area() > maxArea) {
            return Result.AREA_TOO_LARGE;
        }
        if (home.chunkSpan() > maxChunks) {
            return Result.TOO_MANY_CHUNKS;
        }
        return Result.OK;
    }
}
