/*
 * Checks whether a board size is an even number from 52 to 200 inclusive.
 */
package com.zalvitro.cn.projector;

public final class ProjectorBoardSize {
    public static final int MIN = 52;
    public static final int MAX = 200;

    private ProjectorBoardSize() {
    }

    public static boolean isSupported(int value) {
        return value >= MIN && value <= MAX && value % 2 == 0;
    }
}
