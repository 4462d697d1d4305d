package com.ixleria;

import java.util.Date;

public final class GlobalUtil {

    private GlobalUtil() {
    }

    /**
     * Whole seconds from start to end; negative when end is before start.
     */
    public static int getDifferenceInSeconds(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / 1000);
    }
}
