package com.galrivia.api;

public abstract class Constants {
    static final int MAX_SKIPPED_ADVS = 5;
    static final int MIN_MSECS_BETWEEN_SIGNIFICANT_CHANGE = 1 * 60 * 1000;
     static final int MAX_MSECS_BETWEEN_SIGNIFICANT_CHANGE = 5 * 60 * 1000;

}
